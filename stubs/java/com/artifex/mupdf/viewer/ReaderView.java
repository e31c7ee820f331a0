// Stand-in for the MuPDF viewer's reader (renderer not served here): shows one page view at a
// time, filling its parent; a sideways swipe moves to the next or previous page.
package com.artifex.mupdf.viewer;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class ReaderView extends FrameLayout {

    private Adapter mAdapter;
    private int mCurrent;
    private float mDownX, mDownY;

    public ReaderView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Pages show once an index is set with setDisplayedViewIndex. */
    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
    }

    public void setDisplayedViewIndex(int index) {
        if (mAdapter == null || index < 0 || index >= mAdapter.getCount()) {
            return;
        }
        mCurrent = index;
        removeAllViews();
        addView(mAdapter.getView(index, null, this),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        onMoveToChild(index);
    }

    /** Called with the index of the page now shown. */
    protected void onMoveToChild(int i) {
    }

    /**
     * No pinch zoom or fling, unlike the MuPDF reader, which scales pages.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - mDownX;
                if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                        && Math.abs(dx) > Math.abs(event.getY() - mDownY)) {
                    setDisplayedViewIndex(dx < 0 ? mCurrent + 1 : mCurrent - 1);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
