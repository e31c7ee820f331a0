/*
 * Horizontal scroll view that snaps to whole pages after a drag; the superclass first handles the
 * touch itself, then on release the drag distance picks the previous, next or current page. The
 * listener supplies the current page index and is told the direction after the snap starts, so it
 * must be set before any touch is released.
 */
package com.evsavo.project.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class MyHorizontalScrollView extends HorizontalScrollView{

    /**
     * Drag distance of the finished gesture in pixels, measured as start X minus end X.
     */
    private int mStartLeft;
    private int mLastMotionX = -9999;
    private OnScrollChangeListener onScrollChangeListener;

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnScrollChangeListener{
        void onScrollChange(ChangeStatus status);
        int getPageNum();
    }

    public void setOnScrollChangeListener(OnScrollChangeListener onScrollChangeListener){
        this.onScrollChangeListener = onScrollChangeListener;
    }

    public enum ChangeStatus{
        Left,
        Right
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result;
        // Raw screen X, so the distance does not change as the view scrolls its own content.
        int finalX = (int) ev.getRawX();
        int action = ev.getAction();
        // The superclass runs first, so its scrolling and flinging happen; the smoothScrollTo
        // calls below then override its final position.
        result = super.onTouchEvent(ev);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = finalX;
                mStartLeft = 0;
                Log.d("bbq", "mLastMotionX:" + mLastMotionX);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Positive means the finger moved left, which scrolls to the next page. The drag has
                // already moved the view, so the page is scrolled to, not by one width.
                mStartLeft = mLastMotionX - finalX;
                // The threshold is a quarter of the width: at 1080 px, a drag of more than 270 px
                // changes page and a 200 px drag snaps back.
                if (Math.abs(mStartLeft) > getWidth() / 4) {
                    if (mStartLeft < 0) {
                        Log.d("bbq", "左:" + mStartLeft);
                        // Targets are computed from getPageNum() before onScrollChange is called,
                        // so the listener updates its page count after the scroll has begun. On
                        // page 2 at 1080 px wide this scrolls to 1080; there is no clamp at the
                        // first or last page.
                        smoothScrollTo((onScrollChangeListener.getPageNum() - 1) * getWidth(), 0);
                        onScrollChangeListener.onScrollChange(ChangeStatus.Left);
                    } else {
                        Log.d("bbq", "右:" + mStartLeft);
                        smoothScrollTo((onScrollChangeListener.getPageNum() + 1) * getWidth(), 0);
                        onScrollChangeListener.onScrollChange(ChangeStatus.Right);
                    }
                } else {
                    // Below the threshold the view returns to the current page's left edge.
                    smoothScrollTo(onScrollChangeListener.getPageNum()*getWidth(), 0);
                    if (mStartLeft < 0) {
                        Log.d("bbq", "还原-左:" + mStartLeft);
                    } else {
                        Log.d("bbq", "还原-右:" + mStartLeft);
                    }
                }
                // -9999 marks that no DOWN has been seen (as at the start); the next MOVE then takes
                // its position as the drag start.
                mLastMotionX = -9999;
                break;

            case MotionEvent.ACTION_MOVE:
                // A MOVE with no prior DOWN starts the drag from its own position.
                if (mLastMotionX == -9999) {
                    mLastMotionX = finalX;
                    mStartLeft = 0;
                }
                break;
            default:
                break;
        }

        return result;
    }
}
