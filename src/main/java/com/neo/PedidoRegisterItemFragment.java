package com.neo;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.neo.model.database.PedidoItemDao;
import com.neo.util.BaseFragment;
import com.neo.util.Message;

/**
 * Items tab of the order form: the working items (id_ped = -1) of the order being edited.
 */
public class PedidoRegisterItemFragment extends BaseFragment {

    public ListView listView;

    public PedidoRegisterItemFragment() {
        layoutId = R.layout.fragment_pedido_register_item;
        setDaoClass(PedidoItemDao.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        listView = v.findViewById(R.id.listView);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PedidoRegisterActivity activity = (PedidoRegisterActivity) masterActivity;

        // Started from the activity, whose onActivityResult reloads the items on this request code.
        getRootView().findViewById(R.id.btnAddItem).setOnClickListener(view -> {
            Intent i = new Intent(activity, ItemManagerActivity.class);
            i.putExtra(ManagerActivity.MANAGER_MODE, ManagerActivity.MANAGER_MODE_FIND);
            activity.startActivityForResult(i, ManagerActivity.MANAGER_MODE_FIND);
        });

        // The row id is the item's id_ped_item.
        listView.setOnItemClickListener((adapter, view, position, idPedItem) ->
                Message.show(activity, "Deseja remover o item?", () -> {
                    ((PedidoItemDao) getDao()).delete(String.valueOf(idPedItem));
                    getAll();
                    activity.updateSubTotPed();
                }));

        activity.pagtoFragment.setUpForm();
    }

    public void getAll() {
        listView.setAdapter(getDao().getListAdapter(" and tb_ped_item.id_ped = -1 ", new String[]{"%"}));
    }
}
