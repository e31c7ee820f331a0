/*
 * A custom View that plots temperature samples against elapsed time, with drag scrolling and pinch
 * zooming on each axis separately. setTemperatures resets the series and its start time, and
 * setTemperature appends one sample; both widen the lowTemp..maxTemp range and then recompute
 * fullTemp and the zoom limits through calFullTemp. draw shifts the canvas by the scroll offsets
 * to draw the curve, shifts it back, then draws the Y and X axes, whose black margin rectangles
 * hide any part of the curve that scrolled under them. Touches go to the scale detector first, and
 * drag scrolling is skipped while a pinch is active. drawLine asks for a redraw every 500 ms, so
 * the time axis keeps moving.
 */
package com.evsavo.project.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.evsavo.project.R;
import com.evsavo.project.app.entity.TempInfo;
import com.evsavo.project.utils.RunningPool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 支持滚动和缩放的坐标图
 */
public class ScrollChartView extends View implements GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener{

    // X轴比例
    private float xscale = 1.0f;
    // Y轴比例
    private float yscale = 1.0f;

    // X轴左边的偏移量
    private int leftOffset = 60;
    // Y轴右边的偏移量
    private int rightOffset = 20;
    // X轴上边的偏移量
    private int topOffset = 0;
    // X轴下边的偏移量
    private int bottomOffset = 60;

    // 坐标系的颜色
    private final int PAINT_COLOR = getResources().getColor(R.color.color_app_normal);

    // 画坐标系的笔
    private Paint coordPaint = new Paint();
    // 画文本的笔
    private Paint textPaint = new Paint();
    // 画温度线的笔
    private Paint pathPaint = new Paint();
    // 画无数据线的笔
    private Paint nullPathPaint = new Paint();
    //背景虚线笔
    private Paint bgdashlinePaint = new Paint();
    //背景画笔
    private Paint bgPaint = new Paint();


    // 滚动手势检测
    private GestureDetector mGestureDetector;
    // X轴方向滚动的偏移量
    private float scrollX = 0.0f;
    // Y轴方向滚动的偏移量
    private float scrollY = 0.0f;

    /**
     * Formats time-axis labels as hours:minutes:seconds in the device's default time zone.
     */
    private SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");

    // 温度范围（含上下边距）
    private int fullTemp = 10;

    // X轴缩放最大的倍数
    private float maxXScale = 3.0f;
    // X轴缩放最小的倍数
    private float minXScale = 1.0f;
    // Y轴缩放最大的倍数
    private float maxYScale = 3.0f;
    // Y轴缩放最小的倍数
    private float minYScale = 1.0f;
    //缩放手势
    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * Samples in the order they were added; each point's x comes from its time minus startTime.
     */
    private List<TempInfo> data = new ArrayList<TempInfo>();

    /**
     * Epoch milliseconds of the chart's zero on the time axis: the first sample's time, or the
     * moment setTemperatures ran if it got no samples.
     */
    private long startTime = 0;
    /**
     * lowTemp and maxTemp are in the unit chosen by isCTem and already include the tempMore
     * margin.
     */
    private int lowTemp = 0;
    private int maxTemp = 10;
    /**
     * Read from RunningPool only in setTemperatures; setTemperature reuses the value from the last
     * reset.
     */
    private boolean isCTem = true;
    private final int tempMore = 2;

    /**
     * Each constructor ends in initPaint, so the paints and both gesture detectors exist before
     * any draw or touch.
     */
    public ScrollChartView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initPaint();
    }

    public ScrollChartView(Context context, AttributeSet attrs){
        super(context, attrs);
        initPaint();
    }

    public ScrollChartView(Context context){
        super(context);
        initPaint();
    }

    private void initPaint(){
        mGestureDetector = new GestureDetector(getContext(), this);
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), this);
        coordPaint.setAntiAlias(true);
        coordPaint.setColor(PAINT_COLOR);
        coordPaint.setStrokeWidth(5.0f);

        bgPaint.setAntiAlias(true);
        bgPaint.setColor(Color.BLACK);

        pathPaint.setAntiAlias(true);
        pathPaint.setColor(PAINT_COLOR);

        bgdashlinePaint.setAntiAlias(true);
        bgdashlinePaint.setColor(PAINT_COLOR);
        // Dashes of 5 px on and 5 px off, starting 1 px into the pattern.
        DashPathEffect bgeffects = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
        bgdashlinePaint.setPathEffect(bgeffects);
        bgdashlinePaint.setStyle(Paint.Style.STROKE);

        textPaint.setAntiAlias(true);
        textPaint.setColor(PAINT_COLOR);
        textPaint.setTextSize(16f);

        nullPathPaint.setAntiAlias(true);
        nullPathPaint.setColor(PAINT_COLOR);
        DashPathEffect effects = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
        nullPathPaint.setPathEffect(effects);
        nullPathPaint.setStyle(Paint.Style.STROKE);

        // STROKE style is needed so the temperature Path is drawn as a line rather than filled.
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setDither(true);
        pathPaint.setAntiAlias(true);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeWidth(3f);
    }

    @Override
    public void draw(Canvas canvas) {
        // The curve is drawn in scrolled coordinates, then the axes are drawn unscrolled on top,
        // so the margin masks cover the curve and the labels stay readable.
        super.draw(canvas);
        canvas.translate(scrollX, scrollY);
        drawLine(canvas);
        canvas.translate(-scrollX, -scrollY);
        drawYcoord(canvas);
        drawXcoord(canvas);
    }

    /**
     * 画时间X坐标
     * @param canvas
     */
    private void drawXcoord(Canvas canvas) {
        canvas.drawLine(leftOffset, viewHeigth - bottomOffset, viewWidth - rightOffset, viewHeigth - bottomOffset, coordPaint);

        // Black band below the X axis that hides the part of the curve drawn into the bottom
        // margin.
        canvas.drawRect(0, viewHeigth - bottomOffset, viewWidth, viewHeigth, bgPaint);
        long currentTime = System.currentTimeMillis();
        // The same span as drawLine: at least 30 seconds.
        int seconds = Math.max(30, (int) ((currentTime - startTime) / 1000));
        // The label count grows with zoom, e.g. xscale 2 gives 8 labels.
        int xCoordCount = Math.max(4, (int)(xscale * 4));
        // With 10 s elapsed the span is 30 s, and 4 labels step 7.5 s each.
        float secondsMore = seconds / (float) xCoordCount;
        for (int i = 0; i < xCoordCount; i++) {
            long timeMills = startTime + (long) (secondsMore * i * 1000);
            String timeText = format.format(new Date(timeMills));

            // Centres the label on its slot, 5 px to the right; getTimeTextX includes scrollX, so
            // labels follow a horizontal drag.
            float x = getTimeTextX(i, xCoordCount) - textPaint.measureText(timeText)/2 + 5;
            // The baseline sits one text-line height below the axis.
            canvas.drawText(timeText, x, viewHeigth - bottomOffset+(textPaint.descent() - textPaint.ascent()), textPaint);
        }

        String currentTimeText = format.format(new Date(currentTime));
        // The same X length as drawLine, so the label ends where the line's time axis ends.
        float canvasXlength = viewWidth * xscale;
        // Right-aligns the current time so its text ends at the scrolled end of the time axis.
        float currentX = scrollX + leftOffset + canvasXlength - textPaint.measureText(currentTimeText);
        canvas.drawText(currentTimeText, currentX, viewHeigth - bottomOffset+(textPaint.descent() - textPaint.ascent()), textPaint);

        // Dashed vertical grid lines, at least 12, e.g. xscale 1.5 gives 18; slot 0 and any line
        // scrolled left of the Y axis are skipped.
        int coordMarkCount = Math.max(12, (int)(xscale * 12));
        for (int i = 0; i <= coordMarkCount; i++) {
            if(i == 0){
                continue;
            }
            float textX = getTimeTextX(i, coordMarkCount);
            if(textX < leftOffset){
                continue;
            }
            Path path = new Path();
            path.moveTo(textX, topOffset);
            path.lineTo(textX, viewHeigth - bottomOffset);
            canvas.drawPath(path, bgdashlinePaint);
        }
    }

    /**
     * Returns the screen x of slot index out of max slots, with the horizontal scroll added.
     */
    private float getTimeTextX(int index, int max) {
        // Spacing is the scaled length split into max slots, e.g. width 600, xscale 1, max 4
        // gives 150 px per label.
        float timeTextXlength = viewWidth * xscale / max;
        return scrollX + index * timeTextXlength + leftOffset;
    }

    /**
     * 画温度坐标
     * @param canvas
     */
    private void drawYcoord(Canvas canvas) {
        canvas.drawLine(leftOffset, topOffset, leftOffset, viewHeigth - bottomOffset, coordPaint);
        // Black strip that masks the left margin, covering any curve or grid drawn there earlier.
        canvas.drawRect(0, 0, leftOffset, viewHeigth, bgPaint);
        // Degrees between labels: the range divided by 10 times yscale, at least 1, e.g. lowTemp
        // 20 and maxTemp 50 give 3 at yscale 1 and 1 at yscale 3.
        int tempTemp = Math.max(1, (int) ((maxTemp - lowTemp) / (10 * yscale)));
        // Labels start at lowTemp and run to just under maxTemp + 4.
        for (int i = lowTemp; i < maxTemp+4; i += tempTemp) {
            // The canvas is not translated here, so the vertical scroll is added by hand.
            float y = getTempTextY(i) + scrollY;
            if (i != lowTemp) {
                Path path = new Path();
                //纵坐标刻度 水平线
                path.moveTo(leftOffset, y);
                path.lineTo(viewWidth - rightOffset, y);
                canvas.drawPath(path, bgdashlinePaint);
            }
            String text = i + (isCTem ? "°C" : "°F");
            // Right-aligns the label 5 px left of the Y axis, on the same baseline as its grid
            // line.
            canvas.drawText(text, leftOffset - textPaint.measureText(text) - 5, y, textPaint);
        }
    }

    /**
     * Set in onMeasure; both stay 0 until the first measure, which leaves every scaled length 0.
     */
    private int viewWidth = 0;
    private int viewHeigth = 0;

    /**
     * 画温度线
     * @param canvas
     */
    private void drawLine(Canvas canvas) {
        float canvasXlength = viewWidth * xscale;
        float canvasYlength = viewHeigth * yscale;
        if (data.size() >= 2) {
            Path path = new Path();
            // 至少按30秒的时间跨度绘制
            int spanSeconds = Math.max(30, (int) ((System.currentTimeMillis() - startTime) / 1000));
            // Pixels per second, e.g. width 600, xscale 1 and a 60 s span give 10 px per second.
            float secondsXlength = (canvasXlength / spanSeconds);
            // Pixels per degree over the full scaled height.
            float tempTemp = canvasYlength / fullTemp;

            float lastX = 0;
            float lastY = 0;
            for (int i=0; i< data.size(); i++) {

                TempInfo temp = data.get(i);
                // Long division drops fractions of a second, so points snap to whole seconds.
                long seconds = (temp.getTime() - startTime) / 1000;
                float x = seconds * secondsXlength + leftOffset;
                // Same formula as getTempTextY, so points line up with the grid lines; e.g. height
                // 400, yscale 1, fullTemp 10, lowTemp 20 and temp 23 give 400 - 60 - 120 = 220.
                float y =  canvasYlength - bottomOffset
                        - (int) (((isCTem ? temp.getTemp() : temp.getFtemp() ) - lowTemp) * tempTemp);
                if (i==0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
                lastX = x;
                lastY = y;
            }

            canvas.drawPath(path, pathPaint);
            // Dashed line from the last sample, at its temperature, to the end of the scaled
            // width.
            Path dashPath = new Path();
            dashPath.moveTo(lastX, lastY);
            dashPath.lineTo(canvasXlength, lastY);
            canvas.drawPath(dashPath, nullPathPaint);

        } else {
            Path path = new Path();
            // With fewer than 2 samples a dashed line is drawn through the middle of the plot
            // area. The canvas is already translated by the scroll.
            int pathY = (int) (topOffset + (canvasYlength - topOffset -bottomOffset) / 2.0f);
            float lastX = leftOffset;
            float lastY = pathY;
            path.moveTo(lastX,lastY );
            path.lineTo(canvasXlength - rightOffset, lastY);
            canvas.drawPath(path, nullPathPaint);

            //画坐标
            int tempTemp = Math.max(1, (int) ((maxTemp - lowTemp) / (10 * yscale)));
            // Drawn on the translated canvas, so getTempTextY is used without adding scrollY; this
            // loop stops below maxTemp, unlike drawYcoord.
            for (int i = lowTemp; i < maxTemp; i += tempTemp) {
                float y = getTempTextY(i);
                if (i != lowTemp) {
                    Path path2 = new Path();
                    //纵坐标刻度 水平线
                    path2.moveTo(leftOffset, y);
                    path2.lineTo(viewWidth - rightOffset, y);
                    canvas.drawPath(path2, bgdashlinePaint);
                }
                String text = i + (isCTem ? "°C" : "°F");
                canvas.drawText(text, leftOffset - textPaint.measureText(text) - 5, y, textPaint);
            }
        }

        // Schedules the next frame, so while the view keeps drawing it redraws about twice a
        // second and the time span grows with the clock.
        postInvalidateDelayed(500);
    }

    /**
     * Maps a temperature to an unscrolled y, e.g. height 400, yscale 1, fullTemp 10 and lowTemp 20
     * put 25 at 400 - 60 - 200 = 140.
     */
    private float getTempTextY(int temp) {
        float canvasYlength = viewHeigth * yscale;
        float tempTemp = canvasYlength / fullTemp;
        return canvasYlength - bottomOffset
                - (int) ((temp- lowTemp) * tempTemp);
    }

    public void setTemperature(TempInfo tempinfo) {
        // The first sample goes through setTemperatures, so startTime and the unit are set from
        // it.
        if (data.size() == 0) {
            List<TempInfo> tempList = new ArrayList<TempInfo>();
            tempList.add(tempinfo);
            setTemperatures(tempList);
        } else {
            data.add(tempinfo);
            // The range only ever widens; it is never narrowed when samples are added.
            lowTemp = Math.min(lowTemp, isCTem ? (tempinfo.getTemp() - tempMore) : (tempinfo.getFtemp() - tempMore));
            maxTemp = Math.max(maxTemp, isCTem ? (tempinfo.getTemp() + tempMore) : (tempinfo.getFtemp() + tempMore));
            calFullTemp();
        }
    }

    private void calFullTemp() {
        // Range plus extra headroom, e.g. lowTemp 18 and maxTemp 22 give 4 + 2 + 2 = 8.
        fullTemp = maxTemp - lowTemp + tempMore + 2;

        // The Y zoom limit grows with the range, never below minYScale.
        maxYScale = Math.max(minYScale, fullTemp / 10.0f);

        // The division is on longs, so partial seconds are dropped; this allows one more x zoom
        // step per minute, at least 3, e.g. 300 s gives 5.
        float scrollTime = (System.currentTimeMillis() - startTime) / 1000;
        maxXScale = Math.max(3.0f, scrollTime / 60);
    }

    public void setTemperatures(List<TempInfo> tempinfos) {
        // Clears before checking the argument, so a null or empty list empties the chart but keeps
        // the old lowTemp and maxTemp and does not post a redraw.
        data.clear();
        startTime = System.currentTimeMillis();
        isCTem = "C".equals(RunningPool.getInstance().getTemUnix(getContext()));
        if (tempinfos != null && tempinfos.size() > 0) {
            data.addAll(tempinfos);
            // The first element's time becomes time zero, so x positions count from it.
            startTime = tempinfos.get(0).getTime();
            for (int i = 0; i < data.size(); i++) {
                TempInfo temp = data.get(i);
                if (i== 0) {
                    lowTemp = isCTem ? temp.getTemp() - tempMore : temp.getFtemp() - tempMore;
                    // The first sample gets tempMore degrees of margin above as below.
                    maxTemp = lowTemp + tempMore * 2;
                } else {
                    // Each later sample can only push lowTemp down or maxTemp up, with tempMore
                    // degrees of margin.
                    lowTemp = Math.min(lowTemp, isCTem ? (temp.getTemp() - tempMore) : (temp.getFtemp() - tempMore));
                    maxTemp = Math.max(maxTemp, isCTem ? (temp.getTemp() + tempMore) : (temp.getFtemp() + tempMore));
                }
            }
            calFullTemp();
            postInvalidate();
        }
    }

    /**
     * False until the first measure, so the first pass always stores a width.
     */
    private boolean init = false;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The width is taken again whenever a measure brings another one.
        if (!init ||  viewWidth != MeasureSpec.getSize(widthMeasureSpec)) {
            init = true;
            viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        }

        // The height is stored on every measure.
        viewHeigth = MeasureSpec.getSize(heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event so it can spot a pinch; drags are not passed on
        // during a pinch, so two fingers never pan.
        mScaleGestureDetector.onTouchEvent(event);
        if (!isScaling) {
            mGestureDetector.onTouchEvent(event);
        }
        // Claims every event so the rest of the gesture keeps arriving.
        return true;
    }

    private boolean isScaling = false;

    private final float INIT = -1.0f;
    /**
     * A pinch is locked to one axis and direction from its first step until onScaleEnd resets it.
     */
    private final int SCALETYPE_NONE = 0;
    private final int SCALETYPE_X_ADD = 1;
    private final int SCALETYPE_Y_ADD = 2;
    private final int SCALETYPE_X_LOW = 3;
    private final int SCALETYPE_Y_LOW = 4;

    private int scaleType = SCALETYPE_NONE;

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Each step of a locked pinch changes the scale by a fixed 0.05, whatever the finger
        // distance.
        switch (scaleType) {
            case SCALETYPE_X_ADD:
                xscale += 0.05f;
                reverseXscale();
                break;
            case SCALETYPE_Y_ADD:
                yscale += 0.05f;
                reverseYscale();
                break;
            case SCALETYPE_X_LOW:
                xscale -= 0.05f;
                reverseXscale();
                break;
            case SCALETYPE_Y_LOW:
                yscale -= 0.05f;
                reverseYscale();
                break;
            default:
                // The first step of a pinch only picks the type: it compares how much each axis
                // span changed and leaves the scale as it was.
                float scaleX = detector.getCurrentSpanX() / detector.getPreviousSpanX();
                float scaleY = detector.getCurrentSpanY() / detector.getPreviousSpanY();
                float scaleFactor = detector.getScaleFactor();
                if (scaleFactor > 1.0f) {
                    // 缩放变大
                    if ((scaleX - 1) >= (scaleY - 1)) {
                        scaleType = SCALETYPE_X_ADD;
                    } else {
                        scaleType = SCALETYPE_Y_ADD;
                    }
                } else if (scaleFactor < 1.0f){
                    // 缩放缩小
                    if ((1 - scaleX) >= (1 - scaleY)) {
                        scaleType = SCALETYPE_X_LOW;
                    } else {
                        scaleType = SCALETYPE_Y_LOW;
                    }
                }
        }

        invalidate();

        return true;
    }

    /**
     * Clamps xscale to its limits, then re-clamps the scroll with a zero move so it fits the new
     * width.
     */
    private void reverseXscale() {
        if (xscale > maxXScale) {
            xscale = maxXScale;
        } else if (xscale < minXScale) {
            xscale = minXScale;
        }
        scrollXC(0);
    }

    /**
     * Clamps yscale to its limits, then re-clamps the vertical scroll with a zero move.
     */
    private void reverseYscale() {
        if (yscale > maxYScale) {
            yscale = maxYScale;
        } else if (yscale < minYScale) {
            yscale = minYScale;
        }
        scrollYC(0);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Stops drag scrolling until the pinch ends.
        isScaling = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        isScaling = false;
        // Unlocks the axis so the next pinch picks again.
        scaleType = SCALETYPE_NONE;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true here makes the detector go on to report scrolls.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        // Only the stronger direction of a drag moves the chart, so a diagonal drag pans one axis.
        if (Math.abs(distanceX) >= Math.abs(distanceY)) {
            scrollXC(distanceX);
        } else {
            scrollYC(distanceY);
        }
        invalidate();
        return true;
    }

    /**
     * Keeps scrollX between viewWidth minus the scaled width and 0, e.g. width 600 at xscale 2
     * allows -600 to 0; a positive distanceX moves the content left.
     */
    private void scrollXC(float distanceX) {
        scrollX -= distanceX;
        if (scrollX > 0) {
            scrollX = 0;
        }
        if (scrollX + viewWidth * xscale < viewWidth) {
            scrollX = viewWidth - viewWidth * xscale;
        }
    }

    private void scrollYC(float distanceY) {
        // Uses the plot height without margins, e.g. height 400, margins 0 and 60 and yscale 2
        // give 680, so scrollY ranges from -340 to 0.
        float canvasYlength = (viewHeigth - topOffset - bottomOffset) * yscale;
        scrollY -= distanceY;
        if (scrollY > 0) {
            scrollY = 0;
        }
        if (scrollY < viewHeigth - topOffset - bottomOffset - canvasYlength) {
            scrollY = viewHeigth - topOffset - bottomOffset - canvasYlength;
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // The fling is consumed with no momentum scroll.
        return true;
    }
}
