/*
 * Lets the user pick a target temperature on three wheels: a sign or hundreds digit, a tens digit
 * and a ones digit, shown in whichever unit RunningPool reports. initView builds the digit lists
 * and the wheel adapters, and hooks one scroll listener to all three wheels; initData then reads
 * the saved value and positions the wheels. Each time a wheel stops, judge pulls the wheels back
 * into range, clamps the value, stores it in Celsius and sends a TEMP_CHANGE broadcast. The digit
 * lists are shared state: judge may shrink or refill mTens and mOnes, and every read indexes them
 * by wheel position.
 */
package com.evsavo.project.ui.fragment.set;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.evsavo.project.R;
import com.evsavo.project.broadcast.SetChangeBroadCast;
import com.evsavo.project.ui.fragment.BaseFragment;
import com.evsavo.project.utils.RunningPool;
import com.evsavo.project.utils.TemperatureUtils;
import com.evsavo.project.utils.ViewUtils;
import com.elbevik.android4g2.widget.wheel.OnWheelScrollListener;
import com.elbevik.android4g2.widget.wheel.WheelView;
import com.elbevik.android4g2.widget.wheel.adapters.TextWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class TemperatureFragment extends BaseFragment {

    private TextView mTemUnitView;

    private WheelView mWheelViewHundred;
    private WheelView mWheelViewTen;
    private WheelView mWheelViewOne;

    /**
     * Index 0 of mHundreds is the minus sign and index 1 is "0", so a hundreds wheel index equals
     * the leading digit plus 1. Joining the three selected entries gives a parseable number, such
     * as "-"+"2"+"5" = -25 or "0"+"4"+"2" = 42.
     */
    private List<String> mHundreds;
    private List<String> mTens;
    private List<String> mOnes;

    /**
     * The Celsius and Fahrenheit limits are the same two points: 300 °C = 300*9/5+32 = 572 °F, and
     * -25 °C = -45+32 = -13 °F.
     */
    private final int MAX_C_TEMPERATURE = 300;
    private final int MIN_C_TEMPERATURE = -25;
    private final int MAX_F_TEMPERATURE = 572;
    private final int MIN_F_TEMPERATURE = -13;

    private String temUnit;

    @Override
    protected void initView(View view) {
        mWheelViewHundred = view.findViewById(R.id.wheel_view_hundred);
        mWheelViewTen = view.findViewById(R.id.wheel_view_ten);
        mWheelViewOne = view.findViewById(R.id.wheel_view_one);
        mTemUnitView = view.findViewById(R.id.tem_unit_text);

        mHundreds = new ArrayList<String>();
        mTens = new ArrayList<String>();
        mOnes = new ArrayList<String>();

        // Celsius needs leading digits only up to 3 (for 300), and Fahrenheit up to 5 (for 572).
        // Selecting "6" always gives 600 or more, which is above 572, so judge resets it.
        if (isCTemp()) {
            mHundreds.add("-");
            mHundreds.add("0");
            mHundreds.add("1");
            mHundreds.add("2");
            mHundreds.add("3");
        } else {
            mHundreds.add("-");
            mHundreds.add("0");
            mHundreds.add("1");
            mHundreds.add("2");
            mHundreds.add("3");
            mHundreds.add("4");
            mHundreds.add("5");
            mHundreds.add("6");
        }

        for (int i = 0; i < 10; i++) {
            mTens.add(String.valueOf(i));
            mOnes.add(String.valueOf(i));
        }

        mWheelViewHundred.setViewAdapter(new TextWheelAdapter(getActivity(), mHundreds, "%s"));
        mWheelViewTen.setViewAdapter(new TextWheelAdapter(getActivity(), mTens, "%s"));
        mWheelViewOne.setViewAdapter(new TextWheelAdapter(getActivity(), mOnes, "%s"));

        // One listener serves all three wheels and reacts only when scrolling finishes, so judge
        // runs once for each settled selection rather than for every position passed on the way.
        OnWheelScrollListener listener = new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                judge();
            }
        };

        mWheelViewHundred.addScrollingListener(listener);
        mWheelViewTen.addScrollingListener(listener);
        mWheelViewOne.addScrollingListener(listener);

        setActionBarLeftIcon(R.drawable.icon_actionbar_back);
        setActionBarLeftText(getResources().getString(R.string.menu_set_text), false);
        setActionBarMiddle(ViewUtils.getActionBarMiddleTextView(getActivity(), R.string.temperature_title_text));
        setActionBarLeftOnChickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    // Keeps the wheels inside the allowed range, then stores and broadcasts the chosen temperature.
    private void judge() {
        String hundred = mHundreds.get(mWheelViewHundred.getCurrentItem());
        String ten = mTens.get(mWheelViewTen.getCurrentItem());
        String one = mOnes.get(mWheelViewOne.getCurrentItem());
        // Parses the text under each wheel from the current lists. While the Celsius tens and ones
        // lists are collapsed to "0", this can only give a multiple of 100.
        int currentTemp = Integer.parseInt(hundred + ten + one);
        int maxTem;
        int minTem;
        if (isCTemp()) {
            maxTem = MAX_C_TEMPERATURE;
            minTem = MIN_C_TEMPERATURE;
            // At or above 300 °C, the hundreds wheel moves to its last entry "3" and the tens and
            // ones lists are cut to a single "0". This locks the wheels at 300 until the hundreds
            // wheel is moved down again.
            if (currentTemp >= MAX_C_TEMPERATURE) {
                mWheelViewHundred.setCurrentItem(mHundreds.size() - 1, true);
                mTens.clear();
                mTens.add("0");
                mWheelViewTen.setViewAdapter(new TextWheelAdapter(getActivity(), mTens, "%s"));
                mWheelViewTen.setCurrentItem(0);
                mOnes.clear();
                mOnes.add("0");
                mWheelViewOne.setViewAdapter(new TextWheelAdapter(getActivity(), mOnes, "%s"));
                mWheelViewOne.setCurrentItem(0);
            } else if (currentTemp < MIN_C_TEMPERATURE) {
                mWheelViewTen.setCurrentItem(2, true);
                mWheelViewOne.setCurrentItem(5, true);
            } else {
                // When the value is back in range after a lock at 300 (say the hundreds wheel
                // moved to "2"), the collapsed lists are refilled with 0–9 and both wheels reset
                // to index 0, so 200 is shown.
                if (mTens.size()==1) {
                    for (int i = 1; i < 10; i++) {
                        mTens.add(i+"");
                    }
                    mWheelViewTen.setViewAdapter(new TextWheelAdapter(getActivity(), mTens, "%s"));
                    mWheelViewTen.setCurrentItem(0, true);
                }
                if (mOnes.size()==1) {
                    for (int i = 1; i < 10; i++) {
                        mOnes.add(i+"");
                    }
                    mWheelViewOne.setViewAdapter(new TextWheelAdapter(getActivity(), mOnes, "%s"));
                    mWheelViewOne.setCurrentItem(0, true);
                }
            }
        } else {
            maxTem = MAX_F_TEMPERATURE;
            minTem = MIN_F_TEMPERATURE;
            // Fahrenheit has no locking: out-of-range values jump to fixed indices. Indices 6/7/2
            // read "5","7","2" = 572, and 0/1/3 read "-","1","3" = -13.
            if (currentTemp > MAX_F_TEMPERATURE) {
                mWheelViewHundred.setCurrentItem(6, true);
                mWheelViewTen.setCurrentItem(7, true);
                mWheelViewOne.setCurrentItem(2, true);
            } else if (currentTemp < MIN_F_TEMPERATURE) {
                mWheelViewHundred.setCurrentItem(0, true);
                mWheelViewTen.setCurrentItem(1, true);
                mWheelViewOne.setCurrentItem(3, true);
            }
        }

        // The wheels are read again after the adjustments, and the result is clamped to the unit's
        // range as well, so the stored value lies within [min, max] whatever the wheels read.
        String CurrHundred = mHundreds.get(mWheelViewHundred.getCurrentItem());
        String CurrTen = mTens.get(mWheelViewTen.getCurrentItem());
        String CurrOne = mOnes.get(mWheelViewOne.getCurrentItem());

        int currTem = Integer.parseInt(CurrHundred + CurrTen + CurrOne);
        if (currTem > maxTem) currTem = maxTem;
        else if (currTem < minTem) currTem = minTem;

        Log.v("bbq", "curr temp:"+currTem);

        // Storage is always in Celsius: a Fahrenheit pick is converted with TemperatureUtils
        // before saving, and initData converts back for display.
        RunningPool.getInstance().setTemperature(getActivity().getApplicationContext(), isCTemp() ? currTem : TemperatureUtils.fahrenheitToCentigrade(currTem));

        // Sent after setTemperature, so the stored value has already changed when the TEMP_CHANGE
        // action goes out.
        SetChangeBroadCast.sendSetBroadcast(getActivity(), "com.evsavo.project.TEMP_CHANGE", 0, false);
    }

    /**
     * Only the exact string "C" selects Celsius; any other unit value, including null, is treated
     * as Fahrenheit by every caller.
     */
    private boolean isCTemp() {
        return "C".equals(RunningPool.getInstance().getTemUnix(getActivity()));
    }

    @Override
    protected void initData(Bundle savedInstance) {
        // Builds a label such as "°C" from the same unit string that isCTemp tests.
        this.temUnit = "°" + RunningPool.getInstance().getTemUnix(getActivity());
        mTemUnitView.setText(this.temUnit);

        // Depends on initView having created the wheels and lists. The saved value is in Celsius
        // and is converted here when the unit is Fahrenheit.
        int temperature = RunningPool.getInstance().getTemperature(getActivity());
        if (!isCTemp()) {
            temperature = TemperatureUtils.centigradeToFahrenheit(temperature);
        }

        // Negative values select the "-" slot and split the absolute value, so -13 gives tens 1
        // and ones 3. Non-negative values shift the hundreds index by 1 past the sign, so 212
        // gives index 3 ("2"), tens 1 and ones 2.
        if (temperature<0) {
            mWheelViewHundred.setCurrentItem(0);
            mWheelViewTen.setCurrentItem(Math.abs(temperature)/10);
            mWheelViewOne.setCurrentItem(Math.abs(temperature)%10);
        } else {
            mWheelViewHundred.setCurrentItem(temperature/100 + 1);
            mWheelViewTen.setCurrentItem(temperature%100/10);
            mWheelViewOne.setCurrentItem(temperature%10);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_temperature;
    }

    @Override
    protected boolean isActionBar() {
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }
}
