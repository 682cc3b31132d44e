/*
 * Checks that each of the home screen's four buttons starts its own screen, and that each of those
 * screens then builds from the started intent without failing.
 */
package destiny.mp3cutter.splash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenrivex.FenrivexSelectActivity;
import com.fenrivex.HelpActivity;
import com.fenrivex.RingtongManagerActivity;

import destiny.mp3cutter.R;
import destiny.mp3cutter.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachButtonOpensItsScreen() throws Exception {
        // Runs first so the screens built below find the same setup as in their own tests.
        Device.install();
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] buttons = {R.id.gotosonglist, R.id.gotoringtonemanager, R.id.gotohelp, R.id.gotomoreapps};
        // The two arrays are paired by index, so a button and the screen it opens must stay at the
        // same position.
        Class<? extends Activity>[] screens = new Class[]{FenrivexSelectActivity.class, RingtongManagerActivity.class, HelpActivity.class, More_App.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // The screen itself starts too.
            Robolectric.buildActivity(screens[i], started).setup();
        }
    }
}
