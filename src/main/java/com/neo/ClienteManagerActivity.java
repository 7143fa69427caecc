package com.neo;

import android.os.Bundle;

import com.neo.model.database.ClienteDao;
import com.neo.util.Message;

public class ClienteManagerActivity extends ManagerActivity {

    public ClienteManagerActivity() {
        registerClass = ClienteRegisterActivity.class;
        setDaoClass(ClienteDao.class);
    }

    @Override
    public boolean onItemSelected(String id, Bundle bundle) {
        // "sit" must be present in the bundle.
        String sit = bundle.getString("sit");
        String msg = "";
        if (sit.contains("[B]")) {
            msg = "Cliente Bloqueado";
        } else if (sit.contains("[I]")) {
            msg = "Cliente Inativo";
        }
        Message.show(this, msg);
        // Accepted only when active and not blocked.
        return (sit.contains("[A]") && !sit.contains("[B]"));
    }
}
