/*
 * Shows a device manual as a PDF, chosen by device model and the phone's language. initView picks
 * the file from the "device_model" argument, and updatePDF can switch manuals later. openPDF
 * copies the asset to app storage on a background thread, falling back to the English file when
 * the localized one is missing. It then opens the copy with MuPDFCore and puts a ReaderView and a
 * page counter into mLayout.
 */
package com.evsavo.project.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.artifex.mupdf.viewer.MuPDFCore;
import com.artifex.mupdf.viewer.PageAdapter;
import com.artifex.mupdf.viewer.ReaderView;
import com.evsavo.project.R;
import com.evsavo.project.utils.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class SupportFragment extends BaseFragment {

    private static final String TAG = "SupportFragment";

    /**
     * Two-letter language code from the device locale, set in initView; it builds each file name
     * and is swapped for "en" in the fallback.
     */
    private String mCurLanguage;
    /**
     * Set to 3 by updatePDF for the 2273 model; openPDF then uses the EM2273 English file as
     * fallback. -1 and 1 fall back to the English file of the manual asked for.
     */
    private int connectDeviceType = -1;
    /**
     * Current document, replaced by each successful open and set to null by a failed one; the
     * reader's page callback reads it on every page change.
     */
    private MuPDFCore core;
    private ReaderView mDocView;
    /**
     * Container that is cleared and refilled on each successful open.
     */
    private RelativeLayout mLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_support;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initView(final View contentView) {
        // The fragment must be created with arguments; their "device_model" string chooses the
        // manual.
        Bundle bundle = getArguments();
        String deviceModel = bundle.getString("device_model");
        mCurLanguage = getResources().getConfiguration().locale.getLanguage();



        mLayout = contentView.findViewById(R.id.support_pdf_view);
        // Only exact model strings match; with language "de", "2273" opens "EM2273_de.pdf", and
        // any other or missing model opens "de.pdf".
        if (!TextUtils.isEmpty(deviceModel) && deviceModel.equals("2273")) {
            openPDF("EM2273_" + mCurLanguage + ".pdf");
        } else if (!TextUtils.isEmpty(deviceModel) && deviceModel.equals("5309295")) {
            openPDF("5309295_" + mCurLanguage + ".pdf");
        } else {
            openPDF(mCurLanguage + ".pdf");
        }

        setActionBarLeftIcon(R.drawable.icon_actionbar_back);
        setActionBarLeftText(getResources().getString(R.string.menu_set_text), false);
        setActionBarMiddle(ViewUtils.getActionBarMiddleTextView(getActivity(), R.string.menu_support_text));
        setActionBarLeftOnChickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Needs initView to have run, because it uses mCurLanguage and mLayout; the type set here only
     * affects which English file is used as fallback.
     */
    public void updatePDF(boolean is273) {
        if (is273) {
            connectDeviceType = 3;
            openPDF("EM2273_" + mCurLanguage + ".pdf");
        } else {
            connectDeviceType = 1;
            openPDF(mCurLanguage + ".pdf");
        }
    }

    private void openPDF(final String pdfName) {      //优先显示当前语言的文件，否则显示英文。
        // The task keeps the application context, as the fragment may be gone before it ends.
        final Context context = getActivity().getApplicationContext();
        // Runs on the thread pool, so several opens can overlap, and whichever finishes last is
        // the one shown.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // MuPDFCore is opened from a file path, so the asset is first copied into the
                // app's external files folder under BBQ/support.
                File fileDir = context.getExternalFilesDir("BBQ" + File.separator + "support" + File.separator);
                File pdfFile = new File(fileDir, pdfName);
                // The file is created empty before the asset is known to exist; the copy below
                // overwrites it.
                if (!pdfFile.exists()) {
                    try {
                        pdfFile.createNewFile();
                    } catch (IOException e) {
                        Log.d(TAG, "lyq openPDF file.createNewFile e:" + e.toString());
                        e.printStackTrace();
                    }
                }
                InputStream in = null;
                FileOutputStream fos = null;
                // The requested name is tried first. If the language is already "en", the fallback
                // name is the same, the second open fails too and the task returns null.
                try {
                    in = context.getAssets().open(pdfName);
                } catch (Exception ex) {
                    Log.d(TAG, "lyq openPDF Assets.open 1 ex:" + ex.toString());
                    ex.printStackTrace();
                    try {
                        if (connectDeviceType == 3) {
                            in = context.getAssets().open("EM2273_en" + ".pdf");
                        } else {
                            // The model's prefix stays: "5309295_de.pdf" falls back to "5309295_en.pdf".
                            in = context.getAssets().open(pdfName.replace(mCurLanguage + ".pdf", "en" + ".pdf"));
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "lyq openPDF Assets.open 2 ex:" + e.toString());
                        e.printStackTrace();
                        return null;
                    }
                }
                // Copies in 8 KB chunks over the old file contents; any read or write error
                // returns null, so onPostExecute shows nothing.
                try {
                    fos = new FileOutputStream(pdfFile);
                    int size = 0;
                    byte[] buffer = new byte[8192];
                    while ((size = in.read(buffer)) != -1) {
                        fos.write(buffer, 0, size);
                        Log.d(TAG, "lyq openPDF fos.write");
                    }
                } catch (Exception ex) {
                    Log.d(TAG, "lyq openPDF input.read ex:" + ex.toString());
                    ex.printStackTrace();
                    return null;
                } finally {
                    Log.d(TAG, "lyq openPDF finally");
                    //关闭流的时候，先关输出流，再关输入流
                    if (fos != null) {
                        try {
                            fos.flush();
                            fos.close();
                        } catch (Exception ex) {
                            Log.d(TAG, "lyq openPDF fos.flush ex:" + ex.toString());
                            ex.printStackTrace();
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception ex) {
                            Log.d(TAG, "lyq openPDF input.close ex:" + ex.toString());
                            ex.printStackTrace();
                        }
                    }
                }
                // Reached only after the finally block has closed both streams, so the whole file
                // is on disk before MuPDFCore opens it.
                return pdfFile.getAbsolutePath();
            }

            @Override
            protected void onPostExecute(String pdfPath) {
                // Nothing is shown once the fragment has left its activity.
                if (!TextUtils.isEmpty(pdfPath) && isAdded()) {
                    Log.d("bbq", "lyq openPDF 文件路径:" + pdfPath);
                    // Sets the core field as a side effect; the return value is unused and core
                    // is null on failure.
                    createMuPDFCore(pdfPath);  //对pdf 文件进行读取获得muPdF对象
                    if (core == null) {
                        System.out.println("文件打不开！");

                    } else {
                        // Page counter shown over the reader and updated on each page change.
                        TextView tvPage = new TextView(getActivity());
                        tvPage.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_app_normal));
                        mDocView = new  ReaderView(getActivity()) {
                            @Override
                            protected void onMoveToChild(int i) {//当前第几页 回调
                                if (core == null)
                                    return;
                                // Locale.ROOT keeps ASCII digits in any locale; moving to index 0
                                // of a 12-page document shows "1 / 12".
                                tvPage.setText(String.format(Locale.ROOT, "%d / %d", i + 1, core.countPages()));
                                super.onMoveToChild(i);
                            }
                        };
                        mDocView.setAdapter(new PageAdapter(getActivity(), core));
                        mDocView.setDisplayedViewIndex(0);//翻到第一页
                        // A reader and counter shown before are replaced.
                        mLayout.removeAllViews();
                        mLayout.addView(mDocView);
                        // Pins the counter to the bottom-right corner with 20 px margins; it is
                        // added after the reader, so it draws on top of it.
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        lp.rightMargin = 20;
                        lp.bottomMargin = 20;
                        mLayout.addView(tvPage, lp);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private MuPDFCore createMuPDFCore(String filePath) {

        try {
            // Throws for unreadable or non-PDF files; the exception is printed, the core dropped and
            // null returned.
            core = new MuPDFCore(filePath);
            return core;
        } catch (Exception e) {
            System.out.println(e);
            core = null;
            return null;
        }
    }

    @Override
    protected boolean isActionBar() {
        return true;
    }
}
