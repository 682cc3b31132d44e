/*
 * Drives RingtongManagerActivity under Robolectric. It shows the titles of the current default
 * ringtone and notification, plays them in a panel with a seek bar, sends the user to the song
 * list in its pick modes, asks for contacts before the contact ringtone screen, and formats times.
 * Device.deliverPreparedEvents follows each play tap, so the MediaPlayer is ready before it is
 * inspected. The private fields mPlayer and playingUiThread are read through ReflectionHelpers.
 */
package com.fenrivex;

import static com.fenrivex.FenrivexSelectActivityTest.dialogMessage;
import static com.fenrivex.FenrivexSelectActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import destiny.mp3cutter.R;
import destiny.mp3cutter.splash.MainActivity;
import destiny.mp3cutter.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtongManagerActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAndPlaysTheDefaultsAndChoosesThemInTheSongList() throws Exception {
        List<Uri> songs = Device.install();
        // The defaults are set before setup, so the screen finds them when it is created.
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, songs.get(0));
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION, songs.get(2));
        ActivityController<RingtongManagerActivity> controller = Robolectric.buildActivity(RingtongManagerActivity.class).setup();
        RingtongManagerActivity activity = controller.get();
        // The titles shown are the songs' titles: songs 0 and 2 are Morning Bell and Soft Chime.
        assertEquals("Morning Bell", text(activity, R.id.ringtone));
        assertEquals("Soft Chime", text(activity, R.id.noti));

        activity.findViewById(R.id.playnoti).performClick();
        Device.deliverPreparedEvents();
        MediaPlayer player = ReflectionHelpers.getField(activity, "mPlayer");
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playing_area).getVisibility());
        assertEquals("Soft Chime", text(activity, R.id.playing_title));
        // Seek, then stop: the panel closes.
        SeekBar bar = (SeekBar) activity.findViewById(R.id.playing_bar);
        bar.setProgress(50);
        // setProgress alone does not call onStopTrackingTouch, so the listener is taken from
        // SeekBar's private field and called as if the user had let go of the bar; the seek
        // follows that call.
        ReflectionHelpers.<SeekBar.OnSeekBarChangeListener>getField(bar, "mOnSeekBarChangeListener").onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
        // A progress of 50 lands at about 2500 ms, and the 100 ms tolerance allows for the
        // position moving on while the song plays.
        assertEquals(2500, player.getCurrentPosition(), 100);
        activity.findViewById(R.id.playing_play).performClick();
        // Tapping the panel's play button while a song plays stops it and removes the panel from
        // the layout, GONE rather than INVISIBLE.
        assertEquals(View.GONE, activity.findViewById(R.id.playing_area).getVisibility());

        activity.findViewById(R.id.gotochooseringtone).performClick();
        Intent choose = shadowOf(activity).getNextStartedActivity();
        // The ringtone chooser is the song list with setring set to "1", started without asking
        // for a result; the screen learns of the new default only when it comes back to the front.
        assertEquals("1", choose.getStringExtra("setring"));
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, songs.get(1));
        // pause, stop, restart and resume act out a return to this screen, where the titles are
        // read again, so Ocean Waves now shows.
        controller.pause().stop().restart().resume();
        assertEquals("Ocean Waves", text(activity, R.id.ringtone));

        activity.findViewById(R.id.gotochoosealarm).performClick();
        // Unlike the ringtone chooser, the alarm chooser is started for a result, and RESULT_OK
        // brings the alarmtip toast.
        ShadowActivity.IntentForResult alarm = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("1", alarm.intent.getStringExtra("setalarm"));
        shadowOf(activity).receiveResult(alarm.intent, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.alarmtip), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.back).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDefaultGivenAsAFilePlaysUntilTheScreenIsLeft() throws Exception {
        Device.install();
        // The default ringtone is written as a file URI to an mp3 on disk rather than a content
        // URI, so the screen has to play it from the file.
        Uri file = Uri.fromFile(new File("stubs/media/morning_bell.mp3").getAbsoluteFile());
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, file.toString());
        ActivityController<RingtongManagerActivity> controller = Robolectric.buildActivity(RingtongManagerActivity.class).setup();
        controller.get().findViewById(R.id.playring).performClick();
        Device.deliverPreparedEvents();
        assertTrue(ReflectionHelpers.<MediaPlayer>getField(controller.get(), "mPlayer").isPlaying());

        // The thread that updates the playing panel has to end once the screen is stopped; join
        // waits at most a second for that.
        Thread poller = ReflectionHelpers.getField(controller.get(), "playingUiThread");
        controller.pause().stop();
        poller.join(1000);
        assertFalse(poller.isAlive());
    }

    @Test
    public void contactRingtonesNeedTheContacts() throws Exception {
        Device.install();
        RingtongManagerActivity activity = Robolectric.buildActivity(RingtongManagerActivity.class).setup().get();
        activity.findViewById(R.id.gotocontactsringtone).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The denial is delivered by hand, and idle lets the activity show its dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(dialogMessage().startsWith(app.getString(R.string.missingcontactspermission)));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // clearNextStartedActivities drops the permission-request intent recorded by the first
        // tap, so the next lookup returns the screen that the second tap opens.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.gotocontactsringtone).performClick();
        assertEquals(ContactRingtoneManagerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void formatMYTimeShowsMinutesAndSecondsAndHoursOnlyWhenThereAreAny() throws Exception {
        // The activity is only constructed, never set up, since the formatting under test needs no
        // views.
        RingtongManagerActivity activity = Robolectric.buildActivity(RingtongManagerActivity.class).get();
        assertEquals("00:00", activity.formatMYTime(0));
        // 83999 ms is 83 s once the 999 ms are dropped, which is 1 min 23 s and gives 01:23.
        assertEquals("01:23", activity.formatMYTime(83999));
        // 3723000 ms is 1 h 2 min 3 s, and a non-zero hour adds the leading field.
        assertEquals("01:02:03", activity.formatMYTime(3723000));
        // 360000000 ms is exactly 100 hours; the expected text keeps the hours field but shows it
        // as 00.
        assertEquals("00:00:00", activity.formatMYTime(360000000L));
    }
}
