package com.elbevik.android4g2.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮子控件: a vertical wheel that shows the adapter's items with the current one centred between
 * two lines. Dragging or flinging scrolls it and it settles on the nearest item; each scroll,
 * by touch or animated, tells the scrolling listeners it started and, once settled, finished.
 */
public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;
	private static final int SCROLL_DURATION = 400;
	/**
	 * About 60 frames a second.
	 */
	private static final int FRAME_DELAY = 16;

	private static final int TEXT_COLOR = 0xFF999999;
	private static final int CENTER_TEXT_COLOR = 0xFF333333;
	private static final int LINE_COLOR = 0xFFF9AD31;

	private WheelAdapter adapter;
	private int currentItem = 0;
	/** How far the items have moved up past the current one's rest place, in px. */
	private int offset = 0;
	private int itemHeight;

	private Paint textPaint;
	private Paint centerPaint;
	private Paint linePaint;

	private Scroller scroller;
	/** True while the scroller runs a fling, false while it settles on an item. */
	private boolean fling;
	private int lastScrollY;
	/** True between onScrollingStarted and onScrollingFinished. */
	private boolean scrolling;
	private boolean dragging;
	private float downY;
	private float lastY;
	private VelocityTracker velocityTracker;
	private int touchSlop;
	private int minFlingVelocity;
	private int maxFlingVelocity;
	/**
	 * Frames run on the main thread, where the view's state is changed.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22,
				context.getResources().getDisplayMetrics());
		// One item is twice the text height; e.g. 22sp at density 2 gives 44px text and 88px
		// items.
		itemHeight = (int) (textSize * 2);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(TEXT_COLOR);
		centerPaint = new Paint(textPaint);
		centerPaint.setColor(CENTER_TEXT_COLOR);
		centerPaint.setFakeBoldText(true);
		linePaint = new Paint();
		linePaint.setColor(LINE_COLOR);
		// At least 1px; e.g. 44px text gives a line of about 3.7px.
		linePaint.setStrokeWidth(Math.max(1, textSize / 12));

		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	/**
	 * Sets the items; the current item stays unless the new list is shorter. A running scroll is
	 * ended.
	 */
	public void setViewAdapter(WheelAdapter viewAdapter) {
		adapter = viewAdapter;
		// Clamped to the new count; an empty or null adapter gives 0.
		currentItem = Math.max(0, Math.min(currentItem, getItemsCount() - 1));
		stopScrolling();
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Jumps to the item, with no scroll. */
	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Makes the item current at once; animated, the wheel then scrolls from where it shows now
	 * to that item.
	 */
	public void setCurrentItem(int index, boolean animated) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		index = Math.max(0, Math.min(index, count - 1));
		if (index == currentItem) {
			return;
		}
		if (animated) {
			// keeps the items where they are shown and moves them from there
			offset += (currentItem - index) * itemHeight;
			// E.g. from item 1 to 3 with 88px items, offset becomes -176, and justify scrolls it
			// back to 0.
			currentItem = index;
			justify();
		} else {
			currentItem = index;
			stopScrolling();
			invalidate();
		}
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private void startScrolling() {
		if (!scrolling) {
			scrolling = true;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (scrolling) {
			scrolling = false;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
	}

	/** Ends any scroll on the current item; the listeners then already read the new state. */
	private void stopScrolling() {
		handler.removeCallbacks(frame);
		scroller.forceFinished(true);
		offset = 0;
		finishScrolling();
	}

	/**
	 * Moves the items up by delta px (down when negative); the item nearest the centre becomes
	 * the current one. Returns false when an end of the list stopped it.
	 */
	private boolean doScroll(int delta) {
		int count = getItemsCount();
		offset += delta;
		// Keeps offset within half an item; e.g. 88px items, offset 30 plus delta 40 is 70, past
		// 44, so the next item becomes current with offset -18.
		while (offset > itemHeight / 2 && currentItem < count - 1) {
			currentItem++;
			offset -= itemHeight;
		}
		while (offset < -itemHeight / 2 && currentItem > 0) {
			currentItem--;
			offset += itemHeight;
		}
		invalidate();
		// At the first or last item the wheel cannot move further; the overshoot is dropped, and
		// false ends a fling.
		if ((currentItem >= count - 1 && offset > 0) || (currentItem <= 0 && offset < 0)) {
			offset = 0;
			return false;
		}
		return true;
	}

	/** Scrolls the current item back to the centre, then the scroll is finished. */
	private void justify() {
		handler.removeCallbacks(frame);
		// Started even when nothing is left to move, so listeners always get a started and a
		// finished call.
		startScrolling();
		if (offset == 0) {
			finishScrolling();
			return;
		}
		fling = false;
		// Runs offset down to 0; the frame copies the scroller's y straight into offset.
		scroller.startScroll(0, offset, 0, -offset, SCROLL_DURATION);
		handler.postDelayed(frame, FRAME_DELAY);
	}

	private void fling(int velocity) {
		int count = getItemsCount();
		fling = true;
		lastScrollY = 0;
		// Bounds so the fling stops between the first and last item; e.g. item 2 of 5, offset 10,
		// 88px items: min -186, max 166.
		int min = -(currentItem * itemHeight + offset);
		int max = (count - 1 - currentItem) * itemHeight - offset;
		scroller.fling(0, 0, 0, velocity, 0, 0, min, max);
		handler.postDelayed(frame, FRAME_DELAY);
	}

	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			boolean more = scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			if (fling) {
				// A fling moves by the change since the last frame; doScroll returning false at an
				// end stops it.
				more &= doScroll(y - lastScrollY);
				lastScrollY = y;
			} else {
				offset = y;
				invalidate();
			}
			if (more && !scroller.isFinished()) {
				handler.postDelayed(this, FRAME_DELAY);
			} else if (fling) {
				scroller.forceFinished(true);
				// A fling ends off centre, so justify settles on the nearest item.
				justify();
			} else {
				offset = 0;
				invalidate();
				finishScrolling();
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// a touch holds a running scroll where it is and drags on from there
			handler.removeCallbacks(frame);
			scroller.forceFinished(true);
			// If a scroll was running, the touch drags at once without waiting for the slop.
			dragging = scrolling;
			downY = lastY = event.getY();
			ViewParent parent = getParent();
			if (parent != null) {
				// Keeps a scrolling parent from taking over the vertical drag.
				parent.requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float y = event.getY();
			if (!dragging && Math.abs(y - downY) > touchSlop) {
				dragging = true;
				startScrolling();
			}
			if (dragging) {
				int delta = (int) (lastY - y);
				doScroll(delta);
				// lastY moves only by the whole pixels scrolled, so the dropped fraction carries
				// into the next move.
				lastY -= delta;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
			float velocity = velocityTracker.getYVelocity();
			if (dragging && Math.abs(velocity) > minFlingVelocity) {
				// Velocity is negated: a finger moving down moves the items down, which lowers
				// offset.
				fling((int) -velocity);
			} else if (scrolling) {
				justify();
			}
			dragging = false;
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int length = adapter == null ? 0 : adapter.getMaximumLength();
		// Room for the longest item in digit widths, plus one item height of margin.
		int width = (int) (centerPaint.measureText("0") * Math.max(length, 1)) + itemHeight
				+ getPaddingLeft() + getPaddingRight();
		int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		// the marker: a line above and below the centre place
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);

		Paint.FontMetrics metrics = textPaint.getFontMetrics();
		// Shifts the baseline so the text is centred vertically on y.
		float baseline = -(metrics.ascent + metrics.descent) / 2;
		// Items from centre to edge plus two, plus those a large offset from setCurrentItem brings
		// into view.
		int range = getHeight() / itemHeight / 2 + 2 + Math.abs(offset) / itemHeight;
		for (int i = currentItem - range; i <= currentItem + range; i++) {
			String text = i < 0 || i >= count ? null : adapter.getItem(i);
			if (text == null) {
				continue;
			}
			float y = centerY + (i - currentItem) * itemHeight - offset;
			Paint paint = i == currentItem ? centerPaint : textPaint;
			// items fade out away from the centre
			float distance = Math.min(1f, Math.abs(y - centerY) / (getHeight() / 2f + 1));
			// Alpha falls from 255 at the centre to about 76 at the edge.
			paint.setAlpha((int) (255 * (1 - distance * 0.7f)));
			canvas.drawText(text, centerX, y + baseline, paint);
		}
	}
}
