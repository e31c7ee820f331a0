/*
 * Shows temperature readings as a scrolling chart, plus a label with the current value. initView
 * finds the chart and label and sets a back button and a title. initData registers
 * tempChangeListener with the application, and onDestroy removes it. onInit draws a list of
 * readings and shows the newest one, while onNewTemp adds each new reading to the chart and label.
 */
package com.evsavo.project.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.evsavo.project.R;
import com.evsavo.project.app.MainApplication;
import com.evsavo.project.app.entity.TempInfo;
import com.evsavo.project.ui.view.ScrollChartView;
import com.evsavo.project.utils.RunningPool;
import com.evsavo.project.utils.ViewUtils;

import java.util.List;

public class ChartFragment extends BaseFragment {
	private ScrollChartView mChartView;
	private TextView mTempTextView;
	@Override
	protected void initView(View fragment) {
			mChartView = fragment.findViewById(R.id.chart_view);
			mTempTextView=fragment.findViewById(R.id.chart_cur_temp);
			setActionBarLeftIcon(R.drawable.icon_actionbar_back);
			setActionBarMiddle(ViewUtils.getActionBarMiddleTextView(getActivity(), R.string.chart_title_text));
			setActionBarLeftOnChickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
		
	}

	/**
	 * Both callbacks do nothing while mChartView is null, that is, before initView has run.
	 */
	private MainApplication.OnTempChangeListener tempChangeListener = new MainApplication.OnTempChangeListener() {
		
		@Override
		public void onNewTemp(TempInfo tempinfo) {
			if(mChartView!=null){
				Log.e("ChartFragment", "onNewTemp:"+tempinfo.getTemp());
				mChartView.setTemperature(tempinfo);
                // The unit string from RunningPool picks the value: "C" shows getTemp, and any
                // other unit shows getFtemp. The same string is appended after the degree sign, so
                // a reading of 21 with unit C reads "21°C".
                mTempTextView.setText(("C".equals(RunningPool.getInstance().getTemUnix(getActivity()))?tempinfo.getTemp():tempinfo.getFtemp())+"°"+RunningPool.getInstance().getTemUnix(getActivity()));
			}
		}

		@Override
		public void onInit(List<TempInfo> temps) {
            // An empty list returns early, because temps.get(size - 1) below would throw on it.
            if(temps.size()==0){
                return;
            }
			if(mChartView!=null){
                mChartView.setTemperatures(temps);
                TempInfo info = temps.get(temps.size()-1);
                mTempTextView.setText(("C".equals(RunningPool.getInstance().getTemUnix(getActivity()))?info.getTemp():info.getFtemp())+"°"+RunningPool.getInstance().getTemUnix(getActivity()));
                // Passing the newest reading to onNewTemp sets it on the chart and writes the
                // label a second time.
                onNewTemp(temps.get(temps.size()-1));
			}
		}
	};
	
	
	/**
	 * The listener stays registered until onDestroy, not onDestroyView, so readings can still
	 * arrive between the two.
	 */
	@Override
	protected void initData(Bundle savedInstanceState) {
		((MainApplication)getActivity().getApplication()).regOnTempChangeListener(tempChangeListener);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		((MainApplication)getActivity().getApplication()).removeOnTempChangeListener(tempChangeListener);
	}
	@Override
	protected boolean isActionBar() {
		return true;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.layout_chart;
	}

}
