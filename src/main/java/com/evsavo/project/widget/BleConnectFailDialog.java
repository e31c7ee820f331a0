/*
 * Builds the whole view in code, with no layout resource: a white vertical LinearLayout holding
 * the message and then an OK button aligned to the end. A click dismisses the dialog first and
 * only then calls connectFail(), so a null listener just closes it.
 */
package com.evsavo.project.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsavo.project.R;
import com.evsavo.project.utils.ViewUtils;

/**
 * Tells that no thermometer was connected; its button closes it and calls connectFail().
 */
public class BleConnectFailDialog extends Dialog {

    public interface ConnectFailListener {
        void connectFail();
    }

    public BleConnectFailDialog(Context context, int themeResId, final ConnectFailListener listener) {
        super(context, themeResId);
        int padding = ViewUtils.dip2px(context, 20);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        // The bottom padding is half the rest, e.g. 10dp against 20dp, since the button's top
        // margin already adds 20dp of space.
        layout.setPadding(padding, padding, padding, padding / 2);

        TextView message = new TextView(context);
        message.setText(R.string.device_no_connect);
        message.setTextColor(context.getResources().getColor(R.color.color_app_normal));
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils.TEXT_SIZE_18);
        layout.addView(message);

        Button button = new Button(context);
        // The platform's own OK string, which the system translates.
        button.setText(android.R.string.ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.connectFail();
                }
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // END puts the button at the right in left-to-right layouts and at the left in
        // right-to-left ones.
        params.gravity = Gravity.END;
        params.topMargin = padding;
        layout.addView(button, params);

        setContentView(layout);
        // only the button closes it, so the listener always hears of it
        setCancelable(false);
    }
}
