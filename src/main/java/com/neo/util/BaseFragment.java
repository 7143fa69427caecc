package com.neo.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.neo.model.database.Dao;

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

    private Class<? extends Dao> daoClass = null;
    private Dao dao = null;

    /**
     * setDaoClass must run before the first call, and the fragment must be attached, since the
     * Dao is built on its activity. On failure the error is logged and null is returned.
     */
    public Dao getDao() {
        try {
            if (dao == null) {
                dao = daoClass.getDeclaredConstructor(Context.class).newInstance(getActivity());
            }
        } catch (Exception ex) {
            Log.e("erro", "erro", ex);
        }
        return dao;
    }

    public void setDaoClass(Class<? extends Dao> daoClass) {
        this.daoClass = daoClass;
    }
}
