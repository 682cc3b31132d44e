/*
 * Drives the app like a user inside one Robolectric test. start pushes the home activity onto the
 * screens stack, then for each -Dtaps entry it calls tap, lets settle follow the screens that
 * opened or closed, and has show report the top. The screens deque is the shared state, and its
 * top is the screen every tap acts on. cover and uncover move the screen below through pause,
 * stop, restart and resume, and answer hands a closed screen's result to the new top.
 */
package destiny.mp3cutter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import destiny.mp3cutter.splash.MainActivity;
import destiny.mp3cutter.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * The start command: launches the app's home, MainActivity, under Robolectric with the device's
 * stand-ins from stubs/, prints what the screen shows and saves a screenshot under target/start/.
 * <p>
 * -Dtaps="Song list;Morning Bell;..." then taps, one after the other, the view whose text or id
 * name is given, follows the screens that open and close, and after each tap prints the screen and
 * saves its screenshot. "x@y" is the view x in the list row that shows y; "x=40%" touches x at 40%
 * of its width; "x=text" types text into x. back presses the back key, wait lets two seconds pass,
 * offline and online take the network away and give it back, allow and deny answer the system's
 * screen that asks for a permission, or its settings screen.
 * -Dsettings=denied starts with writing system settings not allowed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    /**
     * An open screen: the app's activity, or none for a system screen, with the request code that
     * started it (-1 when it answers nobody).
     */
    private record Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
        Activity activity() {
            return controller == null ? null : controller.get();
        }
    }

    /**
     * Never empty: the home screen pushed by start stays at the bottom, because settle pops only
     * while more than one screen is open and tap pops only activity-less system screens.
     */
    private final Deque<Screen> screens = new ArrayDeque<>();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The network that was active when the test began, kept so that online can put it back after
     * offline has set the active network to null.
     */
    private final NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

    @Test
    public void start() throws Exception {
        Device.install();
        // Set before the home activity is built, so its very first checks already see writing
        // settings refused.
        if ("denied".equals(System.getProperty("settings"))) {
            allowWritingSettings(false);
        }
        screens.push(new Screen(Robolectric.buildActivity(MainActivity.class).setup(), null, -1));
        settle();
        show(0, "start");
        int step = 0;
        // An empty -Dtaps splits into one blank entry, so only step 0 is shown; blank entries are
        // skipped without using up a step number, so "a;;b" gives steps 1 and 2.
        for (String tap : System.getProperty("taps", "").split(";")) {
            if (!tap.isBlank()) {
                tap(tap.trim());
                settle();
                show(++step, tap.trim());
            }
        }
    }

    /**
     * Branch order matters: back on a system screen must be handled in the second branch, before
     * the plain back branch would call onBackPressed on an activity that does not exist.
     */
    private void tap(String tap) throws Exception {
        Screen top = screens.peek();
        if (tap.equals("wait")) {
            // Twenty rounds of 100 ms each advance both the wall clock and the main looper's
            // clock, with prepared device events delivered between rounds, for two seconds in all.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Device.deliverPreparedEvents();
            }
        } else if (top.activity() == null && (tap.equals("back") || tap.equals("allow") || tap.equals("deny"))) {
            // The system screen comes off first, so that uncover and the answer reach the screen
            // beneath it.
            screens.pop();
            uncover(top);
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(top.intent().getAction())) {
                Activity asking = screens.peek().activity();
                ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
                // A new int array is all zeros, which is PERMISSION_GRANTED, so allow only has to
                // grant the permissions; deny and back fill every slot with PERMISSION_DENIED.
                int[] results = new int[request.requestedPermissions.length];
                if (tap.equals("allow")) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                } else {
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                // The answer comes back as the device sends it, so the activity can ask again.
                Intent answer = new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
                shadowOf(asking).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
            } else {
                // Any other system screen answers RESULT_CANCELED with no data. allow and deny set
                // the app-op first, so the caller's onActivityResult sees the new mode, while back
                // leaves the mode unchanged.
                if (!tap.equals("back")) {
                    allowWritingSettings(tap.equals("allow"));
                }
                answer(Activity.RESULT_CANCELED, null, top.requestCode());
            }
            screens.peek().controller().resume();
        } else if (tap.equals("back")) {
            top.activity().onBackPressed();
        } else if (tap.equals("offline") || tap.equals("online")) {
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(tap.equals("online") ? network : null);
            // The broadcast lets receivers registered for connectivity changes notice the switch;
            // without it, the change shows up only when the app next queries the network.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        } else {
            // The limit of 2 keeps any later equals signs in the value, so "name=a=b" types "a=b".
            String[] target = tap.split("=", 2);
            View view = find(target[0]);
            if (view == null) {
                throw new IllegalArgumentException("Nothing on the screen shows " + target[0]);
            }
            if (target.length == 2 && view instanceof EditText) {
                ((EditText) view).setText(target[1]);
            } else if (target.length == 2) {
                // For a 300 px wide view, "x=40%" gives x = 300 × 40 / 100 = 120; the touch goes
                // down at half the view's height and comes up 50 ms later at the same point.
                float x = view.getWidth() * Float.parseFloat(target[1].replace("%", "")) / 100;
                long now = SystemClock.uptimeMillis();
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
            } else {
                click(view);
            }
        }
    }

    /**
     * Runs what the tap set off, opens the screens that it started and closes the screens that
     * finished, answering their callers.
     */
    private void settle() throws ClassNotFoundException {
        // Loops until a pass neither opens nor closes a screen. The looper is idled on both sides
        // of deliverPreparedEvents, so work posted by those events also runs before the top is
        // inspected.
        for (boolean changed = true; changed; ) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            Device.deliverPreparedEvents();
            shadowOf(Looper.getMainLooper()).idle();
            Activity top = screens.peek().activity();
            if (top == null) {
                return;
            }
            ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
            Intent other = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // A start for result is preferred over a plain start, so its request code is kept for
            // the answer; a plain start answers nobody and gets -1.
            Intent intent = started != null ? started.intent : other;
            if (intent != null) {
                ComponentName component = intent.getComponent();
                int requestCode = started != null ? started.requestCode : -1;
                // cover runs before the new screen's setup, so the caller is already paused when
                // the new screen opens.
                cover(intent);
                if (component != null && component.getPackageName().equals(app.getPackageName())) {
                    Class<? extends Activity> screen = Class.forName(component.getClassName()).asSubclass(Activity.class);
                    screens.push(new Screen(Robolectric.buildActivity(screen, intent).setup(), intent, requestCode));
                } else {
                    System.out.println("The system opens its screen: " + intent);
                    screens.push(new Screen(null, intent, requestCode));
                    return;
                }
                changed = true;
            } else if (top.isFinishing() && screens.size() > 1) {
                // Order: pause the closing screen, restart the one below, hand it the result read
                // from the closing screen, resume it, and only then stop and destroy the closed
                // screen.
                Screen closed = screens.pop();
                closed.controller().pause();
                uncover(closed);
                answer(shadowOf(top).getResultCode(), shadowOf(top).getResultIntent(), closed.requestCode());
                screens.peek().controller().resume();
                closed.controller().stop().destroy();
                changed = true;
            }
        }
    }

    /**
     * A screen that opens pauses the one below it, and stops it unless it only asks for a
     * permission; the one below restarts when it closes, and resumes once it has its answer.
     */
    private void cover(Intent intent) {
        screens.peek().controller().pause();
        if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            screens.peek().controller().stop();
        }
    }

    /**
     * Restarts the screen below only when cover stopped it; after a permission request that screen
     * was only paused, and the resume done by the callers is all it needs.
     */
    private void uncover(Screen closed) {
        if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(closed.intent().getAction())) {
            screens.peek().controller().restart();
        }
    }

    private void answer(int resultCode, Intent data, int requestCode) {
        Activity caller = screens.peek().activity();
        // Nothing is delivered when the new top is a system screen or when the closed screen was
        // not started for a result.
        if (caller != null && requestCode >= 0) {
            shadowOf(caller).callOnActivityResult(requestCode, resultCode, data);
        }
    }

    private void allowWritingSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * A showing dialog covers the activity, so taps look in the dialog's window first.
     */
    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return screens.peek().activity().getWindow().getDecorView();
    }

    private View find(String name) {
        // "x@y" first finds the view showing y, then climbs to its list row, which is the ancestor
        // whose parent is an AdapterView, and looks for x only inside that row; "play@Morning
        // Bell" would pick the play view in that song's row.
        String[] inRow = name.split("@", 2);
        View root = root();
        if (inRow.length == 2) {
            View shown = find(root, inRow[1]);
            while (shown != null && !(shown.getParent() instanceof AdapterView)) {
                shown = (View) shown.getParent();
            }
            root = shown;
        }
        return root == null ? null : find(root, inRow[0]);
    }

    private View find(View view, String name) {
        // A hidden view hides its whole subtree, so a tap never reaches a view inside an invisible
        // parent.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The search is depth-first and takes the first match in child order. Text matches
        // ignoring case and id names match exactly; a view whose id is not positive never matches
        // by id.
        if (view instanceof TextView && name.equalsIgnoreCase(((TextView) view).getText().toString())
                || view.getId() > 0 && name.equals(idName(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the view, or the nearest clickable view around it, or the list row that holds it.
     */
    private void click(View view) {
        // At each level the row check comes before the clickable check, so a row without its own
        // listener goes to the list's item listener with its position and item id. The walk ends
        // at the first parent that is not a View.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView && !v.hasOnClickListeners()) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable() && v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
        }
        view.performClick();
    }

    private String idName(View view) {
        try {
            // getResourceEntryName throws for ids the resources don't know; returning an empty
            // name lets printing and matching carry on.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Prints the texts and images on the screen, and any dialog and toast, and saves a screenshot.
     */
    private void show(int step, String tap) throws Exception {
        Screen top = screens.peek();
        System.out.println();
        System.out.println("== " + step + ": " + tap + " -> "
                + (top.activity() == null ? "system screen " + top.intent().getAction() : top.activity().getClass().getSimpleName()));
        // A system screen reports only its action, since it has no window to print or draw.
        if (top.activity() == null) {
            return;
        }
        print(top.activity().getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            // Reset so that the next step reports only toasts raised after this one.
            ShadowToast.reset();
        }
        View decor = top.activity().getWindow().getDecorView();
        // Only the activity's window is drawn; a dialog has its own window, so it appears in the
        // printout but not in the picture.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/start/" + step + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + file);
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is checked first because it is also a TextView; it shows its id name and
        // contents even when empty. Other TextViews print only non-empty text, and ImageViews
        // print only when they have an id.
        if (view instanceof EditText) {
            System.out.println(indent + "  [" + idName(view) + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "  " + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.getId() > 0) {
            System.out.println(indent + "  (" + idName(view) + ")");
        } else if (view instanceof android.widget.SeekBar) {
            System.out.println(indent + "  (" + idName(view) + " at " + ((android.widget.SeekBar) view).getProgress() + "%)");
        }
        if (view instanceof ViewGroup) {
            // Children of a list get an extra "  |" for each list level, so rows stand out in the
            // output.
            String inner = view instanceof AdapterView ? indent + "  |" : indent;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), inner);
            }
        }
    }
}
