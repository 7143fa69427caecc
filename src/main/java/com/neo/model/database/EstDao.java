/*
 * Maps tb_est with key id_est, syncing id_est, descr and seq_inc and searching by descr with
 * accents ignored.
 */
package com.neo.model.database;

import android.content.Context;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.Arrays;

public class EstDao extends Dao {

    public EstDao(Context context) {
        super("tb_est", context);

        setSincColumns(Arrays.asList("id_est", "descr", "seq_inc"));
    }

    @Override
    public String getSqlList(String where) {
        return " select * from tb_est " +
                " where " +
                getIgnoreAccentsColumn("descr") + " like ? " +     // consulta
                where +
                " order by descr ";
    }

    @Override
    public void sincFirebase(ArrayList<? extends DocumentSnapshot> items) {
        // A Firestore sync replaces the whole table, so rows missing from the incoming list are
        // removed.
        DbHelper.getInstance(context).getDb().execSQL("delete from " + getTableName());
        super.sincFirebase(items);
    }
}
