package com.evsavo.project.ui;

import android.os.Bundle;

import com.evsavo.project.R;
import com.evsavo.project.ui.fragment.PairFragment;
import com.evsavo.project.utils.FragmentUtils;

/**

 * pair: hosts PairFragment for the device picked in the list

 */
public class PairActivity extends BaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is added into R.id.layout_content of this layout.
		super.setContentView(R.layout.activity_main);

		PairFragment fragment = new PairFragment();
		// the picked device's BLE_MAC and BLE_NAME
		Bundle args = new Bundle();
		// A missing extra puts null into the arguments; the fragment gets them as they are.
		args.putString("BLE_MAC", getIntent().getStringExtra("BLE_MAC"));
		args.putString("BLE_NAME", getIntent().getStringExtra("BLE_NAME"));
		fragment.setArguments(args);
		// after a recreate the fragment manager has already brought the pair screen back
		if (savedInstanceState == null)
			FragmentUtils.addFragment(getSupportFragmentManager(), fragment, R.id.layout_content, false, null);
	}
}
