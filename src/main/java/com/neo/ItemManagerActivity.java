/*
 * Item search screen built on ManagerActivity, with two filters added to the text search: an exact
 * id or reference field, and a choice between all items and items with stock. loadAll rebuilds an
 * SQL fragment and its positional arguments from the three controls each time one of them changes.
 * Selecting an item can first offer the promotional price, then opens PedidoItemDialog with the
 * row bundle. onItemSelected returns false, so the base class never sets a result or finishes on a
 * click; leaving through back returns RESULT_OK instead.
 */
package com.neo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;

import com.neo.model.database.ItemDao;
import com.neo.util.DelayedTextListener;
import com.neo.util.Message;
import com.neo.util.Utils;

import java.util.ArrayList;

public class ItemManagerActivity extends ManagerActivity {

    public RadioButton rbTodos;
    public RadioButton rbComEstq;
    public EditText edtIdItemFilter;

    /**
     * Static, so it is shared by every instance for as long as the process lives. When it is
     * non-empty, onCreate scrolls to the row whose id_item matches it.
     */
    public static String ultimoIdItem = "";

    /**
     * These fields are read by ManagerActivity.onCreate, so they must be set here. autoLoadAll is
     * false because this loadAll reads edtIdItemFilter and rbComEstq, which are still null while
     * the base onCreate runs.
     */
    public ItemManagerActivity() {
        setDaoClass(ItemDao.class);
        this.id_layout = R.layout.activity_item_manager;
        this.autoLoadAll = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        edtIdItemFilter = (EditText) findViewById(R.id.edtIdItemFilter);

        edtIdItemFilter.addTextChangedListener(new DelayedTextListener(this, new Runnable() {
            @Override
            public void run() {
                loadAll();
            }
        }));

        rbTodos = (RadioButton) findViewById(R.id.rbTodos);
        rbComEstq = (RadioButton) findViewById(R.id.rbComEstq);

        // The default is set before the listeners are attached, so it does not trigger a reload.
        rbComEstq.setChecked(true);

        rbTodos.setOnCheckedChangeListener((buttonView, isChecked) -> loadAll());
        rbComEstq.setOnCheckedChangeListener((buttonView, isChecked) -> loadAll());

        edtFilter.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }
        });

        edtFilter.requestFocus();

        // This is the first load, because autoLoadAll is false. It runs only after every control
        // used by loadAll has been found.
        loadAll();

        // pos stays -1 when no item is remembered, and only a non-negative position scrolls the
        // list.
        int pos = -1;
        if(!ultimoIdItem.isEmpty()) {
            pos = Utils.getItemPosition(cursorAdapter.getCursor(), "id_item", ultimoIdItem);
        }

        if(pos > -1) {
            listView.smoothScrollToPosition(pos);
        }
    }

    @Override
    public void loadAll() {
        // Each clause starts with " and " so it can be appended to the DAO's own condition, and
        // the values must follow placeholder order. Example: text "abc", id "10" and stock only
        // give " and (id_item = ? or cd_ref = ?)  and vl_estq > 0 " with ["%abc%", "10", "10"].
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

        // CursorAdapter.changeCursor closes the previous cursor before a new adapter replaces it.
        // Unlike the base loadAll, customFilter is not included here.
        if (cursorAdapter != null) cursorAdapter.changeCursor(null);
        cursorAdapter = getDao().getListAdapter(filter, values.toArray(new String[]{}));
        listView.setAdapter(cursorAdapter);
    }

    @Override
    public boolean onItemSelected(String id, Bundle bundle) {
        super.onItemSelected(id, bundle);
        // When "promo" is "1", the user chooses the price first. "Sim" copies vl_prc_vnd_promo
        // over vl_prc_vnd in the bundle, and "Não" keeps the bundle as it is.
        if(bundle.getString("promo") != null && bundle.getString("promo").equals("1")) {
            Message.show(this, "Deseja usar o preço em promoção?", () -> {
                bundle.putString("vl_prc_vnd", bundle.getString("vl_prc_vnd_promo"));
                showPedidoItemDialog(id, bundle);
            }, () -> {
                showPedidoItemDialog(id, bundle);
            }, "Sim", "Não");
        } else {
            showPedidoItemDialog(id, bundle);
        }
        // Returning false stops ManagerActivity from setting a result and finishing, so the screen
        // stays open for more items.
        return false;
    }

    public void showPedidoItemDialog(String id, Bundle bundle) {
        PedidoItemDialog d = PedidoItemDialog.newInstance(
                id,
                getWindow().getDecorView()
        );
        d.setItemBundle(bundle);
        d.show(getSupportFragmentManager(), "pedido_item");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed() finishes the activity. It is RESULT_OK
        // with "ADD_ITEM" no matter whether anything was added.
        Intent i = new Intent();
        i.putExtra("ADD_ITEM", "ADD_ITEM");
        setResult(RESULT_OK, i);
        super.onBackPressed();
        Log.d("APP", "HOME PRESSED");
    }
}
