/*
 * Draws a live temperature line chart on a black background, with dashed grid, axes, min/max
 * temperature labels and start/current time labels. A global layout listener computes the axis
 * geometry once, enables drawing and then notifies the OnInitDoneListener. setTemperatures
 * replaces the plotted points from a full list and starts DrawThread if none is running.
 * setTemperature only queues a sample, and DrawThread takes one queued sample every 500 ms,
 * rescales every kept point and requests a redraw. The setters, onDraw, stop and each DrawThread
 * tick all lock on the view, and temperatures are treated as Celsius and converted to Fahrenheit
 * when the unit setting is not "C".
 */
package com.evsavo.project.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.evsavo.project.R;
import com.evsavo.project.app.entity.TempInfo;
import com.evsavo.project.utils.RunningPool;
import com.evsavo.project.utils.TemperatureUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ChartView extends View {
    private SimpleDateFormat mSdf;
    /**
     * Resolved from resources while the field is initialised, which happens before init() runs.
     * The line, text and dashed paints all share this colour.
     */
    private final int PAINT_COLOR = getResources().getColor(R.color.color_app_normal);
    private Paint mPaint;
    private Paint mNullPaint;
    private Paint mBgPaint;
    private Path mYPath;
    private Path mXPath;
    private Path mBGPath;
    private Path mNullPath = new Path();
    private Path mPointPath = new Path();
    private Paint mTextPaint;
    private Point mXEndPoint;  //x轴终点坐标
    private Point mStartPoint; //原点坐标
    private Point mYEndPoint; //y轴终点坐标
    private int mYLength;  //y轴长度
    private int mXLength; //x轴长度

    private DrawThread mDrawThread;
    /**
     * Kept samples, with runs of equal temperature collapsed to their first sample; each Mark's
     * pixel position is recomputed on every rescale.
     */
    private List<Mark> mListPoint;
    /**
     * Running extremes in Celsius across every sample seen; stop and setTemperatures do not reset
     * them, and isFirst decides when they are seeded.
     */
    private int mMaxTemperature;
    private int mMinTemperature;
    private Rect mMaxBound;
    private Rect mMinBound;
    /**
     * mStartTime is the left edge of the x axis in milliseconds; mCurTime is the right edge,
     * either the newest sample's time or the wall clock.
     */
    private long mStartTime;
    private long mCurTime;

    /**
     * Cleared by the first sample, which seeds both extremes; nothing sets it back to true.
     */
    private boolean isFirst = true;
    /**
     * FIFO of samples from setTemperature, drained one per DrawThread tick.
     */
    private LinkedList<TempInfo> mTempQueue;
    /**
     * Pixels per degree in the unit being shown; written by both setTemperatures and DrawThread.
     */
    private float yUniform;
    /**
     * Stays false until layout has created the axis points; onDraw skips all chart drawing before
     * that, because those points are still null.
     */
    private boolean isCanDraw;
    /**
     * Text size scales with view width, 50 px at 1280 px wide, so a 1024 px wide view gets 40.
     */
    private int textPaintSize;

    public ChartView(Context context) {
        super(context);
        init();
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mListPoint = new ArrayList<>();
        mSdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
        mTempQueue = new LinkedList<>();
        mPointPath = new Path();
        mNullPath = new Path();
        //画线画笔
        mPaint = new Paint();
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);//抗锯齿
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);// //设置笔刷是出于什么样的状态,此处是圆角
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setColor(PAINT_COLOR);
        mPaint.setStrokeWidth(5f);
        //画文字的画笔
        mTextPaint = new Paint();
        mTextPaint.setColor(PAINT_COLOR);
        mTextPaint.setAntiAlias(true);//抗锯齿
        mTextPaint.setDither(true);
        mTextPaint.setStrokeJoin(Paint.Join.ROUND);
        mTextPaint.setStrokeCap(Paint.Cap.ROUND);
        //背景网格的画笔
        mBgPaint = new Paint();
        // Grid dash pattern: 5 px on, 5 px off, with phase 1.
        PathEffect pathEffect = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
        mBgPaint.setPathEffect(pathEffect);
        mBgPaint.setColor(getResources().getColor(R.color.bg_divide_line));
        mBgPaint.setStrokeJoin(Paint.Join.ROUND);
        mBgPaint.setStrokeCap(Paint.Cap.ROUND);
        mBgPaint.setStyle(Paint.Style.STROKE);
        //画虚线的画笔
        mNullPaint = new Paint();
        PathEffect nullPathEffect = new DashPathEffect(new float[]{5f, 5f, 5f, 5f}, 5);
        mNullPaint.setPathEffect(nullPathEffect);
        mNullPaint.setColor(PAINT_COLOR);
        mNullPaint.setStrokeJoin(Paint.Join.ROUND);
        mNullPaint.setStrokeCap(Paint.Cap.ROUND);
        mNullPaint.setStyle(Paint.Style.STROKE);
        mNullPaint.setStrokeWidth(2f);

        //初始化坐标系
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so the geometry is fixed at the first layout and is
                // not recomputed if the view is resized later.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                textPaintSize = getWidth() * 50 / 1280;
                // Worked example for 1280x720: x axis 960 px, y axis 360 px, y-axis top (210,
                // 120), origin (210, 480), x-axis end (1170, 480). The +50 moves the whole chart
                // right, which leaves room for the temperature labels on the left.
                mXLength = getWidth() * 3 / 4;
                mYLength = getHeight() / 2;
                mYEndPoint = new Point((getWidth() - ChartView.this.mXLength) / 2 + 50, getHeight() / 6);
                mStartPoint = new Point(mYEndPoint.x, mYEndPoint.y + mYLength);
                mXEndPoint = new Point(mStartPoint.x + ChartView.this.mXLength, mYEndPoint.y + ChartView.this.mYLength);
                isCanDraw = true;
                Log.d("bbq", "o:" + mStartPoint.x + "-" + mStartPoint.y +
                        " x:" + mXEndPoint.x + "-" + mXEndPoint.y +
                        " y:" + mYEndPoint.x + "-" + mYEndPoint.y);
                // Redraws once the geometry exists, then tells the listener so callers can start
                // feeding data that depends on mStartPoint and the axis lengths.
                invalidate();
                if (ChartView.this.listener != null) {
                    listener.onInitDone();
                }
            }
        });
    }


    /**
     * Sets the x-axis origin time; positions are then computed from (time - mStartTime) / 1000
     * whole seconds.
     */
    public void setStartTime(long startTime) {
        this.mStartTime = startTime;
    }

    /**
     * Only enqueues the sample. DrawThread is started only by setTemperatures, so queued samples
     * are not plotted before that call.
     */
    public synchronized void setTemperature(TempInfo tempinfo) {
        mTempQueue.addLast(tempinfo);
    }

    /**
     * Rebuilds points and path from the whole list, but the running min/max keep any values seen
     * earlier. It reads the unit setting once for the whole pass, and it needs layout to have
     * finished, because it reads mStartPoint.
     */
    public synchronized void setTemperatures(List<TempInfo> tempInfos) {
        boolean isCentigrade = "C".equals(RunningPool.getInstance().getTemUnix(getContext()));
        mListPoint.clear();
        mPointPath.reset();
        mNullPath.reset();
        for (int i = 0; i < tempInfos.size(); i++) {
            TempInfo tempInfo = tempInfos.get(i);
            Mark mark = new Mark();
            int temperature = tempInfo.getTemp();
            //计算最大最小值
            if (isFirst) {
                mMinTemperature = temperature;
                mMaxTemperature = temperature;
                isFirst = false;
            } else {
                if (mMaxTemperature < temperature) {
                    mMaxTemperature = temperature;
                }
                if (mMinTemperature > temperature) {
                    mMinTemperature = temperature;
                }
            }
            mCurTime = tempInfo.getTime();
            mark.time = tempInfo.getTime();
            mark.temperature = temperature;
            // These extremes cover only samples up to index i, so each point is placed with the
            // range known at its own step; the next DrawThread tick rescales every point with the
            // full range.
            int minTemperature = mMinTemperature;
            if (!isCentigrade) {
                minTemperature = TemperatureUtils.centigradeToFahrenheit(minTemperature);
            }

            int maxTemperature = mMaxTemperature;
            if (!isCentigrade) {
                maxTemperature = TemperatureUtils.centigradeToFahrenheit(maxTemperature);
            }

            //计算x,y轴的单位长度，x轴单位长度=xlength/时间戳[x轴上实际时间差]
            //x轴实际时间差
            long timeDif = (tempInfos.get(tempInfos.size() - 1).getTime() - mStartTime) / 1000;
            float xUniform = timeDif == 0 ? 1 : mXLength / (float) timeDif;
            //y轴单位长度=ylength/温度差[y轴上实际温度差]
            int temDif = maxTemperature - minTemperature;
            // With a min of 20 and a max of 30 and mYLength 360, this gives 36 px per degree, so
            // 25 degrees lands at y = 480 - 5 * 36 = 300. A zero range falls back to 1 px per
            // degree, which keeps the division from going by zero.
            yUniform = temDif == 0 ? 1 : mYLength / (float) temDif;
            //排除多个相邻的数据
            if (!mListPoint.isEmpty()) {
                // Skips a sample equal to the last kept temperature; the extremes and mCurTime
                // have already been updated from it.
                if (temperature == mListPoint.get(mListPoint.size() - 1).temperature) {
                    continue;
                }
            }
            mListPoint.add(mark);
            // The long division truncates to whole seconds before scaling, so points advance in
            // steps of xUniform pixels.
            mark.point.x = (int) (mStartPoint.x + (mark.time - mStartTime) / 1000 * xUniform);
            int temp = isCentigrade ? mark.temperature :
                    TemperatureUtils.centigradeToFahrenheit(mark.temperature);
            mark.point.y = (int) (mStartPoint.y - (temp - minTemperature) * yUniform);
            // Index 0 is always kept, because mListPoint was cleared above, so the path always
            // begins with moveTo.
            if (i == 0) {
                mPointPath.moveTo(mark.point.x, mark.point.y);
            } else {
                mPointPath.lineTo(mark.point.x, mark.point.y);
            }
        }
        invalidate();
        // Only the first call starts the thread; later batches reuse it until stop() clears it.
        if (mDrawThread == null) {
            mDrawThread = new DrawThread();
            mDrawThread.start();
        }
        Log.e("char", "invalidate");
    }

    /**
     * 绘制x,y坐标轴
     *
     * @param canvas
     */
    private void drawXY(Canvas canvas) {
        if (mXPath == null) mXPath = new Path();
        if (mYPath == null) mYPath = new Path();
        // Paths are created on first use and cleared on every frame, so the grid and axes are
        // rebuilt from the current geometry each time.
        if (mBGPath == null) mBGPath = new Path();
        mXPath.reset();
        mYPath.reset();
        mBGPath.reset();
        mXPath.moveTo(mStartPoint.x, mStartPoint.y);
        mXPath.lineTo(mXEndPoint.x, mXEndPoint.y);
        mYPath.moveTo(mStartPoint.x, mStartPoint.y);
        mYPath.lineTo(mYEndPoint.x, mYEndPoint.y);
        //绘制y轴的刻度值

        if (mMaxBound == null) {
            mMaxBound = new Rect();
        }
        if (mMinBound == null) {
            mMinBound = new Rect();
        }

        String maxStr = mMaxTemperature + "\u00B0C";
        String minStr;
        mTextPaint.setTextSize(textPaintSize);

        // The labels show the running extremes, converted to Fahrenheit when the unit setting is
        // not "C".
        String temUnix = RunningPool.getInstance().getTemUnix(getContext());
        if (!"C".equals(temUnix)) {
            maxStr = TemperatureUtils.centigradeToFahrenheit(mMaxTemperature) + "\u00B0F";
            minStr = TemperatureUtils.centigradeToFahrenheit(mMinTemperature) + "\u00B0F";
        } else {
            maxStr = mMaxTemperature + "\u00B0C";
            minStr = mMinTemperature + "\u00B0C";
        }
        // The max label is measured in the unit it is drawn in. The x axis time labels also use
        // its height for their offset.
        mTextPaint.getTextBounds(maxStr, 0, maxStr.length(), mMaxBound);

        if (mMinBound == null) {
            mMinBound = new Rect();
        }
        // The min label's width right-aligns it against the y axis, just as the max label's width
        // does for the max label.
        mTextPaint.getTextBounds(minStr, 0, minStr.length(), mMinBound);

        //绘制x,y轴背景网格
        //横向和纵向网格每个20 xSize=（x坐标大小/20）-1
        int xSize = (mXEndPoint.x - mStartPoint.x) / 20;
        int ySize = (mStartPoint.y - mYEndPoint.y) / 20;
        for (int i = 1; i < xSize; i++) {
            Path tempPath = new Path();
            tempPath.moveTo(mStartPoint.x + 20 * i, mStartPoint.y);
            // mYEndPoint.x equals mStartPoint.x, so each of these lines is vertical.
            tempPath.lineTo(mYEndPoint.x + 20 * i, mYEndPoint.y);
            mBGPath.addPath(tempPath);
        }
        for (int i = 1; i < ySize; i++) {
            Path tempPath = new Path();
            tempPath.moveTo(mStartPoint.x, mStartPoint.y - 20 * i);
            tempPath.lineTo(mXEndPoint.x, mXEndPoint.y - 20 * i);
            mBGPath.addPath(tempPath);
        }
        //最大和最小文字的绘制
        canvas.drawText(maxStr, mYEndPoint.x - mMaxBound.width() - 15, mYEndPoint.y + mMaxBound.height(), mTextPaint);
        canvas.drawText(minStr, mYEndPoint.x - mMinBound.width() - 15, mStartPoint.y, mTextPaint);
        //背景网格的绘制
        canvas.drawPath(mBGPath, mBgPaint);
        //绘制x轴文字
        canvas.drawText(mSdf.format(new Date(mStartTime)), mStartPoint.x, mStartPoint.y + mMaxBound.height() * 2, mTextPaint);
        canvas.drawText(mSdf.format(new Date(mCurTime)), mXEndPoint.x - mMaxBound.width() * 3 / 2, mXEndPoint.y + mMaxBound.height() * 2, mTextPaint);
        //绘制x，y轴
        canvas.drawPath(mXPath, mPaint);
        canvas.drawPath(mYPath, mPaint);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        if (isCanDraw) {
            drawXY(canvas);
            canvas.drawPath(mPointPath, mPaint);
            canvas.drawPath(mNullPath, mNullPaint);
        }
        super.onDraw(canvas);
    }

    private class DrawThread extends Thread {
        private float xUniform;
        private int minY;
        /**
         * minY and maxY are the extremes in the unit being shown, recomputed on every tick.
         */
        private int maxY;

        @Override
        public void run() {
            try {
                // Every 500 ms the thread takes at most one queued sample, rescales all kept
                // points to the current time span, and asks for a redraw from this background
                // thread. It holds the view's lock while it changes the queue, points and paths.
                while (!isInterrupted()) {
                    synchronized (ChartView.this) {
                        // Cleared on every tick, so the dashed line shows only on ticks with no
                        // new sample.
                        mNullPath.reset();
                        TempInfo info = null;
                        if (!mTempQueue.isEmpty()) {
                            // At most one sample per tick, so a backlog drains at two samples per
                            // second.
                            info = mTempQueue.removeFirst();
                        }
                        Mark mark = new Mark();
                        boolean isCentigrade = "C".equals(RunningPool.getInstance().getTemUnix(getContext()));
                        if (info != null) {
                            //计算最大最小值
                            int temperature = info.getTemp();
                            if (isFirst) {
                                mMinTemperature = temperature;
                                mMaxTemperature = temperature;
                                isFirst = false;
                            } else {
                                if (mMaxTemperature < temperature) {
                                    mMaxTemperature = temperature;
                                }
                                if (mMinTemperature > temperature) {
                                    mMinTemperature = temperature;
                                }
                            }
                            mCurTime = info.getTime();
                            mark.time = info.getTime();
                            Log.d("bbq", "time:" + mark.time);
                            mark.temperature = temperature;
                            //排除多个相邻的数据
                            if (mListPoint.isEmpty() || temperature != mListPoint.get(mListPoint.size() - 1).temperature) {
                                mListPoint.add(mark);
                            }
                        } else {
                            // With no sample, the right edge follows the wall clock, so the time
                            // span keeps growing and the existing points move left.
                            mCurTime = System.currentTimeMillis();
                        }
                        //计算x,y轴的单位长度，x轴单位长度=xlength/时间戳[x轴上实际时间差]
                        //y轴单位长度=ylength/温度差[y轴上实际温度差]
                        // The y scale is recalculated on every tick, so it follows the unit setting
                        // even when no new sample arrives.
                        minY = isCentigrade ? mMinTemperature : TemperatureUtils.centigradeToFahrenheit(mMinTemperature);
                        maxY = isCentigrade ? mMaxTemperature : TemperatureUtils.centigradeToFahrenheit(mMaxTemperature);
                        int temDif = maxY - minY;
                        yUniform = temDif == 0 ? 1 : mYLength / (float) temDif;
                        //x轴实际时间差
                        long timeDif = (mCurTime - mStartTime) / 1000;
                        // If 60 s have passed and mXLength is 960, each second is 16 px wide.
                        xUniform = timeDif == 0 ? 1 : mXLength / (float) timeDif;
                        mPointPath.reset();
                        if (!mListPoint.isEmpty()) {
                            for (int i = 0; i < mListPoint.size(); i++) {
                                Mark m = mListPoint.get(i);
                                m.point.x = (int) (mStartPoint.x + (m.time - mStartTime) / 1000 * xUniform);
                                int temp = isCentigrade ? m.temperature
                                        : TemperatureUtils.centigradeToFahrenheit(m.temperature);
                                m.point.y = (int) (mStartPoint.y - (temp - minY) * yUniform);
                                Log.d("bbq", "point:" + m.point.x + "-" + m.point.y);
                                if (i == 0) {
                                    mPointPath.moveTo(m.point.x, m.point.y);
                                } else {
                                    mPointPath.lineTo(m.point.x, m.point.y);
                                }
                            }
                        }
                        // While no data arrives, a dashed line runs from the last point to the end of
                        // the x axis. With one point or none it starts at mid height on the y axis
                        // instead.
                        if (info == null) {
                            Point start = new Point();
                            if (mListPoint.size() <= 1) {
                                start.x = mStartPoint.x;
                                // With a 360 px y axis, the dash starts 180 px above the origin.
                                start.y = mStartPoint.y - mYLength / 2;
                            } else {
                                start.x = mListPoint.get(mListPoint.size() - 1).point.x;
                                start.y = mListPoint.get(mListPoint.size() - 1).point.y;
                            }
                            mNullPath.moveTo(start.x, start.y);
                            mNullPath.lineTo(mXEndPoint.x, start.y);
                            Log.d("bbq", "虚线:start:" + start + " end:" + mXEndPoint.x + "-" + start.y);
                        }
                        // Called from this background thread, so the redraw has to be posted
                        // rather than done through invalidate.
                        postInvalidate();
                    }
                    // Sleeps outside the lock, so the UI thread and the setters can take the
                    // monitor between ticks.
                    Thread.sleep(500);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One kept sample: its time in milliseconds, its Celsius temperature, and a pixel position
     * that each rescale overwrites.
     */
    private class Mark {
        public Mark() {
        }

        Point point = new Point();
        long time;//数据时间
        int temperature;//数据值
    }

    /**
     * Called once, from the layout listener, after the geometry is ready.
     */
    private OnInitDoneListener listener;

    public void setOnInitDoneListener(OnInitDoneListener listener) {
        this.listener = listener;
    }

    public interface OnInitDoneListener {
        void onInitDone();
    }

    /**
     * Interrupts and drops the thread, then clears the points and paths. The queue, the extremes,
     * isFirst and mCurTime are left as they are, and the next setTemperatures call starts a new
     * thread.
     */
    public synchronized void stop() {
        if (mDrawThread != null) {
            mDrawThread.interrupt();
            mDrawThread = null;
        }
        mListPoint.clear();
        mPointPath.reset();
        mNullPath.reset();
    }
}
