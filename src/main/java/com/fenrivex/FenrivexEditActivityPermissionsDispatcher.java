/*
 * Gates the edit screen's alarm, notification and ringtone actions behind the WRITE_SETTINGS
 * permission. Each *WithCheck method runs the action at once when the permission is held or
 * Settings.System.canWrite reports true. Otherwise it stores the call's arguments in a pending
 * request object and opens the system write-settings screen for this package, using a request code
 * of its own. The activity has to forward its onActivityResult here. That method checks the
 * permission again, replays the stored action through grant() on success or shows a tip or dialog
 * on refusal, and then clears that pending slot. Pending requests are static and hold the activity
 * only weakly.
 */
package com.fenrivex;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class FenrivexEditActivityPermissionsDispatcher {
    /**
     * Request codes 3, 4 and 5 are distinct, so onActivityResult can tell which of the three
     * actions the returning settings screen belongs to.
     */
    private static final int REQUEST_SETALARM = 3;

    private static final String[] PERMISSION_SETALARM = new String[]{"android.permission.WRITE_SETTINGS"};

    /**
     * Holds the one outstanding alarm request between opening the settings screen and receiving
     * its result. A second call before the result replaces it, and onActivityResult sets it back
     * to null.
     */
    private static GrantableRequest PENDING_SETALARM;

    private static final int REQUEST_SETNOTI = 4;

    private static final String[] PERMISSION_SETNOTI = new String[]{"android.permission.WRITE_SETTINGS"};

    private static GrantableRequest PENDING_SETNOTI;

    private static final int REQUEST_SETRING = 5;

    private static final String[] PERMISSION_SETRING = new String[]{"android.permission.WRITE_SETTINGS"};

    private static GrantableRequest PENDING_SETRING;

    private FenrivexEditActivityPermissionsDispatcher() {
    }

    static void setAlarmWithCheck(FenrivexEditActivity target, Uri newUri, int set_alarm_done) {
        // WRITE_SETTINGS is a special permission that the user grants from a settings page, so
        // canWrite is checked alongside the ordinary runtime-permission check; either one being
        // true is enough.
        if ((PermissionUtils.hasSelfPermissions(target, PERMISSION_SETALARM)) || Settings.System.canWrite(target)) {
            target.setAlarm(newUri,set_alarm_done);
        } else {
            // The arguments are stored before the settings screen opens, because that screen
            // returns only a request code and the action must later be replayed with the same Uri
            // and int.
            PENDING_SETALARM = new SetAlarmPermissionRequest(target, newUri, set_alarm_done);
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package: data Uri opens the write-settings page for this app directly instead of
            // the general list.
            intent.setData(Uri.parse("package:" + target.getPackageName()));
            target.startActivityForResult(intent, REQUEST_SETALARM);
        }
    }

    static void setNotiWithCheck(FenrivexEditActivity target, Uri newUri, int set_noti_done) {
        if ((PermissionUtils.hasSelfPermissions(target, PERMISSION_SETNOTI)) || Settings.System.canWrite(target)) {
            target.setNoti(newUri,set_noti_done);

        } else {
            PENDING_SETNOTI = new SetNotiPermissionRequest(target, newUri, set_noti_done);
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + target.getPackageName()));
            target.startActivityForResult(intent, REQUEST_SETNOTI);
        }
    }

    static void setRingWithCheck(FenrivexEditActivity target, Uri newUri, int set_ring_done) {
        if ((PermissionUtils.hasSelfPermissions(target, PERMISSION_SETRING)) || Settings.System.canWrite(target)) {
            target.setRing(newUri,set_ring_done);

        } else {
            PENDING_SETRING = new SetRingPermissionRequest(target, newUri, set_ring_done);
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + target.getPackageName()));
            target.startActivityForResult(intent, REQUEST_SETRING);
        }
    }

    static void onActivityResult(FenrivexEditActivity target, int requestCode) {
        switch (requestCode) {
            case REQUEST_SETALARM:
                // The user may come back without changing anything, so the permission is checked
                // again instead of being assumed from the result.
                if ((PermissionUtils.hasSelfPermissions(target, PERMISSION_SETALARM)) || Settings.System.canWrite(target)) {
                    // Being static, the slot is empty if the process was restarted while the
                    // settings screen was open, and then nothing is replayed.
                    if (PENDING_SETALARM != null) {
                        PENDING_SETALARM.grant();
                    }
                } else {
                    // With the permission still refused, shouldShowRequestPermissionRationale
                    // chooses between the tip (true) and the missing-permission dialog (false).
                    if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SETALARM)) {
                        target.showTip2();
                    } else {
                        target.showMissingPermissionDialog();
                    }
                }
                // Cleared on both outcomes, so a later result with the same code cannot replay an
                // old request.
                PENDING_SETALARM = null;
                break;
            // The notification and ringtone branches follow the alarm branch step for step, each
            // with its own permission array and pending slot.
            case REQUEST_SETNOTI:
                if ((PermissionUtils.hasSelfPermissions(target, PERMISSION_SETNOTI)) || Settings.System.canWrite(target)) {
                    if (PENDING_SETNOTI != null) {
                        PENDING_SETNOTI.grant();
                    }
                } else {
                    if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SETNOTI)) {
                        target.showTip2();
                    } else {
                        target.showMissingPermissionDialog();
                    }
                }
                PENDING_SETNOTI = null;
                break;
            case REQUEST_SETRING:
                if ((PermissionUtils.hasSelfPermissions(target, PERMISSION_SETRING)) || Settings.System.canWrite(target)) {
                    if (PENDING_SETRING != null) {
                        PENDING_SETRING.grant();
                    }
                } else {
                    if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SETRING)) {
                        target.showTip2();
                    } else {
                        target.showMissingPermissionDialog();
                    }
                }
                PENDING_SETRING = null;
                break;
            // Request codes other than 3, 4 and 5 are ignored here.
            default:
                break;
        }
    }

    /**
     * Captures one setAlarm call for later. grant runs it, proceed reopens the settings screen
     * with request code 3, and cancel shows the tip. Each method returns quietly once the activity
     * has been garbage-collected.
     */
    private static final class SetAlarmPermissionRequest implements GrantableRequest {
        /**
         * Weak, so that the static pending field does not keep a destroyed activity alive.
         */
        private final WeakReference<FenrivexEditActivity> weakTarget;
        private final Uri newUri;
        private final int set_alarm_done;

        private SetAlarmPermissionRequest(FenrivexEditActivity target, Uri newUri, int set_alarm_done) {
            this.weakTarget = new WeakReference<>(target);
            this.newUri = newUri;
            this.set_alarm_done = set_alarm_done;
        }

        public void proceed() {
            FenrivexEditActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + target.getPackageName()));
            target.startActivityForResult(intent, REQUEST_SETALARM);
        }

        @Override
        public void cancel() {
            FenrivexEditActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.showTip2();
        }

        @Override
        public void grant() {
            FenrivexEditActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.setAlarm(newUri,set_alarm_done);
        }
    }

    /**
     * Same shape as SetAlarmPermissionRequest, but it replays setNoti and uses request code 4.
     */
    private static final class SetNotiPermissionRequest implements GrantableRequest {
        private final WeakReference<FenrivexEditActivity> weakTarget;
        private final Uri newUri;
        private final int set_noti_done;

        private SetNotiPermissionRequest(FenrivexEditActivity target, Uri newUri, int set_noti_done) {
            this.weakTarget = new WeakReference<>(target);
            this.newUri = newUri;
            this.set_noti_done = set_noti_done;
        }

        public void proceed() {
            FenrivexEditActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + target.getPackageName()));
            target.startActivityForResult(intent, REQUEST_SETNOTI);
        }

        @Override
        public void cancel() {
            FenrivexEditActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.showTip2();
        }

        @Override
        public void grant() {
            FenrivexEditActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.setNoti(newUri,set_noti_done);
        }
    }

    /**
     * Same shape again, but it replays setRing and uses request code 5.
     */
    private static final class SetRingPermissionRequest implements GrantableRequest {
        private final WeakReference<FenrivexEditActivity> weakTarget;
        private final Uri newUri;
        private final int set_ring_done;

        private SetRingPermissionRequest(FenrivexEditActivity target, Uri newUri, int set_ring_done) {
            this.weakTarget = new WeakReference<>(target);
            this.newUri = newUri;
            this.set_ring_done = set_ring_done;
        }

        public void proceed() {
            FenrivexEditActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + target.getPackageName()));
            target.startActivityForResult(intent, REQUEST_SETRING);
        }

        @Override
        public void cancel() {
            FenrivexEditActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.showTip2();
        }

        @Override
        public void grant() {
            FenrivexEditActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.setRing(newUri,set_ring_done);
        }
    }
}
