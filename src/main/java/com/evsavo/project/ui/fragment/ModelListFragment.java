/*
 * Lists three model entries, and a tap on one hands a fixed model string to the registered
 * OnSetItemClickCallBack. The action bar's left icon asks the host MainActivity to show or hide
 * its menu. The callback is optional: with none set, taps on the entries do nothing.
 */
package com.evsavo.project.ui.fragment;

import android.os.Bundle;
import android.view.View;

import com.evsavo.project.R;
import com.evsavo.project.ui.MainActivity;
import com.evsavo.project.utils.ViewUtils;

public class ModelListFragment extends BaseFragment implements View.OnClickListener{

    private OnSetItemClickCallBack onSetItemClickCallBack;

    public ModelListFragment() {

    }

    public void setOnSetItemChickCallBack(OnSetItemClickCallBack onSetItemChickCallBack) {
        this.onSetItemClickCallBack = onSetItemChickCallBack;
    }

    @Override
    protected void initView(View view) {

        // The three entries share this fragment as their listener; onClick maps each view id to
        // its model string.
        view.findViewById(R.id.set_model_2239).setOnClickListener(this);
        view.findViewById(R.id.set_model_2273).setOnClickListener(this);
        view.findViewById(R.id.set_model_5309295).setOnClickListener(this);

        setActionBarLeftIcon(R.drawable.icon_actionbar_menu);
        setActionBarMiddle(ViewUtils.getActionBarMiddleTextView(getActivity(), R.string.menu_support_text));
        setActionBarLeftOnChickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).showOrHideMenu();
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_model_list;
    }

    @Override
    protected boolean isActionBar() {
        return true;
    }

    public interface OnSetItemClickCallBack{
        /**
         * Receives the literal model string of the tapped entry.
         */
        void setItem(String item);
    }

    @Override
    public void onClick(View view) {
        // Each id maps to one fixed string, and every branch checks for a null callback first, so
        // a tap with no callback set is ignored.
        switch (view.getId()){
            case R.id.set_model_2239:
                if(onSetItemClickCallBack != null){
                    onSetItemClickCallBack.setItem("2239");
                }
                break;
            case R.id.set_model_2273:
                if(onSetItemClickCallBack != null){
                    onSetItemClickCallBack.setItem("2273");
                }
                break;
            case R.id.set_model_5309295:
                if(onSetItemClickCallBack != null){
                    onSetItemClickCallBack.setItem("5309295");
                }
                break;
            default:
                break;
        }
    }



}
