/*
 * Gives each screen a shared frame. onCreateView inflates a layout either with or without an
 * action bar, places the subclass layout from getLayoutId inside its content frame, looks up the
 * action-bar slots, and then hands the content view to initView. initData runs later, from
 * onActivityCreated. The protected setters fill or wire the slots that initActionBar found, and
 * each setter does nothing when its slot is null. enableCustomActionBar and enableDefaultActionBar
 * switch between the default bar and a custom one.
 */
package com.evsavo.project.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsavo.project.R;

public abstract class BaseFragment extends Fragment {
	/**
	 * Looked up and filled by the first enableCustomActionBar call. It stays null until then,
	 * which is why enableDefaultActionBar checks it.
	 */
	private LinearLayout mCustomLayout;
	// default action bar layout
	protected RelativeLayout mDefaultLayout;
	/**
	 * Root view returned by onCreateView, holding the action bar and the content frame.
	 * initActionBar and enableCustomActionBar search it for views.
	 */
	protected View fragment ;
    /**
     * Set true only at the end of onCreateView, after initActionBar and initView have run; nothing
     * here sets it back to false.
     */
    protected boolean isCreated=false;
	// default action bar title left image view
	private ImageView mActionLeftIcon;
	// default action bar title left text view
	private TextView mActionLeftText;

	private LinearLayout mActionLeftLayout;
	private LinearLayout mActionMiddleLayout;
	private LinearLayout mActionRightLayout;
    private LinearLayout mActionRightLayoutUnbind;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragment = LayoutInflater.from(getActivity()).inflate(
				isActionBar() ? R.layout.fragment_action_bar
						: R.layout.fragment_no_action_bar, null);
		View view = LayoutInflater.from(getActivity()).inflate(
				getLayoutId(), null);
		// The frame is emptied first so it ends up holding exactly one child, the subclass layout,
		// sized to fill it.
		FrameLayout layout = fragment
				.findViewById(R.id.layout_content);
		layout.removeAllViews();
		layout.addView(view, LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		// The action-bar fields must be set before initView, because subclasses call the
		// action-bar setters from initView.
		initActionBar(fragment);
		initView(view);
        isCreated=true;
		return fragment;
	}

	/**
	 * findViewById returns null for any id the inflated root lacks, so each setter below checks
	 * its field before use.
	 */
	protected void initActionBar(View fragment) {
		mDefaultLayout = fragment
				.findViewById(R.id.action_bar_default_layout);
		mActionLeftIcon = fragment
				.findViewById(R.id.action_left_image);
		mActionLeftText = fragment
				.findViewById(R.id.action_left_text);
		mActionLeftLayout = fragment
				.findViewById(R.id.action_left_layout);
		mActionMiddleLayout = fragment
				.findViewById(R.id.action_middle_layout);
		mActionRightLayout = fragment
				.findViewById(R.id.action_right_layout);
        mActionRightLayoutUnbind= fragment
                .findViewById(R.id.action_right_layout_unbind);
	}

	protected abstract boolean isActionBar();

	protected abstract void initView(View fragment);

	/**
	 * Called from onActivityCreated, so it runs after onCreateView and initView.
	 */
	protected abstract void initData(Bundle savedInstanceState);

	protected abstract int getLayoutId();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initData(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	protected void setActionBarLeftIcon(int resId) {
		if (null != mActionLeftIcon) {
			mActionLeftIcon.setImageResource(resId);
			mActionLeftIcon.setVisibility(View.VISIBLE);
		}
	}

	protected void setActionBarLeftText(String text) {
		if (null != mActionLeftText) {
			mActionLeftText.setText(text);
			mActionLeftText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Unlike the one-argument form, a false flag makes the text INVISIBLE, so it keeps its space
	 * in the bar.
	 */
	protected void setActionBarLeftText(String text, boolean visiable) {
		if (null != mActionLeftText) {
			mActionLeftText.setText(text);
			mActionLeftText.setVisibility(visiable ? View.VISIBLE
					: View.INVISIBLE);
		}
	}

	/**
	 * Clears the slot before adding, so repeated calls replace the view rather than stacking
	 * views; the same holds for both right-hand slots.
	 */
	protected void setActionBarMiddle(View view) {
		if (null != mActionMiddleLayout) {
			mActionMiddleLayout.removeAllViews();
			mActionMiddleLayout.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		}
	}

    protected void setActionBarRightD(View view){
        if(null!=mActionRightLayoutUnbind){
            mActionRightLayoutUnbind.removeAllViews();
            mActionRightLayoutUnbind.addView(view,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        }
    }

	protected void setActionBarRight(View view) {
		if (null != mActionRightLayout) {
			mActionRightLayout.removeAllViews();
			mActionRightLayout.addView(view, LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		}
	}

	protected void setActionBarLeftOnChickListener(View.OnClickListener listener) {
		if (null != mActionLeftLayout) {
			mActionLeftLayout.setOnClickListener(listener);
		}
	}

	protected void setActionBarRightOnChickListener(
			View.OnClickListener listener) {
		if (null != mActionRightLayout) {
			mActionRightLayout.setOnClickListener(listener);
		}
	}

    protected void setActionBarRightDOnChickListener(
            View.OnClickListener listener) {
        if (null != mActionRightLayoutUnbind) {
            mActionRightLayoutUnbind.setOnClickListener(listener);
        }
    }

	/**
	 * Only the view from the first call is added; later calls ignore their argument and just show
	 * the custom layout that is already filled. mDefaultLayout is used without a null check, so
	 * the root must contain the default bar.
	 */
	protected void enableCustomActionBar(View view) {
		mDefaultLayout.setVisibility(View.GONE);
		if (mCustomLayout == null) {
			mCustomLayout = fragment
					.findViewById(R.id.action_bar_custom_layout);
			mCustomLayout.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		}
		mCustomLayout.setVisibility(View.VISIBLE);
	}

	protected void enableDefaultActionBar() {
		mDefaultLayout.setVisibility(View.VISIBLE);
		if (null != mCustomLayout) {
			mCustomLayout.setVisibility(View.GONE);
		}
	}
}
