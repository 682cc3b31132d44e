/*
 * Guards the contact ringtone screen behind READ_CONTACTS: it opens the screen at once when the
 * permission is held. Otherwise it requests it with code 10 and decides from the activity's
 * forwarded result.
 */
package com.fenrivex;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class RingtongManagerActivityPermissionsDispatcher {
  private static final int REQUEST_GOTOCONTACTRINGTONE = 10;

  private static final String[] PERMISSION_GOTOCONTACTRINGTONE = new String[] {"android.permission.READ_CONTACTS"};

  private RingtongManagerActivityPermissionsDispatcher() {
  }

  static void gotoContactRingtoneWithCheck(RingtongManagerActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GOTOCONTACTRINGTONE)) {
      target.gotoContactRingtone();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_GOTOCONTACTRINGTONE, REQUEST_GOTOCONTACTRINGTONE);
    }
  }

  static void onRequestPermissionsResult(RingtongManagerActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_GOTOCONTACTRINGTONE:
        // Apps targeting below API 23 that still lack it get the tip.
        if (target.getApplicationInfo().targetSdkVersion < 23&&!PermissionUtils.hasSelfPermissions(target,PERMISSION_GOTOCONTACTRINGTONE)){
          target.showTip();
          return;
        }
        // Granted opens the screen; a refusal that may be asked again gets the tip; otherwise the
        // never-ask dialog.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.gotoContactRingtone();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GOTOCONTACTRINGTONE)) {
          target.showTip();
        } else {
          target.showMissingPermissionDialog();
        }
        break;
      default:
        break;
    }
  }
}
