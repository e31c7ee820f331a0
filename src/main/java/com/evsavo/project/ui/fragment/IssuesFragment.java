/*
 * Lets the user type feedback and send it by mail, together with a log.txt file from the app's
 * files directory. Tapping submit calls sendMail, which shows a progress dialog and sends on a new
 * thread. Back on the UI thread, it hides the dialog and shows a success or failure toast. The
 * left action-bar icon toggles MainActivity's menu, and onDestroyView dismisses the dialog.
 */
package com.evsavo.project.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evsavo.project.R;
import com.evsavo.project.ui.MainActivity;
import com.evsavo.project.utils.ViewUtils;
import com.evsavo.project.widget.ProgressDialog;
import com.shidian.mail.SendMailUtil;

import java.io.File;

public class IssuesFragment extends BaseFragment implements View.OnClickListener{

	private EditText mEtIssuesDeatil;
	private Button mBtnSubmit;
	private ProgressDialog mDialog;
	@Override
	protected void initView(final View fragment) {
		mDialog = ProgressDialog.createDialog(getActivity());
		// Not cancelable, so the user cannot close the dialog while a send is running.
		mDialog.setCancelable(false);
		mEtIssuesDeatil = fragment.findViewById(R.id.etIssuesDeatil);
		mBtnSubmit = fragment.findViewById(R.id.btnSubmit);
		mBtnSubmit.setOnClickListener(this);

		setActionBarLeftIcon(R.drawable.icon_actionbar_menu);
		setActionBarMiddle(ViewUtils.getActionBarMiddleTextView(getActivity(), R.string.menu_issues_text));
		setActionBarLeftOnChickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).showOrHideMenu();
			}
		});
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		
	}

	@Override
	protected boolean isActionBar() {
		return true;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.layout_issues;
	}

	@Override
	public void onDestroyView() {
		// A dialog still showing would outlive the screen.
		mDialog.dismiss();
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btnSubmit:
			// 发送邮件
			String content = mEtIssuesDeatil.getText().toString();
			sendMail(content);
			break;

		default:
			break;
		}
	}

	private void sendMail(final String emailText) {
		// The check avoids calling show twice on a second tap during a send; each tap still starts
		// its own thread.
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
		// Kept for the thread: the user may leave the screen while the mail is being sent.
		final Activity activity = getActivity();
		new Thread(new Runnable() {

			@Override
			public void run() {
				File f = new File(activity.getFilesDir() + "/log.txt");
				// The send runs on the worker thread, so it blocks that thread and not the UI
				// thread.
				final Boolean isSend = SendMailUtil.send(activity, f,
						"feedback@mail.example", emailText);
				// Results are handled back on the UI thread, where the dialog and toasts must be
				// touched.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Nothing is shown once the screen is gone.
						if (!isAdded()) {
							return;
						}
						// Both branches dismiss the dialog and differ only in which message the
						// toast shows.
						if (isSend) {
							if (mDialog.isShowing()) {
								mDialog.dismiss();
							}
							Toast.makeText(getActivity(),
									getString(R.string.send_success),
									Toast.LENGTH_SHORT).show();
						} else {
							if (mDialog.isShowing()) {
								mDialog.dismiss();
							}
							Toast.makeText(getActivity(),
									getString(R.string.send_fail),
									Toast.LENGTH_SHORT).show();
						}
					}
				});

			}
		}).start();
	}
}
