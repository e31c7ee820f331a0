/*
 * Hosts one fragment, chosen by the string stored under KEY_ITEM, in the layout_content container
 * of activity_main. Each known item adds its own fragment. For the support item, the
 * "device_model" extra is also passed on to the fragment as an argument.
 */
package com.evsavo.project.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.evsavo.project.R;
import com.evsavo.project.ui.fragment.ChartFragment;
import com.evsavo.project.ui.fragment.SupportFragment;
import com.evsavo.project.ui.fragment.set.AuthorizeFragment;
import com.evsavo.project.ui.fragment.set.RecordFragment;
import com.evsavo.project.ui.fragment.set.RingFragment;
import com.evsavo.project.ui.fragment.set.TemperatureFragment;
import com.evsavo.project.ui.fragment.set.TimeFragment;
import com.evsavo.project.utils.FragmentUtils;

/**

 * item set
 */
public class ItemActivity extends FragmentActivity {
	
	/**
	 * Callers put one of the constants below under this key; an unmatched value falls through the
	 * chain and adds nothing.
	 */
	public static final String KEY_ITEM = "KEY_SET_ITEM";
	public static final String SET_RECORD = "SET_RECORD";
	public static final String SET_TIME = "SET_TIME";
	public static final String SET_TEMPERATURE = "SET_TEMPERATURE";
	public static final String SET_RING = "SET_RING";
	public static final String MAIN_CHART = "MAIN_CHART";
	public static final String SET_AUTHORIZE = "SET_AUTHORIZE";
	public static final String SET_SURPPORT = "SET_SURPPORT";
	private String mSetItemType, mModel;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_main);
		
		mSetItemType = getIntent().getStringExtra(KEY_ITEM);
		// Read for every item but used only for SET_SURPPORT; it is null when the extra is
		// missing.
		mModel = getIntent().getStringExtra("device_model");
		// With no item type nothing is added, so the layout stays empty. After a recreate the
		// fragment manager has already brought back the earlier fragment, so none is added again.
		if(TextUtils.isEmpty(mSetItemType) || savedInstanceState != null){
			return;
		}
		// The comparisons are case-sensitive and are made on the exact constant text.
		if (mSetItemType.equals(SET_RECORD)) {
			FragmentUtils.addFragment(getSupportFragmentManager(), new RecordFragment(), R.id.layout_content, false, null);
		} else if (mSetItemType.equals(SET_TIME)) {
			FragmentUtils.addFragment(getSupportFragmentManager(), new TimeFragment(), R.id.layout_content, false, null);
		} else if (mSetItemType.equals(SET_TEMPERATURE)) {
			FragmentUtils.addFragment(getSupportFragmentManager(), new TemperatureFragment(), R.id.layout_content, false, null);
		} else if (mSetItemType.equals(SET_RING)) {
			FragmentUtils.addFragment(getSupportFragmentManager(), new RingFragment(), R.id.layout_content, false, null);
		} else if(mSetItemType.equals(SET_AUTHORIZE)){
			FragmentUtils.addFragment(getSupportFragmentManager(), new AuthorizeFragment(), R.id.layout_content, false, null);
		} else if (mSetItemType.equals(MAIN_CHART)) {
			FragmentUtils.addFragment(getSupportFragmentManager(), new ChartFragment(), R.id.layout_content, false, null);
		}else if(mSetItemType.equals(SET_SURPPORT)){
			SupportFragment fragm = new SupportFragment();
			Bundle args = new Bundle();
			// Passed as an argument rather than a field so that the fragment still has it after
			// the framework recreates it; a null model is stored as null.
			args.putString("device_model",mModel);
			fragm.setArguments(args);
			FragmentUtils.addFragment(getSupportFragmentManager(), fragm, R.id.layout_content, false, null);
		}
	}
}
