/*
 * Plots temperature readings against time as a live line chart that can be pinch-zoomed and
 * dragged. A one-time layout listener sizes the axes from the view's first size, adds a single
 * child view whose onDraw paints the chart, and starts a background thread. Twice a second that
 * thread moves a queued reading into the mark list, stretches the time and temperature scales, and
 * asks the child to redraw. The UI thread queues readings through setTemperature, and the thread's
 * ticks, drawing and stop all synchronize on the view, so they never overlap. Pinch and drag
 * gestures change a shared scale factor and scroll offsets, which onMeasure and onLayout turn into
 * the child's size and position.
 */
package com.evsavo.project.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.evsavo.project.R;
import com.evsavo.project.app.entity.TempInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class NewChartView extends ViewGroup implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {
	
	/**
	 * Null means no dominant drag direction is known; onScale ignores pinches until a move sets
	 * Horizontal or Vertical, and onScaleEnd resets it.
	 */
	private static enum ScaleDirection {
		Null, Horizontal, Vertical
	}
	
	/**
	 * One chart point: for readings, time and tempValue are kept and point is recomputed on every
	 * draw; for axis ticks, point and text are filled by setupShaft.
	 */
	private class Mark {
		public Mark() {
			point = new Point();
		}
		
		Point point;
		String text;
		long time;
		int tempValue;
	}
	
	private class RunningThread extends Thread {
		
		/**
		 * Runs on the UI thread inside the first layout pass, before start(), so the history is
		 * queued before any tick reads the queue.
		 */
		public RunningThread() {
			if (mTempCache != null) {
				for (TempInfo temp : mTempCache) { // 将Cache加入缓存队列，使曲线衔接
					mTempQueue.addLast(temp);
				}
				// Clearing the cache means the history is queued only once.
				mTempCache = null;
			}
		}
		
		@Override
		public void run() {
			// Each tick, at most one queued reading becomes a mark. With none queued, a dashed
			// line is drawn from the last point, or from mid-axis when empty, to the x axis end.
			// The pass repeats every 500 ms and holds the view's lock, which the UI thread takes
			// to queue, draw and stop.
			while (!isInterrupted()) {
				synchronized (NewChartView.this) {
					if (mNullPath == null) {
						mNullPath = new Path();
					}
					// Reset on every tick, so the dashed placeholder exists only for ticks in
					// which no reading arrived.
					mNullPath.reset();
					TempInfo temp = null;
					if (!mTempQueue.isEmpty())
						temp = mTempQueue.removeFirst();
					if (temp != null) {
						// The reading's own timestamp, not the clock, decides whether the time
						// axis grows.
						mCurTime = temp.getTime();
						/**
						 * 调整Y轴的坐标
						 */
						// When a reading passes the top of the scale, the top becomes that reading
						// plus TEMP_TRIGGER_VALUE, e.g. 55 gives 75. The scale is in Celsius in both
						// units, as the marks are.
						mMaxTempValue = temp.getTemp() > mMaxTempValue ? (temp.getTemp() + TEMP_TRIGGER_VALUE) : mMaxTempValue;
						Mark mark = new Mark();
						mark.tempValue = temp.getTemp();
						mark.time = temp.getTime();
						mMarkList.add(mark);
					} else {
						mCurTime = System.currentTimeMillis();
						PointF pointF = new PointF();
						if (mMarkList.size() == 0) {
							pointF.x = mPointZero.x * mFactor;
							pointF.y = mPointZero.y * mFactor - (mYLength * mFactor) / 2;
						} else {
							pointF.x = mMarkList.get(mMarkList.size() - 1).point.x;
							pointF.y = mMarkList.get(mMarkList.size() - 1).point.y;
						}
						mNullPath.moveTo(pointF.x, pointF.y);
						mNullPath.lineTo(mPointXMax.x * mFactor, pointF.y);
					}
					// With start time t the range is t..t+60 s; a reading at t+61 s moves the end
					// to t+81 s.
					mMaxTime = mCurTime > mMaxTime ? (mCurTime + TIME_TRIGGER_VALUE) : mMaxTime;
					// postInvalidate because this runs off the UI thread; the child exists because
					// the layout listener adds it before starting the thread.
					mDrawBoardView.postInvalidate();
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// The interrupt from stop usually lands in sleep, which clears the interrupt
					// flag, so without this break the loop test would stay true and the thread
					// would keep running.
					break;
				}
			}
		}
	}
	
	private final int PAINT_COLOR = getResources().getColor(R.color.color_app_normal);
	
	private final int POINT_RADIUS = 5;
	
	/**
	 * Grid spacing in child pixels; it is not multiplied by mFactor, so zooming adds grid lines
	 * rather than spacing them out.
	 */
	private final int BG_X_INTERVAL = 20;
	private final int BG_Y_INTERVAL = 20;
	
	// 最大缩放
	private final static float MAX_SCALE = 3.0f;
	// 最小缩放
	private final static float MIN_SCALE = 1.0f;
	
	// 默认上升值
	private final int TIME_INIT_INCREASE_VALUE = 60 * 1000;
	/**
	 * Initial top of the temperature scale, applied with a bottom of 0 on the first draw.
	 */
	private final int TEMP_INIT_INCREASE_VALUE = 50;
	
	// 触发上升值
	private final int TIME_TRIGGER_VALUE = 20 * 1000;
	private final int TEMP_TRIGGER_VALUE = 20;
	
	/**
	 * Readings waiting to be plotted; filled by setTemperature and the thread's constructor,
	 * emptied one per tick under the view's lock.
	 */
	private LinkedList<TempInfo> mTempQueue;
	/**
	 * History from setTemperatures, held until the thread is constructed and then dropped.
	 */
	private List<TempInfo> mTempCache;
	
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;
	
	/**
	 * True from onScaleBegin to onScaleEnd; while set, drag scrolling and the gesture detector are
	 * skipped.
	 */
	private boolean mScaling;
	/**
	 * Last touch position, compared with the next move to pick the dominant direction.
	 */
	private int mCurX, mCurY;
	private ScaleDirection mScaleDirection = ScaleDirection.Null;
	
	/**
	 * The only child, painted by onDrawBoard and measured at mScale times this view's size.
	 */
	private View mDrawBoardView;
	
	private Path mXPath, mYPath;
	private Path mBgPath;
	private Path mLinePath = new Path();
	/**
	 * Rebuilt by the thread on each tick and drawn dashed by onDrawBoard.
	 */
	private Path mNullPath = new Path();
	
	/**
	 * Axis lengths in unscaled pixels, set in the first layout.
	 */
	private int mXLength;
	private int mYLength;
	
	private List<Mark> mXPoints;
	private List<Mark> mYPoints;
	
	private Paint mLinePaint, mTextPaint, mBgPaint, mPointPaint, mNullPaint;
	
	/**
	 * Axis ends in unscaled pixels; every drawing step multiplies them by mFactor to get child
	 * coordinates.
	 */
	private Point mPointZero, mPointXMax, mPointYMax;
	
	/**
	 * Cleared by the first setupShaft, which sets the temperature scale to 0..50.
	 */
	private boolean isInit = true;
	
	private RunningThread mRunningThread;
	
	private long mCurTime;
	
	/**
	 * Time range in epoch milliseconds: the minimum comes from setStartTime and the maximum only
	 * grows.
	 */
	private long mMaxTime, mMinTime;
	private int mMaxTempValue, mMinTempValue;
	/**
	 * Pixel inset at both ends of the x axis and at the top of the y axis, so the outer ticks sit
	 * inside the axes.
	 */
	private int mOffset = BG_X_INTERVAL;
	/**
	 * Tick counts per axis, changed by onScale with the zoom level.
	 */
	private int mXUnit = 5;
	private int mYUnit = 5;
	
	/**
	 * Scroll not yet applied; onLayout moves the child by it and then sets it back to 0.
	 */
	private int mXScroll;
	private int mYScroll;
	
	private int mTextSize;
	
	private Rect mTimeBound;
	
	private OnInitDoneListener listener;
	
	/**
	 * mScale stays within 1 to 3, and mFactor copies it for the drawing code.
	 */
	private float mScale = 1;
	private float mFactor = 1;
	
	private final SimpleDateFormat mSdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
	
	public NewChartView(Context context) {
		super(context);
		mGestureDetector = new GestureDetector(getContext(), this);
		mScaleGestureDetector = new ScaleGestureDetector(getContext(), this);
		internalInit();
	}
	
	public NewChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(getContext(), this);
		mScaleGestureDetector = new ScaleGestureDetector(getContext(), this);
		internalInit();
	}
	
	public void setOnInitDoneListener(OnInitDoneListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Creates the queues and paints, then registers a layout listener for the setup that needs a
	 * real size.
	 */
	private void internalInit() {
		if (mTempQueue == null) {
			mTempQueue = new LinkedList<TempInfo>();
		}
		if (mMarkList == null) {
			mMarkList = new ArrayList<Mark>();
		}
		
		mLinePaint = new Paint();
		mLinePaint.setDither(true);
		mLinePaint.setAntiAlias(true);
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeCap(Paint.Cap.ROUND);
		mLinePaint.setStrokeJoin(Paint.Join.ROUND);
		mLinePaint.setColor(PAINT_COLOR);
		mLinePaint.setStrokeWidth(5);
		
		mTextPaint = new Paint();
		mTextPaint.setColor(PAINT_COLOR);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setDither(true);
		mTextPaint.setStrokeJoin(Paint.Join.ROUND);
		mTextPaint.setStrokeCap(Paint.Cap.ROUND);
		
		mBgPaint = new Paint();
		DashPathEffect dashPathEffect = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1);
		mBgPaint.setPathEffect(dashPathEffect);
		mBgPaint.setColor(getResources().getColor(R.color.bg_divide_line));
		mBgPaint.setStrokeJoin(Paint.Join.ROUND);
		mBgPaint.setStrokeCap(Paint.Cap.ROUND);
		mBgPaint.setStyle(Paint.Style.STROKE);
		
		mPointPaint = new Paint();
		mPointPaint.setColor(PAINT_COLOR);
		mPointPaint.setAntiAlias(true);
		mPointPaint.setDither(true);
		mPointPaint.setStyle(Paint.Style.FILL);
		mPointPaint.setStrokeJoin(Paint.Join.ROUND);
		mPointPaint.setStrokeCap(Paint.Cap.ROUND);
		
		mNullPaint = new Paint();
		DashPathEffect nullPathEffect = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 5);
		mNullPaint.setPathEffect(nullPathEffect);
		mNullPaint.setColor(PAINT_COLOR);
		mNullPaint.setStrokeJoin(Paint.Join.ROUND);
		mNullPaint.setStrokeCap(Paint.Cap.ROUND);
		mNullPaint.setStyle(Paint.Style.STROKE);
		mNullPaint.setStrokeWidth(2);
		
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// Removing the listener first limits this setup to the first layout; later layouts
				// from zoom and scroll keep the same geometry. E.g. a 1200×600 view gets a 1000-px
				// x axis and a 300-px y axis, with the origin at (120, 400) and the axes ending at
				// (1120, 400) and (120, 100).
				getViewTreeObserver().removeOnGlobalLayoutListener(this);
				// 字体大小
				mTextSize = getWidth() * 30 / 1280;
				// 横轴坐标长度
				mXLength = getWidth() * 5 / 6;
				// 纵轴坐标长度
				mYLength = getHeight() / 2;
				// 纵轴最大值
				mPointYMax = new Point((getWidth() - mXLength) / 2 + BG_X_INTERVAL, getHeight() / 6);
				// 中心点，原点坐标
				mPointZero = new Point(mPointYMax.x, mPointYMax.y + mYLength);
				// 横轴最大值
				mPointXMax = new Point(mPointZero.x + mXLength, mPointZero.y);
				// Removing existing children keeps the drawing view at index 0, where onMeasure,
				// onLayout and onScale look for it.
				if (mDrawBoardView == null) {
					mDrawBoardView = new View(getContext()) {
						
						@Override
						protected void onDraw(Canvas canvas) {
							onDrawBoard(canvas);
							super.onDraw(canvas);
						}
					};
					removeAllViews();
					addView(mDrawBoardView, getWidth(), getHeight());
				}
				// Measures and places the new child.
				requestLayout();
				// The thread starts only after the child exists, as each tick invalidates it.
				if (mRunningThread == null) {
					mRunningThread = new RunningThread();
					mRunningThread.start();
				}
				if (listener != null) {
					listener.onInitDone();
				}
			}
		});
	}
	
	/**
	 * Holds the same lock as the reading thread, so the mark list and dashed path are read whole;
	 * everything drawn is rebuilt from scratch on each call.
	 */
	private synchronized void onDrawBoard(Canvas canvas) {
		// Rebuilding the ticks first picks up any change in range or tick count since the last
		// draw.
		setupShaft();
		// 绘制横轴和纵轴
		if (mXPath == null) {
			mXPath = new Path();
		}
		mXPath.reset();
		if (mYPath == null) {
			mYPath = new Path();
		}
		mYPath.reset();
		// 绘制背景分割线
		if (mBgPath == null) {
			mBgPath = new Path();
		}
		mBgPath.reset();
		
		// A 1000-px axis at factor 1 gives 50 intervals and 49 inner grid lines; at factor 2 it
		// gives 100 and 99.
		int xAxisInterval = (int) ((mPointXMax.x * mFactor - mPointZero.x * mFactor) / BG_X_INTERVAL);
		int yAxisInterval = (int) ((mPointZero.y * mFactor - mPointYMax.y * mFactor) / BG_Y_INTERVAL);
		
		for (int i = 1; i < xAxisInterval; i++) {
			Path bgPath = new Path();
			bgPath.moveTo(mPointZero.x  * mFactor + BG_X_INTERVAL * i, mPointZero.y * mFactor);
			bgPath.lineTo(mPointYMax.x * mFactor + BG_X_INTERVAL * i, mPointYMax.y * mFactor);
			mBgPath.addPath(bgPath);
		}
		
		for (int i = 1; i < yAxisInterval; i++) {
			Path bgPath = new Path();
			bgPath.moveTo(mPointZero.x * mFactor, mPointZero.y * mFactor - BG_Y_INTERVAL * i);
			bgPath.lineTo(mPointXMax.x * mFactor, mPointXMax.y * mFactor - BG_Y_INTERVAL * i);
			mBgPath.addPath(bgPath);
		}
		
		canvas.drawPath(mBgPath, mBgPaint);
		
		mXPath.moveTo(mPointZero.x * mFactor, mPointZero.y * mFactor);
		mXPath.lineTo(mPointXMax.x * mFactor, mPointXMax.y * mFactor);
		
		mYPath.moveTo(mPointZero.x * mFactor, mPointZero.y * mFactor);
		mYPath.lineTo(mPointYMax.x * mFactor, mPointYMax.y * mFactor);
		
		canvas.drawPath(mXPath, mLinePaint);
		canvas.drawPath(mYPath, mLinePaint);
		
		if (mLinePath == null) {
			mLinePath = new Path();
		}
		mLinePath.reset();
		
		for (int i = 0; i < mMarkList.size(); i++) {
			// Pixels per second across the time span, over the width the time ticks span. Equal
			// times use 1 to avoid dividing by zero, and a span under one second makes the integer
			// divisor zero. Degrees span the height the temperature ticks span.
			float xFactor = mMaxTime != mMinTime ? (mXLength - mOffset * 2) * mFactor / ((mMaxTime - mMinTime) / 1000) : 1;
			float yFactor = mMinTempValue != mMaxTempValue ? (mYLength - mOffset) * mFactor / (mMaxTempValue - mMinTempValue) : 1;
			Mark mark = mMarkList.get(i);
			// E.g. at factor 1 with a 1000-px axis, offset 20 and a 60 s range, xFactor is 960 /
			// 60 = 16 px/s, so a reading 30 s in lands 20 + 480 px right of the origin. Seconds
			// are truncated before scaling. With a 300-px y axis and range 0..50, yFactor is 280 /
			// 50 = 5.6, so 25 °C sits 140 px above the axis.
			mark.point.x = (int) (mPointZero.x * mFactor + mOffset * mFactor + (mark.time - mMinTime) / 1000 * xFactor);
			mark.point.y = (int) (mPointZero.y * mFactor - (mark.tempValue - mMinTempValue) * yFactor);
			if (i == 0) {
				mLinePath.moveTo(mark.point.x, mark.point.y);
			} else {
				mLinePath.lineTo(mark.point.x, mark.point.y);
			}
		}
		
		canvas.drawPath(mLinePath, mLinePaint);
		
		if (mNullPath == null) {
			mNullPath = new Path();
		}
		canvas.drawPath(mNullPath, mNullPaint);
		
		mTextPaint.setTextSize(mTextSize);
		if (mXPoints != null) {
			for(Mark mark : mXPoints) {
				canvas.drawCircle(mark.point.x, mark.point.y, POINT_RADIUS, mPointPaint);
				// The y loop below reuses this Rect; it exists by then because setupShaft always
				// puts at least six ticks in mXPoints.
				if (mTimeBound == null) {
					mTimeBound = new Rect();
				}
				mTextPaint.getTextBounds(mark.text, 0, mark.text.length(), mTimeBound);
				// Time labels are centred under their tick, two text heights below the axis.
				canvas.drawText(mark.text, mark.point.x - mTimeBound.width() / 2, mark.point.y + mTimeBound.height() * 2, mTextPaint);
			}
		}
		if (mYPoints != null) {
			for(Mark mark : mYPoints) {
				canvas.drawCircle(mark.point.x, mark.point.y, POINT_RADIUS, mPointPaint);
				mTextPaint.getTextBounds(mark.text, 0, mark.text.length(), mTimeBound);
				// Temperature labels end half a text width left of the tick and are roughly
				// centred on it vertically.
				canvas.drawText(mark.text, mark.point.x - mTimeBound.width() * 3 / 2, mark.point.y + mTimeBound.height() / 2, mTextPaint);
			}
		}
	}
	
	/**
	 * Sets the time window to startTime..startTime+60 s.
	 */
	public void setStartTime(long startTime) {
		this.mMinTime = startTime;
		this.mMaxTime = startTime + TIME_INIT_INCREASE_VALUE;
	}
	
	/**
	 * Queued readings become marks at most one per 500 ms tick, so a burst is drawn over several
	 * ticks.
	 */
	public synchronized void setTemperature(TempInfo tempinfo) {
		mTempQueue.addLast(tempinfo);
	}
	
	/**
	 * Only read when the reading thread is constructed during the first layout, so it must be
	 * called before then for the history to appear.
	 */
	public void setTemperatures(List<TempInfo> temps) {
		mTempCache = temps;
	}
	
	/**
	 * Taking the lock means the thread is not mid-tick while the marks and paths are cleared; the
	 * thread then leaves its loop on the interrupt.
	 */
	public synchronized void stop() {
		if (mRunningThread != null) {
			mRunningThread.interrupt();
			mRunningThread = null;
		}
		mMarkList.clear();
		mLinePath.reset();
		mNullPath.reset();
	}
	
	/**
	 * Plotted readings in arrival order, added only by the thread.
	 */
	private List<Mark> mMarkList;
	
	private void setupShaft() {
		/**
		 * 横轴初始化
		 */
		if (mXPoints == null) {
			mXPoints = new ArrayList<Mark>();
		}
		mXPoints.clear();
		// At factor 1, (1000 − 40) / 5 gives 192 px between ticks, and a 60 s range gives 12000 ms
		// per tick, so labels run from start to start+60 s in 12 s steps.
		int xPerUnit = (int) (mXLength * mFactor - mOffset * 2 * mFactor) / mXUnit;
		int tPerUnit = (int) ((mMaxTime - mMinTime) / mXUnit);
		for (int i = 0; i < mXUnit + 1; i++) {
			Mark mark = new Mark();
			mark.point.x = (int) (mPointZero.x * mFactor + mOffset * mFactor + i * xPerUnit);
			mark.point.y = (int) (mPointZero .y * mFactor);
			// Formatted in the device's default time zone.
			mark.text = mSdf.format(new Date(mMinTime + i * tPerUnit));
			mXPoints.add(mark);
		}
		
		// The first draw fixes the temperature scale at 0..TEMP_INIT_INCREASE_VALUE; afterwards
		// only the thread raises the top.
		if (isInit) {
			isInit = false;
			mMinTempValue = 0;
			mMaxTempValue = mMinTempValue + TEMP_INIT_INCREASE_VALUE;
		}
		// 纵轴初始化
		
		if (mYPoints == null) {
			mYPoints = new ArrayList<Mark>();
		}
		mYPoints.clear();
		// With a 300-px axis at factor 1, (300 − 20) / 5 gives 56 px per tick.
		int yPerUnit = (int) (mYLength * mFactor - mOffset * mFactor) / mYUnit;
		// Step per tick, e.g. range 50 over 5 units gives 10 degrees, so the labels read 0, 10 … 50;
		// over 8 units each label is rounded to the nearest degree.
		float cPerUnit = (mMaxTempValue - mMinTempValue) / (float) mYUnit;
		for (int i = 0; i < mYUnit + 1; i++) {
			Mark mark = new Mark();
			mark.point.x = (int) (mPointZero.x * mFactor);
			mark.point.y = (int) (mPointZero.y * mFactor - i * yPerUnit);
			// The label always says °C, as the marks and the top are in Celsius.
			mark.text = Math.round(mMinTempValue + i * cPerUnit) + "°C";
			mYPoints.add(mark);
		}
	}
	
	/**
	 * Tracks the dominant drag direction, hands every event to the scale detector and, when no
	 * pinch is active, to the gesture detector, then requests a layout so pending scroll is
	 * applied.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking with ACTION_MASK drops the pointer index, so secondary pointers share these cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mCurX = (int) event.getX();
			mCurY = (int) event.getY();
			break;
		case MotionEvent.ACTION_MOVE: {
			// E.g. a move of 10 px right and 4 px down counts as Horizontal; equal distances count
			// as Vertical.
			int xOffSet = (int) Math.abs(event.getX() - mCurX);
			int yOffSet = (int) Math.abs(event.getY() - mCurY);
			// 读取上一次event的X、Y值，比当前的值大哪个值多哪个为主要移动方向
			if (xOffSet > yOffSet) {// 主要为水平方向
				mScaleDirection = ScaleDirection.Horizontal;
			} else {
				mScaleDirection = ScaleDirection.Vertical;
			}
			mCurX = (int) event.getX();
			mCurY = (int) event.getY();
		}
		// The move case falls through into this empty case.
		case MotionEvent.ACTION_UP:
			
			break;
		default:
			break;
		}
		mScaleGestureDetector.onTouchEvent(event);
		if (!mScaling) {
			mGestureDetector.onTouchEvent(event);
		}
		requestLayout();
		
		return true;
		
	}
	
	/**
	 * The chart is painted by the child view, so nothing is drawn here.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
	}
	
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// Both directions change the one shared mScale, so every pinch zooms both axes; the
		// direction only picks which scroll offset and tick count change.
		if (mScaleDirection != ScaleDirection.Null) {
			float oldScale = mScale;
			// E.g. 2.8 × 1.2 = 3.36 is cut to 3.0, so r is the ratio actually applied.
			mScale = Math.min(Math.max(mScale * detector.getScaleFactor(), MIN_SCALE), MAX_SCALE);
			float r = mScale / oldScale;
			mFactor = mScale;
			Log.d("bbq", "factor:" + mFactor);
			View content = getChildAt(0);
			if (content != null) {
				if (mScaleDirection == ScaleDirection.Horizontal) {
					int focusX = (int) detector.getFocusX();
					float dcx = focusX - (content.getLeft() + mXScroll);
					// Keeps the focus fixed: a focus 300 px from the child's left with r = 1.5
					// would end up 450 px away, so the scroll moves by −150.
					mXScroll = (int) (mXScroll + (dcx - r * dcx));
					// Scales up to 1.5 give 5 ticks, up to 2.0 give 8, and above 2.0 give 10; the
					// boundary values 1.5 and 2.0 fall to the lower branch.
					if (mScale >= 1f && mScale <= 1.5f) {
						mXUnit = 5;
					} else if (mScale >= 1.5f && mScale <= 2.0f) {
						mXUnit = 8;
					} else if (mScale >= 2.0f) { // 超过2.0f 保持10个单位
						mXUnit = 10;
					} else {
						mXUnit = 10;
					}
					
				} else if (mScaleDirection == ScaleDirection.Vertical) {
					int focusY = (int) detector.getFocusY();
					float dcy = focusY - (content.getTop() + mYScroll);
					mYScroll = (int) (mYScroll + (dcy - r * dcy));
					if (mScale >= 1f && mScale <= 1.5f) {
						mYUnit = 5;
					} else if (mScale >= 1.5f && mScale <= 2.0f) {
						mYUnit = 8;
					} else if (mScale >= 2.0f) { // 超过2.0f 保持10个单位
						mYUnit = 10;
					} else {
						mYUnit = 5;
					}
				}
				requestLayout();
			}
		}
		return true;
	}
	
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		mScaling = true;
		// Clearing scroll lets onScale measure the focus from the child's laid-out position.
		mYScroll = 0;
		mXScroll = 0;
		return true;
	}
	
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		mScaling = false;
		// The next pinch waits for a move event to choose a direction again.
		mScaleDirection = ScaleDirection.Null;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return true;
	}
	
	@Override
	public void onLongPress(MotionEvent e) { }

	// Scroll
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (!mScaling) {
			// distanceX is the previous position minus the current one, so subtracting moves the
			// content with the finger; offsets accumulate until onLayout uses them.
			mXScroll -= distanceX;
			mYScroll -= distanceY;
			// 重排
			requestLayout();
		}
		return true;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 重新测量子控件
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		View content = getChildAt(0);
		if (content != null) {
			// OR-ing EXACTLY builds the MeasureSpec directly, sizing the child at mScale times
			// this view's current size, e.g. 1200×600 at 2.0 gives 2400×1200.
			int cw = (int) (getWidth() * mScale) | MeasureSpec.EXACTLY;
			int ch = (int) (getHeight() * mScale) | MeasureSpec.EXACTLY;
			
			content.measure(cw, ch);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View content = getChildAt(0);
		if (content != null) {
			// 不滚过头
			int cl = content.getLeft() + mXScroll >= 0 ? 0 : content.getLeft() + mXScroll;
			int ct = content.getTop() + mYScroll >= 0 ? 0 : content.getTop() + mYScroll;
			int cr = cl + content.getMeasuredWidth();
			int cb = ct + content.getMeasuredHeight();
			// Right and bottom are pulled back to this view's edges: with width 1200, a 2400-px
			// child and a left of −1500, the right of 900 becomes 1200 and the left becomes −1200.
			if (cr < getWidth()) {
				cr = getWidth();
				cl = cr - content.getMeasuredWidth();
			}
			if (cb < getHeight()) {
				cb = getHeight();
				ct = cb - content.getMeasuredHeight();
			}
			// Each scroll offset is used by one layout only.
			mXScroll = 0;
			mYScroll = 0;
			content.layout(cl, ct, cr, cb);
			invalidate();
		}
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
	}
	
	/**
	 * 初始化成功时的回调接口
	 * 
	 */
	public interface OnInitDoneListener {
		/**
		 * Called once, on the UI thread, from the first layout after the axes are sized, the child
		 * added and the thread started.
		 */
		void onInitDone();
	}
}
