/*
 * Holds process-wide static settings for the record selected by ID_EST and refreshes them from the
 * local database. updateEstCnf reads that record's row first to set INC_EST, then fills the other
 * fields through getCnf_int and getCnf_bool, which both go through getCnf. ID_EST must be set
 * before any of these calls, because every lookup filters on it.
 */
package com.neo.util;

import android.content.Context;
import android.database.Cursor;

import com.neo.model.database.EstCnfDao;
import com.neo.model.database.EstDao;

public class AppConfig {

    public static String NEO_ERP_API_KEY = "";
    public static Integer NEO_ERP_API_ID_EMP = 0;
    public static int ID_EST = 2;
    @Deprecated
    public static String CPF_CNPJ_EMP = "";
    @Deprecated
    public static String USUARIO_EMP = "";
    @Deprecated
    public static String SENHA_EMP = "";
    @Deprecated
    public static String FIREBASE_PROJ_ID = "";
    @Deprecated
    public static String FIREBASE_API_KEY = "";
    @Deprecated
    public static String SENHA = "";
    public static int INC_EST = 100;
    public static int PRIM_ID_CLI = 102;
    public static int PRIM_ID_PED = 102;
    public static int ID_PT_PRC = 0;
    public static Integer ID_DEP = 0;
    public static String ID_GRD_ESTQ = "";
    public static boolean EST_CNF__HAB_ALT_PRC_UNT = false;
    public static boolean EST_CNF__MOB__ITEM_UND_PAD = false;
    public static void updateEstCnf(Context context){

        //atualiza dados do est_cnf
        EstDao estDao = new EstDao(context);
        String where = " and id_est = ?";
        Cursor estCurs = estDao.getList(where,new String[] {"%", String.valueOf(ID_EST)});
        // When no row matches, every field keeps its current value.
        if (estCurs.moveToFirst()) {
            // If the column is absent, INC_EST keeps its previous value, 100 by default.
            if (estCurs.getColumnIndex("seq_inc") >= 0)
                INC_EST = Integer.valueOf(Utils.cursorValue(estCurs, "seq_inc"));

            // INC_EST must be updated before these two sums. Example: a stored value of 5 with
            // INC_EST 100 gives 105, and a missing value gives 0 + 100 = 100.
            PRIM_ID_CLI = AppConfig.getCnf_int(context, "19003") + INC_EST;
            PRIM_ID_PED = AppConfig.getCnf_int(context, "19004") + INC_EST;
            ID_PT_PRC = AppConfig.getCnf_int(context, "19006");
            // A stored -1 is treated the same as no value.
            if (ID_PT_PRC == -1) {
                ID_PT_PRC = 0;
            }
            EST_CNF__HAB_ALT_PRC_UNT = AppConfig.getCnf_bool(context, "19002");
            EST_CNF__MOB__ITEM_UND_PAD = AppConfig.getCnf_bool(context, "19007");
            ID_DEP = AppConfig.getCnf_int(context, "9006");
        }
        estCurs.close();
    }

    /**
     * Returns the "val" column of the first matching row, or "" when no row matches or the column
     * is SQL NULL or empty.
     */
    public static String getCnf(Context context, String id) {
        EstCnfDao estCnfDao = new EstCnfDao(context);
        String where = " and id_est = ? and id_cnf = ? ";
        Cursor estCnfCursor = estCnfDao.getList(where, new String[]{String.valueOf(AppConfig.ID_EST), id});
        String val = "";
        if (estCnfCursor.moveToFirst()) val = Utils.cursorValue(estCnfCursor, "val");
        estCnfCursor.close();
        return val;
    }

    public static boolean getCnf_bool(Context context, String id) {
        String val = AppConfig.getCnf(context, id);
        // Case-insensitive, so "TRUE" counts, while "" and any other text give false.
        return val.toLowerCase().equals("true");
    }

    public static int getCnf_int(Context context, String id) {
        String val = AppConfig.getCnf(context, id);
        // A missing value gives 0, while non-numeric text makes Integer.valueOf throw
        // NumberFormatException.
        if (val.isEmpty()) return 0;
        return Integer.valueOf(val);
    }

}
