/*
 * Fragment version of the generic Dao list. It inflates its layout and finds the list, filter and
 * new button. It hides the button when registerClass is null, reloads on typing, and opens
 * registerClass to edit a clicked row. Register screens are started through the host activity with
 * request code 1000, so the activity receives the reply. loadAll passes the raw search text to the
 * single-argument getListAdapter.
 */
package com.neo;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.neo.model.database.Dao;
import com.neo.util.BaseFragment;
import com.neo.util.DelayedTextListener;

public class ManagerFragment extends BaseFragment {

    public CursorAdapter cursorAdapter;
    public EditText edtFilter;
    public ListView listView;
    public FloatingActionButton btnNew;
    public Class<?> registerClass = null;
    public int id_layout = 0;
    public boolean autoLoadAll = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 0 selects the default fragment_manager layout. A subclass sets id_layout in its
        // constructor to replace it.
        if(this.id_layout == 0) {
            this.id_layout = R.layout.fragment_manager;
        }

        View v = inflater.inflate(this.id_layout, container, false);

        listView = (ListView) v.findViewById(R.id.listView);
        edtFilter = (EditText) v.findViewById(R.id.edtFilter);
        btnNew = (FloatingActionButton) v.findViewById(R.id.btnNew);

        // Without a registerClass there is nothing to open, so the new button is hidden. Row
        // clicks then do nothing either.
        if(this.registerClass == null)
            btnNew.setVisibility(View.GONE);
        else
            btnNew.setOnClickListener((view) -> {
                newItem();
            });

        edtFilter.addTextChangedListener(new DelayedTextListener(getActivity(), new Runnable() {
            @Override
            public void run() {
                loadAll();
            }
        }));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long rowId) {
                Cursor cur = (Cursor) adapter.getItemAtPosition(position);
                // The cursor is moved explicitly before reading. The primary key column is found
                // by the name from getPkFieldName, and a missing column throws.
                cur.moveToPosition(position);
                String id = cur.getString(cur.getColumnIndexOrThrow(getDao().getPkFieldName()));
                if(registerClass != null) {
                    editItem(id);
                }
            }
        });

        edtFilter.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }
        });

        listView.setBackgroundResource(R.color.colorCustomList);
        listView.setDividerHeight(0);
        v.setBackgroundResource(R.color.colorCustomList);

        // This load runs inside onCreateView, before any subclass has found its own views. That is
        // why ItemManagerFragment turns it off.
        if(this.autoLoadAll)
            loadAll();

        return v;
    }

    public void newItem() {
        // getView() is non-null only after onCreateView has returned. The activity is used to
        // start the editor, so its onActivityResult receives request code 1000.
        Intent i = new Intent(getView().getContext(), registerClass);
        i.putExtra("REGISTER_MODE", 100);
        getActivity().startActivityForResult(i, 1000);
    }

    public void editItem(String id) {
            Intent i = new Intent(getView().getContext(), registerClass);
            i.putExtra("REGISTER_MODE", 200);
            i.putExtra("REGISTER_EDIT_ID", id);
            getActivity().startActivityForResult(i, 1000);
    }

    public void loadAll() {
        Dao dao = getDao();
        if (cursorAdapter != null) cursorAdapter.changeCursor(null);
        // Unlike ManagerActivity, this passes the raw text with no "%" wrapping and no
        // customFilter.
        cursorAdapter = dao.getListAdapter(edtFilter.getText().toString());
        listView.setAdapter(cursorAdapter);
    }
}
