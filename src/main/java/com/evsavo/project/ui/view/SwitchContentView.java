/*
 * Lays out a list of RecordInfo entries as horizontally scrolling pages, each exactly the size of
 * the scroll viewport and holding 8 items in 4 rows of 2. One item is highlighted as the current
 * selection. The page size is only known after layout, so init and setSwitchContents both read it
 * from global layout callbacks before building. mCurrentNum tracks the visible page; arrow clicks
 * and scroll-direction callbacks from MyHorizontalScrollView update it, and updateArrowStatus then
 * swaps the arrow icons. Selections reach OnSwitchItemChickListener with isInit true for the
 * record chosen during a build and false for a user tap.
 */
package com.evsavo.project.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsavo.project.R;
import com.evsavo.project.bean.RecordInfo;
import com.evsavo.project.broadcast.SetChangeBroadCast;

import java.util.List;

public class SwitchContentView extends LinearLayout implements View.OnClickListener, MyHorizontalScrollView.OnScrollChangeListener {

	private LinearLayout mContent;
	private ImageView mSwitchLeft;
	private ImageView mSwitchRight;
	private MyHorizontalScrollView mScroll;
	/**
	 * Viewport width and height, used as the size of one page; both stay 0 until the scroll view
	 * has been laid out.
	 */
	private int mPageWidth;
	private int mPageHeight;
	/**
	 * Zero-based index of the page currently in view, always clamped between 0 and the last page.
	 */
	private int mCurrentNum;
	/**
	 * The item currently shown as selected; only one item holds the checked drawable at a time.
	 */
	private TextView mHoldItemView;
	/**
	 * Compared by reference in setupView, so passing a different object with the same content
	 * still counts as a change.
	 */
	private RecordInfo currRecordInfo;

	public SwitchContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_record_switch_view, this);
		mContent = findViewById(R.id.switch_content_layout);
		mScroll = findViewById(R.id.switch_content_scroll);
		mSwitchLeft = findViewById(R.id.switch_left);
		mSwitchRight = findViewById(R.id.switch_right);

		mContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				mPageWidth = mScroll.getWidth();
				mPageHeight = mScroll.getHeight();
				Log.d("bbq", "w:" + mPageWidth);
				if (mPageWidth != 0) {
					// The listener is removed only once a non-zero width is seen, so it keeps
					// firing through the early layout passes that report size 0.
					mContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});
	}

	public interface OnSwitchItemChickListener {
		void onSwitchItemChilck(RecordInfo content, boolean isInit);
	}

	private OnSwitchItemChickListener onSwitchItemChickListener;

	public void setOnSwitchItemChickListener(OnSwitchItemChickListener onSwitchItemChickListener) {
		this.onSwitchItemChickListener = onSwitchItemChickListener;
	}

	/**
	 * If the size is not known yet, building is deferred to the first layout with a non-zero
	 * width. The scroll listener is attached on either path.
	 */
	public void setSwitchContents(final RecordInfo curRecord, final List<RecordInfo> records) {
		if (mPageWidth == 0 || mPageHeight == 0) {
			mContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					mPageWidth = mScroll.getWidth();
					mPageHeight = mScroll.getHeight();
					if (mPageWidth != 0) {
						mContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						setupView(curRecord, records);
						mScroll.setOnScrollChangeListener(SwitchContentView.this);
					}
				}
			});
		} else {
			setupView(curRecord, records);
			mScroll.setOnScrollChangeListener(this);
		}
	}

	/**
	 * Rebuilds every page from records and highlights the entry whose name matches curRecord. It
	 * then schedules a scroll to that entry's page after the next layout.
	 */
	private void setupView(RecordInfo curRecord, List<RecordInfo> records) {
		if (records == null || records.isEmpty()) {
			// An empty but non-null list is rejected the same way as null.
			throw new NullPointerException("SwitchContentView's content is null");
		}
		if (this.currRecordInfo==null||this.currRecordInfo!= curRecord) {
			this.currRecordInfo = curRecord;
			// The change broadcast is sent only when the current record object differs from the
			// one remembered from the previous build.
			SetChangeBroadCast.sendSetBroadcast(getContext(),"com.evsavo.project.RECORD_CHANGE",0 ,false);
		}
		// All earlier pages are discarded, so each call rebuilds the whole grid from scratch.
		mContent.removeAllViews();
		for (int i = 0; i < records.size(); i++) {
			final RecordInfo recordInfo=records.get(i);
			// each page holds 8 items, laid out as 4 rows of 2
			if (i % 8 == 0) {
				LinearLayout pageLayout = new LinearLayout(getContext());
				pageLayout.setOrientation(LinearLayout.VERTICAL);
				LayoutParams params = new LayoutParams(mPageWidth, mPageHeight);
				mContent.addView(pageLayout, params);
			}
			// A new row starts at every even index. For example, i = 10 gives 10 % 8 = 2, so no
			// new page is added, and 10 % 2 = 0, so a new row begins: the second row of page 1.
			if (i % 2 == 0) {
				LinearLayout rowLayout = new LinearLayout(getContext());
				rowLayout.setOrientation(LinearLayout.HORIZONTAL);
				LayoutParams params = new LayoutParams(mPageWidth, mPageHeight / 4);
				((LinearLayout) mContent.getChildAt(mContent.getChildCount() - 1)).addView(rowLayout, params);
			}
			final TextView textView = new TextView(getContext());
			textView.setSingleLine();
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			textView.setGravity(Gravity.CENTER);
			textView.setTextColor(getResources().getColor(R.color.color_app_normal));
			textView.setBackgroundResource(0);
			// For default records the name holds a string resource id written as decimal text; a
			// name that is not a number makes Integer.valueOf throw NumberFormatException.
			if (recordInfo.getDefault()==1) {
				textView.setText(getResources().getString(Integer.valueOf(recordInfo.getName())));
			}else {
				textView.setText(recordInfo.getName());
			}
			// The item always goes into the last row of the last page, which the two checks above
			// have just created or are still filling.
			LinearLayout rowLayout = (LinearLayout) mContent.getChildAt(mContent.getChildCount() - 1);
			LayoutParams textParams = new LayoutParams(mPageWidth / 2, mPageHeight / 4);
			((LinearLayout) rowLayout.getChildAt(rowLayout.getChildCount() - 1)).addView(textView, textParams);
			// Selection is matched by name, not by reference, and the match notifies the listener
			// with isInit true during the build.
			if (curRecord != null &&curRecord.getName().equals(recordInfo.getName())) {
				textView.setTextColor(Color.WHITE);
				textView.setBackgroundResource(R.drawable.unit_check_drawable);
				if (mHoldItemView != null) {
					mHoldItemView.setTextColor(getResources().getColor(R.color.color_app_normal));
					mHoldItemView.setBackgroundResource(0);
				}
				mHoldItemView = textView;
				if (onSwitchItemChickListener != null) {
					onSwitchItemChickListener.onSwitchItemChilck(recordInfo, true);
				}
				// The selected item's page is its index divided by 8; for example, index 19 falls
				// on page 2.
				mCurrentNum = i / 8;
			}
			textView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A tap on the item that is already selected is ignored, so the listener is
					// not notified again for the same choice.
					if (mHoldItemView == textView) {
						return;
					}
					textView.setTextColor(Color.WHITE);
					textView.setBackgroundResource(R.drawable.unit_check_drawable);
					if (mHoldItemView != null) {
						mHoldItemView.setTextColor(getResources().getColor(R.color.color_app_normal));
						mHoldItemView.setBackgroundResource(0);
					}
					mHoldItemView = textView;
					if (onSwitchItemChickListener != null) {
						onSwitchItemChickListener.onSwitchItemChilck(recordInfo, false);
					}
				}
			});
		}
		mSwitchLeft.setOnClickListener(this);
		mSwitchRight.setOnClickListener(this);
		// A second pass over the list, with null and empty checks, finds the first name match and
		// schedules the scroll for it. If nothing matches, no scroll happens and the arrows are
		// not updated here.
		for (int i = 0; i < records.size(); i++) {
			if (records.get(i) == null || TextUtils.isEmpty(records.get(i).getName()) || curRecord == null || TextUtils.isEmpty(curRecord.getName()))
				continue;
			if (records.get(i).getName().equals(curRecord.getName())) {
				mCurrentNum = i / 8;
				// Waits for the next layout so that the new pages have been measured before
				// scrolling to the selected page.
				mScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// The target x is the page index times the page width; for example, page 2
						// at 600 px wide scrolls to 1200.
						mScroll.smoothScrollTo(mCurrentNum * mPageWidth, 0);
						updateArrowStatus();
						Log.d("bbq", "page:" + mCurrentNum + " w:" + mPageWidth);
						mScroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});
				break;
			}
		}
	}

	/**
	 * With one page both arrows are hidden, which is checked first because index 0 would also
	 * count as the last page. Otherwise the left arrow is hidden on page 0 and the right arrow on
	 * the last page.
	 */
	private void updateArrowStatus() {
		if (mContent.getChildCount() == 1) {
			mSwitchLeft.setImageResource(R.drawable.icon_switch_left_hide);
			mSwitchRight.setImageResource(R.drawable.icon_switch_right_hide);
			return;
		}
		if (mCurrentNum == 0) {
			mSwitchLeft.setImageResource(R.drawable.icon_switch_left_hide);
			mSwitchRight.setImageResource(R.drawable.icon_switch_right_normal);
		} else if (mCurrentNum == mContent.getChildCount() - 1) {
			mSwitchLeft.setImageResource(R.drawable.icon_switch_left_normal);
			mSwitchRight.setImageResource(R.drawable.icon_switch_right_hide);
		} else {
			mSwitchLeft.setImageResource(R.drawable.icon_switch_left_normal);
			mSwitchRight.setImageResource(R.drawable.icon_switch_right_normal);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.switch_left:
			// The index stops at 0, but smoothScrollBy is still called; the scroll view itself
			// does not scroll past its left edge.
			mCurrentNum = mCurrentNum == 0 ? 0 : mCurrentNum - 1;
			mScroll.smoothScrollBy(-mPageWidth, 0);
			updateArrowStatus();
			break;
		case R.id.switch_right:
			mCurrentNum = mCurrentNum == mContent.getChildCount() - 1 ? mContent.getChildCount() - 1 : mCurrentNum + 1;
			mScroll.smoothScrollBy(mPageWidth, 0);
			updateArrowStatus();
			break;
		}
	}

	@Override
	public void onScrollChange(MyHorizontalScrollView.ChangeStatus status) {
		switch (status) {
		case Left:
			mCurrentNum = mCurrentNum == 0 ? 0 : mCurrentNum - 1;
			break;
		case Right:
			mCurrentNum = mCurrentNum == mContent.getChildCount() - 1 ? mContent.getChildCount() - 1 : mCurrentNum + 1;
			break;
		}
		updateArrowStatus();
	}

	@Override
	public int getPageNum() {
		// Gives back the page index kept in step by the click and scroll handlers.
		return mCurrentNum;
	}
}
