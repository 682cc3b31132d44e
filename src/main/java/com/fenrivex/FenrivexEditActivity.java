/*
 * Loads the file from the "path" extra into Mp3, which indexes its frames once. The clip bounds
 * start and end and the playMark, all in ms, live in the activity. Every change goes through
 * setWindow or setPlayMark, so the bar and the labels stay in step. Playback uses one MediaPlayer
 * at a time, and a Handler polls it to move the mark. Saving hands start and end to Mp3.cut, then
 * registers the written file with MediaStore. onPause stops playback, so no player outlives the
 * visible screen.
 */
package com.fenrivex;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.WaveHelper;
import com.gelitenight.waveview.library.WaveView;

import destiny.mp3cutter.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The editor: plays the song from the play mark, sets the start and end of the clip at the play
 * mark or nudges them, and saves the MPEG audio frames between them as a new MP3 in the media
 * library, which can then become the ringtone, notification or alarm sound.
 */
public class FenrivexEditActivity extends AppCompatActivity implements WindowedSeekBar.SeekBarChangeListener {

    /**
     * How far one tap on a + or - button moves the start or the end, in ms.
     */
    static final long STEP = 100;

    private String path;
    private String title;
    Mp3 mp3;
    /**
     * Song length in ms, from the frame index; every percent on the bar is taken against it.
     */
    long duration;
    /**
     * Clip bounds in ms; setWindow keeps 0 <= start < end <= duration.
     */
    long start;
    long end;
    /**
     * Where playback starts and where the bar's play marker sits, kept within 0..duration by
     * setPlayMark.
     */
    long playMark;

    private WindowedSeekBar bar;
    private ImageView playButton;
    private TextView playTime;
    private TextView startText;
    private TextView endText;
    private WaveHelper mWaveHelper;
    /**
     * Non-null only from play until stopPlaying; the play button tests it to choose between play
     * and stop.
     */
    private MediaPlayer mPlayer;
    private final Handler mHandler = new Handler();

    /**
     * While the song plays, the play mark and its time follow it.
     */
    private final Runnable follow = new Runnable() {
        @Override
        public void run() {
            setPlayMark(mPlayer.getCurrentPosition());
            // Re-posts itself every 100 ms until stopPlaying removes it.
            mHandler.postDelayed(this, 100);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit);
        // The song list sets path and title when a row is tapped with no pick extra.
        path = getIntent().getStringExtra("path");
        title = getIntent().getStringExtra("title");
        setTitle(title);
        try {
            // The whole file is read and indexed here; a file without frames throws, and the
            // screen shows the error and closes.
            mp3 = new Mp3(new File(path));
        } catch (IOException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Must be set before setPlayMark and setWindow below, which clamp to it and divide by it.
        duration = mp3.duration();

        WaveView waveView = (WaveView) findViewById(R.id.wave);
        mWaveHelper = new WaveHelper(waveView);
        waveView.setShapeType(WaveView.ShapeType.SQUARE);
        waveView.setBorder(0, 0);
        waveView.setWaveColor(ContextCompat.getColor(this, R.color.main_color), ContextCompat.getColor(this, R.color.wave_color));

        bar = (WindowedSeekBar) findViewById(R.id.windowedseekbar);
        bar.setSeekBarChangeListener(this);
        playButton = (ImageView) findViewById(R.id.playbutton);
        playTime = (TextView) findViewById(R.id.playseconds2);
        startText = (TextView) findViewById(R.id.starttext);
        endText = (TextView) findViewById(R.id.endtext);
        // The clip starts as the whole song, with the mark at its start.
        setPlayMark(0);
        setWindow(0, duration);

        // One listener serves every control, told apart by view id. rew and ffwd move the start or
        // the end to the play mark, and the +/- buttons move them by STEP, all through setWindow's
        // clamps.
        View.OnClickListener controls = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.playbutton && mPlayer == null) {
                    play();
                } else if (id == R.id.playbutton) {
                    stopPlaying();
                } else if (id == R.id.rew) {
                    setWindow(playMark, end);
                } else if (id == R.id.ffwd) {
                    setWindow(start, playMark);
                } else if (id == R.id.increasestart) {
                    setWindow(start + STEP, end);
                } else if (id == R.id.descreasestart) {
                    setWindow(start - STEP, end);
                } else if (id == R.id.increaseend) {
                    setWindow(start, end + STEP);
                } else if (id == R.id.descreaseend) {
                    setWindow(start, end - STEP);
                } else if (id == R.id.save) {
                    save();
                }
            }
        };
        for (int id : new int[]{R.id.playbutton, R.id.rew, R.id.ffwd, R.id.increasestart, R.id.descreasestart,
                R.id.increaseend, R.id.descreaseend, R.id.save}) {
            findViewById(id).setOnClickListener(controls);
        }
    }

    /**
     * Sets the clip to run from newStart to newEnd, held within the song; a window whose start
     * would not be below its end is refused.
     */
    void setWindow(long newStart, long newEnd) {
        // Clamping comes before the order test. With duration 30000, setWindow(-50, 40000) becomes
        // 0 to 30000. Moving an end of 100 down by STEP when start is 0 gives 0 to 0, which is
        // refused and changes nothing.
        newStart = Math.max(0, newStart);
        newEnd = Math.min(duration, newEnd);
        if (newStart >= newEnd) {
            return;
        }
        start = newStart;
        end = newEnd;
        // The bar takes percents of the song: a start of 7500 in a 30000 ms song gives 25.0.
        bar.setThumbPosition(start * 100.0 / duration, end * 100.0 / duration);
        startText.setText(formatTime(start));
        endText.setText(formatTime(end));
    }

    void setPlayMark(long ms) {
        // Clamped so that a drag past either end of the bar, or a player position past duration,
        // still lands inside the song.
        playMark = Math.max(0, Math.min(duration, ms));
        bar.setPlayPercent(playMark * 100.0 / duration);
        playTime.setText(formatTime(playMark));
    }

    void play() {
        // A fresh player for each play. prepare blocks until ready; on failure the player is
        // released and mPlayer left null, so the button still means play.
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(path);
            mPlayer.prepare();
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            mPlayer.release();
            mPlayer = null;
            return;
        }
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlaying();
            }
        });
        // Playback runs from the play mark to the song's end; only completion or stop ends it, not
        // the clip's end.
        mPlayer.seekTo((int) playMark);
        mPlayer.start();
        playButton.setImageResource(R.drawable.stop);
        // follow starts polling only after start, so its first read sees a running player.
        mHandler.post(follow);
    }

    void stopPlaying() {
        // Returns at once when nothing plays, so onPause and the completion listener can both call
        // it.
        if (mPlayer == null) {
            return;
        }
        // The callbacks go before release, so no queued follow run can read the player after it is
        // nulled.
        mHandler.removeCallbacks(follow);
        mPlayer.stop();
        mPlayer.release();
        mPlayer = null;
        playButton.setImageResource(R.drawable.play);
    }

    @Override
    public void SeekBarValueChanged(double thumb1Value, double thumb2Value, double thumbLeftX, double thumbrightX, int windowPixels, int selectedThumbNo) {
    }

    @Override
    public void progressBeginMove(float x) {
    }

    @Override
    public void progressMoveing(float x) {
        // x is a percent of the bar: 25 on a 200000 ms song puts the mark at 50000.
        setPlayMark((long) (duration * x / 100));
    }

    @Override
    public void progressEndMove(float x) {
        // While dragging only the mark moves; on release, a playing song also jumps to it.
        progressMoveing(x);
        if (mPlayer != null) {
            mPlayer.seekTo((int) playMark);
        }
    }

    /**
     * Writes the clip, adds it to the media library, then offers to use it as ringtone,
     * notification or alarm sound.
     */
    void save() {
        // Each save gets a new name from the clock, in the app's external ringtone directory.
        File out = new File(getExternalFilesDir(Environment.DIRECTORY_RINGTONES), "cut_" + System.currentTimeMillis() + ".mp3");
        long clipDuration;
        try {
            // cut returns the written clip's own length, which is stored below as DURATION. It can
            // differ a little from end minus start, since only whole frames are kept.
            clipDuration = mp3.cut(out, start, end);
        } catch (IOException e) {
            Toast.makeText(this, R.string.save_failed, Toast.LENGTH_LONG).show();
            return;
        }
        ContentValues values = new ContentValues();
        // The title names the source and the bounds, e.g. "Song 00:05.00-00:12.50".
        values.put(MediaStore.MediaColumns.TITLE, title + " " + formatTime(start) + "-" + formatTime(end));
        values.put(MediaStore.MediaColumns.DATA, out.getAbsolutePath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.DURATION, clipDuration);
        // All three sound flags are set, so the one saved clip can serve any choice in the dialog
        // below.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        final Uri newUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        new AlertDialog.Builder(this)
                .setTitle(R.string.saved)
                .setItems(R.array.save_choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row of R.array.save_choices, so that array's order must
                        // stay ring, notification, alarm.
                        if (which == 0) {
                            FenrivexEditActivityPermissionsDispatcher.setRingWithCheck(FenrivexEditActivity.this, newUri, R.string.set_ring_done);
                        } else if (which == 1) {
                            FenrivexEditActivityPermissionsDispatcher.setNotiWithCheck(FenrivexEditActivity.this, newUri, R.string.set_noti_done);
                        } else if (which == 2) {
                            FenrivexEditActivityPermissionsDispatcher.setAlarmWithCheck(FenrivexEditActivity.this, newUri, R.string.set_alarm_done);
                        }
                    }
                })
                .show();
    }

    /**
     * setRing, setNoti and setAlarm take the Uri from save's dialog and confirm with the message
     * it passes.
     */
    void setRing(Uri newUri, int doneMessage) {
        Util.setAsDefaultRing(this, newUri);
        Toast.makeText(this, doneMessage, Toast.LENGTH_SHORT).show();
    }

    void setNoti(Uri newUri, int doneMessage) {
        Util.setAsDefaultNoti(this, newUri);
        Toast.makeText(this, doneMessage, Toast.LENGTH_SHORT).show();
    }

    void setAlarm(Uri newUri, int doneMessage) {
        Util.setAsDefaultAlarm(this, newUri);
        Toast.makeText(this, doneMessage, Toast.LENGTH_SHORT).show();
    }

    void showTip2() {
        Util.showDialog(this, R.string.missingsettingspermission);
    }

    void showMissingPermissionDialog() {
        Util.showPermission_Never_Ask_Dialog(this, R.string.missingsettingspermission);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FenrivexEditActivityPermissionsDispatcher.onActivityResult(this, requestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The wave animation runs only while the screen is in front; onPause cancels it.
        mWaveHelper.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWaveHelper.cancel();
        // Leaving the screen ends playback, and the polling with it.
        stopPlaying();
    }

    /**
     * A time as HelpActivity shows it, minutes, seconds and hundredths: 9000 gives "00:09.00".
     */
    static String formatTime(long ms) {
        // Minutes do not wrap at the hour: 61230 gives "01:01.23" and 3600000 gives "60:00.00".
        return String.format(Locale.US, "%02d:%02d.%02d", ms / 60000, ms / 1000 % 60, ms % 1000 / 10);
    }

    /**
     * The MPEG audio frames of an MP3 file, found from their headers; nothing is decoded. An ID3v2
     * tag at the front, and a Xing or Info frame that only describes the file, are left out.
     */
    static class Mp3 {
        /**
         * Kbps, indexed by the header's 4-bit bitrate index; header refuses indexes 0 and 15, so
         * only 1 to 14 are read.
         */
        private static final int[] BITRATES_MPEG1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        private static final int[] BITRATES_MPEG2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        /**
         * Hz by the 2-bit rate index for MPEG 1; header shifts these down for MPEG 2 and 2.5.
         */
        private static final int[] SAMPLE_RATES_MPEG1 = {44100, 48000, 32000};

        /**
         * The whole file in memory; frames point into it, and cut writes slices of it.
         */
        final byte[] data;
        /**
         * Each frame's offset, length in bytes and start time in microseconds.
         */
        final List<long[]> frames = new ArrayList<>();
        /**
         * Running total of frame times. After the constructor it is the song's length in µs, and
         * cut uses it as the end of the last frame.
         */
        private long micros;

        Mp3(File file) throws IOException {
            data = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(data);
            }
            int pos = 0;
            if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
                // The ID3v2 size is four 7-bit bytes, counted after the 10-byte header: 0,0,2,1
                // gives 2<<7|1 = 257, so pos is 267. Flag 0x10 of byte 5 marks a 10-byte footer,
                // which is skipped too.
                pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
                if ((data[5] & 0x10) != 0) {
                    pos += 10;
                }
            }
            // At least four bytes must remain for header to read.
            while (pos + 4 <= data.length) {
                int[] header = header(pos);
                if (header == null || pos + header[0] > data.length) {
                    // Before the first frame, bytes that are no frame are skipped; after it, they
                    // end the audio (an ID3v1 tag, say).
                    if (frames.isEmpty() && header == null) {
                        pos++;
                        continue;
                    }
                    break;
                }
                // Only a first frame can be taken for an Info or Xing frame. It is stepped over
                // with no list entry and no time, so cut never copies it.
                if (!(frames.isEmpty() && isInfoFrame(pos))) {
                    frames.add(new long[]{pos, header[0], micros});
                    // Frame time from samples and rate: 1152 samples at 44100 Hz add 26122 µs
                    // (26122.4 truncated).
                    micros += header[2] * 1000000L / header[1];
                }
                pos += header[0];
            }
            // Reaching here empty means the file held no valid header at all, or the first one ran
            // past the end.
            if (frames.isEmpty()) {
                throw new IOException(file + " holds no MPEG audio frames");
            }
        }

        long duration() {
            // Truncated to whole ms.
            return micros / 1000;
        }

        /**
         * The Layer III frame header at pos as {length in bytes, sample rate, samples}, or null.
         */
        private int[] header(int pos) {
            // Reads only bytes pos to pos+2; the caller's loop guarantees four remain.
            int b1 = data[pos + 1] & 0xff;
            int b2 = data[pos + 2] & 0xff;
            int version = (b1 >> 3) & 3;
            int layer = (b1 >> 1) & 3;
            int bitrateIndex = b2 >> 4;
            int rateIndex = (b2 >> 2) & 3;
            // Refused: a missing 11-bit sync, the reserved version, any layer field but 1 (Layer
            // III), a free or bad bitrate, or the reserved rate.
            if ((data[pos] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || version == 1 || layer != 1
                    || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                return null;
            }
            boolean mpeg1 = version == 3;
            int bitrate = (mpeg1 ? BITRATES_MPEG1 : BITRATES_MPEG2)[bitrateIndex] * 1000;
            // MPEG 2 halves the MPEG 1 rates, MPEG 2.5 quarters them.
            int sampleRate = SAMPLE_RATES_MPEG1[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
            int samples = mpeg1 ? 1152 : 576;
            // Length is samples/8 × bitrate / rate, plus one padding byte. For example, 1152
            // samples at 128000 bps and 44100 Hz gives 144 × 128000 / 44100 = 417, or 418 when
            // padded. The largest product, 144 × 320000, stays inside int.
            return new int[]{samples / 8 * bitrate / sampleRate + ((b2 >> 1) & 1), sampleRate, samples};
        }

        private boolean isInfoFrame(int pos) {
            boolean mpeg1 = ((data[pos + 1] >> 3) & 3) == 3;
            boolean mono = ((data[pos + 3] & 0xff) >> 6) == 3;
            // The tag follows the 4-byte header and the side info: 17 or 32 bytes for MPEG 1, 9 or
            // 17 otherwise, the smaller for mono. A 2-byte CRC comes before the tag when the
            // protection bit is 0.
            int at = pos + 4 + (mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17)) + ((data[pos + 1] & 1) == 0 ? 2 : 0);
            // A frame too short to hold the tag counts as audio.
            if (at + 4 > data.length) {
                return false;
            }
            String tag = new String(data, at, 4);
            return tag.equals("Xing") || tag.equals("Info");
        }

        /**
         * Writes the frames that start from startMs up to endMs to out; returns their length in ms.
         */
        long cut(File out, long startMs, long endMs) throws IOException {
            long first = -1;
            long last = 0;
            try (OutputStream os = new FileOutputStream(out)) {
                for (int i = 0; i < frames.size(); i++) {
                    long[] frame = frames.get(i);
                    // A frame is kept by its start time alone, within [startMs, endMs) in µs, so
                    // the last kept frame may run a little past endMs.
                    if (frame[2] >= startMs * 1000 && frame[2] < endMs * 1000) {
                        os.write(data, (int) frame[0], (int) frame[1]);
                        if (first < 0) {
                            first = frame[2];
                        }
                        // last is the end of the latest kept frame: the next frame's start, or the
                        // song's end.
                        last = i + 1 < frames.size() ? frames.get(i + 1)[2] : micros;
                    }
                }
            }
            // With 26122 µs frames and 1000 to 2000 ms, frames 39 to 76 are kept, from 1018758 to
            // 2011394 µs, which gives 992. When no frame is in range, an empty file is still
            // written and 0 is returned.
            return first < 0 ? 0 : (last - first) / 1000;
        }
    }
}
