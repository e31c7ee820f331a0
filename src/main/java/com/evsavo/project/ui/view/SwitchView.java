/*
 * Draws an on/off toggle. A tap flips isOpen, swaps the background drawable, moves the thumb left
 * or right through gravity and then tells the registered listener the new state. While a finger is
 * down the switch is dimmed, and setEnabled applies the same dimming. open, close and setChecked
 * change the state without notifying the listener.
 */
package com.evsavo.project.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evsavo.project.R;

public class SwitchView extends LinearLayout {

	public interface OnSwitchClickListener {

		/**
		 * 点击事件已经开到转的接口
		 * 
		 * @param s
		 * @param isOpenSwitch
		 */
		void onSwitch(SwitchView s, boolean isOpenSwitch);
	}

	private LinearLayout switch_bg;
	private ImageView switch_iv;
	private boolean isOpen = false;
	private OnSwitchClickListener mListener;

	public SwitchView(Context context) {
		super(context);
		init(context);
	}

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SwitchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * 初始化switchView
	 * 
	 * @param context
	 */
	private void init(Context context) {
		// The layout is inflated without a parent and then added by hand with MATCH_PARENT width,
		// so the width set in the layout file is replaced.
		View view = LayoutInflater.from(context).inflate(
				R.layout.view_switch, null);
		switch_bg = (LinearLayout) view;
		switch_iv = view.findViewById(R.id.switch_iv);
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			if (isOpen) {
				close();
			} else {
				open();
			}
			// The listener receives the state after the toggle, so true means the switch has just
			// been turned on.
			if (mListener != null) {
				mListener.onSwitch(SwitchView.this, isOpen);
			}
			}
		});
		this.setGravity(Gravity.CENTER);
		this.addView(switch_bg, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        
        
        this.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Alpha 80 of 255 dims the thumb and the background while pressed; ACTION_UP
					// or ACTION_CANCEL restores full opacity.
					switch_iv.setImageAlpha(80);
				    switch_bg.getBackground().setAlpha(80);
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					switch_iv.setImageAlpha(255);
				    switch_bg.getBackground().setAlpha(255);
					
					break;

				default:
					break;
				}
				
				// Returning false leaves the event unconsumed, so the click listener above still
				// receives the tap.
				return false;
			}
		});
	}

	public void close() {
		isOpen = false;
		switch_bg.setBackgroundResource(R.drawable.set_item_switch_normal);
		// Gravity places the thumb: left when off here, right when on in open().
		switch_bg.setGravity(Gravity.LEFT);
	}

	public void open() {
		isOpen = true;
		switch_bg.setBackgroundResource(R.drawable.set_item_switch_highlight);
		switch_bg.setGravity(Gravity.RIGHT);
	}

	public void setChecked(boolean isChecked) {
		if (isChecked) {
			open();
		} else {
			close();
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Uses the same alpha values as the pressed state, so a disabled switch looks like one
		// that is being held down.
		if (enabled) {
			switch_bg.getBackground().setAlpha(255);
			switch_iv.setImageAlpha(255);
		}else {
			switch_bg.getBackground().setAlpha(80);
			switch_iv.setImageAlpha(80);
		}
		
	}

	public boolean isChecked() {
		return isOpen;
	}

	// 外部注册监听
	/**
	 * 向讲switchView注册一个开关点击的监听事件
	 * 
	 * @param l
	 */
	public void setOnSwitchClickListener(OnSwitchClickListener l) {
		mListener = l;
	}
}
