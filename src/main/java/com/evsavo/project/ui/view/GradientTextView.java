/*
 * Text view that, while started, replaces normal drawing with its text centred and filled through
 * a linear gradient; a Timer thread shifts the gradient 3 px every 20 ms and posts redraws, and
 * stop() cancels the timer and restores normal drawing.
 */
package com.evsavo.project.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evsavo.project.R;

import java.util.Timer;
import java.util.TimerTask;

public class GradientTextView extends TextView {
    /**
     * Five ARGB stops, spread evenly because the positions array passed is null; the third and
     * fourth stops are equal.
     */
    private int[] mGradientColors = {0x10999999, 0x10999999, 0xAAF9AD31, 0xAAF9AD31, 0x10999999};
    private LinearGradient mGradient;
    private Paint paint = null;
    /**
     * Left x of the gradient in pixels, moved only by the timer thread.
     */
    private int start = 0;
    private Timer timer;
    private boolean isStart = false;

    public GradientTextView(Context context) {
        super(context);
    }

    public GradientTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GradientTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        // The text size comes from this resource, not from the TextView's own text size.
        paint.setTextSize(getResources().getDimension(R.dimen.sp20));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    @Override
    public void draw(Canvas canvas) {
        if(!isStart){
            super.draw(canvas);
            return;
        }
        if (null == paint) {
            initPaint();

        }
        // The gradient spans one view width from start, running diagonally from a third of the
        // height down to the bottom; CLAMP repeats the edge colours beyond it.
        mGradient = new LinearGradient(start, getHeight() / 3, start + getWidth(), getHeight(), mGradientColors,
                null, Shader.TileMode.CLAMP);// LinearGradient()可查看api
        paint.setShader(mGradient);
        float leftW = (getWidth() - paint.measureText(getText().toString())) / 2;
        // The baseline sits 10 px above the bottom. super.draw is skipped, so only this text is
        // drawn, without background.
        canvas.drawText(getText().toString(), leftW, getMeasuredHeight() - 10, paint);

    }


    public void start(){
        // Cancels any running timer first, so calling start twice does not leave two timers
        // running.
        stopTimer();
        isStart = true;
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                start += 3;
                postInvalidate();
                // The band wraps to one width left of the view after passing the right edge, so it
                // re-enters from the left: at width 300, start goes 0, 3, ... 303, then -300.
                if(start>getWidth()){
                    start=  -getWidth();
                }
            }
        },20,20);
    }

    public void stop(){
        isStart = false;
        stopTimer();
        postInvalidate();
    }

    private void stopTimer() {
        if(timer!=null){
            timer.cancel();
            timer = null;
        }
    }
}
