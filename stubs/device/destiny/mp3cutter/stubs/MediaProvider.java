/*
 * Stand-in for the device's media library (authority "media"), which Robolectric lacks: the audio
 * items, each with its file, title, duration, mime type and the ringtone, notification, alarm and
 * music flags. A file that joins the library can be played: the device's player (Robolectric's
 * ShadowMediaPlayer) learns its duration.
 */
package destiny.mp3cutter.stubs;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class MediaProvider extends TableProvider {

    public MediaProvider() {
        // Every uri of this authority reaches the one audio table, whatever its path, while the
        // platform's media library keeps images, video, audio and other files in separate
        // collections.
        super("audio", "_data TEXT, title TEXT, duration INTEGER, mime_type TEXT, is_ringtone INTEGER DEFAULT 0, "
                + "is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (values.containsKey("_data") && values.containsKey("duration")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(values.getAsString("_data")),
                    new ShadowMediaPlayer.MediaInfo(values.getAsInteger("duration"), 0));
        }
        return super.insert(uri, values);
    }

    /** An item's type is its mime type; RingtoneManager takes only audio. */
    @Override
    public String getType(Uri uri) {
        if (rowId(uri) == null) {
            return "vnd.android.cursor.dir/audio";
        }
        try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
