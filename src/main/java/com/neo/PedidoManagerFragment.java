/*
 * Lists orders filtered by a free-text pattern, a date range and a situation, rebuilding the list
 * and its count and value-total labels on every filter change. loadAll replaces the shared
 * cursorAdapter each time, and enviarPedidos reads that adapter's cursor and checked map. For each
 * checked row, enviarPedidos sets sit_sinc to "E" and stamps the change time in tb_ped. It then
 * starts SincActivity with request code 1001, and onActivityResult reloads the list when that code
 * comes back.
 */
package com.neo;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.neo.model.database.DbHelper;
import com.neo.model.database.PedidoDao;
import com.neo.util.TextWatcherAdapter;
import com.neo.util.Utils;
import com.neo.util.extender.DateFieldExtender;
import com.neo.util.extender.SelectFieldExtender;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class PedidoManagerFragment extends ManagerFragment {
    private static String TAG = "Neo_PedidoManager";
    public DateFieldExtender dtIExt;
    public DateFieldExtender dtFExt;
    public SelectFieldExtender sitExt;
    public ListView listView;
    public TextView lblTotPed;
    public TextView lblQtdPed;

    /**
     * autoLoadAll is switched off; the first load happens at the end of onActivityCreated, after
     * the filter extenders that loadAll reads exist.
     */
    public PedidoManagerFragment() {
        super();
        setDaoClass(PedidoDao.class);
        registerClass = PedidoRegisterActivity.class;
        id_layout = R.layout.pedido_manager;
        autoLoadAll = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        listView = (ListView) v.findViewById(R.id.listView);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Extenders are created here rather than in onCreateView because they are built against
        // the host activity.
        dtIExt = new DateFieldExtender(R.id.edtDtI, (BaseActivity) getActivity());
        dtFExt = new DateFieldExtender(R.id.edtDtF, (BaseActivity) getActivity());
        sitExt = new SelectFieldExtender(R.id.edtSit, (BaseActivity) getActivity(), PedidoDao.SIT_SINC_PED_FILTER, PedidoDao.SIT_SINC_PED_VAL_FILTER);
        lblTotPed = (TextView) getActivity().findViewById(R.id.lblTotPed);
        lblQtdPed = (TextView) getActivity().findViewById(R.id.lblQtdPed);

        // Both dates start as today, so the first list shows only today's orders. The listeners
        // are attached after these calls, so setting the dates here does not trigger a reload.
        dtIExt.setValue(new Date());
        dtFExt.setValue(new Date());

        ((EditText) getActivity().findViewById(R.id.edtDtI)).addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged2(Editable editable) {
                loadAll();
            }
        });

        ((EditText) getActivity().findViewById(R.id.edtDtF)).addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged2(Editable editable) {
                loadAll();
            }
        });

        Spinner edtSit = (Spinner) getActivity().findViewById(R.id.edtSit);
        edtSit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                loadAll();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                loadAll();
            }
        });
        // Selects the last situation entry; the listener above then reloads with that situation as
        // the filter.
        edtSit.setSelection(edtSit.getAdapter().getCount() - 1);

        edtFilter.requestFocus();
        edtFilter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Whenever the text filter gains focus, the window is told to keep the soft
                // keyboard hidden.
                if (b) {
                    getActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN | LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }
        });

        loadAll();
    }

    /**
     * Updates only rows that are in the current cursor and whose _id maps to true in the adapter's
     * checked map. Closes that cursor, reloads, and always returns true.
     */
    public boolean enviarPedidos() {
        Cursor c = ((PedidoDao.PedidoAdapter) listView.getAdapter()).getCursor();
        Map<String, Boolean> checkedList = ((PedidoDao.PedidoAdapter) listView.getAdapter()).getCheckedList();
        String id;
        String sql;

        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            id = c.getString(c.getColumnIndexOrThrow("_id"));
            if (id != null && checkedList.containsKey(id) && checkedList.get(id) == true) {
                sql = " update tb_ped set " +
                        "      sit_sinc = ?," +
                        "      dt_hr_ult_alt = ? " +
                        " where id_ped = ?";

                // Parameters are bound in order: "E" to sit_sinc, the current timestamp to
                // dt_hr_ult_alt, and the row id to id_ped.
                DbHelper.getInstance(getActivity()).getDb().execSQL(sql, new String[]{"E", Utils.dateTimeToSql(new Date()), id});
            }
        }

        c.close();

        // The list is rebuilt after the cursor is closed, so it no longer uses that cursor and
        // shows the new situations.
        loadAll();

        Intent myIntent = new Intent(getActivity(), SincActivity.class);
        myIntent.putExtra("ENVIAR", 1);
        startActivityForResult(myIntent, 1001);

        return true;
    }

    /**
     * Reloads when the send started by enviarPedidos returns, so the rows show their new
     * situation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            loadAll();
        }
    }

    /**
     * values must follow the order of the ? placeholders: the text pattern first, then the two
     * dates, then the situation. Example: text "ab", both dates set and situation "P" give filter
     * " and tb_ped.dt_ped between ? and ?  and tb_ped.sit_sinc = ? " and values ["%ab%", dtI, dtF,
     * "P"].
     */
    @Override
    public void loadAll() {
        String filter = "";
        ArrayList<String> values = new ArrayList<>();
        double tot = 0;

        values.add("%" + edtFilter.getText().toString() + "%");
        if (dtIExt.getValue() != "" && dtFExt.getValue() != "") {
            filter += " and tb_ped.dt_ped between ? and ? ";
            values.add(dtIExt.getValue());
            values.add(dtFExt.getValue());
        }
        if (sitExt.getValue() != "") {
            filter += " and tb_ped.sit_sinc = ? ";
            values.add(sitExt.getValue());
        }

        // changeCursor(null) closes the previous adapter's cursor before a new adapter replaces
        // it.
        if (cursorAdapter != null) cursorAdapter.changeCursor(null);
        cursorAdapter = getDao().getListAdapter(filter, values.toArray(new String[0]));
        listView.setAdapter(cursorAdapter);

        Cursor c = cursorAdapter.getCursor();
        // Sums vl_tot over every row the new cursor returns. The quantity label is the row count.
        if (c.getCount() > 0) {
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                tot += Utils.cursorDouble(c, "vl_tot");
            }
        }
        lblQtdPed.setText(String.valueOf(c.getCount()));

        // "%,.2f" uses the default locale. For example, a total of 1234.5 shows as "1,234.50" in
        // an English locale.
        lblTotPed.setText(String.format("%,.2f", tot));
    }
}
