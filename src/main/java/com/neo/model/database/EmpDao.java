/*
 * Maps tb_emp, whose key is id_emp, syncing only nome and searching by nome with accents ignored.
 * The key arrives as id_part in JSON, or as the document id from Firestore, and both are written
 * into id_emp.
 */
package com.neo.model.database;

import android.content.ContentValues;
import android.content.Context;

import com.google.firebase.firestore.DocumentSnapshot;
import com.neo.util.Utils;

import java.util.Arrays;

import org.json.JSONObject;

public class EmpDao extends Dao {

    public EmpDao(Context context) {
        super("tb_emp", context);

        setSincColumns(Arrays.asList("nome"));
    }

    @Override
    public String getSqlList(String where) {
        // The where argument follows the like test, so it must be empty or start with and.
        return " select * from tb_emp " +
                 " where " +
                 getIgnoreAccentsColumn("nome") + " like ? " +     // consulta
                where +
                " order by nome ";
    }

    @Override
    public String getSincPkFieldName() {return "id_part";}

    @Override
    public ContentValues jsonToDb(JSONObject item) throws Exception {
        ContentValues c = super.jsonToDb(item);
        c.put("id_emp", item.getString("id_part"));
        return c;
    }

    @Override
    public ContentValues firebaseDocToDb(DocumentSnapshot item) {
        ContentValues c = Utils.firebaseDocToContentValues(item, getSincColumns());
        c.put("id_emp", item.getId());
        return c;
    }
}
