package com.evsavo.project.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evsavo.project.utils.ViewUtils;
import com.evsavo.project.utils.bitmap.BitmapUtils;

/**
 * Shows the photo just taken over the camera preview, filling the view like the preview does,
 * and cuts the picture to share out of the captured screen.
 */
public class PhotoView extends ImageView {

    private Activity activity;
    /** The copy fitted to the screen that this view made and shows; null when it shows the photo itself. */
    private Bitmap fitted;

    public PhotoView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /** The activity whose screen width the shown photo is fitted to. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the photo. A photo wider than the screen is shown as a copy scaled down to the screen
     * width; the photo itself stays the caller's.
     */
    public void setBitmap(Bitmap bitmap) {
        // Frees the last copy first, so each call leaves at most one copy alive.
        release();
        Bitmap shown = bitmap;
        if (bitmap != null && activity != null) {
            int screenWidth = ViewUtils.getScreenWidth(activity);
            if (bitmap.getWidth() > screenWidth) {
                // Keeps the aspect ratio; e.g. a 4000x3000 photo on a 1080px screen becomes
                // 1080x810.
                shown = BitmapUtils.zoomImage(bitmap, screenWidth, bitmap.getHeight() * screenWidth / bitmap.getWidth());
            }
        }
        // zoomImage hands back the same bitmap when the height works out to 0, so only a real copy
        // is recycled later.
        if (shown != bitmap) {
            fitted = shown;
        }
        setImageBitmap(shown);
    }

    /** Lets go of the shown photo and frees the copy made for it. */
    public void release() {
        // Cleared before recycling so the view never draws a recycled bitmap.
        setImageDrawable(null);
        if (fitted != null) {
            fitted.recycle();
            fitted = null;
        }
    }

    /**
     * Returns a new bitmap holding the captured canvas without the action-bar strip at its top;
     * null when there is nothing below it.
     */
    public Bitmap getShareImageView(Bitmap canvasBitmap, int actionBarHeight) {
        if (canvasBitmap == null || canvasBitmap.isRecycled()) {
            return null;
        }
        // A negative height counts as 0.
        int top = Math.max(0, actionBarHeight);
        int height = canvasBitmap.getHeight() - top;
        if (height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(canvasBitmap.getWidth(), height, Bitmap.Config.ARGB_8888);
        // Drawing at -top moves the strip above the new bitmap's top edge.
        new Canvas(bitmap).drawBitmap(canvasBitmap, 0, -top, null);
        return bitmap;
    }
}
