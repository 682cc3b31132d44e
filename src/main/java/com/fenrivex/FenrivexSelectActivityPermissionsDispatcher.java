/*
 * Gates four ringtone actions of FenrivexSelectActivity behind permission checks: setting the
 * ringtone, notification sound and alarm needs system-settings write access, while assigning to a
 * contact needs contact read access. Each *WithCheck method runs the action at once when access is
 * present; otherwise it stores a GrantableRequest holding the arguments in a static field and
 * sends the user to the system settings screen or the runtime permission dialog. The activity must
 * forward its onActivityResult and onRequestPermissionsResult calls here, where access is checked
 * again and either grant() replays the stored action or a tip or dialog is shown.
 */
package com.fenrivex;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

@SuppressWarnings({"WeakerAccess", "unused"})
final class FenrivexSelectActivityPermissionsDispatcher {
    // Request codes 6 to 9 tell the result handlers which action a returning result belongs to;
    // the code passed when starting a request must match the case that handles it.
    private static final int REQUEST_SETRING = 6;

    private static final int REQUEST_SETNOTI = 7;

    private static final int REQUEST_SETALARM = 8;

    private static final int REQUEST_ASSIGNTOCONTACT = 9;

    // The three settings arrays hold the same permission. WRITE_SETTINGS is granted on a system
    // settings screen rather than through the runtime dialog, so every check on these arrays is
    // paired with Settings.System.canWrite.
    private static final String[] PERMISSION_SETRING = new String[] {"android.permission.WRITE_SETTINGS"};

    private static final String[] PERMISSION_SETNOTI = new String[] {"android.permission.WRITE_SETTINGS"};

    private static final String[] PERMISSION_SETALARM = new String[] {"android.permission.WRITE_SETTINGS"};

    private static final String[] PERMISSION_ASSIGNTOCONTACT = new String[] {"android.permission.READ_CONTACTS"};

    // Pending requests are static and hold at most one per action: a second call for the same
    // action before its result arrives replaces the first, and the handlers null the field once
    // the result is handled.
    private static GrantableRequest PENDING_SETRING;

    private static GrantableRequest PENDING_SETNOTI;

    private static GrantableRequest PENDING_SETALARM;

    private static GrantableRequest PENDING_ASSIGNTOCONTACT;

    private FenrivexSelectActivityPermissionsDispatcher() {
    }

    // If either check passes, setRing runs now; otherwise the arguments are saved and the
    // write-settings screen opens, and its result comes back through onActivityResult with code 6.
    public static void setRingWithCheck(@NonNull FenrivexSelectActivity target, FenrivexSelectActivity.Ringtone ring, boolean showAnimate) {
        if ((PermissionUtils.hasSelfPermissions(target, PERMISSION_SETRING)) || Settings.System.canWrite(target)) {
            target.setRing(ring, showAnimate);
        } else {

            // Stored before the screen is started, so onActivityResult can find it when the user
            // returns.
            PENDING_SETRING = new SetRingPermissionRequest(target, ring, showAnimate);
            // The "package:" URI scopes the settings screen to this app's own toggle.
            target.startActivityForResult( new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS,Uri.parse("package:" + target.getPackageName())),REQUEST_SETRING);

        }
    }

    // Same flow as setRingWithCheck, using request code 7 and calling setNoti.
    public static void setNotiWithCheck(@NonNull FenrivexSelectActivity target, FenrivexSelectActivity.Ringtone ring, boolean showAnimate) {
        if ((PermissionUtils.hasSelfPermissions(target, PERMISSION_SETNOTI)) || Settings.System.canWrite(target)) {
            target.setNoti(ring, showAnimate);
        } else {
            PENDING_SETNOTI = new SetNotiPermissionRequest(target, ring, showAnimate);
            target.startActivityForResult( new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS,Uri.parse("package:" + target.getPackageName())),REQUEST_SETNOTI);
        }
    }

    // Same flow as setRingWithCheck, using request code 8 and calling setAlarm.
    public static void setAlarmWithCheck(@NonNull FenrivexSelectActivity target, FenrivexSelectActivity.Ringtone ring, boolean showAnimate) {
        if ((PermissionUtils.hasSelfPermissions(target, PERMISSION_SETALARM)) || Settings.System.canWrite(target)) {
            target.setAlarm(ring, showAnimate);
        } else {
            PENDING_SETALARM = new SetAlarmPermissionRequest(target, ring, showAnimate);
            target.startActivityForResult( new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS,Uri.parse("package:" + target.getPackageName())),REQUEST_SETALARM);
        }
    }

    // Contacts access is a runtime permission, so this uses the system permission dialog with no
    // canWrite fallback; the answer arrives through onRequestPermissionsResult with code 9.
    public static void assignToContactWithCheck(@NonNull FenrivexSelectActivity target, FenrivexSelectActivity.Ringtone ringtone) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ASSIGNTOCONTACT)) {
            target.assignToContact(ringtone);
        } else {
            PENDING_ASSIGNTOCONTACT = new AssignToContactPermissionRequest(target, ringtone);
            ActivityCompat.requestPermissions(target, PERMISSION_ASSIGNTOCONTACT, REQUEST_ASSIGNTOCONTACT);
        }
    }

    // Only code 9 is handled; any other code leaves through the default return before the pending
    // field is touched, so the settings requests stored for codes 6 to 8 stay in place.
    public static void onRequestPermissionsResult(@NonNull FenrivexSelectActivity target,
            int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ASSIGNTOCONTACT:
                // For apps targeting below API 23 the actual permission state is read instead of
                // grantResults. When it is missing, showTip runs and the early return skips the
                // reset at the end, so the stored request stays until the next
                // assignToContactWithCheck replaces it.
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_ASSIGNTOCONTACT)) {
                   target.showTip();
                    return;
                }
                // When all results are granted, the saved request replays assignToContact with the
                // ringtone captured when the request was made.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_ASSIGNTOCONTACT != null) {
                        PENDING_ASSIGNTOCONTACT.grant();
                    }
                } else {
                    // A true rationale flag means the user denied but can still be asked, so a tip
                    // is shown; false means Android will not show the dialog again (for example
                    // "don't ask again"), so a dialog about the missing permission is shown.
                    if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ASSIGNTOCONTACT)) {
                        target.showTip();
                    } else {
                        target.showMissingContactPermissionDialog();
                    }
                }
                break;
            default:
                return;
        }
        // Cleared after both the granted and the denied branch, so a later result for code 9
        // cannot replay an old action.
        PENDING_ASSIGNTOCONTACT = null;
    }

    // The settings screen returns no grant array, so each case checks the live state again. The
    // three cases differ only in which pending field they use, and each clears its field whatever
    // the outcome.
    public static void onActivityResult(@NonNull FenrivexSelectActivity target, int requestCode) {
        switch (requestCode) {
            case REQUEST_SETRING:

                if(PermissionUtils.hasSelfPermissions(target, PERMISSION_SETRING) || Settings.System.canWrite(target)){
                    if (PENDING_SETRING != null) {
                        PENDING_SETRING.grant();
                    }
                }
                else{
                    // Access is still missing after returning from settings: either showTip2 or
                    // showMissingPermissionDialog is shown, and the saved action is dropped.
                    if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SETRING)) {
                        target.showTip2();
                    }
                    else {

                        target.showMissingPermissionDialog();
                    }

                }
                // Reset in both branches, so leaving settings without granting access discards the
                // request.
                PENDING_SETRING = null;
                break;
            case REQUEST_SETNOTI:

                if(PermissionUtils.hasSelfPermissions(target, PERMISSION_SETNOTI) || Settings.System.canWrite(target)){
                    if (PENDING_SETNOTI != null) {
                        PENDING_SETNOTI.grant();
                    }
                }
                else{
                    if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SETNOTI)) {
                        target.showTip2();
                    }
                    else {
                        target.showMissingPermissionDialog();
                    }
                }
                PENDING_SETNOTI = null;
                break;
            case REQUEST_SETALARM:

                if(PermissionUtils.hasSelfPermissions(target, PERMISSION_SETALARM) || Settings.System.canWrite(target)){
                    if (PENDING_SETALARM != null) {
                        PENDING_SETALARM.grant();
                    }
                }else{
                    if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SETALARM)) {
                        target.showTip2();
                    }
                    else {
                        target.showMissingPermissionDialog();
                    }
                }
                PENDING_SETALARM = null;
                break;
            // Unrelated request codes fall through untouched, so the activity can pass every
            // result here.
            default:
                break;
        }
    }

    // Holds the arguments of a deferred setRing call. The activity is held weakly so the static
    // pending field does not keep a destroyed activity alive, and each method returns silently
    // once it has been collected. proceed reopens the settings screen with code 6, cancel shows
    // showTip2, and grant runs setRing.
    public static final class SetRingPermissionRequest implements GrantableRequest {

        private final WeakReference<FenrivexSelectActivity> weakTarget;

        private final FenrivexSelectActivity.Ringtone ring;

        private final boolean showAnimate;

        /**
         * Private, so only the enclosing dispatcher creates these requests.
         */
        private SetRingPermissionRequest(@NonNull FenrivexSelectActivity target, FenrivexSelectActivity.Ringtone ring,  boolean showAnimate) {
            this.weakTarget = new WeakReference<>(target);
            this.ring = ring;
            this.showAnimate = showAnimate;
        }

        @Override
        public void proceed() {
            FenrivexSelectActivity target = weakTarget.get();
            if (target == null) return;
            target.startActivityForResult( new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS,Uri.parse("package:" + target.getPackageName())),REQUEST_SETRING);
        }

        @Override
        public void cancel() {
            FenrivexSelectActivity target = weakTarget.get();
            if (target == null) return;
            target.showTip2();
        }

        @Override
        public void grant() {
            FenrivexSelectActivity target = weakTarget.get();
            if (target == null) return;
            target.setRing(ring,showAnimate);
        }

    }

    // Deferred setNoti call with the same weak-reference handling; proceed reopens settings with
    // code 7.
    public static final class SetNotiPermissionRequest implements GrantableRequest {

        private final WeakReference<FenrivexSelectActivity> weakTarget;

        private final FenrivexSelectActivity.Ringtone ring;

        private final boolean showAnimate;

        private SetNotiPermissionRequest(@NonNull FenrivexSelectActivity target, FenrivexSelectActivity.Ringtone ring,  boolean showAnimate) {
            this.weakTarget = new WeakReference<>(target);
            this.ring = ring;
            this.showAnimate = showAnimate;
        }

        @Override
        public void proceed() {
            FenrivexSelectActivity target = weakTarget.get();
            if (target == null) return;
            target.startActivityForResult( new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS,Uri.parse("package:" + target.getPackageName())),REQUEST_SETNOTI);
        }

        @Override
        public void cancel() {
            FenrivexSelectActivity target = weakTarget.get();
            if (target == null) return;
            target.showTip2();
        }

        @Override
        public void grant() {
            FenrivexSelectActivity target = weakTarget.get();
            if (target == null) return;
            target.setNoti(ring, showAnimate);
        }
    }


    // Deferred setAlarm call with the same weak-reference handling; proceed reopens settings with
    // code 8.
    public static final class SetAlarmPermissionRequest implements GrantableRequest {

        private final WeakReference<FenrivexSelectActivity> weakTarget;

        private final FenrivexSelectActivity.Ringtone ring;

        private final boolean showAnimate;

        private SetAlarmPermissionRequest(@NonNull FenrivexSelectActivity target, FenrivexSelectActivity.Ringtone ring,  boolean showAnimate) {
            this.weakTarget = new WeakReference<>(target);
            this.ring = ring;
            this.showAnimate = showAnimate;
        }

        @Override
        public void proceed() {
            FenrivexSelectActivity target = weakTarget.get();
            if (target == null) return;
            target.startActivityForResult( new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS,Uri.parse("package:" + target.getPackageName())),REQUEST_SETALARM);
        }

        @Override
        public void cancel() {
            FenrivexSelectActivity target = weakTarget.get();
            if (target == null) return;
            target.showTip2();
        }

        @Override
        public void grant() {
            FenrivexSelectActivity target = weakTarget.get();
            if (target == null) return;
            target.setAlarm(ring, showAnimate);
        }
    }

    // Deferred assignToContact call. proceed shows the runtime contacts dialog again with code 9,
    // cancel shows showTip, and grant assigns the saved ringtone.
    public static final class AssignToContactPermissionRequest implements GrantableRequest {

        private final WeakReference<FenrivexSelectActivity> weakTarget;

        private final FenrivexSelectActivity.Ringtone lastRingtone;

        private AssignToContactPermissionRequest(@NonNull FenrivexSelectActivity target, FenrivexSelectActivity.Ringtone lastRingtone) {
            this.weakTarget = new WeakReference<>(target);
            this.lastRingtone = lastRingtone;
        }

        @Override
        public void proceed() {
            FenrivexSelectActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_ASSIGNTOCONTACT, REQUEST_ASSIGNTOCONTACT);
        }

        @Override
        public void cancel() {
            FenrivexSelectActivity target = weakTarget.get();
            if (target == null) return;
            target.showTip();
        }

        @Override
        public void grant() {
            FenrivexSelectActivity target = weakTarget.get();
            if (target == null) return;
            target.assignToContact(lastRingtone);
        }
    }
}
