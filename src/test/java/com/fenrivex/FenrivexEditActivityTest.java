/*
 * Tests FenrivexEditActivity, the editor that opens a song through its "path" extra. The tests
 * cover its Mp3 parser and cutter, the start and end window and the play mark driven by buttons
 * and touches on the wave, playback moving the mark, and saving a clip to the media library as
 * ringtone or alarm. open builds the editor on a song under stubs/media, and touch and
 * saveAndChoose act as the user would.
 */
package com.fenrivex;

import static com.fenrivex.FenrivexSelectActivityTest.allowWritingSettings;
import static com.fenrivex.FenrivexSelectActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import destiny.mp3cutter.R;
import destiny.mp3cutter.stubs.Device;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FenrivexEditActivityTest {
    /**
     * Holds the cut clip; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A relative path, resolved against the working directory, so the tests run from the project
     * root.
     */
    private final File song = new File("stubs/media/morning_bell.mp3");

    @Before
    public void setUp() throws Exception {
        Device.install();
    }

    private FenrivexEditActivity open() {
        FenrivexEditActivity activity = Robolectric.buildActivity(FenrivexEditActivity.class,
                new Intent().putExtra("path", song.getAbsolutePath()).putExtra("title", "Morning Bell")).setup().get();
        idle();
        return activity;
    }

    /** A touch on the wave at percent of its width moves the play mark there. */
    private static void touch(FenrivexEditActivity activity, float percent) {
        View bar = activity.findViewById(R.id.windowedseekbar);
        // At 50 on a 320 px wide wave, x = 160; the touch is made at height 10, going down at time
        // 0 and up at 50.
        float x = bar.getWidth() * percent / 100;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, 10, 0));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aCutKeepsJustTheWholeFramesInTheWindow() throws Exception {
        FenrivexEditActivity.Mp3 mp3 = new FenrivexEditActivity.Mp3(song);
        // The ID3v2 tag at the front is no audio.
        assertEquals('I', mp3.data[0]);
        // Frame offsets are byte positions, so the first frame starts past the 10-byte tag header.
        assertTrue(mp3.frames.get(0)[0] > 10);
        // The second frame's [2] divided by 1000 gives one frame's length in ms, which serves as
        // the tolerance for the cut's length.
        long frame = mp3.frames.get(1)[2] / 1000;
        // 12 s of sound, and the encoder's delay and padding.
        assertTrue(Math.abs(mp3.duration() - 12000) < 100);

        File clip = folder.newFile("clip.mp3");
        // A cut from 3000 to 7500 ms keeps 4500 ms, give or take one frame, since only whole
        // frames inside the window are copied.
        long length = mp3.cut(clip, 3000, 7500);
        FenrivexEditActivity.Mp3 cut = new FenrivexEditActivity.Mp3(clip);
        // Frame after frame from its first byte to its last.
        assertEquals(0, cut.frames.get(0)[0]);
        long[] last = cut.frames.get(cut.frames.size() - 1);
        // The last frame's offset plus its length equals the file size, so no tag and no trailing
        // bytes remain.
        assertEquals(clip.length(), last[0] + last[1]);
        assertEquals(length, cut.duration());
        assertTrue(Math.abs(cut.duration() - 4500) <= frame);

        // A VBR file starts with a Xing frame that only describes it.
        FenrivexEditActivity.Mp3 vbr = new FenrivexEditActivity.Mp3(new File("stubs/media/soft_chime.mp3"));
        // ISO-8859-1 maps each byte to one char, so indexOf gives a byte offset that can be
        // compared with the frame's offset.
        assertTrue(vbr.frames.get(0)[0] > new String(vbr.data, "ISO-8859-1").indexOf("Xing"));
        assertTrue(Math.abs(vbr.duration() - 5000) < 100);
    }

    @Test
    public void startAndEndStayInOrderWithinTheSong() {
        FenrivexEditActivity activity = open();
        long duration = activity.duration;
        // Both buttons clamp: the start can't go below 0, and the end can't go above the song's
        // duration.
        activity.findViewById(R.id.descreasestart).performClick();
        assertEquals(0, activity.start);
        activity.findViewById(R.id.increaseend).performClick();
        assertEquals(duration, activity.end);

        touch(activity, 50);
        assertEquals(FenrivexEditActivity.formatTime(activity.playMark), text(activity, R.id.playseconds2));
        // rew moves the start to the play mark, here half the song give or take 1 ms, and the
        // start label follows.
        activity.findViewById(R.id.rew).performClick();
        assertEquals(duration / 2, activity.start, 1);
        assertEquals(FenrivexEditActivity.formatTime(activity.start), text(activity, R.id.starttext));
        // A relayout keeps the window on the wave.
        View bar = activity.findViewById(R.id.windowedseekbar);
        bar.requestLayout();
        idle();
        // thumb1Value holds the start as a percent of the wave, so it must still be 50 after the
        // relayout.
        assertEquals(50, ReflectionHelpers.<Double>getField(bar, "thumb1Value"), 1);
        activity.findViewById(R.id.increasestart).performClick();
        assertEquals(duration / 2 + FenrivexEditActivity.STEP, activity.start, 1);

        // An end at or before the start is refused, and the start can't pass the end.
        touch(activity, 25);
        // ffwd would set the end to the mark at 25%, which is before the start near 50%, so the
        // end stays at the song's end.
        activity.findViewById(R.id.ffwd).performClick();
        assertEquals(duration, activity.end);
        // With the window exactly one STEP wide, neither raising the start nor lowering the end
        // may close it.
        activity.setWindow(activity.start, activity.start + FenrivexEditActivity.STEP);
        activity.findViewById(R.id.increasestart).performClick();
        activity.findViewById(R.id.descreaseend).performClick();
        assertTrue(activity.start < activity.end);
        assertEquals(FenrivexEditActivity.STEP, activity.end - activity.start);
    }

    @Test
    public void playMovesThePlayMarkAndItsTime() {
        FenrivexEditActivity activity = open();
        activity.findViewById(R.id.playbutton).performClick();
        // Three seconds on the looper's clock must carry the mark to at least 2900 ms.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(activity.playMark >= 2900);
        assertEquals(FenrivexEditActivity.formatTime(activity.playMark), text(activity, R.id.playseconds2));
        activity.findViewById(R.id.playbutton).performClick();
        // The second tap stops playback, and idling afterwards must leave the mark where it
        // stopped.
        long stopped = activity.playMark;
        idle();
        assertEquals(stopped, activity.playMark);
    }

    private Uri saveAndChoose(FenrivexEditActivity activity, int choice) {
        touch(activity, 25);
        activity.findViewById(R.id.rew).performClick();
        touch(activity, 75);
        activity.findViewById(R.id.ffwd).performClick();
        activity.findViewById(R.id.save).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView choices = (ListView) dialog.findViewById(androidx.appcompat.R.id.select_dialog_listview);
        choices.performItemClick(choices.getChildAt(choice), choice, choice);
        idle();
        try (Cursor cursor = app.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "_data", "duration", "is_ringtone", "is_alarm"}, "title LIKE 'Morning Bell %'", null, null)) {
            // The last row whose title starts with the song's title and a space is the clip. Its
            // file exists, its duration is within 30 ms of the window, and it is flagged both
            // ringtone and alarm, whichever entry was chosen.
            assertTrue(cursor.moveToLast());
            assertTrue(new File(cursor.getString(1)).isFile());
            assertEquals(activity.end - activity.start, cursor.getLong(2), 30);
            assertEquals(1, cursor.getInt(3));
            assertEquals(1, cursor.getInt(4));
            return android.content.ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
        }
    }

    @Test
    public void saveAddsTheClipToTheLibraryAndSetsItAsRingtone() {
        Uri clip = saveAndChoose(open(), 0);
        // Entry 0 makes the clip the default ringtone.
        assertEquals(clip, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void withoutWriteSettingsTheSavedClipIsSetOnReturnFromTheSettings() {
        allowWritingSettings(false);
        FenrivexEditActivity activity = open();
        Uri clip = saveAndChoose(activity, 2);
        // With writing settings refused, entry 2 opens the write-settings screen for a result and
        // leaves the alarm unset.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        allowWritingSettings(true);
        // Even a cancelled return sets the clip once writing is allowed, as the alarm and not as
        // the ringtone.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(clip, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertNotEquals(clip, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
