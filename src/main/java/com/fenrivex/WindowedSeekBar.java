/*
 * An ImageView that overlays a selection window and a play-position marker, each stored as a
 * percentage of the view width, from 0 at the left edge to 100 at the right. setThumbPosition sets
 * the window edges, and setPlayPercent or a touch drag moves the marker. onDraw shades the area
 * outside the window with translucent white and draws a 2-pixel white marker line. Touches report
 * percentages to the SeekBarChangeListener unless helpMode is set.
 */
package com.fenrivex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import destiny.mp3cutter.R;

public class WindowedSeekBar extends ImageView {


    private String TAG = getClass().getSimpleName();

	public boolean helpMode;

	private int minwindow=10;
	private Paint paint;
	private Bitmap thumbl;
	private double offset;
	private double thumblX;
	private int selectedThumb;
	private SeekBarChangeListener scl;
	private double thumbrX;
	/**
	 * The window edges in percent of width; onDraw reads these values, not the pixel positions
	 * thumblX and thumbrX.
	 */
	private double thumb1Value=0;
	private double thumb2Value=100;
	private int thumbY;
    /**
     * The marker position in percent of width. Touch values are not clamped, so it drops below 0
     * or rises above 100 when a drag leaves the view.
     */
    double playp;
    public WindowedSeekBar(Context context) {
        super(context);
        paint = new Paint();
        thumbl = BitmapFactory.decodeResource(getResources(), R.drawable.leftithumb);
    }

    public WindowedSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        thumbl = BitmapFactory.decodeResource(getResources(), R.drawable.leftithumb);
    }

    public WindowedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        thumbl = BitmapFactory.decodeResource(getResources(), R.drawable.leftithumb);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the measure passes before the first layout, while the height is still 0, reset the
        // thumbs to 0 and 100 percent; a later relayout keeps the window set by setThumbPosition.
        if (getHeight() == 0) {
            init();
        }
    }

    private void init() {
		// Centres the thumb bitmap vertically on the current height; this runs during measure, so
		// before the first layout that height is still 0.
		thumbY=getHeight()/2-thumbl.getHeight()/2;

		invalidate();
        thumblX=0;
        thumbrX=getWidth();
        thumb1Value=0;
        thumb2Value=100;
    }

    public void setSeekBarChangeListener(SeekBarChangeListener scl) {
        this.scl = scl;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        printLog("View Height2 =" + getHeight()+"\t\t Thumb Height :"+thumbl.getHeight()+"\t\t"+thumbY);
        super.onDraw(canvas);


        paint.setColor(Color.TRANSPARENT);
        canvas.drawRect(0, getHeight() / 2 - getHeight()/2, getWidth(), getHeight() / 2 + getHeight()/2, paint);
        // shade the parts outside the selected window
        paint.setColor(0xCCFFFFFF);
        // The left shade spans 0 to thumb1Value percent of the width; with width 500 and
        // thumb1Value 20 it covers x 0 to 100. The right shade below spans thumb2Value percent to
        // the right edge.
        canvas.drawRect(0,
                getHeight() / 2 - getHeight() / 2,
                (float) (thumb1Value * getWidth() / 100),
                getHeight() / 2 + getHeight() / 2,
                paint);

        canvas.drawRect(
                (float) (thumb2Value * getWidth() / 100),
                getHeight() / 2 - getHeight() / 2,
                getWidth(),
                getHeight() / 2 + getHeight() / 2,
                paint);


		Log.d("aaa","thumb1Value="+ (float)(thumb1Value * getWidth() / 100));

		paint.setColor(Color.WHITE);

		// play position marker
		int startx= (int) ((playp*0.01f) * getWidth());
		Log.d("aaa","startx="+ startx);
		Log.d("aaa","playp="+ playp);
		Log.d("aaa","width="+ getWidth());
		canvas.drawRect(startx,getHeight()/2-getHeight()/2,startx+2,getHeight()/2+getHeight()/2,paint);

    }
	/**
	 * Draws the bitmap at every integer x from startx up to, but not including, endx, each copy
	 * centred vertically, so the copies overlap one pixel apart.
	 */
	void drawBitMap(Canvas canvas,Bitmap bitmap,int startx,double endx)
	{
		for( int i=startx;i<endx;i++)
		canvas.drawBitmap(bitmap,i,
				+ getHeight() / 2 - bitmap.getHeight() / 2,
				paint);

	}

    /**
     * per is a percentage of the width, not a fraction; invalidate schedules the redraw that moves
     * the marker.
     */
    void setPlayPercent( double per) {
		Log.d("aaa","setp="+per);
        this.playp = per;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {



        // Returning false leaves the down event unconsumed, so in help mode the rest of the
        // gesture is not delivered here.
        if(helpMode)return false;
        float x =  event.getX()  ;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // The touched x becomes a percentage: on width 400, a touch at x 100 gives
                // 100*100/400 = 25. A down is reported through progressMoveing, not
                // progressBeginMove.
                float setx = x * 100;


                setPlayPercent(setx / getWidth());
				if(scl!=null)scl.progressMoveing(setx / getWidth());
            }
            break;
            case MotionEvent.ACTION_MOVE:{
                if (scl != null) scl.progressMoveing(x * 100 / getWidth());
                double prog= x * 100 / getWidth();

                setPlayPercent(prog);}
                break;
            case MotionEvent.ACTION_UP:
                // The final percentage goes to progressEndMove only while selectedThumb is 0, and
                // it is reset to 0 at every lift.
                if (scl != null && selectedThumb == 0) scl.progressEndMove(x * 100 / getWidth());
                selectedThumb = 0;
                break;

        }


        // Every action, including unhandled ones such as cancel, ends in a redraw and returns
        // true, so later events of the gesture keep arriving here.
        invalidate();
        return true;
    }


    /**
     * Converts percentages to pixels: on width 400, values 25 and 75 give thumblX 100 and thumbrX
     * 300. Before layout the width is 0, so the pixels are 0, but the percentages that onDraw uses
     * are kept.
     */
    void setThumbPosition(double thumb1Value,double thumb2Value)
    {
        thumblX = getWidth() * thumb1Value / 100;
        thumbrX = getWidth() * thumb2Value / 100;
        this.thumb1Value=thumb1Value;
        this.thumb2Value=thumb2Value;
		Log.d("aaa","set thumb position="+thumbrX);
        invalidate();
    }

    /**
     * This is the inverse of setThumbPosition; at width 0 the double division yields Infinity or
     * NaN rather than throwing.
     */
    private void calculateThumbValue() {
        int width = getWidth();
        thumb1Value = 100 * thumblX / width;
        thumb2Value = 100 * thumbrX / width;
    }
    private void printLog(String Message) {
        Log.i(TAG, Message);
    }

	/**
	 * progressMoveing and progressEndMove, as called from onTouchEvent, receive the touched x as a
	 * float percentage of the view width.
	 */
	interface SeekBarChangeListener {
		void SeekBarValueChanged(double thumb1Value, double thumb2Value, double thumbLeftX, double thumbrightX, int windowPixels, int selectedThumbNo);

		void progressBeginMove(float x);

		void progressMoveing(float x);

		void progressEndMove(float x);
	}
}
