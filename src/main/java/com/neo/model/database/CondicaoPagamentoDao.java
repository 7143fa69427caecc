/*
 * Maps the tb_cond_pagto payment-terms table, syncing its four listed columns and listing rows by
 * accent-insensitive description search.
 */
package com.neo.model.database;

import android.content.Context;

import java.util.Arrays;

public class CondicaoPagamentoDao extends Dao {

    public CondicaoPagamentoDao(Context context) {
        super("tb_cond_pagto", context);
        setSincColumns(Arrays.asList(
                "id_cond_pagto",
                "descr",
                "vl_desc",
                "vl_acr"
        ));
    }

    @Override
    public String getSqlList(String filter) {
        // The description fills _description, _description1 and the order; _description2 is blank.
        // filter is appended after the single "like ?" placeholder.
        return " select *," +
                "     id_cond_pagto as _id," +
                "     descr as _description1," +
                "     '' as _description2," +
                "     descr as _description" +
                " from tb_cond_pagto " +
                " where  " + getIgnoreAccentsColumn("descr") + " like ? " + filter +
                " order by descr ";
    }

}
