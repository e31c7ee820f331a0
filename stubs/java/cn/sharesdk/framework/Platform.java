// Stand-in for ShareSDK (cn.sharesdk), a sign-in and sharing service that can't be had here: a
// plain platform whose sign-in is a flag kept on this phone and whose share checks the image file.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.HashMap;

public abstract class Platform {

    private static final int ACTION_AUTHORIZING = 1;
    private static final int ACTION_SHARE = 2;

    private final String mName;
    private PlatformActionListener mListener;

    protected Platform(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    /** Single sign-on choice; the stand-in signs in the same way either way. */
    public void SSOSetting(boolean sso) {
    }

    public boolean isAuthValid() {
        return prefs().getBoolean(mName, false);
    }

    public void authorize() {
        prefs().edit().putBoolean(mName, true).commit();
        report(ACTION_AUTHORIZING, null);
    }

    public void removeAccount(boolean removeCookie) {
        prefs().edit().remove(mName).commit();
    }

    public void share(ShareParams params) {
        String path = params.mImagePath;
        report(ACTION_SHARE, path != null && new File(path).exists() ? null
                : new IllegalArgumentException("no image file: " + path));
    }

    /** The listener hears the result on another thread, as from the service. */
    private void report(final int action, final Throwable error) {
        final PlatformActionListener listener = mListener;
        if (listener == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onComplete(Platform.this, action, new HashMap<String, Object>());
                } else {
                    listener.onError(Platform.this, action, error);
                }
            }
        }, "ShareSDK").start();
    }

    private static SharedPreferences prefs() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app.getSharedPreferences("sharesdk", Context.MODE_PRIVATE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class ShareParams {
        String mText;
        String mImagePath;

        public void setText(String text) {
            mText = text;
        }

        public void setImagePath(String imagePath) {
            mImagePath = imagePath;
        }
    }
}
