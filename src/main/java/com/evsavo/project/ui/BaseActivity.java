package com.evsavo.project.ui;

import android.support.v4.app.FragmentActivity;

/**

 * baseActivity
 */
public class BaseActivity extends FragmentActivity {
}
