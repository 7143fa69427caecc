/*
 * Maps tb_est_cnf, where each row stores a val for one pair of id_est and id_cnf; id_cnf serves as
 * the key.
 */
package com.neo.model.database;

import android.content.ContentValues;
import android.content.Context;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.Arrays;

public class EstCnfDao extends Dao {
    public EstCnfDao(Context context) {
        super("tb_est_cnf", context);

        setSincColumns(Arrays.asList("id_est", "id_cnf", "val"));
    }

    @Override
    public String getSqlList(String filter) {
        // 1 = 1 lets the filter be empty or start with and.
        return " select * from tb_est_cnf " +
                " where 1 = 1 " +
                filter +
                " order by id_cnf ";
    }

    @Override
    public String getPkFieldName() {
        return "id_cnf";
    }

    @Override
    public String getSincPkFieldName() {
        return getPkFieldName();
    }

    @Override
    public void sinc(String id, ContentValues c) {
        // Rows are unique per pair, so the delete matches id_est from the record together with
        // id_cnf from the key, leaving other pairs with the same id_cnf alone.
        DbHelper.getInstance(context).getDb()
                .execSQL("delete from " + getTableName() + " where " +
                                "id_est = ? and id_cnf = ?",
                        new String[]{c.getAsString("id_est"), id});
        DbHelper.getInstance(context).getDb().insert(getTableName(), null, c);
    }

    @Override
    public void sincFirebase(ArrayList<? extends DocumentSnapshot> items) {
        // Empties the table first, so the Firestore documents replace the whole local content
        // rather than merging into it.
        DbHelper.getInstance(context).getDb().execSQL("delete from " + getTableName());
        super.sincFirebase(items);
    }
}
