/*
 * Drives FenrivexSelectActivity under Robolectric against the three songs that Device.install puts
 * in place. It checks the song list, each row's ringtone, notification, alarm and contact icons,
 * the write-settings and contacts permission paths, and the pick modes chosen by intent extras.
 * Every test opens the activity through open, which builds it and then runs the main looper for a
 * second, so queued work has settled before rows are looked up. The static helpers idle and
 * dialogMessage are also used by RingtongManagerActivityTest.
 */
package com.fenrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import destiny.mp3cutter.R;
import destiny.mp3cutter.stubs.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FenrivexSelectActivityTest {
    /**
     * Content URIs of the installed songs, in the order Device.install returns them; the tests use
     * index 0 for Morning Bell, 1 for Ocean Waves and 2 for Soft Chime.
     */
    private List<Uri> songs;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts with the same three songs.
        songs = Device.install();
    }

    static void idle() {
        // Advances the main looper's clock by one second and runs everything due by then, so
        // posted and delayed work finishes before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static FenrivexSelectActivity open(Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // list is attached before idle runs the queued work.
        FenrivexSelectActivity activity = Robolectric.buildActivity(FenrivexSelectActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The row of the song list that shows title. */
    static View row(Activity activity, String title) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Only rows that the ListView has laid out as children are searched, so a song that has no
        // child view counts as not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // Failing with the title makes the missing song the reason the test fails, instead of a
        // null that breaks a later step.
        throw new AssertionError(title + " is not listed");
    }

    static void tapRow(Activity activity, String title) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        View row = row(activity, title);
        // performItemClick goes through the list's item-click listener with the row's adapter
        // position, the same route a real tap takes; the id argument is 0.
        list.performItemClick(row, list.getPositionForView(row), 0);
        idle();
    }

    static void allowWritingSettings(boolean allowed) {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the WRITE_SETTINGS app-op for this app's uid and package in Robolectric's
        // AppOpsManager shadow, with MODE_ERRORED for a refusal and MODE_ALLOWED for a grant.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when no dialog has been shown or the latest one is no longer showing;
        // otherwise the text comes from android.R.id.message, the view in which AlertDialog shows
        // its message.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    private int flag(Uri song, String column) {
        // Reads one integer column of the song's row through the app's content resolver and closes
        // the cursor with try-with-resources; the tests expect 1 once the activity has flagged the
        // song.
        try (Cursor cursor = app.getContentResolver().query(song, new String[]{column}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void listsEveryAudioItemWithItsLengthAndOpensTheEditor() {
        FenrivexSelectActivity activity = open(new Intent());
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Three children means every installed audio item got a row.
        assertEquals(3, list.getChildCount());
        // The 20-second song is shown as minutes, seconds and hundredths: 00:20.00.
        assertEquals("00:20.00", ((TextView) row(activity, "Ocean Waves").findViewById(R.id.duration)).getText().toString());

        tapRow(activity, "Soft Chime");
        // getNextStartedActivity takes the intent that the tap started off Robolectric's queue, so
        // a second call would return the next one or null.
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(FenrivexEditActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives a file path, not the content URI, and only its ending is checked.
        assertTrue(editor.getStringExtra("path").endsWith("soft_chime.mp3"));
    }

    @Test
    public void eachIconSetsItsDefaultAndFlagsTheSong() {
        FenrivexSelectActivity activity = open(new Intent());
        View ring = row(activity, "Morning Bell").findViewById(R.id.setring);
        ring.performClick();
        idle();
        // Tapping the ring icon of the first row makes songs.get(0) the default ringtone and sets
        // its is_ringtone column to 1.
        assertEquals(songs.get(0), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(1, flag(songs.get(0), "is_ringtone"));
        // The applied icon stands out, and a second tap on it is ignored.
        assertEquals(1.3f, ring.getScaleX(), 0.01);
        assertEquals(ring, activity.lastScaleUpView);

        row(activity, "Ocean Waves").findViewById(R.id.setnoti).performClick();
        idle();
        assertEquals(songs.get(1), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(1, flag(songs.get(1), "is_notification"));
        // Applying the notification icon of another row brings the earlier ring icon back to scale
        // 1, so only the icon applied last stands out.
        assertEquals(1f, ring.getScaleX(), 0.01);

        row(activity, "Soft Chime").findViewById(R.id.setalarm).performClick();
        idle();
        assertEquals(songs.get(2), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(1, flag(songs.get(2), "is_alarm"));
        // Setting a default from the plain list leaves the screen open, unlike the pick mode in
        // pickModesAnswerWithTheTappedSong.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenOpensAndTheActionFollowsOnReturn() {
        // The app-op is refused before the activity opens, so the first tap cannot apply the
        // ringtone.
        allowWritingSettings(false);
        FenrivexSelectActivity activity = open(new Intent());
        row(activity, "Morning Bell").findViewById(R.id.setring).performClick();
        idle();
        // The tap starts the system screen for managing write settings for a result, and no
        // default ringtone is set yet.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Still not allowed on return: the dialog that leads to the app's settings.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // startsWith is used because the dialog's message begins with the string resource and may
        // go on after it.
        assertTrue(dialogMessage().startsWith(app.getString(R.string.missingsettingspermission)));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        row(activity, "Morning Bell").findViewById(R.id.setring).performClick();
        idle();
        settings = shadowOf(activity).getNextStartedActivityForResult();
        // The grant happens while the settings screen is open, and the result is still
        // RESULT_CANCELED: the activity goes by the permission, not the result code, and applies
        // the pending ringtone on return.
        allowWritingSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(songs.get(0), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void assignToContactsAsksForTheContactsFirst() {
        FenrivexSelectActivity activity = open(new Intent());
        row(activity, "Ocean Waves").findViewById(R.id.assigncontact).performClick();
        idle();
        // The tap asks for permissions at runtime instead of opening a screen, and the denial is
        // handed straight to onRequestPermissionsResult, as the system would deliver it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(dialogMessage().startsWith(app.getString(R.string.missingcontactspermission)));
        // The runtime request started the platform's ACTION_REQUEST_PERMISSIONS intent; taking it
        // off the queue here leaves the next started activity to be the assign screen.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // With the permissions granted, the second tap skips the request and opens
        // AssignRingtonContactActivity, passing the song's content URI as a string extra.
        row(activity, "Ocean Waves").findViewById(R.id.assigncontact).performClick();
        idle();
        Intent assign = shadowOf(activity).getNextStartedActivity();
        assertEquals(AssignRingtonContactActivity.class.getName(), assign.getComponent().getClassName());
        assertEquals(songs.get(1).toString(), assign.getStringExtra("uri"));
    }

    @Test
    public void pickModesAnswerWithTheTappedSong() {
        // A setalarm extra of "1" puts the list into pick mode, in which a tap makes the song the
        // default alarm, finishes the activity and answers RESULT_OK.
        FenrivexSelectActivity activity = open(new Intent().putExtra("setalarm", "1"));
        tapRow(activity, "Ocean Waves");
        assertEquals(songs.get(1), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // With a contactid extra, the tap finishes the activity and answers with the song's URI
        // string and title as ringtone_uri and ringtone_title.
        activity = open(new Intent().putExtra("contactid", "3"));
        tapRow(activity, "Soft Chime");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(songs.get(2).toString(), shadowOf(activity).getResultIntent().getStringExtra("ringtone_uri"));
        assertEquals("Soft Chime", shadowOf(activity).getResultIntent().getStringExtra("ringtone_title"));
    }
}
