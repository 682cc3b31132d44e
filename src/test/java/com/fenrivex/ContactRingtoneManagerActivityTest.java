/*
 * Tests ContactRingtoneManagerActivity, which lists every contact with its ringtone. Contacts that
 * have a ringtone come first and show the song's title, and the delete button clears it. A row tap
 * starts FenrivexSelectActivity for a result, and the returned ringtone_uri and ringtone_title are
 * written to that contact and shown. rows renders the list as one string, so each check compares a
 * single line of text.
 */
package com.fenrivex;

import static com.fenrivex.AssignRingtonContactActivityTest.ringtoneOf;
import static com.fenrivex.FenrivexSelectActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import destiny.mp3cutter.R;
import destiny.mp3cutter.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactRingtoneManagerActivityTest {

    /** Each row as its name, and its ringtone's title when it has one. */
    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append(((TextView) row.findViewById(R.id.name)).getText());
            if (row.findViewById(R.id.ringarea).getVisibility() == View.VISIBLE) {
                rows.append(" (").append(((TextView) row.findViewById(R.id.ring)).getText()).append(")");
            }
            // A comma separates the rows, with none after the last, so a nameless last row leaves
            // the string ending in ", ".
            rows.append(i + 1 < list.getChildCount() ? ", " : "");
        }
        return rows.toString();
    }

    @Test
    public void listsRingtonesFirstDeletesAndGivesASongFromTheSongList() throws Exception {
        List<Uri> songs = Device.install();
        // A contact with no name, and a ringtone without a scheme.
        ContentValues nameless = new ContentValues();
        nameless.put("custom_ringtone", "bell.mp3");
        RuntimeEnvironment.getApplication().getContentResolver().insert(Device.CONTACTS, nameless);
        ContactRingtoneManagerActivity activity = Robolectric.buildActivity(ContactRingtoneManagerActivity.class).setup().get();
        idle();
        ListView list = (ListView) activity.findViewById(R.id.list);
        // The contact with a ringtone comes first with its title; the nameless contact, whose
        // ringtone has no scheme, comes last and shows no ringtone.
        assertEquals("Ben Cole (Ocean Waves), Anna Berg, Carla Diaz, David Evans, ", rows(list));

        // Deleting clears the ringtone to an empty string; the row keeps its place but loses its
        // title.
        list.getChildAt(0).findViewById(R.id.deleterings).performClick();
        idle();
        assertEquals("", ringtoneOf("Ben Cole"));
        assertEquals("Ben Cole, Anna Berg, Carla Diaz, David Evans, ", rows(list));

        // The row tap asks FenrivexSelectActivity for a song and passes the contact's id as the
        // contactid string; receiveResult then delivers the picked song's uri and title.
        list.performItemClick(list.getChildAt(2), 2, 2);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FenrivexSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals("3", pick.intent.getStringExtra("contactid"));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("ringtone_uri", songs.get(2).toString()).putExtra("ringtone_title", "Soft Chime"));
        idle();
        assertEquals(songs.get(2).toString(), ringtoneOf("Carla Diaz"));
        assertEquals("Ben Cole, Anna Berg, Carla Diaz (Soft Chime), David Evans, ", rows(list));
    }

    @Test
    public void theSearchBoxFiltersHighlightsAndShowsTheRingtonesAsTheyAre() throws Exception {
        Device.install();
        ContactRingtoneManagerActivity activity = Robolectric.buildActivity(ContactRingtoneManagerActivity.class).setup().get();
        idle();
        ListView list = (ListView) activity.findViewById(R.id.list);
        // The only ringtone is deleted before filtering, so once the box is cleared nothing is
        // sorted first and the list is back in name order.
        list.getChildAt(0).findViewById(R.id.deleterings).performClick();
        ((TextView) activity.findViewById(R.id.search_filter)).setText("co");
        idle();
        // "co" matches ignoring case at characters 4 to 6 of the only matching name, which is the
        // highlighted range.
        assertEquals("Ben Cole", rows(list));
        Spanned name = (Spanned) ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText();
        BackgroundColorSpan highlight = name.getSpans(0, name.length(), BackgroundColorSpan.class)[0];
        assertEquals(4, name.getSpanStart(highlight));
        assertEquals(6, name.getSpanEnd(highlight));

        activity.findViewById(R.id.searchimageview).performClick();
        idle();
        assertEquals("", ((TextView) activity.findViewById(R.id.search_filter)).getText().toString());
        assertEquals("Anna Berg, Ben Cole, Carla Diaz, David Evans", rows(list));
    }
}
