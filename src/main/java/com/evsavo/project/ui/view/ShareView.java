/*
 * Shows a two-step share panel for one bitmap. startShare stores the image and slides in the
 * bottom platform chooser. Picking either of the first two platforms records the choice in action
 * and reveals the top caption panel, whose submit button calls share(). share() saves the bitmap
 * to a temporary PNG and posts it with the caption through ShareSDK. Picking email saves the same
 * file and sends it at once with an ACTION_SEND intent. The action field is the state shared
 * between the chooser click and share(), and every outcome is reported through the one registered
 * OnChooseShareTypedListener.
 */
package com.evsavo.project.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.twitter.Twitter;

import com.evsavo.project.R;
import com.evsavo.project.utils.bitmap.BitmapUtils;
import com.mob.MobSDK;

import java.io.File;
import java.util.HashMap;

public class ShareView extends LinearLayout {

    private Context context;
    private LinearLayout layoutBottom, layoutTop;
    private Button window_cencel;
    private TextView share_cancel_tv, share_submit_tv;
    private EditText share_input;
    private ImageView share_img;
    private LinearLayout layout_share_facebook, layout_share_twitter, layout_share_email;
    private Bitmap bitmap;
    /**
     * One click handler serves all six clickable views and tells them apart by reference, not by
     * id. The two posting platforms switch from the chooser to the caption panel and fire
     * onChooseShareTyped. The email row only slides the chooser out and sends at once, so it never
     * fires onChooseShareTyped.
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == layout_share_facebook) {
                // action codes are 0 for Facebook, 1 for Twitter and 2 for email; share() reads
                // them later to pick the platform.
                action = 0;
                hideBottomLayout();
                if (onChooseShareTypedListener != null) onChooseShareTypedListener.onChooseShareTyped();
            } else if (v == layout_share_twitter) {
                action = 1;
                hideBottomLayout();
                if (onChooseShareTypedListener != null) onChooseShareTypedListener.onChooseShareTyped();
            } else if (v == layout_share_email) {
                action = 2;
                dismissBottom();
                sendEmail();
            } else if (v == window_cencel) {
                // window_cencel closes the whole view once the slide-out animation has finished,
                // not immediately.
                hideView();
            } else if (v == share_submit_tv) {
                share();
            } else if (v == share_cancel_tv) {

            }
        }
    };

    /**
     * Set in init to a fixed PNG path under the app's internal files directory. Email and posting
     * both write to this same path, so each save replaces the previous image.
     */
    private String tempFileName = "";

    public ShareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ShareView(Context context) {
        super(context);
        init(context);
    }

    /**
     * All three constructors end here, so the view is fully wired whether it comes from XML or
     * from code.
     */
    private void init(Context context) {
        this.context = context;
        // MobSDK must be initialised before share() calls ShareSDK.getPlatform, so it runs when
        // each view is constructed.
        MobSDK.init(context);
        tempFileName = this.context.getFilesDir() + File.separator + "BBQ" + File.separator + "share_temp" + ".png";
        View view = LayoutInflater.from(context).inflate(R.layout.popwindow_share, this);
        layoutTop = view.findViewById(R.id.layout_top);
        layoutBottom = view.findViewById(R.id.layout_share_bottom);
        window_cencel = view.findViewById(R.id.window_cencel);
        share_cancel_tv = view.findViewById(R.id.share_cancel_tv);
        share_submit_tv = view.findViewById(R.id.share_submit_tv);
        share_input = view.findViewById(R.id.share_input);
        share_img = view.findViewById(R.id.share_img);

        layout_share_facebook = view.findViewById(R.id.layout_share_facebook);
        layout_share_twitter = view.findViewById(R.id.layout_share_twitter);
        layout_share_email = view.findViewById(R.id.layout_share_email);

        // Both panels start hidden; the chooser appears only through startShare, and the caption
        // panel only after a platform is picked.
        layoutTop.setVisibility(GONE);
        layoutBottom.setVisibility(GONE);

        layout_share_facebook.setOnClickListener(listener);
        layout_share_twitter.setOnClickListener(listener);
        layout_share_email.setOnClickListener(listener);
        window_cencel.setOnClickListener(listener);
        share_cancel_tv.setOnClickListener(listener);
        share_submit_tv.setOnClickListener(listener);
    }

    /**
     * The bitmap field is replaced even with null, but the ImageView keeps its previous image in
     * that case, so the preview can differ from what gets saved.
     */
    public void startShare(Bitmap bmp) {
        bitmap = bmp;
        if (bmp != null) {
            share_img.setImageBitmap(bmp);
        }
        setVisibility(VISIBLE);
        showBottomLayout();
    }

    private void sendEmail() {

        Intent intent = new Intent(Intent.ACTION_SEND);
        File file = new File(tempFileName);
        if (file.exists()) {

            // The stale copy is removed first so that the exists() check after saving reflects
            // this save, not a file left from an earlier one.
            file.delete();
        }

        boolean isDone = BitmapUtils.saveImage(bitmap, tempFileName);
        // The intent is sent only when saveImage reported success and the file is really present;
        // otherwise the email choice does nothing visible.
        if (file.exists() && isDone) {
            intent.setType("image/png");
            Uri u = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                u = FileProvider.getUriForFile(context, "com.evsavo.project", file);
            } else {
                u = Uri.fromFile(file);
            }
            intent.putExtra(Intent.EXTRA_STREAM, u);
            context.startActivity(intent);
        }
    }

    /**
     * Hides the view at once without the slide-out animation that window_cencel uses.
     */
    public void cancel() {
        setVisibility(GONE);
    }

    /**
     * Saves the bitmap again and posts the caption plus image to the platform chosen earlier. It
     * returns silently when no platform was chosen (action -1); a failed save is reported as onFail.
     * Results arrive through the listener's onSuccess, onFail or onCancel.
     */
    public void share() {
        String str = share_input.getText().toString();
        if (action == -1) return;
        if (TextUtils.isEmpty(tempFileName)) return;
        Log.i("Share", "tempFileName exists:" + new File(tempFileName).exists() + ",action:" + action);
        // The image is written again here even if the email path already wrote it, so the posted
        // file always matches the current bitmap field.
        boolean isDone = BitmapUtils.saveImage(bitmap, tempFileName);
        if (!isDone) {
            if (onChooseShareTypedListener != null) onChooseShareTypedListener.onFail();
            return;
        }
        // Adapts ShareSDK's three callbacks to this view's listener: an error becomes onFail,
        // completion becomes onSuccess and cancellation becomes onCancel.
        PlatformActionListener listener = new PlatformActionListener() {

            @Override
            public void onError(Platform plat, int arg1, Throwable t) {
                Log.i("Share", "onError " + t);
                if (onChooseShareTypedListener != null) onChooseShareTypedListener.onFail();

            }

            @Override
            public void onComplete(Platform plat, int arg1, HashMap<String, Object> arg2) {
                Log.i("Share", "onComplete");
                if (onChooseShareTypedListener != null) onChooseShareTypedListener.onSuccess();
            }

            @Override
            public void onCancel(Platform plat, int arg1) {
                Log.i("Share", "onCancel");
                if (onChooseShareTypedListener != null) onChooseShareTypedListener.onCancel();
            }
        };
        Platform.ShareParams sp = null;
        Platform pf = null;
        // action picks the matching ShareParams subclass and platform, and both posting branches
        // attach the caption read at the top of the method.
        switch (action) {
            case 0:
                sp = new Facebook.ShareParams();
                pf = ShareSDK.getPlatform(Facebook.NAME);
                sp.setText(str);
                break;
            case 1:
                sp = new Twitter.ShareParams();
                pf = ShareSDK.getPlatform(Twitter.NAME);
                sp.setText(str);
                break;
            default:
                break;
        }
        // The platform is given the path of the PNG that was just saved, not the Bitmap object
        // itself.
        sp.setImagePath(tempFileName);
        pf.setPlatformActionListener(listener);
        pf.share(sp);
    }

    /**
     * Brings the chooser back and hides the caption panel, so calling startShare again always
     * restarts at platform selection.
     */
    private void showBottomLayout() {
        layoutBottom.setVisibility(VISIBLE);
        layoutTop.setVisibility(GONE);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.bottom_in);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        layoutBottom.startAnimation(animation);
    }

    /**
     * The caption panel is shown right away while the chooser is still animating out underneath
     * it.
     */
    private void hideBottomLayout() {
        layoutTop.setVisibility(VISIBLE);
        dismissBottom();
    }

    /**
     * The chooser is set to GONE only in onAnimationEnd; hiding it earlier would cut off the
     * bottom_out animation.
     */
    private void dismissBottom() {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.bottom_out);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                layoutBottom.setVisibility(GONE);
            }
        });
        layoutBottom.startAnimation(animation);
    }

    private void hideView() {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.bottom_out);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(GONE);
            }
        });
        layoutBottom.startAnimation(animation);
    }

    /**
     * onChooseShareTyped fires when one of the two posting platforms is picked. The other three
     * callbacks come only from share(): onFail for a failed save or a platform error, onSuccess on
     * completion and onCancel on cancellation.
     */
    public interface OnChooseShareTypedListener {
        public void onChooseShareTyped();

        public void onSuccess();

        public void onFail();

        public void onCancel();
    }

    private OnChooseShareTypedListener onChooseShareTypedListener;

    public void setOnChooseShareTypedListener(OnChooseShareTypedListener listener) {
        onChooseShareTypedListener = listener;
    }

    /**
     * Starts at -1, which makes share() return without doing anything. It is set only by the
     * chooser clicks and never reset, so a later submit reuses the last platform chosen.
     */
    private int action = -1;

}
