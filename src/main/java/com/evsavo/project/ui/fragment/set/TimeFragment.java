/*
 * Lets the user set a time of day on hour, minute and second wheels, and keeps it in RunningPool
 * as an "h,m,s" string. initView fills the lists and adapters and attaches one listener that calls
 * save whenever any wheel stops. initData relies on those lists: it splits the stored string and
 * positions the wheels. save writes the new string and then sends a TIME_CHANGE broadcast.
 */
package com.evsavo.project.ui.fragment.set;

import android.os.Bundle;
import android.view.View;

import com.evsavo.project.R;
import com.evsavo.project.broadcast.SetChangeBroadCast;
import com.evsavo.project.ui.fragment.BaseFragment;
import com.evsavo.project.utils.RunningPool;
import com.evsavo.project.utils.ViewUtils;
import com.elbevik.android4g2.widget.wheel.OnWheelScrollListener;
import com.elbevik.android4g2.widget.wheel.WheelView;
import com.elbevik.android4g2.widget.wheel.adapters.TextWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class TimeFragment extends BaseFragment {

    private WheelView mWheelViewHour;
    private WheelView mWheelViewMinute;
    private WheelView mWheelViewSecond;

    private List<String> mHours;
    private List<String> mMinutes;
    private List<String> mSeconds;

    @Override
    protected void initView(View view) {
        mWheelViewHour = view.findViewById(R.id.wheel_view_hour);
        mWheelViewMinute = view.findViewById(R.id.wheel_view_minute);
        mWheelViewSecond = view.findViewById(R.id.wheel_view_second);

        mHours = new ArrayList<String>();
        mMinutes = new ArrayList<String>();
        mSeconds = new ArrayList<String>();

        // Entries are plain decimal strings without leading zeros (0–23, then 0–59 twice). This is
        // the same format that save writes and initData matches.
        for (int i = 0; i < 24; i++) {
            mHours.add(String.valueOf(i));
        }

        for (int i = 0; i < 60; i++) {
            mMinutes.add(String.valueOf(i));
            mSeconds.add(String.valueOf(i));
        }

        mWheelViewHour.setViewAdapter(new TextWheelAdapter(getActivity(), mHours, "%s"));
        mWheelViewMinute.setViewAdapter(new TextWheelAdapter(getActivity(), mMinutes, "%s"));
        mWheelViewSecond.setViewAdapter(new TextWheelAdapter(getActivity(), mSeconds, "%s"));

        // Saving happens only when scrolling finishes on one of the three wheels, not while a
        // wheel is moving.
        OnWheelScrollListener listener = new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                save();
            }
        };

        mWheelViewHour.addScrollingListener(listener);
        mWheelViewMinute.addScrollingListener(listener);
        mWheelViewSecond.addScrollingListener(listener);

        setActionBarLeftIcon(R.drawable.icon_actionbar_back);
        setActionBarLeftText(getResources().getString(R.string.menu_set_text), false);
        setActionBarMiddle(ViewUtils.getActionBarMiddleTextView(getActivity(), R.string.time_title_text));
        setActionBarLeftOnChickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

    }

    @Override
    protected void initData(Bundle savedInstance) {
        // The stored string must have at least three comma-separated parts. Each part is looked up
        // by exact text, so "05" would not match "5"; an unmatched part returns -1 and its wheel
        // is set to 0.
        String time = RunningPool.getInstance().getTime(getActivity());
        String[] times = time.split(",");
        int hour = mHours.indexOf(times[0]);
        int minute = mMinutes.indexOf(times[1]);
        int second = mSeconds.indexOf(times[2]);

        mWheelViewHour.setCurrentItem(hour==-1?0:hour);
        mWheelViewMinute.setCurrentItem(minute==-1?0:minute);
        mWheelViewSecond.setCurrentItem(second==-1?0:second);
    }

    private void save() {
        // Values are taken from the lists by wheel index. For example, indices 7, 5 and 30 produce
        // "7,5,30".
        String hour = mHours.get(mWheelViewHour.getCurrentItem());
        String minute = mMinutes.get(mWheelViewMinute.getCurrentItem());
        String second = mSeconds.get(mWheelViewSecond.getCurrentItem());

        RunningPool.getInstance().setTime(getActivity(), hour+","+minute+","+second);
        // Sent after setTime, so the stored time has already changed when the TIME_CHANGE action
        // goes out.
        SetChangeBroadCast.sendSetBroadcast(getActivity(), "com.evsavo.project.TIME_CHANGE", 0, false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_time;
    }

    @Override
    protected boolean isActionBar() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
