/*
 * Sets a content URI as the system default ringtone, notification or alarm sound through
 * RingtoneManager, then marks the same row in MediaStore through update. Each setter has a Uri
 * overload and an overload that takes a FenrivexSelectActivity.Ringtone and parses its contengURI
 * string into the URI. The other helpers show an OK-only message dialog and a permission dialog
 * whose OK button opens this app's settings page through startAppSetting. A one-time tip is gated
 * by the "alarmtip" flag in the private "setting" preferences.
 */
package com.fenrivex;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import destiny.mp3cutter.R;

public class Util {

	/**
	 * A null URI is ignored. If setting the default throws, for example without permission to
	 * write system settings, the trace is printed and the MediaStore flag is not written, because
	 * update runs only after the default was set.
	 */
	public static void setAsDefaultRing(Context context, Uri uri) {

        if (uri != null) {
            try{
                RingtoneManager.setActualDefaultRingtoneUri(
                        context,
                        RingtoneManager.TYPE_RINGTONE,
                        uri);
                update(context, MediaStore.Audio.Media.IS_RINGTONE, uri);
            }catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

	/**
	 * Both the record and its contengURI must be non-null. Uri.parse does not validate, so a
	 * malformed string can only fail inside the try.
	 */
	public static void setAsDefaultRing(Context context, FenrivexSelectActivity.Ringtone record) {

        if (record != null && record.contengURI != null) {
            try{
                RingtoneManager.setActualDefaultRingtoneUri(
                        context,
                        RingtoneManager.TYPE_RINGTONE,
                        Uri.parse(record.contengURI));
                update(context, MediaStore.Audio.Media.IS_RINGTONE, Uri.parse(record.contengURI));
            }catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * This is the notification counterpart of setAsDefaultRing: it sets TYPE_NOTIFICATION and
     * marks the IS_NOTIFICATION column.
     */
    public static void setAsDefaultNoti(Context context, Uri uri) {

        if (uri != null) {
            try{
                RingtoneManager.setActualDefaultRingtoneUri(
                        context,
                        RingtoneManager.TYPE_NOTIFICATION,
                        uri);
                update(context, MediaStore.Audio.Media.IS_NOTIFICATION, uri);
            }catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * The flag is saved with commit, which writes synchronously, before the dialog is shown. The
     * tip is therefore marked as seen even if showing it fails, and it appears at most once until
     * the app's preferences are cleared.
     */
    public static  void checkAlarmTipShowed(Context context) {
        SharedPreferences settings = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        boolean alarmtip = settings.getBoolean("alarmtip", false);
        if (!alarmtip) {
            settings.edit().putBoolean("alarmtip", true).commit();
            showAlarmTipDialog(context);
        }
    }

    /**
     * This toast has no stored flag, unlike checkAlarmTipShowed, so it shows on every call.
     */
    public static void showalarmTip(Context context) {
       Toast.makeText(context,R.string.alarmtip,Toast.LENGTH_LONG).show();
    }

    private static void showAlarmTipDialog(Context context) {
    }

	public static void setAsDefaultAlarm(Context context, Uri uri) {
        if (uri != null) {
            try{
                RingtoneManager.setActualDefaultRingtoneUri(
                        context,
                        RingtoneManager.TYPE_ALARM,
                        uri);

                update(context, MediaStore.Audio.Media.IS_ALARM, uri);
            }catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }
	
	public static void setAsDefaultNoti(Context context, FenrivexSelectActivity.Ringtone record) {

		if (record != null && record.contengURI != null) {
			try{
                RingtoneManager.setActualDefaultRingtoneUri(
                        context,
                        RingtoneManager.TYPE_NOTIFICATION,
                        Uri.parse(record.contengURI));
                update(context, MediaStore.Audio.Media.IS_NOTIFICATION, Uri.parse(record.contengURI));
            }catch (Exception e)
            {
                e.printStackTrace();
            }

		}
	}
	
	public static void setAsDefaultAlarm(Context context, FenrivexSelectActivity.Ringtone record) {
        if (record != null && record.contengURI != null) {
            try{
                RingtoneManager.setActualDefaultRingtoneUri(
                        context,
                        RingtoneManager.TYPE_ALARM,
                        Uri.parse(record.contengURI));

                update(context, MediaStore.Audio.Media.IS_ALARM, Uri.parse(record.contengURI));
            }catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Writes true into the given boolean MediaStore column (IS_RINGTONE, IS_NOTIFICATION or
     * IS_ALARM, from the setters) of the row the URI names; the null selection lets the URI alone
     * pick the row. Exceptions are swallowed, so a failed flag write never reaches the caller
     * after the default sound has already changed.
     */
    public static void update(Context context, String key, Uri uri) {
        try {
            ContentValues values = new ContentValues();
            values.put(key,
                    true);
            context.getContentResolver().update(uri, values, null, null);
        } catch (Exception e) {
        }
    }

    /**
     * The resource id passed as title is used as the dialog's message; no title is set, and OK
     * only dismisses the dialog.
     */
    public static void showDialog(final Context context, int title) {
        new AlertDialog.Builder(context)
                .setMessage(context.getText(title))
                .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {}
                            }
                        })
                .create()
                .show();
    }

    /**
     * The message is the resID text, a blank line, then the wantopensetting text. OK dismisses the
     * dialog and opens this app's settings page; Cancel only dismisses it.
     */
    public static void showPermission_Never_Ask_Dialog(final Context context,int resID) {
        new AlertDialog.Builder(context)
                .setMessage(context.getText(resID) + "\n\n" + context.getText(R.string.wantopensetting))
                .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    dialog.dismiss();
                                    Util.startAppSetting(context);
                                } catch (Exception e) {}
                            }
                        })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    static void startAppSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: URI built from this app's package name makes the settings screen open on this
        // app's details page.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }
}
