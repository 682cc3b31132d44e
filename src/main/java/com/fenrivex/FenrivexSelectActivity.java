/*
 * Loads every audio item of the media library into ringtones on each onResume, and an ArrayAdapter
 * shows them with four action icons per row. Icon taps and row taps end in the same setRing,
 * setNoti, setAlarm or assignToContact methods through the dispatcher, and showAnimate tells an
 * icon tap from a row tap. scaleDown and done share pressedView and lastScaleUpView, so only the
 * icon used last stays enlarged.
 */
package com.fenrivex;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import destiny.mp3cutter.R;

import java.util.ArrayList;

/**
 * The song list: every audio item of the media library, each with icons that set it as ringtone,
 * notification or alarm, or assign it to contacts; a tap on a row opens it in the editor. Opened
 * with "setring", "setnoti" or "setalarm" = "1", a tap sets that default and closes with RESULT_OK;
 * opened with "contactid", a tap closes with RESULT_OK and the song's "ringtone_uri" and
 * "ringtone_title".
 */
public class FenrivexSelectActivity extends AppCompatActivity {

    /**
     * One row: title; data, the file path the editor opens; contengURI, the item's content Uri
     * string built from its _ID; and duration in ms.
     */
    static class Ringtone {
        String title;
        String data;
        String contengURI;
        long duration;
    }

    /**
     * The icon of the action last applied, shown scaled up; PlayAnim ignores taps on it.
     */
    View lastScaleUpView;

    /**
     * The icon whose shake began most recently, set by scaleDown; done enlarges it when it runs
     * with showAnimate.
     */
    private View pressedView;

    /**
     * The adapter is given this same list, so a reload only clears it, refills it and notifies the
     * adapter.
     */
    private final ArrayList<Ringtone> ringtones = new ArrayList<>();

    private ArrayAdapter<Ringtone> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select);
        adapter = new ArrayAdapter<Ringtone>(this, R.layout.ringtone_item, ringtones) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // Rows are reused, so every view and listener is bound again here, each listener
                // capturing this position's ring.
                if (row == null) {
                    row = getLayoutInflater().inflate(R.layout.ringtone_item, parent, false);
                }
                final Ringtone ring = getItem(position);
                ((TextView) row.findViewById(R.id.name)).setText(ring.title);
                ((TextView) row.findViewById(R.id.duration)).setText(FenrivexEditActivity.formatTime(ring.duration));
                PlayAnim.bindViewWithShakeAnimationClick(FenrivexSelectActivity.this, row.findViewById(R.id.setring), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Icon taps pass showAnimate true; a row tap in pick mode passes false, so
                        // no icon is enlarged for it.
                        FenrivexSelectActivityPermissionsDispatcher.setRingWithCheck(FenrivexSelectActivity.this, ring, true);
                    }
                });
                PlayAnim.bindViewWithShakeAnimationClick(FenrivexSelectActivity.this, row.findViewById(R.id.setnoti), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FenrivexSelectActivityPermissionsDispatcher.setNotiWithCheck(FenrivexSelectActivity.this, ring, true);
                    }
                });
                PlayAnim.bindViewWithShakeAnimationClick(FenrivexSelectActivity.this, row.findViewById(R.id.setalarm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FenrivexSelectActivityPermissionsDispatcher.setAlarmWithCheck(FenrivexSelectActivity.this, ring, true);
                    }
                });
                PlayAnim.bindViewWithShakeAnimationClick(FenrivexSelectActivity.this, row.findViewById(R.id.assigncontact), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FenrivexSelectActivityPermissionsDispatcher.assignToContactWithCheck(FenrivexSelectActivity.this, ring);
                    }
                });
                return row;
            }
        };
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes ringtones directly, since the adapter shows that list
                // unfiltered.
                pick(ringtones.get(position));
            }
        });
    }

    /**
     * Reloads the list on every return, so a clip saved in the editor shows.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ringtones.clear();
        // Sorted by title. The four columns are read below by index, in the order asked for here,
        // so both must change together.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION},
                null, null, MediaStore.Audio.Media.TITLE);
        // With no cursor the list stays empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Ringtone ring = new Ringtone();
                // Kept as a string, so it can travel in extras.
                ring.contengURI = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)).toString();
                ring.title = cursor.getString(1);
                ring.data = cursor.getString(2);
                ring.duration = cursor.getLong(3);
                ringtones.add(ring);
            }
            cursor.close();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Only the exact string "1" turns a mode on; a missing extra leaves it off.
     */
    private boolean isPickMode(String mode) {
        return "1".equals(getIntent().getStringExtra(mode));
    }

    void pick(Ringtone ring) {
        // Modes are tested in this order: setring wins over setnoti, then setalarm, then
        // contactid. With none of them set, the editor opens.
        if (isPickMode("setring")) {
            FenrivexSelectActivityPermissionsDispatcher.setRingWithCheck(this, ring, false);
        } else if (isPickMode("setnoti")) {
            FenrivexSelectActivityPermissionsDispatcher.setNotiWithCheck(this, ring, false);
        } else if (isPickMode("setalarm")) {
            FenrivexSelectActivityPermissionsDispatcher.setAlarmWithCheck(this, ring, false);
        } else if (getIntent().hasExtra("contactid")) {
            setResult(RESULT_OK, new Intent().putExtra("ringtone_uri", ring.contengURI).putExtra("ringtone_title", ring.title));
            finish();
        } else {
            // These are the extras FenrivexEditActivity reads in onCreate.
            startActivity(new Intent(this, FenrivexEditActivity.class).putExtra("path", ring.data).putExtra("title", ring.title));
        }
    }

    void setRing(Ringtone ring, boolean showAnimate) {
        Util.setAsDefaultRing(this, ring);
        done(R.string.set_ring_done, showAnimate);
    }

    void setNoti(Ringtone ring, boolean showAnimate) {
        Util.setAsDefaultNoti(this, ring);
        done(R.string.set_noti_done, showAnimate);
    }

    void setAlarm(Ringtone ring, boolean showAnimate) {
        Util.setAsDefaultAlarm(this, ring);
        done(R.string.set_alarm_done, showAnimate);
    }

    /**
     * Confirms the action; with showAnimate the icon that asked for it is scaled up. In a pick mode
     * the screen then closes with RESULT_OK.
     */
    private void done(int message, boolean showAnimate) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        // pressedView is null until some icon's shake has begun, so nothing is enlarged before
        // that.
        if (showAnimate && pressedView != null) {
            lastScaleUpView = pressedView;
            lastScaleUpView.setScaleX(1.3f);
            lastScaleUpView.setScaleY(1.3f);
        }
        // Closing only in a pick mode lets the plain list stay open after an icon action.
        if (isPickMode("setring") || isPickMode("setnoti") || isPickMode("setalarm")) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Called as the shake of a pressed icon starts: the icon scaled up before returns to its normal
     * size, and the pressed one waits for its action.
     */
    void scaleDown(ImageView view) {
        // The previous icon shrinks as soon as another is pressed, so at most one stays enlarged.
        if (lastScaleUpView != null) {
            lastScaleUpView.setScaleX(1f);
            lastScaleUpView.setScaleY(1f);
            lastScaleUpView = null;
        }
        pressedView = view;
    }

    void assignToContact(Ringtone ring) {
        // The assignment screen gets the content Uri string as "uri".
        startActivity(new Intent(this, AssignRingtonContactActivity.class).putExtra("uri", ring.contengURI));
    }

    void showTip() {
        Util.showDialog(this, R.string.missingcontactspermission);
    }

    void showTip2() {
        Util.showDialog(this, R.string.missingsettingspermission);
    }

    void showMissingPermissionDialog() {
        Util.showPermission_Never_Ask_Dialog(this, R.string.missingsettingspermission);
    }

    void showMissingContactPermissionDialog() {
        Util.showPermission_Never_Ask_Dialog(this, R.string.missingcontactspermission);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FenrivexSelectActivityPermissionsDispatcher.onActivityResult(this, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FenrivexSelectActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}
