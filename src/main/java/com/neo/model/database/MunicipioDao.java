/*
 * Lists municipalities for selection by accent-insensitive name, exposing _id and description
 * aliases built from name and state.
 */
package com.neo.model.database;

import android.content.Context;

import java.util.Arrays;

public class MunicipioDao extends Dao
{
    public MunicipioDao(Context context) {
        super("tb_munic", context);
        setSincColumns(Arrays.asList("id_munic", "descr", "id_uf"));
    }

    /**
     * The ? takes the name pattern; the appended filter needs a leading "and".
     */
    @Override public String getSqlList(String filter){
        return " select *, " +
                "     id_munic as _id, " +
                "     descr as _description1, " +
                "     id_uf as _description2, " +
                "     descr || ' - ' || id_uf as _description " +
                " from " + this.getTableName() + " " +
                " where  " + this.getIgnoreAccentsColumn("descr") + " like ? " +
                filter +
                " order by descr ";
    }
}
