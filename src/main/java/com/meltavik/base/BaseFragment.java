/*
 * Template for the tab fragments: onCreateView inflates getViewID and binds its fields with
 * ButterKnife, then onViewCreated calls initView, so subclasses can already use getView there. The
 * preference helpers go through SPUtils with the fragment's context, so they need the fragment
 * attached.
 */
package com.meltavik.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import com.meltavik.utils.SPUtils;

/**
 * Inflates getViewID, binds its views and calls initView. backPress returns true when the
 * fragment consumed the back key.
 */
public abstract class BaseFragment extends Fragment {

    public abstract int getViewID();

    public abstract void initView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the returned view itself.
        View view = inflater.inflate(getViewID(), container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    public boolean backPress() {
        // By default the back key is left to the activity; subclasses override this to consume it.
        return false;
    }

    protected void putSP(String key, Object value) {
        SPUtils.put(getContext(), key, value);
    }

    protected int getSPInt(String key) {
        return getSPInt(key, 0);
    }

    protected int getSPInt(String key, int def) {
        return (int) SPUtils.get(getContext(), key, def);
    }

    protected String getSPString(String key) {
        // A missing key reads as the empty string.
        return (String) SPUtils.get(getContext(), key, "");
    }

    protected boolean getSPBoolean(String key) {
        return getSPBoolean(key, false);
    }

    protected boolean getSPBoolean(String key, boolean def) {
        return (boolean) SPUtils.get(getContext(), key, def);
    }
}
