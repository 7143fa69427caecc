package com.neo.util;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Subclasses must set layoutId before onCreateView runs.
 */
public class BaseFragment extends Fragment {

    protected int layoutId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container.
        return this.rootView = inflater.inflate(this.layoutId, container, false);
    }
    private View rootView;

    protected Activity masterActivity;

    public Activity getMasterActivity() {
        return masterActivity;
    }

    public void setMasterActivity(Activity masterActivity) {
        this.masterActivity = masterActivity;
    }

    /**
     * Null until onCreateView has run.
     */
    public View getRootView() {
        return rootView;
    }
}
