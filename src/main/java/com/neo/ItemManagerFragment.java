/*
 * Fragment form of the item search: the same two extra filters and the same way of building the
 * query. The constructor turns autoLoadAll off so ManagerFragment.onCreateView does not load
 * before the extra controls are found. The first load happens in onActivityCreated, after the view
 * exists.
 */
package com.neo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;

import com.neo.model.database.ItemDao;
import com.neo.util.DelayedTextListener;

import java.util.ArrayList;

public class ItemManagerFragment extends ManagerFragment {

    public RadioButton rbTodos;
    public RadioButton rbComEstq;
    public EditText edtIdItemFilter;


    public ItemManagerFragment() {
        // Set before onCreateView, where ManagerFragment reads id_layout and autoLoadAll.
        this.id_layout = R.layout.item_manager;
        setDaoClass(ItemDao.class);
        this.autoLoadAll = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        edtIdItemFilter = (EditText) v.findViewById(R.id.edtIdItemFilter);

        edtIdItemFilter.addTextChangedListener(new DelayedTextListener(getActivity(), new Runnable() {
            @Override
            public void run() {
                loadAll();
            }
        }));

        rbTodos = (RadioButton) v.findViewById(R.id.rbTodos);
        rbComEstq = (RadioButton) v.findViewById(R.id.rbComEstq);

        // Checked before the listeners are attached, so this default causes no reload.
        rbComEstq.setChecked(true);

        rbTodos.setOnCheckedChangeListener((buttonView, isChecked) -> loadAll());
        rbComEstq.setOnCheckedChangeListener((buttonView, isChecked) -> loadAll());

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        edtFilter.requestFocus();
        edtFilter.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }
        });
        // This first load runs after onCreateView has found every control loadAll reads.
        loadAll();
    }

    /**
     * Overrides ManagerFragment.loadAll with the argument-based getListAdapter, building filter
     * and values in placeholder order just as ItemManagerActivity does.
     */
    @Override
    public void loadAll() {
        String filter = "";
        ArrayList<String> values = new ArrayList();

        values.add("%" + edtFilter.getText().toString() + "%");

        if(edtIdItemFilter.getText().length() > 0) {
            filter += " and (id_item = ? or cd_ref = ?) ";
            values.add(edtIdItemFilter.getText().toString());
            values.add(edtIdItemFilter.getText().toString());
        }

        if(rbComEstq.isChecked()) {
            filter += " and vl_estq > 0 ";
        }

        if (cursorAdapter != null) cursorAdapter.changeCursor(null);
        cursorAdapter = getDao().getListAdapter(filter, values.toArray(new String[]{}));
        listView.setAdapter(cursorAdapter);
    }
}
