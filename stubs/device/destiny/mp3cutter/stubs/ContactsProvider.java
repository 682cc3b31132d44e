/*
 * Stand-in for the device's contacts (authority "com.android.contacts"), which Robolectric lacks:
 * the contacts with their name, custom ringtone, star and how often and when they were contacted.
 */
package destiny.mp3cutter.stubs;

import android.net.Uri;

public class ContactsProvider extends TableProvider {

    public ContactsProvider() {
        // Contacts are inserted straight into this table here, whereas the platform's contacts
        // provider creates contacts only from raw contacts.
        super("contacts", "display_name TEXT, custom_ringtone TEXT, starred INTEGER DEFAULT 0, "
                + "times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER DEFAULT 0");
    }

    @Override
    public String getType(Uri uri) {
        return rowId(uri) == null ? "vnd.android.cursor.dir/contact" : "vnd.android.cursor.item/contact";
    }
}
