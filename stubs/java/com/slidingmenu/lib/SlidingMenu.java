// Stand-in for the SlidingMenu library (com.slidingmenu.lib), which no registry serves: a menu
// view lying behind the content, shown by moving the content aside. Only what the app calls.
package com.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;
    private int mBehindWidth = -1;
    private boolean mMenuShowing;

    public SlidingMenu(Context context) {
        super(context);
        mBehind = new FrameLayout(context);
        mAbove = new FrameLayout(context);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mBehind.setVisibility(INVISIBLE);
    }

    /** Inflates the content layout into the upper layer. */
    public void setContent(int layoutId) {
        mAbove.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, mAbove, true);
    }

    /** Inflates the menu layout into the layer behind the content. */
    public void setMenu(int layoutId) {
        mBehind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, mBehind, true);
    }

    /** The stand-in moves the content at once, so there are no frames to fade. */
    public void setFadeDegree(float degree) {
    }

    public void setBehindWidth(int width) {
        mBehindWidth = width;
        mBehind.getLayoutParams().width = width;
        mBehind.requestLayout();
        if (mMenuShowing) {
            showMenu();
        }
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    /** Moves the content right by the behind width; the uncovered menu then takes the taps there. */
    public void showMenu() {
        mMenuShowing = true;
        mBehind.setVisibility(VISIBLE);
        // Jumps at once, unlike the library, which slides the content over with an animation.
        mAbove.setTranslationX(mBehindWidth >= 0 ? mBehindWidth : getWidth());
    }

    public void showContent() {
        mMenuShowing = false;
        mAbove.setTranslationX(0);
        mBehind.setVisibility(INVISIBLE);
    }
}
