package com.evsavo.project.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.evsavo.project.R;
import com.evsavo.project.ui.fragment.DevicesFragment;
import com.evsavo.project.utils.FragmentUtils;

/**

 * devices

 */
public class DevicesActivity extends BaseActivity{
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it lives only as long as the
	 * screen.
	 */
	private broadCast receiver;
	private String action = "CONNECT_SUCCESS";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_main);
		
		DevicesFragment fragment = new DevicesFragment();
		// after a recreate the fragment manager has already brought the list back
		if (savedInstanceState == null)
			FragmentUtils.addFragment(getSupportFragmentManager(), fragment, R.id.layout_content, false, null);
		// close this screen once a device has connected
		receiver = new broadCast();
		IntentFilter f = new IntentFilter();
		f.addAction(action);
		// From API 33 on, an export flag is required when registering a receiver;
		// RECEIVER_NOT_EXPORTED lets only this app's own broadcast reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, f, RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, f);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	private class broadCast extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Closes the screen when a CONNECT_SUCCESS broadcast arrives.
			if (intent.getAction().equals(action)) {
				finish();
			}
		}
	}
}
