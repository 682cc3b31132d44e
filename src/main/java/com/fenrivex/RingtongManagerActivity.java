/*
 * Shows the device's current default ringtone and notification sound titles, opens a select screen
 * to change the ring, notification or alarm sound, opens a contact ringtone screen behind a
 * contacts-permission check, and plays a default sound in a bottom panel. Titles and playback
 * paths come from RingtoneManager URIs resolved through the content resolver by getFileName and
 * getFilePath. playRingToneInBottom keeps one MediaPlayer in mPlayer. The play button, seek bar,
 * completion listeners, the polling PlayingUiThread and onStop all share that player, along with
 * the duration, dragging and isplayEnd fields. An earlier player is always stopped and released
 * before a new one is made.
 */
package com.fenrivex;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.WaveHelper;
import com.gelitenight.waveview.library.WaveView;

import destiny.mp3cutter.R;
import destiny.mp3cutter.splash.Extra;
import destiny.mp3cutter.splash.MainActivity;

import java.io.File;
import java.io.IOException;

public class RingtongManagerActivity extends AppCompatActivity {
    private RelativeLayout adViewBanner;
    WaveView waveView;
    WaveHelper mWaveHelper;

    private int mBorderColor = Color.parseColor("#44FFFFFF");
    private int mBorderWidth = 10;
    Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ringtonemanager);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);

        Extra.isOnline(this);
        // Starts MainActivity through a plain intent; this activity is not finished here.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
        });
        // The bottom player panel stays hidden until a sound is played.
        findViewById(R.id.playing_area).setVisibility(View.GONE);
        mHandler = new Handler();

        final TextView ring = (TextView) findViewById(R.id.ringtone);
        final TextView noti = (TextView) findViewById(R.id.noti);
        final TextView alarm = (TextView) findViewById(R.id.alarm);
        // The alarm row is hidden; its play button is hidden too, further down.
        alarm.setVisibility(View.GONE);
        // getFileName returns an empty string when there is no default or the lookup fails, and
        // the checks below use that to hide the matching play button.
        String ringFileName = getFileName(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE));
        String notiFileName = getFileName(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION));
        ring.setText(ringFileName);
        noti.setText(notiFileName);
        findViewById(R.id.gotocontactsringtone).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The contact ringtone screen is reached only through the dispatcher, which asks
                // for READ_CONTACTS first when it is not held.
                RingtongManagerActivityPermissionsDispatcher.gotoContactRingtoneWithCheck(RingtongManagerActivity.this);
            }
        });
        findViewById(R.id.gotochooseringtone).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The three chooser buttons start the same select screen and differ only in which
                // extra ("setring", "setnoti" or "setalarm") is set to "1".
                intent.putExtra("setring", "1");
                intent.setClass(RingtongManagerActivity.this, FenrivexSelectActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.gotochoosenoti).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("setnoti", "1");
                intent.setClass(RingtongManagerActivity.this, FenrivexSelectActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.gotochoosealarm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("setalarm", "1");
                intent.setClass(RingtongManagerActivity.this, FenrivexSelectActivity.class);
                // Only the alarm chooser is started for a result, with request code 777, which
                // onActivityResult checks.
                startActivityForResult(intent, 777);
            }
        });

        if (TextUtils.isEmpty(ring.getText())) {
            findViewById(R.id.playring).setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(noti.getText())) {
            findViewById(R.id.playnoti).setVisibility(View.GONE);
        }
        findViewById(R.id.palyalarm).setVisibility(View.GONE);
        findViewById(R.id.playring).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FenrivexSelectActivity.Ringtone ringtone = new FenrivexSelectActivity.Ringtone();
                ringtone.title = ring.getText().toString();
                // The path is resolved from the current system default at click time, not from the
                // shown title.
                ringtone.data = getFilePath(RingtoneManager.getActualDefaultRingtoneUri(RingtongManagerActivity.this, RingtoneManager.TYPE_RINGTONE));
                playRingToneInBottom(ringtone);
            }
        });
        findViewById(R.id.playnoti).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FenrivexSelectActivity.Ringtone ringtone = new FenrivexSelectActivity.Ringtone();
                ringtone.title = noti.getText().toString();
                ringtone.data = getFilePath(RingtoneManager.getActualDefaultRingtoneUri(RingtongManagerActivity.this, RingtoneManager.TYPE_NOTIFICATION));
                playRingToneInBottom(ringtone);
            }
        });
        findViewById(R.id.palyalarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FenrivexSelectActivity.Ringtone ringtone = new FenrivexSelectActivity.Ringtone();
                ringtone.title = alarm.getText().toString();
                ringtone.data = getFilePath(RingtoneManager.getActualDefaultRingtoneUri(RingtongManagerActivity.this, RingtoneManager.TYPE_ALARM));
                playRingToneInBottom(ringtone);
            }
        });
    }

    /**
     * Re-reads both defaults each time the screen comes to the front, so a choice made on the
     * select screen shows here.
     */
    @Override

    protected void onResume() {
        super.onResume();
        final TextView ring = (TextView) findViewById(R.id.ringtone);
        final TextView noti = (TextView) findViewById(R.id.noti);
        String ringFileName = getFileName(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE));
        String notiFileName = getFileName(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION));
        ring.setText(ringFileName);
        noti.setText(notiFileName);

        // Unlike onCreate, this also makes a play button visible again once its title is
        // non-empty.
        if (TextUtils.isEmpty(ring.getText())) {
            findViewById(R.id.playring).setVisibility(View.GONE);
        } else {
            findViewById(R.id.playring).setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(noti.getText())) {
            findViewById(R.id.playnoti).setVisibility(View.GONE);
        } else {
            findViewById(R.id.playnoti).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns a ringtone URI into something playRingToneInBottom can use as a path. With no scheme
     * the whole URI string is returned. For "file" the path of the file is kept. For
     * "content" the DATA column of the first row is used, and the URI string is the fallback when
     * the query gives no rows.
     */
    String getFilePath(Uri uri) {

        String scheme = uri.getScheme();
        String filePath = uri.toString();
        if (scheme == null)
            filePath = uri.toString();
        else if (scheme.equals("file")) {
            filePath = uri.getPath();
        } else if (scheme.equals("content")) {
            ContentResolver cr = getContentResolver();
            Cursor cursor = cr.query(uri, new String[]{MediaStore.Audio.AudioColumns.DATA}, null, null, null);
            // With a null cursor or zero rows, filePath keeps the URI string set above; the cursor
            // is closed in both cases.
            if (cursor != null && cursor.getCount() != 0) {
                int colIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA);
                cursor.moveToFirst();
                filePath = cursor.getString(colIndex);
            }
            if (cursor != null)
                cursor.close();
        }
        return filePath;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 777 comes only from the alarm chooser, and the tip is shown only when that screen
        // returns RESULT_OK.
        if (requestCode == 777 && resultCode == RESULT_OK) {
            Util.showalarmTip(this);
        }
    }

    /**
     * Gives the title shown for a ringtone URI: the TITLE column of the first row for "content",
     * the whole URI string for "file", and "" otherwise. A null URI throws inside the try and also
     * yields "".
     */
    String getFileName(Uri uri) {
        try {
            String scheme = uri.getScheme();
            String displayName = "";
            if (scheme == null)
                return displayName;
            else if (scheme.equals("file")) {
                // The full URI string is kept, scheme included, not just the file name.
                displayName=uri.toString();
            } else if (scheme.equals("content")) {
                ContentResolver cr = getContentResolver();
                Cursor cursor = cr.query(uri, new String[]{MediaStore.Audio.AudioColumns.TITLE}, null, null, null);
                if (cursor != null && cursor.getCount() != 0) {
                    int colIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE);
                    cursor.moveToFirst();
                    displayName = cursor.getString(colIndex);
                }
                if (cursor != null)
                    cursor.close();
            }
            return displayName;
        } catch (Exception | Error e) {
            return "";
        }
    }

    /**
     * Called by the dispatcher only once READ_CONTACTS is held.
     */
    void gotoContactRingtone() {
        Intent intent = new Intent();
        intent.setClass(this, ContactRingtoneManagerActivity.class);
        startActivity(intent);
    }

    /**
     * Shown by the dispatcher when the permission was refused but may still be asked again, or for
     * apps that target below API 23 and lack it.
     */
    void showTip() {
        new AlertDialog.Builder(this).setMessage(getText(R.string.missingcontactspermission)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    dialog.dismiss();
                } catch (Exception e) {

                }
            }
        }).create().show();
    }

    /**
     * Used when the user has refused the permission for good.
     */
    void showMissingPermissionDialog() {
        Util.showPermission_Never_Ask_Dialog(this, R.string.missingcontactspermission);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to the dispatcher, which acts only on its own request code.
        RingtongManagerActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    boolean isplaying;
    /**
     * The current poller; replaced in the prepared listener after the previous one is told to
     * stop.
     */
    PlayingUiThread playingUiThread;

    /**
     * Opens the bottom panel for the given sound and wires its play button and seek bar. It then
     * prepares a new MediaPlayer on the file and sets the listeners that start playback and the
     * progress poller.
     */
    private void playRingToneInBottom(final FenrivexSelectActivity.Ringtone ringtone) {

        isplaying = true;
        isplayEnd = false;
        // Releasing the old player first keeps only one sound playing at a time.
        if (mPlayer != null) {
            try {
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final ViewGroup playingarea = (ViewGroup) findViewById(R.id.playing_area);
        playingarea.setVisibility(View.VISIBLE);
        TextView playing_title = (TextView) playingarea.findViewById(R.id.playing_title);
        final TextView playing_time = (TextView) playingarea.findViewById(R.id.playing_time);
        final SeekBar playing_bar = (SeekBar) playingarea.findViewById(R.id.playing_bar);
        final ImageView playing_play = (ImageView) playingarea.findViewById(R.id.playing_play);
        // The stop icon means playing; the completion listener switches it to the play icon.
        playing_play.setImageResource(R.drawable.stop);
        final File mFile = new File(ringtone.data.replaceFirst("file://", "").replaceAll("%20", " "));
        // While playing, this stops, releases the player, hides the panel and ends the poller.
        // After a finished play it replays from the start. Otherwise it does nothing.
        playing_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mPlayer.isPlaying()) {
                        mPlayer.stop();
                        mPlayer.release();
                        mPlayer = null;
                        playingarea.setVisibility(View.GONE);
                        playingUiThread.stop = true;
                    } else {
                        if (isplayEnd) {
                            isplayEnd = false;
                            playing_play.setImageResource(R.drawable.stop);
                            playing_bar.setProgress(0);
                            playing_time.setText("00:00");
                            // The completion listener stopped the player, so it must go back
                            // through reset, setDataSource and prepare before start.
                            mPlayer.reset();
                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mPlayer.setDataSource(mFile.getAbsolutePath());
                            mPlayer.prepare();
                            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {

                                }
                            });
                            mPlayer.start();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                } catch (Error e) {
                    e.printStackTrace();

                }
            }
        });
        playing_title.setText(ringtone.title);
        playing_time.setText("00:00");
        // The bar runs 0 to 100 as a percentage of duration in milliseconds.
        playing_bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                dragging = false;
                try {
                    if (mPlayer == null) {
                        return;
                    }
                    if (mPlayer.isPlaying()) {
                        // Example: duration 30000 and progress 40 seek to 30000 * 40 / 100 = 12000
                        // ms.
                        mPlayer.seekTo((int) (duration * seekBar.getProgress() / 100));
                    } else {
                        // Not playing means the sound ended, so the player is reloaded and resumes
                        // from the position the thumb was released at.
                        isplayEnd = false;
                        playing_play.setImageResource(R.drawable.stop);
                        mPlayer.reset();
                        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mPlayer.setDataSource(mFile.getAbsolutePath());
                        mPlayer.prepare();
                        // Mirrors the first completion listener so the ended state still works
                        // after a reload here.
                        mPlayer.setOnCompletionListener(new OnCompletionListener() {
                            public void onCompletion(final MediaPlayer mp) {
                                try {
                                    mp.stop();
                                } catch (Exception e) {
                                } catch (Error e) {
                                }
                                isplayEnd = true;
                                playing_play.setImageResource(R.drawable.play);
                                seekBar.setProgress(100);
                            }
                        });
                        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {

                                mPlayer.seekTo((int) (duration * seekBar.getProgress() / 100));
                                mPlayer.start();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                } catch (Error e) {
                    e.printStackTrace();

                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While dragging is true, the poller leaves the time text and bar alone so they do
                // not fight the thumb.
                dragging = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Shows the time under the thumb; e.g. duration 30000 at progress 40 gives
                    // 12000 ms, shown as "00:12".
                    playing_time.setText(formatMYTime(duration * progress / 100));
                }
            }
        });
        mPlayer = new MediaPlayer();
        // On completion: stop, mark the play as ended, show the play icon and fill the bar, so the
        // play button or a seek can restart it.
        mPlayer.setOnCompletionListener(new OnCompletionListener() {
            public void onCompletion(final MediaPlayer mp) {

                try {
                    mp.stop();
                } catch (Exception e) {
                } catch (Error e) {
                }
                isplayEnd = true;
                playing_play.setImageResource(R.drawable.play);
                playing_bar.setProgress(100);
            }
        });
        try {
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setDataSource(mFile.getAbsolutePath());
            // prepare() runs synchronously; if it throws an IOException, the catch below hides the
            // panel.
            mPlayer.prepare();
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Stops any earlier poller before starting a new one, and stores duration for
                    // the seek bar math.
                    try {
                        mPlayer.start();
                        if (playingUiThread != null) {
                            playingUiThread.stop = true;
                        }
                        duration = mPlayer.getDuration();
                        playingUiThread = new PlayingUiThread(mPlayer.getDuration(), playing_time, playing_bar, mHandler);
                        playingUiThread.start();
                    } catch (Exception e) {

                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            playingarea.setVisibility(View.GONE);
        }
    }

    private MediaPlayer mPlayer;
    long duration;
    boolean dragging;
    boolean isplayEnd;

    /**
     * Formats milliseconds as "HH:MM:SS" and drops the hours when they are zero; e.g. 75000 gives
     * hour 0, minute 1, second 15, so "00:01:15" becomes "01:15".
     */
    String formatMYTime(long time) {
        System.out.println("time=" + time);
        // 360000000 ms is 100 hours, the first value whose hours would not fit in two digits.
        if (time >= 360000000L) {
            return "00:00:00";
        }
        String timeCount;
        long hour0 = time / (1000 * 60 * 60);
        String hour = "0" + hour0;
        System.out.println("hour=" + hour);
        // Prefixing "0" and keeping the last two characters pads to two digits: "05" stays "05",
        // "012" becomes "12".
        hour = hour.substring(hour.length() - 2, hour.length());
        System.out.println("hour2=" + hour);
        long residue1 = time - hour0 * (1000 * 60 * 60);
        long minute0 = residue1 / (1000 * 60);
        String minute = "0" + minute0;
        System.out.println("minue=" + minute);
        minute = minute.substring(minute.length() - 2, minute.length());
        System.out.println("minue2=" + minute);
        long residue2 = residue1 - minute0 * (1000 * 60);
        long second0 = residue2 / 1000;
        String second = "0" + second0;
        System.out.println("sec=" + second);
        second = second.substring(second.length() - 2, second.length());
        System.out.println("sec2=" + second);
        timeCount = hour + ":" + minute + ":" + second;
        System.out.println("timeCount=" + timeCount);
        return timeCount.startsWith("00:") ? timeCount.substring(3) : timeCount;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the panel, releases the player and stops the poller so playback does not go on
        // after the screen is left.
        findViewById(R.id.playing_area).setVisibility(View.GONE);
        if (playingUiThread != null) {
            playingUiThread.stop = true;
        }
        if (mPlayer != null) {
            try {
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            } catch (Exception e) {

            }
        }
    }

    /**
     * Background loop that every 200 ms posts a main-thread update of the time text and bar from
     * the player position. It runs until stop is set. Views are touched only inside the posted
     * Runnable, because Android views must be changed on the main thread.
     */
    class PlayingUiThread extends Thread {
        Handler mHandler;
        /**
         * Length in milliseconds used as the 100% mark for the bar.
         */
        long musiclen;
        TextView playing_time;
        SeekBar playing_bar;
        boolean stop;

        public PlayingUiThread(long musiclen, TextView playing_time, SeekBar playing_bar, Handler mHandler) {
            super();
            this.musiclen = musiclen;
            this.playing_time = playing_time;
            this.playing_bar = playing_bar;
            this.mHandler = mHandler;
        }

        @Override
        public void run() {
            super.run();
            while (!stop) {
                try {
                    // Nothing is posted while the player is missing or paused, but the loop keeps
                    // sleeping and checking.
                    if (mPlayer != null && mPlayer.isPlaying())
                        mHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    if (!dragging) {
                                        long t = mPlayer.getCurrentPosition();
                                        playing_time.setText(formatMYTime(t));
                                        Log.d("aaa", "t=" + t);
                                        Log.d("aaa", "musiclen=" + musiclen);
                                        // Guards the division below against a zero length.
                                        if (musiclen != 0) {
                                            // Example: position 12000 of length 30000 gives 12000
                                            // * 100 / 30000 = 40.
                                            int progress = (int) (t * 100 / musiclen);
                                            playing_bar.setProgress(progress);
                                        }
                                    }
                                } catch (Exception e) {
                                } catch (Error e) {

                                }
                            }
                        });
                } catch (Exception e) {
                } catch (Error e) {

                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
