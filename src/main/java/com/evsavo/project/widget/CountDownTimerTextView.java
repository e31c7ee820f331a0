/*
 * Text view that counts down twenty seconds, showing the remaining whole seconds, then notifies a
 * listener. The inner timer is built once from the view's context and reused by start and canecel.
 * The listener passed to start is read only when the timer finishes. The context is treated as an
 * Activity, and tick text is only set while it is not finishing; the final callback also needs the
 * context still reachable.
 */
package com.evsavo.project.widget;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class CountDownTimerTextView extends AppCompatTextView {
    private CountDownTimerListener listener;
    private MyCountDownTimer myCountDownTimer;

    public CountDownTimerTextView(Context context) {
        super(context);
        initView(context);
    }

    public CountDownTimerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // 20000 ms in total, with a tick every 1000 ms.
        myCountDownTimer = new MyCountDownTimer(20000, 1000, context);
    }

    public void start(CountDownTimerListener listener) {
        if (null != myCountDownTimer) {
            myCountDownTimer.start();
        }
        this.listener = listener;
    }

    public void canecel() {
        if (null != myCountDownTimer) {
            myCountDownTimer.cancel();
        }
        this.listener = null;
    }

    public interface CountDownTimerListener {
        public void countDownTimerDo();
    }

    private class MyCountDownTimer extends CountDownTimer {
        private Reference reference;

        public MyCountDownTimer(long millisInFuture, long countDownInterval, Context context) {
            super(millisInFuture, countDownInterval);
            // Held weakly so the running timer does not keep the context alive.
            reference = new WeakReference(context);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Example: 15000 ms left gives 15000 / 1000 = 15, shown as "15s".
            if (!((Activity) reference.get()).isFinishing())
                setText(((int) millisUntilFinished / 1000) + "s");
        }

        @Override
        public void onFinish() {
            if (null != listener && null != reference.get() && !((Activity) reference.get()).isFinishing()) {
                listener.countDownTimerDo();
            }
        }
    }
}
