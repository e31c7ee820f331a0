/*
 * Shows the text passed under SHOW_TEXT, or the layout's own text when that extra is missing or
 * empty, and rings until the user taps the layout. Finishing stops the ring and broadcasts
 * ACTION_TASK_DONE, which MainActivity's receiver turns into a HomeFragment task check.
 */
package com.evsavo.project.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evsavo.project.R;
import com.evsavo.project.broadcast.SetChangeBroadCast;
import com.evsavo.project.utils.RunningPool;

public class TaskCompletedActivity extends BaseActivity {

	public static final String SHOW_TEXT = "SHOW_TEXT";  //用于设置通知时的内容

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_complete_actionbar);
		String showText = getIntent().getStringExtra(SHOW_TEXT);
		if (!TextUtils.isEmpty(showText)) {
			TextView mTextStopText = findViewById(R.id.show_text);
			mTextStopText.setText(showText);
		}

		RunningPool.getInstance().startPlayRing(this);  //启动播放铃声
		findViewById(R.id.layout_task_done).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		RunningPool.getInstance().stopPlayRing();  //停止播放铃声
		// 通知后台任务结束
		SetChangeBroadCast.sendSetBroadcast(this, "ACTION_TASK_DONE", 0, false);
	}
}
