/*
 * Plays a scripted, self-running tutorial in which a start point and an end point are marked on a
 * WindowedSeekBar, with the time readout tied to a notional 30-second track. The steps chain
 * through animation listeners and background threads. playAction1 shakes a hand pointer;
 * playAction2 moves playback from 20% to 30% and flashes the rewind button; playAction3 fixes the
 * start thumb there; playAction4 runs on to 70% and flashes fast-forward; playAction5 fixes the
 * end thumb and turns on replay, which resets the controls and starts over. curplayP is the shared
 * play position that every step reads and writes.
 */
package com.fenrivex;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.WaveHelper;
import com.gelitenight.waveview.library.WaveView;

import destiny.mp3cutter.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class HelpActivity extends AppCompatActivity {

    /**
     * Its helpMode flag is set in initUI, and the tutorial steps move its thumbs and play marker
     * from code.
     */
    WindowedSeekBar bar;

    private TextView mStartText;
    private TextView mEndText;

    private TextView addStart, decreaseStart, addend, decreaseEnd;


    ImageView playbutton;
    TextView playtime;
    WaveView waveView;

    SimpleDateFormat format0 = new SimpleDateFormat("mm:ss");
    SimpleDateFormat format1 = new SimpleDateFormat("mm:ss:S");
    SimpleDateFormat format2 = new SimpleDateFormat("mm:ss:SS");
    /**
     * formatMYTime uses this pattern and cuts off its last digit, which leaves two fractional
     * digits.
     */
    SimpleDateFormat format3 = new SimpleDateFormat("mm:ss.SSS");

    SimpleDateFormat[] fs = {format0, format1, format2, format3};
    private int mBorderColor = Color.parseColor("#44FFFFFF");
    private int mBorderWidth = 10;
    WaveHelper mWaveHelper;

    int redcolor=0xffc93772;


    /**
     * Stores the screen size in dp in width and height, by dividing raw pixels by the display
     * density; the raw pixel counts are only printed.
     */
    void getScreenPx(){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        width = convertPixelToDp(dm.widthPixels);
        height = convertPixelToDp(dm.heightPixels);

        System.out.println("heigth : "+dm.heightPixels);
        System.out.println("width : "+dm.widthPixels);
    }

    private int convertDpToPixel(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int)(dp * density);
    }

    /**
     * The (int) cast truncates, so 1081 px at density 3.0 gives 360 rather than 360.33.
     */
    private int convertPixelToDp(int pixel) {

        float density = getResources().getDisplayMetrics().density;
        return (int)(pixel / density);
    }

    int width,height;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initUI();
    }

    /**
     * Builds the views, hides both hand pointers and the four start/end adjust buttons, and starts
     * the tutorial at once with playAction1. The ok listener set at the end lets the user leave
     * before the run finishes.
     */
    void initUI(){

        setContentView(R.layout.help);

        playbutton = (ImageView) findViewById(R.id.playbutton);
        playtime = (TextView) findViewById(R.id.playseconds2);
        getScreenPx();
        waveView = (WaveView) findViewById(R.id.wave);
        waveView.setBorder(mBorderWidth, mBorderColor);
        mWaveHelper = new WaveHelper(waveView);
        waveView.setShapeType(WaveView.ShapeType.SQUARE);
        // This later call replaces the border set just after findViewById, so the wave is drawn
        // with no border.
        waveView.setBorder(0, 0);
        waveView.setWaveColor(
                ContextCompat.getColor(this, R.color.main_color),
                ContextCompat.getColor(this, R.color.wave_color));

        bar = (WindowedSeekBar) findViewById(R.id.windowedseekbar);
        bar.helpMode = true;
        hand1 = findViewById(R.id.hand1);
        hand3 = findViewById(R.id.hand3);

        hand1.setVisibility(View.GONE);
        hand3.setVisibility(View.GONE);
        mStartText = (TextView) findViewById(R.id.starttext);
        mStartText.setText("");

        addStart = (TextView) findViewById(R.id.increasestart);
                decreaseStart = (TextView) findViewById(R.id.descreasestart);
                addend = (TextView) findViewById(R.id.increaseend);
                decreaseEnd= (TextView) findViewById(R.id.descreaseend);

                mEndText = (TextView) findViewById(R.id.endtext);

                addStart.setVisibility(View.INVISIBLE);
                decreaseStart.setVisibility(View.INVISIBLE);
                decreaseEnd.setVisibility(View.INVISIBLE);
                addend.setVisibility(View.INVISIBLE);

                playAction1();


        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    View hand1,hand3;
    void playAction1(){
        hand1.setVisibility(View.VISIBLE);
        // Resets the thumbs to the full 0–100 range and the marker to 20%, so a replay starts from
        // the same state as the first run.
        bar.setThumbPosition(0.0, 100.0);
        bar.setPlayPercent(20);
        mStartText.setText("");
        mEndText.setText("");

        curplayP=20;


        TextView helptext1 = (TextView) findViewById(R.id.helptext1);
        helptext1.setText(R.string.help1);
        // 20% of the 30000 ms track is 6000 ms, which is shown as 00:06.00.
        playtime.setText(formatMYTime((long) (totaltime*curplayP/100),0));

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.shakeendless2);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The end of the hand shake moves the marker to 30% and then starts step two.
                bar.setPlayPercent(30);

                playAction2();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        hand1.startAnimation(anim);
    }
    /**
     * Length in milliseconds of the notional track. Every readout is totaltime * curplayP / 100.
     */
    long totaltime = 30000;
    /**
     * Play position as a percentage, shared between the UI thread and the background stepping
     * threads.
     */
    double curplayP;
    int curAction;

    /**
     * Formats a millisecond offset as minutes, seconds and hundredths. For example, 6000 ms gives
     * 00:06.000, and dropping the last character yields 00:06.00. Only minutes are printed, so
     * only offsets under one hour display in full.
     */
    String formatMYTime(long minMS,int i)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(minMS);
        // minMS is an offset, not a clock time, so it is formatted in UTC, which no zone shifts.
        format3.setTimeZone(TimeZone.getTimeZone("UTC"));

        String format = format3.format(calendar.getTime());
        format = format.substring(0,format.length()-1);

        return format;
    }

    void playAction2(){
        hand1.setVisibility(View.INVISIBLE);

        hand1.invalidate();

        playbutton.setImageResource(R.drawable.stop);

        this.curplayP =20 ;
        TextView helptext1 = (TextView) findViewById(R.id.helptext1);
        helptext1.setText(R.string.help2);
        bar.setPlayPercent(20);
        // Moves from 20 to 30 in steps of 0.5 every 50 ms, which is 20 updates over about a
        // second. Each update is posted with runOnUiThread because views may only be touched on
        // the UI thread.
        new Thread(){
            public void run(){
                while(curplayP < 30){
                    curplayP += 0.5;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bar.setPlayPercent(curplayP);
                            playtime.setText(formatMYTime((long) (totaltime*curplayP/100),0));
                        }
                    });

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // After the loop, turns the rewind control red and shakes it. The end of that
                // shake fixes the start point (step three) and begins the second run (step four).
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View rew = findViewById(R.id.rew);
                        rew.setBackgroundResource(R.drawable.buttonbg_red);
                        Animation anim = AnimationUtils.loadAnimation(HelpActivity.this, R.anim.shakeendless2);
                        TextView rewtextview = (TextView) findViewById(R.id.rewtextview);
                        rewtextview.setTextColor(redcolor);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                playAction3();
                                playAction4();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        rew.startAnimation(anim);
                    }
                });
            }
        }.start();
    }
    /**
     * Removes a highlight: clears the view's animation, restores the plain background and turns
     * the label back to black.
     */
    void normal(View rew,TextView rewtextview){
        rew.setAnimation(null);
        rew.setBackgroundResource(R.drawable.buttonbg);

        rewtextview.setTextColor(Color.BLACK);

    }
    void normal1(){
        View rew = findViewById(R.id.rew);
        TextView rewtextview = (TextView) findViewById(R.id.rewtextview);
        normal(rew,rewtextview);
    }
    void normal2(){
        View rew = findViewById(R.id.ffwd);
        TextView fwdtextview = (TextView) findViewById(R.id.fwdtextview);
        normal(rew,fwdtextview);
    }

    /**
     * Shows the start adjust buttons, writes the current position (30%, or 00:09.00) as the start
     * text and places the start thumb just above 30.
     */
    void playAction3() {
        TextView helptext1 = (TextView) findViewById(R.id.helptext1);
        helptext1.setText(R.string.help3);

        addStart.setVisibility(View.VISIBLE);

        decreaseStart.setVisibility(View.VISIBLE);

        mStartText.setText(formatMYTime((long) (totaltime*curplayP/100),0));

        bar.setThumbPosition(30.000001f,100.0);

        normal1();
    }
    /**
     * Continues from 30, where step two stopped, up to 70 at one percent every 50 ms, which is 40
     * updates over about two seconds. It then highlights fast-forward, and the end of that shake
     * runs step five and enables replay.
     */
    void playAction4(){
        hand3.setVisibility(View.GONE);

        new Thread(){
            public void run(){
                while(curplayP < 70){
                    curplayP++;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bar.setPlayPercent(curplayP);
                            playtime.setText(formatMYTime((long) (totaltime*curplayP/100),0));
                        }
                    });

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View rew = findViewById(R.id.ffwd);
                        rew.setBackgroundResource(R.drawable.buttonbg_red);
                        Animation anim = AnimationUtils.loadAnimation(HelpActivity.this, R.anim.shakeendless2);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                playAction5();
                                enableReplay();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        rew.startAnimation(anim);

                        TextView rewtextview = (TextView) findViewById(R.id.fwdtextview);
                        rewtextview.setTextColor(redcolor);
                    }
                });
            }
        }.start();

    }
    /**
     * Disables replay first, so that another tap cannot start a second run alongside this one. It
     * then hides the four adjust buttons and restarts at playAction1, which resets the thumbs and
     * the position.
     */
    void replay(){
        disableReplay();

        addStart.setVisibility(View.INVISIBLE);

        decreaseStart.setVisibility(View.INVISIBLE);

        decreaseEnd.setVisibility(View.INVISIBLE);

        addend.setVisibility(View.INVISIBLE);

        playAction1();
    }
    /**
     * Runs only at the end of a run. It colours replay and ok and gives each of them a working
     * listener.
     */
    void enableReplay(){
        TextView replay = (TextView) findViewById(R.id.replay);
        replay.setTextColor(redcolor);
        replay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                replay();
            }
        });

        TextView ok = (TextView) findViewById(R.id.ok);
        ok.setTextColor(redcolor);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Greys replay out and installs a listener that does nothing, so taps are swallowed rather
     * than handled.
     */
    void disableReplay(){
        TextView replay = (TextView) findViewById(R.id.replay);
        replay.setTextColor(0xffaaaaaa);
        replay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }


    /**
     * Shows the end adjust buttons and writes 70% of the track (21000 ms, or 00:21.00) as the end
     * text. It then sets the thumbs to just above 30 and 70, returns the marker to 0 and restores
     * the play icon.
     */
    void playAction5(){
        normal2();

        playbutton.setImageResource(R.drawable.play);

        addend.setVisibility(View.VISIBLE);

        decreaseEnd.setVisibility(View.VISIBLE);

        mEndText.setText(formatMYTime((long) (totaltime*curplayP/100),0));
        bar.setThumbPosition(30.000001f,70.0);

        bar.setPlayPercent(0);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    void putHandOn() {

    }

    /**
     * The wave animation is cancelled here and started again in onResume, so it runs only while
     * the activity is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mWaveHelper.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWaveHelper.start();
    }
}
