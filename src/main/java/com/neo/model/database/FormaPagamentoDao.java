/*
 * Maps tb_fm_pagto with key id_fm_pagto and sets no sync column list. Both converters instead copy
 * only descr, and both take the key from the source field id_op_fnc.
 */
package com.neo.model.database;

import android.content.ContentValues;
import android.content.Context;

import com.google.firebase.firestore.DocumentSnapshot;
import com.neo.util.Utils;

import java.util.Arrays;

import org.json.JSONObject;

public class FormaPagamentoDao extends Dao {

    public FormaPagamentoDao(Context context) {
        super("tb_fm_pagto", context);
    }

    @Override
    public String getSqlList(String where) {
        // Aliases _id, _description1 and _description2 so getListAdapter can bind these rows to
        // its list layout; _description2 is always empty.
        return " select * " +
                " , id_fm_pagto as _id " +
                " , descr as _description1 " +
                " , '' as _description2 " +
                " , descr as _description " +
                " from tb_fm_pagto " +
                " where " +
                getIgnoreAccentsColumn("descr") + " like ? " +     // consulta
                where +
                " order by descr ";
    }

    @Override
    public ContentValues jsonToDb(JSONObject item) throws Exception {
        ContentValues c = Utils.jsonToContentValues(item, Arrays.asList("descr"));
        // Incoming JSON names the key id_op_fnc, and it is stored as id_fm_pagto.
        c.put("id_fm_pagto", item.getString("id_op_fnc"));
        return c;
    }

    @Override
    public String getSincPkFieldName() {return "id_op_fnc";}

    @Override
    public ContentValues firebaseDocToDb(DocumentSnapshot item) {
        ContentValues c = Utils.firebaseDocToContentValues(item, Arrays.asList("descr"));
        c.put("id_fm_pagto", item.getString("id_op_fnc"));
        return c;
    }
}
