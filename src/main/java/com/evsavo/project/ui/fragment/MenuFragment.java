/*
 * Runs the side menu: five clickable entries, each with a marker view that is visible only for the
 * last entry tapped, a banner that cycles four drawables every five seconds, and a text showing
 * the app version. initData uses the views found in initView, so initView must run first. initData
 * then starts a Timer whose background task posts each banner change onto the main thread, and
 * onDestroy cancels that timer. A tap passes the tapped view's id to the registered callback
 * before the marker moves, so setOnMenuSelectCallBack must be called before the first tap.
 */
package com.evsavo.project.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evsavo.project.R;
import com.shidian.mail.SendMailUtil;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class MenuFragment extends BaseFragment implements View.OnClickListener{

    private ImageSwitcher mImageSwitcher;
    /**
     * Banner images in display order; mImgPosition indexes into this array.
     */
    private final int[] mImages = {R.drawable.menu_airflyer,R.drawable.menu_chicken,R.drawable.menu_steak_stove,
            R.drawable.menu_steak_grill};
    private Timer mTimer;
    private View mHomeFocusView;
    private View mTakePhotoFocusView;
    private View mSetFocusView;
    private View mSupportFocusView;
    private View mIssuesFocusView;
    /**
     * Index of the next banner image to show. It is read and advanced only inside the runnable
     * posted to the main thread, and it wraps back to 0 after the last index.
     */
    private int mImgPosition = 0;
    private TimerTask mTimerTask;
    private final long mDelay = 0;
    /**
     * The Timer runs after mDelay and then every mPeriod milliseconds, so the first image shows at
     * once and each later one follows 5000 ms after the one before.
     */
    private final long mPeriod = 5000;
    private OnMenuSelectCallBack onMenuSelectCallBack;

    public MenuFragment() {

    }

    /**
     * The constants equal the view ids of the menu entries, so an implementation can compare the
     * menuId it receives against them.
     */
    public interface OnMenuSelectCallBack{
        int MENU_HOME = R.id.menu_home;
        int MENU_ISSUES = R.id.menu_issues;
        int MENU_SET = R.id.menu_set;
        int MENU_SUPPORT = R.id.menu_support;
        int MENU_TAKEPHONE = R.id.menu_takePhone;

        /**
         * Receives the raw view id of the tapped entry, which is one of the constants above.
         */
        public abstract void onMenuSelect(int menuId);
    }


    public void setOnMenuSelectCallBack(OnMenuSelectCallBack onMenuSelectCallBack) {
        this.onMenuSelectCallBack = onMenuSelectCallBack;
    }

    @Override
    protected void initView(View view) {
        mImageSwitcher = view.findViewById(R.id.imageSwitcher_menu);
        mHomeFocusView = view.findViewById(R.id.tag_menu_home);
        mTakePhotoFocusView = view.findViewById(R.id.tag_menu_takePhone);
        mSetFocusView = view.findViewById(R.id.tag_menu_set);
        mSupportFocusView = view.findViewById(R.id.tag_menu_support);
        mIssuesFocusView = view.findViewById(R.id.tag_menu_issues);


        // All five entries share this fragment as their listener; onClick tells them apart by view
        // id.
        view.findViewById(R.id.menu_home).setOnClickListener(this);
        view.findViewById(R.id.menu_takePhone).setOnClickListener(this);
        view.findViewById(R.id.menu_set).setOnClickListener(this);
        view.findViewById(R.id.menu_support).setOnClickListener(this);
        view.findViewById(R.id.menu_issues).setOnClickListener(this);

        /**
         * 获取版本信息显示
         */
        TextView tv_version = view.findViewById(R.id.tv_version);
        // Shows the version name read from the host activity through SendMailUtil.
        tv_version.setText(SendMailUtil.getVersionName(getActivity()));
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // ImageSwitcher asks this factory for the child views it swaps between; each child
        // stretches its image (FIT_XY) to fill the switcher.
        mImageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView imageView = new ImageView(getActivity());
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // A freshly built ImageView has no layout params yet, so this branch gives it
                // full-size FrameLayout params.
                if(imageView.getLayoutParams() == null){
                    imageView.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
                }
                return imageView;
            }
        });

        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask.run executes on the Timer's own background thread, and views may only
                // be changed on the main thread, so the image change is posted to the main Looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mImageSwitcher.setImageResource(mImages[mImgPosition]);
                        // With four images the index goes 0, 1, 2, 3 and then back to 0 after
                        // index 3 (mImages.length - 1) is shown.
                        mImgPosition = mImgPosition == mImages.length-1?0:mImgPosition+1;
                    }
                });
            }
        };
        mTimer.schedule(mTimerTask, mDelay, mPeriod);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The banner stops with the screen.
        mTimer.cancel();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_menu;
    }

    @Override
    public void onClick(View view) {

        // Throws NullPointerException with this message when no callback was set, before any
        // marker changes.
        Objects.requireNonNull(onMenuSelectCallBack,"menu callback is null");
        onMenuSelectCallBack.onMenuSelect(view.getId());

        // The tapped id is passed on unchanged; an id outside these five cases moves no marker.
        switch (view.getId()) {
            case R.id.menu_home:
                changeMenuFocus(R.id.menu_home);
                break;
            case R.id.menu_issues:
                changeMenuFocus(R.id.menu_issues);
                break;
            case R.id.menu_set:
                changeMenuFocus(R.id.menu_set);
                break;
            case R.id.menu_support:
                changeMenuFocus(R.id.menu_support);
                break;
            case R.id.menu_takePhone:
                changeMenuFocus(R.id.menu_takePhone);
                break;
        }

    }

    /**
     * Leaves exactly one of the five markers visible for a known id. INVISIBLE rather than GONE
     * keeps each marker's space, so the entries do not shift.
     */
    private void changeMenuFocus(int resId){
        switch (resId){
            case R.id.menu_home:
                mHomeFocusView.setVisibility(View.VISIBLE);
                mTakePhotoFocusView.setVisibility(View.INVISIBLE);
                mSetFocusView.setVisibility(View.INVISIBLE);
                mSupportFocusView.setVisibility(View.INVISIBLE);
                mIssuesFocusView.setVisibility(View.INVISIBLE);
                break;
            case R.id.menu_issues:
                mHomeFocusView.setVisibility(View.INVISIBLE);
                mTakePhotoFocusView.setVisibility(View.INVISIBLE);
                mSetFocusView.setVisibility(View.INVISIBLE);
                mSupportFocusView.setVisibility(View.INVISIBLE);
                mIssuesFocusView.setVisibility(View.VISIBLE);
                break;
            case R.id.menu_set:
                mHomeFocusView.setVisibility(View.INVISIBLE);
                mTakePhotoFocusView.setVisibility(View.INVISIBLE);
                mSetFocusView.setVisibility(View.VISIBLE);
                mSupportFocusView.setVisibility(View.INVISIBLE);
                mIssuesFocusView.setVisibility(View.INVISIBLE);
                break;
            case R.id.menu_support:
                mHomeFocusView.setVisibility(View.INVISIBLE);
                mTakePhotoFocusView.setVisibility(View.INVISIBLE);
                mSetFocusView.setVisibility(View.INVISIBLE);
                mSupportFocusView.setVisibility(View.VISIBLE);
                mIssuesFocusView.setVisibility(View.INVISIBLE);
                break;
            case R.id.menu_takePhone:
                mHomeFocusView.setVisibility(View.INVISIBLE);
                mTakePhotoFocusView.setVisibility(View.VISIBLE);
                mSetFocusView.setVisibility(View.INVISIBLE);
                mSupportFocusView.setVisibility(View.INVISIBLE);
                mIssuesFocusView.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    protected boolean isActionBar() {
        return false;
    }
}
