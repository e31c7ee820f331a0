// Stand-in for the SlidingMenu library's SlidingFragmentActivity (not served by any registry):
// a support FragmentActivity whose window holds a SlidingMenu, content above and menu behind.
package com.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;

import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu mSlidingMenu;

    public SlidingMenu getSlidingMenu() {
        if (mSlidingMenu == null) {
            mSlidingMenu = new SlidingMenu(this);
            super.setContentView(mSlidingMenu);
        }
        return mSlidingMenu;
    }

    /** The layout goes above the menu, so its views stay found by findViewById. */
    @Override
    public void setContentView(int layoutResID) {
        getSlidingMenu().setContent(layoutResID);
    }

    /**
     * Optional here; the library throws when it is never called.
     */
    public void setBehindContentView(int layoutResID) {
        getSlidingMenu().setMenu(layoutResID);
    }
}
