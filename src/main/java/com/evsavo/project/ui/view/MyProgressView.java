/*
 * Shows a temperature as a rotated bitmap with a black pie wedge drawn over it.
 * setTotalTemperature sets the scale. setProgress maps the temperature to an angle between 60 and
 * 350 degrees. A background thread then moves the displayed angle toward that target and calls
 * postInvalidate after each step. onLayout loads the bitmap and scales it to fit. onDraw turns the
 * displayed angle into both the bitmap's rotation and the wedge's sweep. The isAnim and
 * newProgress flags pass control between the animation thread and the main thread.
 */
package com.evsavo.project.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.evsavo.project.R;
import com.evsavo.project.utils.bitmap.BitmapUtils;

public class MyProgressView extends View {
	/** 画笔 */
	private Paint mPaint;

	/** 弧度 */
	private RectF mRectF;

	/** 绘制大小 */
	private final int PAINT_SIZE = 1;

	/**
	 * Start angle of the wedge in canvas degrees, measured clockwise from the positive x axis, as
	 * drawArc uses it.
	 */
	private final float START_DEGREE = 242;
	/** 总角度 */
	private final float TOTAL_DEGREE = 350;

	/**
	 * Angle currently on screen; the animation thread writes it and onDraw reads it.
	 */
	private float degrss;
	/**
	 * Angle the latest animation ends at; it is set to the target before the thread starts, so the
	 * thread uses it both as its clamp and as its final value.
	 */
	private float mCurDegrss = TOTAL_DEGREE;

	private int currTemprature = Integer.MIN_VALUE;
	private int mTotalTemperature;
	/**
	 * Width of the temperature window used when the total is zero or negative.
	 */
	private final int _RANGE = 20;

	private Handler mHandler;

	private boolean newProgress = false;
	private boolean isAnim = false;

	public MyProgressView(Context context) {
		super(context);
		init();
	}

	public MyProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Created on the constructing thread, so a finished animation's rerun of countDegrss is
		// posted there.
		mHandler = new Handler();
		mPaint = new Paint();
		mPaint.setDither(true); // 启用或禁止抖动
		mPaint.setAntiAlias(true); // 设置抗锯齿
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE); // 设置轮廓样式
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeWidth(PAINT_SIZE);
		mPaint.setColor(Color.BLACK);
	}

	/**
	 * 设置绘制大小
	 * 
	 * @param width
	 * @param height
	 */
	public void setSize(int width, int height) {
		Log.d("bbq", "width:" + width + " height:" + height);
		mRectF = new RectF(0, 0, width, height);
		invalidate();
	}

	public void setTotalTemperature(int temperature) {
		mTotalTemperature = temperature;
	}

	/**
	 * 设置进度
	 * 
	 * @param progress
	 */
	public synchronized void setProgress(int progress) {
		currTemprature = progress;
		if (!isAnim) {
			countDegrss();
		} else {
			// While a worker thread is animating, only the latest progress is kept; the thread
			// reruns countDegrss on the main thread when it finishes (both hold this view's lock,
			// so none is missed).
			newProgress = true;
		}
	}

	/** Maps the current temperature to an angle between 60 and 350 and animates towards it. */
	private void countDegrss() {
		newProgress = false;
		isAnim = true;
		float targetDegrss = 0;

		if (currTemprature >= mTotalTemperature) {
			targetDegrss = 60;
		} else {
			float dividerTemp = mTotalTemperature;
			float currDegrss = currTemprature;
			// A total of zero or below would make a bad divisor, so the scale becomes a 20-degree
			// window ending at the total: with total -10 and temperature -20, currDegrss = -20 +
			// 30 = 10, and the target is 350 - 10*290/20 = 205.
			if (mTotalTemperature <= 0) {
				currDegrss = currTemprature - (mTotalTemperature - _RANGE);
				dividerTemp = _RANGE;
			}

			// Higher temperatures give smaller angles: with total 100 and temperature 50, the
			// target is 350 - 145 = 205.
			targetDegrss = TOTAL_DEGREE - currDegrss * 290 / dividerTemp;
		}

		if (targetDegrss < 60) {
			targetDegrss = 60;
		} else if (targetDegrss > TOTAL_DEGREE) {
			targetDegrss = TOTAL_DEGREE;
		}

		if (mCurDegrss < targetDegrss) {
			final float value = targetDegrss - mCurDegrss;
			mCurDegrss = targetDegrss;
			// The difference is split into 15 steps 20 ms apart, about 300 ms in all; the
			// shrinking branch below mirrors this one.
			new Thread() {

				@Override
				public void run() {
					float frame = 15.0f;
					for (int i = 0; i < frame; i++) {
						degrss += (value / frame);

						if (degrss < 60) {
							degrss = 60;
							break;
						} else if (degrss > TOTAL_DEGREE) {
							degrss = TOTAL_DEGREE;
							break;
						} else if (degrss > mCurDegrss) {
							degrss = mCurDegrss;
						}

						postInvalidate();
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Snaps to the exact target, whether the loop ran out or broke at a bound.
					degrss = mCurDegrss;
					postInvalidate();
					synchronized (MyProgressView.this) {
						isAnim = false;
						if (newProgress) {
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									countDegrss();
								}
							});
						}
					}
				};
			}.start();
		} else if (mCurDegrss > targetDegrss) {
			final float value = mCurDegrss - targetDegrss;
			mCurDegrss = targetDegrss;
			new Thread() {

				@Override
				public void run() {
					float frame = 15.0f;
					for (int i = 0; i < frame; i++) {
						degrss -= (value / frame);

						if (degrss < 60) {
							degrss = 60;
							break;
						} else if (degrss > TOTAL_DEGREE) {
							degrss = TOTAL_DEGREE;
							break;
						} else if (degrss < mCurDegrss) {
							degrss = mCurDegrss;
						}

						postInvalidate();
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					degrss = mCurDegrss;
					postInvalidate();
					synchronized (MyProgressView.this) {
						isAnim = false;
						if (newProgress) {
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									countDegrss();
								}
							});
						}
					}
				};
			}.start();
		} else {
			// No motion is needed, so the flag is cleared here without starting a thread.
			degrss = targetDegrss;
			mCurDegrss = targetDegrss;
			postInvalidate();
			isAnim = false;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private Bitmap bmp;
	private Matrix matrix;

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The drawable is reloaded on every layout pass and scaled to a square of the view's
		// shorter side.
		bmp = BitmapUtils.loadBitmapRes(getContext(),
				R.drawable.main_progress);
		int min = Math.min(getWidth(), getHeight());
		bmp = BitmapUtils.zoomImage(bmp, min, min);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until onLayout has produced the bitmap.
		if (bmp == null) {
			return;
		}

		canvas.translate((getWidth() - bmp.getWidth()) / 2,
				(getHeight() - bmp.getHeight()) / 2);
		if (matrix == null) {
			matrix = new Matrix();
		}
		// Rotates about the bitmap's centre, offset by 300 degrees from the displayed angle.
		matrix.setRotate(degrss + 300, bmp.getWidth() / 2, bmp.getHeight() / 2);
		canvas.drawBitmap(bmp, matrix, mPaint);

		if (mRectF == null) {
			// Without setSize, the wedge bounds are the bitmap plus 5 pixels, and the translate
			// below shifts them 5 pixels up and left.
			mRectF = new RectF(0, 0, bmp.getWidth() + 5,
					bmp.getHeight() + 5);

		}
		canvas.translate(-5, -5);
		// With useCenter true, this fills a pie slice from 242 degrees, sweeping degrss - 20
		// clockwise, so the 60-to-350 range gives sweeps of 40 to 330 degrees.
		canvas.drawArc(mRectF, START_DEGREE, degrss - 20, true, mPaint);
	}

}
