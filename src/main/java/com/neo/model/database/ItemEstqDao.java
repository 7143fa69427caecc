/*
 * Stores stock quantities per item, company, deposit and grid. Sync replaces the row with the same
 * four-part key, because id_item alone, reported as the primary key, is not unique.
 */
package com.neo.model.database;

import android.content.ContentValues;
import android.content.Context;

import java.util.Arrays;

public class ItemEstqDao extends Dao
{
    public ItemEstqDao(Context context) {
        super("tb_item_estq", context);
        setSincColumns(Arrays.asList("id_item", "id_emp", "id_dep", "id_grd_estq", "vl_estq"));
    }

    /**
     * The raw filter must start with "and"; rows come ordered by grid.
     */
    @Override public String getSqlList(String filter){
        return " select * from " + this.getTableName() + " " +
               " where 1 = 1 " +
                filter +
                " order by id_grd_estq ";
    }

    @Override
    public String getPkFieldName() {
        return "id_item";
    }

    @Override
    public String getSincPkFieldName() {
        return this.getPkFieldName();
    }

    /**
     * Delete-then-insert on the full key acts as an upsert, so an id shared by several grid rows
     * does not overwrite the others.
     */
    @Override
    public void sinc(String id, ContentValues c) {

        DbHelper.getInstance(context).getDb().execSQL("delete from " + this.getTableName() + " " +
                "where id_item = ? and id_emp = ? and id_dep = ? and id_grd_estq = ?",
                new String [] { c.getAsString("id_item"), c.getAsString("id_emp"),
                        c.getAsString("id_dep"), c.getAsString("id_grd_estq") });

        DbHelper.getInstance(context).getDb().insert(this.getTableName(), null, c);
    }
}
