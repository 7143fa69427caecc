package com.neo;

import android.os.Bundle;
import android.text.Editable;
import android.widget.EditText;

import com.neo.model.database.PedidoItemDao;
import com.neo.util.BaseFragment;
import com.neo.util.TextWatcherAdapter;
import com.neo.util.extender.FieldExtenderMap;
import com.neo.util.extender.NumberFieldExtender;

/**
 * Payment tab of the order form: client, payment condition and form, date, discount and totals.
 * The views are set by PedidoRegisterActivity.initMapping.
 */
public class PedidoRegisterPagtoFragment extends BaseFragment {

    public EditText edtVlSubTotal;
    public EditText edtVlDescPerc;
    public EditText edtVlDesc;
    public EditText edtVlTotPed;

    public PedidoRegisterPagtoFragment() {
        layoutId = R.layout.fragment_pedido_register_pagto;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setUpForm();
    }

    /**
     * Each tab calls it once its view exists; the form is built when both do. An edited order's
     * items are first copied into working rows.
     */
    public void setUpForm() {
        PedidoRegisterActivity activity = (PedidoRegisterActivity) masterActivity;
        if (getRootView() == null || activity.itemFragment.getRootView() == null) return;

        if (activity.getIntent().getIntExtra("REGISTER_MODE", 100) == 200) {
            new PedidoItemDao(activity).loadTemp(activity.getIntent().getStringExtra("REGISTER_EDIT_ID"));
        }
        activity.setUpForm();

        edtVlDescPerc.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged2(Editable editable) {
                activity.updateTotPed();
            }
        });

        activity.itemFragment.getAll();
        activity.updateSubTotPed();
    }

    /**
     * Sets the discount from its percentage of the subtotal, e.g. 10 % of 200.00 gives 20.00.
     */
    public void calcDesc() {
        FieldExtenderMap fields = ((BaseActivity) masterActivity).getFieldExtenderMap();
        Double subTot = ((NumberFieldExtender) fields.get(R.id.edtVlSubTot)).getDoubleValue();
        Double descPerc = ((NumberFieldExtender) fields.get(R.id.edtVlDescPerc)).getDoubleValue();
        ((NumberFieldExtender) fields.get(R.id.edtVlDesc)).setValue(subTot * descPerc / 100);
    }
}
