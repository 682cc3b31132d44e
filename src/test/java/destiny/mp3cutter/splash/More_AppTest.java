/*
 * Tests More_App, the screen that fetches a list of apps with icons, shows it in a grid and keeps
 * the fetched list in the default shared preferences under applistmainapp. When there is no active
 * network, the screen falls back to that kept list. The fetch runs off the main thread, so the
 * helpers sleep in real time as well as advancing the main looper. goOffline clears the active
 * network in Robolectric's ConnectivityManager shadow, and the screen reads that both when it
 * starts and when an install is confirmed.
 */
package destiny.mp3cutter.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import destiny.mp3cutter.R;
import destiny.mp3cutter.stubs.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class More_AppTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Device.install();
    }

    private static GridView gridOnceShown(More_App activity) throws InterruptedException {
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        // Waits up to 100 rounds of 50 ms, about 5 s of real time, until the grid has children and
        // its last one has an icon, because icons can still be missing after the rows appear; the
        // grid is returned either way, leaving failure to the caller's assertions.
        for (int i = 0; i < 100 && (grid.getChildCount() == 0 || icon(grid, grid.getChildCount() - 1) == null); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return grid;
    }

    private static Bitmap icon(GridView grid, int position) {
        // An icon counts as loaded once the view's drawable is a BitmapDrawable that holds a
        // bitmap.
        return ((BitmapDrawable) ((ImageView) grid.getChildAt(position).findViewById(R.id.icon)).getDrawable()).getBitmap();
    }

    private static String name(GridView grid, int position) {
        return ((TextView) grid.getChildAt(position).findViewById(R.id.name)).getText().toString();
    }

    private static void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the screen treats as having no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    @Test
    public void fetchesShowsAndKeepsTheListThenShowsTheKeptOneOffline() throws Exception {
        GridView grid = gridOnceShown(Robolectric.buildActivity(More_App.class).setup().get());
        // The served list has three apps, with Voice Recorder first and Music Player second.
        assertEquals(3, grid.getCount());
        assertEquals("Voice Recorder", name(grid, 0));
        assertNotNull(icon(grid, 0));
        assertNotNull(icon(grid, 2));
        // The fetched list is kept in the default shared preferences so a later start can show it
        // offline; the check only looks for one package name in it.
        String kept = PreferenceManager.getDefaultSharedPreferences(app).getString("applistmainapp", null);
        assertTrue(kept.contains("destiny.videocutter"));

        goOffline();
        // A new activity built offline still shows all three apps, taken from the kept list.
        grid = gridOnceShown(Robolectric.buildActivity(More_App.class).setup().get());
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(3, grid.getCount());
        assertEquals("Music Player", name(grid, 1));
    }

    @Test
    public void broadcastsOfTheReturningConnectionShowTheFetchedListOnce() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved before going offline so the same one can be put back.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        goOffline();
        More_App activity = Robolectric.buildActivity(More_App.class).setup().get();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Two broadcasts in a row check that a repeated connectivity change still ends with one
        // list of three rather than a doubled one.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Four seconds of looper time let any delay the screen applies after a broadcast pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        GridView grid = gridOnceShown(activity);
        // Extra rounds give any late second fetch the chance to reach the grid before the count is
        // checked.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(3, grid.getCount());
    }

    @Test
    public void aTapThenInstallOpensTheLinkOrAsksForTheConnection() throws Exception {
        More_App activity = Robolectric.buildActivity(More_App.class).setup().get();
        GridView grid = gridOnceShown(activity);
        // Tapping item 1, Music Player, shows a confirmation dialog, and its positive button
        // starts an ACTION_VIEW intent with the market details link for that app's package.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertNotNull(link);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("market://details?id=destiny.musicplayer", link.getDataString());

        goOffline();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Offline, confirming an install shows the Start Internet Connection toast and starts
        // nothing, so no intent is queued.
        assertEquals("Start Internet Connection", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
