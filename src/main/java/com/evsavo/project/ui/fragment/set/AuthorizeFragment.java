/*
 * Shows and toggles sign-in state for a Facebook row, a Twitter row and an email row on a settings
 * screen. initView finds the views, builds a spinner dialog and creates the two platform objects.
 * initData then paints each row from the platform's auth validity, or from a boolean flag for
 * email. A click on a platform row either removes the stored account and repaints at once, or
 * starts authorize. authorize shows the dialog and registers a listener whose callbacks post back
 * to the main thread to dismiss the dialog and, on success, repaint. onDestroyView dismisses the
 * dialog and detaches both listeners.
 */
package com.evsavo.project.ui.fragment.set;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.twitter.Twitter;

import com.evsavo.project.R;
import com.evsavo.project.ui.fragment.BaseFragment;

import java.util.HashMap;

public class AuthorizeFragment extends BaseFragment implements OnClickListener {

    private View mFaceBookCheckView;
    private View mFaceBookNoCheckView;
    private View mTwitterCheckView;
    private View mTwitterNoCheckView;
    private View mEmailCheckView;
    private View mEmailNoCheckView;
    /**
     * Bound to the main looper so listener callbacks touch views and the dialog only on the main
     * thread, whatever thread the SDK calls them on.
     */
    private Handler mHandler;
    /**
     * One dialog shared by both platforms: authorize shows it, and every listener callback and
     * onDestroyView dismiss it.
     */
    private ProgressDialog dialog;
    private Twitter twitter;
    private Facebook facebook;

    /**
     * Sole source of the email row's state; it starts true and no method in this class assigns it.
     */
    private boolean isEmailEnable = true;
    
    private TextView mFaceBookTextView;
    private TextView mTwitterTextView;
    private TextView mEmailTextView;
    
    @Override
    protected boolean isActionBar() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_authorize;
    }

    @Override
    protected void initView(View content) {
        // getActivity() must be non-null here, so this only works while the fragment is attached.
        mHandler = new Handler(getActivity().getMainLooper());
        
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getString(R.string.share_photo_creating));
        
        mFaceBookCheckView = content.findViewById(R.id.authorize_facebook_check_img);
        mFaceBookNoCheckView = content.findViewById(R.id.authorize_facebook_no_check_img);
        mTwitterCheckView = content.findViewById(R.id.authorize_twitter_check_img);
        mTwitterNoCheckView = content.findViewById(R.id.authorize_twitter_no_check_img);
        mEmailCheckView = content.findViewById(R.id.authorize_email_check_img);
        mEmailNoCheckView = content.findViewById(R.id.authorize_email_no_check_img);
        
        mFaceBookTextView = content.findViewById(R.id.authorize_facebook_text);
        mTwitterTextView = content.findViewById(R.id.authorize_twitter_text);
        mEmailTextView = content.findViewById(R.id.authorize_email_text);
        
        // Clicks go to the row containers, not the check images, and all three route to onClick
        // below, which tells them apart by id.
        content.findViewById(R.id.authorize_facebook_check).setOnClickListener(this);
        content.findViewById(R.id.authorize_twitter_check).setOnClickListener(this);
        content.findViewById(R.id.authorize_email_check).setOnClickListener(this);
        
        setActionBarLeftIcon(R.drawable.icon_actionbar_back);
        setActionBarLeftText(getResources().getString(R.string.menu_set_text), false);
        setActionBarLeftOnChickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        
        // Both must exist before initData and onClick run, since every status check calls
        // isAuthValid on them.
        facebook = new Facebook();
        twitter = new Twitter();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Each update reads current state rather than any cached value, so calling them again is
        // enough to resync the screen.
        updateFacebookStatus();
        updateTwitterStatus();
        updateEmailStatus();
    }
    
    private void updateFacebookStatus() {
        // Each update method makes exactly one image of its pair VISIBLE and the other INVISIBLE,
        // so the row keeps its layout space and does not shift when the state flips.
        if(facebook.isAuthValid()) {
            // 已经认证
            mFaceBookCheckView.setVisibility(View.VISIBLE);
            mFaceBookNoCheckView.setVisibility(View.INVISIBLE);
            mFaceBookTextView.setText(R.string.authorize_yes_text);
        } else {
            // 没有认证
            mFaceBookCheckView.setVisibility(View.INVISIBLE);
            mFaceBookNoCheckView.setVisibility(View.VISIBLE);
            mFaceBookTextView.setText(R.string.authorize_no_text);
        }
    }
    
    private void updateTwitterStatus() {
        if(twitter.isAuthValid()) {
            // 已经认证
            mTwitterCheckView.setVisibility(View.VISIBLE);
            mTwitterNoCheckView.setVisibility(View.INVISIBLE);
            mTwitterTextView.setText(R.string.authorize_yes_text);
        } else {
            // 没有认证
            mTwitterCheckView.setVisibility(View.INVISIBLE);
            mTwitterNoCheckView.setVisibility(View.VISIBLE);
            mTwitterTextView.setText(R.string.authorize_no_text);
        }
    }
    
    private void updateEmailStatus() {
        if(isEmailEnable) {
            // 已经认证
            mEmailCheckView.setVisibility(View.VISIBLE);
            mEmailNoCheckView.setVisibility(View.INVISIBLE);
            mEmailTextView.setText(R.string.authorize_yes_text);
        } else {
            // 没有认证
            mEmailCheckView.setVisibility(View.INVISIBLE);
            mEmailNoCheckView.setVisibility(View.VISIBLE);
            mEmailTextView.setText(R.string.authorize_no_text);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // A sign-in still under way would keep its dialog showing and this screen in its listener.
        dialog.dismiss();
        facebook.setPlatformActionListener(null);
        twitter.setPlatformActionListener(null);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.authorize_facebook_check:
            // Signing out needs no callback, so the row is repainted right after removeAccount.
            // Signing in is asynchronous, so the repaint is left to the listener's onComplete.
            if(facebook.isAuthValid()) {
                // 取消授权
                facebook.removeAccount(true);
                updateFacebookStatus();
            } else {
                authorize(facebook);
            }
            break;
        case R.id.authorize_twitter_check:
            if(twitter.isAuthValid()) {
                // 取消授权
                twitter.removeAccount(true);
                updateTwitterStatus();
            } else {
                authorize(twitter);
            }
            break;
        case R.id.authorize_email_check:
            // 邮箱的肯定是打开的
            // 先默认修改状态
            updateEmailStatus();
            break;
        default:
            break;
        }
    }
    
    private void authorize(Platform plat) {
        // 显示进度对话框
        dialog.show();
        
        // Setting a listener replaces any earlier one on this platform, so only the callbacks of
        // the latest authorize call are handled.
        plat.setPlatformActionListener(new PlatformActionListener() {
            
            @Override
            public void onError(Platform platform, int action, Throwable t) {
                // Errors only hide the dialog; the row keeps its previous state.
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        dialog.dismiss();
                        // 没有获取到数据
                    }
                });
            }
            
            @Override
            public void onComplete(final Platform platform, int action, HashMap<String, Object> res) {
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        dialog.dismiss();
                        
                        // Picks the row by platform name. Any platform whose name differs from
                        // facebook's falls to the Twitter row, which matches the two platforms
                        // onClick passes in.
                        if(platform.getName().equals(facebook.getName())) {
                            updateFacebookStatus();
                        } else {
                            updateTwitterStatus();
                        }
                    }
                });
            }
            
            @Override
            public void onCancel(Platform platform, int action) {
                // Cancelling behaves like an error: the dialog closes and no row is repainted.
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        dialog.dismiss();
                        // 用户取消了
                    }
                });
            }
        });
        plat.SSOSetting(true);
        // Returns before sign-in finishes; the outcome arrives later through the listener set
        // above.
        plat.authorize();
    }

}
