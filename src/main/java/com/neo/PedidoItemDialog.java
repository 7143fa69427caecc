package com.neo;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.neo.model.database.PedidoItemDao;
import com.neo.util.AppConfig;
import com.neo.util.TextWatcherAdapter;
import com.neo.util.Utils;
import com.neo.util.extender.NumberFieldExtender;

/**
 * Quantity and unit price of an item chosen in ItemManagerActivity; saving adds it to the working
 * items (id_ped = -1) of the order being edited.
 */
public class PedidoItemDialog extends DialogFragment {

    private String idItem;
    private View parentView;
    private Bundle itemBundle;

    /**
     * parentView holds the Snackbar that confirms the item.
     */
    public static PedidoItemDialog newInstance(String idItem, View parentView) {
        PedidoItemDialog dialog = new PedidoItemDialog();
        dialog.idItem = idItem;
        dialog.parentView = parentView;
        return dialog;
    }

    /**
     * The item's list row; its vl_prc_vnd is the price offered, the promo price when chosen.
     */
    public void setItemBundle(Bundle itemBundle) {
        this.itemBundle = itemBundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_pedido_item, container, false);
        String descr = itemBundle.getString("descr") + " - " + itemBundle.getString("id_und_med");
        ((TextView) v.findViewById(R.id.lblDescr)).setText(descr);

        EditText edtPrcUnt = v.findViewById(R.id.edtPrcUnt);
        NumberFieldExtender qtd = new NumberFieldExtender(v.findViewById(R.id.edtQtd), 2);
        NumberFieldExtender prcUnt = new NumberFieldExtender(edtPrcUnt, 2);
        TextView lblTot = v.findViewById(R.id.lblTot);

        TextWatcherAdapter updateTot = new TextWatcherAdapter() {
            @Override
            public void afterTextChanged2(Editable editable) {
                lblTot.setText(Utils.formatFloat(qtd.getDoubleValue() * prcUnt.getDoubleValue()));
            }
        };
        ((EditText) v.findViewById(R.id.edtQtd)).addTextChangedListener(updateTot);
        edtPrcUnt.addTextChangedListener(updateTot);

        qtd.setValue(1.0);
        // A row with no price for this price table gives "null", read as 0.
        prcUnt.setValue(Utils.strToDouble(String.valueOf(itemBundle.getString("vl_prc_vnd"))));
        edtPrcUnt.setEnabled(AppConfig.EST_CNF__HAB_ALT_PRC_UNT);

        v.findViewById(R.id.btnCancel).setOnClickListener(view -> dismiss());
        v.findViewById(R.id.btnSave).setOnClickListener(view -> {
            ContentValues values = new ContentValues();
            values.put("id_ped", -1);
            values.put("id_item", idItem);
            values.put("id_und_med", itemBundle.getString("id_und_med"));
            values.put("vl_qtd", qtd.getDoubleValue());
            values.put("vl_prc_unt", prcUnt.getDoubleValue());
            values.put("vl_tot", qtd.getDoubleValue() * prcUnt.getDoubleValue());
            new PedidoItemDao(getActivity()).save(values, 100);

            // The item list scrolls back to it when it opens again.
            ItemManagerActivity.ultimoIdItem = idItem;
            Snackbar.make(parentView, "Item adicionado: " + descr, Snackbar.LENGTH_SHORT).show();
            dismiss();
        });
        return v;
    }
}
