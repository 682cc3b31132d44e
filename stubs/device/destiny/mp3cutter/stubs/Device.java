/*
 * Stand-in for the device around the app, for the start command and the tests: registers the media
 * library and contacts stand-ins and fills them with the sample songs of stubs/media and a few
 * contacts, starts the app list stand-in, and plays the device's part for media players.
 */
package destiny.mp3cutter.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class Device {
    public static final Uri CONTACTS = Uri.parse("content://com.android.contacts/contacts");

    private static final List<MediaPlayer> players = new ArrayList<>();
    private static final List<TableProvider> providers = new ArrayList<>();

    private Device() {
    }

    /** Sets the device up; returns the content uris of the sample songs, in the order of library.tsv. */
    public static List<Uri> install() throws IOException {
        // The stand-ins of an earlier install close their tables.
        for (TableProvider provider : providers) {
            provider.db.close();
        }
        providers.clear();
        providers.add(Robolectric.setupContentProvider(MediaProvider.class, "media"));
        providers.add(Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts"));
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        List<Uri> songs = new ArrayList<>();
        for (String line : Files.readAllLines(new File("stubs/media/library.tsv").toPath())) {
            String[] song = line.split("\t");
            ContentValues values = new ContentValues();
            values.put("_data", new File("stubs/media", song[0]).getAbsolutePath());
            values.put("title", song[1]);
            values.put("duration", Integer.parseInt(song[2]));
            values.put("mime_type", "audio/mpeg");
            values.put("is_music", 1);
            songs.add(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
        }
        addContact(resolver, "Anna Berg", null, 1, 12);
        addContact(resolver, "Ben Cole", songs.get(1).toString(), 0, 3);
        addContact(resolver, "Carla Diaz", null, 0, 7);
        addContact(resolver, "David Evans", null, 0, 0);
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AppListServer.start();
        return songs;
    }

    private static void addContact(ContentResolver resolver, String name, String ringtone, int starred, int timesContacted) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("custom_ringtone", ringtone);
        values.put("starred", starred);
        values.put("times_contacted", timesContacted);
        resolver.insert(CONTACTS, values);
    }

    /**
     * A device posts the prepared event of a prepared player to its listener, which may be set
     * after prepare(); Robolectric calls the listener inside prepare(). This delivers it to each
     * player that is prepared and not yet started.
     */
    public static void deliverPreparedEvents() {
        for (MediaPlayer player : players) {
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.PREPARED) {
                shadowOf(player).invokePreparedListener();
            }
        }
    }
}
