package com.evsavo.project.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.evsavo.project.R;

/**
 * A small dialog holding only a spinner, shown while work runs in the background.
 */
public class ProgressDialog extends Dialog {

    /**
     * Private so every instance comes from createDialog with its spinner set.
     */
    private ProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static ProgressDialog createDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context, R.style.dialog_style);
        // a ProgressBar in its default style is an endless spinner
        dialog.setContentView(new ProgressBar(context));
        // Touching outside leaves it open; the back key still cancels it, since it stays
        // cancelable.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
