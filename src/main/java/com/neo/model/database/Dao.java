/*
 * Base data access for SQLite tables, one subclass per table, all sharing the single connection
 * held by DbHelper. Each instance is bound to a table name, and the key column is derived from
 * that name. Subclasses supply the list query and the columns copied during sync. Incoming
 * records, either JSON items or Firestore documents, are converted to ContentValues, replace the
 * local row that has the same key, and then reach an overridable per-item hook. toJson and toMap
 * do the reverse for outgoing rows.
 */
package com.neo.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.SimpleCursorAdapter;

import com.google.firebase.firestore.DocumentSnapshot;
import com.neo.R;
import com.neo.util.AppConfig;
import com.neo.util.RunnableArgs;
import com.neo.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Dao {
    private String tableName;
    protected Context context;
    protected String TAG = "DAO";
    /**
     * Columns copied by the sync converters, toJson and toMap; stays null unless a subclass calls
     * setSincColumns.
     */
    protected List<String> sincColumns;

    public Dao(String tableName, Context context) {
        this.context = context;
        this.tableName = tableName;
    }

    public Cursor loadAll(String where, String[] filters) {
        return DbHelper.getInstance(context).getDb().query(tableName, null,
                where,
                filters,
                null, null, null);
    }

    public Cursor findById(String id) {
        return DbHelper.getInstance(context).getDb().query(tableName, null,
                getTableName() + "." + getPkFieldName() + " = ?",
                new String[]{id},
                null, null, null);
    }

    public void execSql(String sql, Object[] params) {
        DbHelper.getInstance(context).getDb().execSQL(sql, params);
    }

    /**
     * Copies the first matching row. Integer columns keep an int, and every other type is read
     * with getString. No match gives empty ContentValues, and the cursor is closed in both cases.
     */
    public ContentValues loadById(String id) {
        Cursor cursor = findById(id);
        ContentValues map = new ContentValues();

        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getColumnCount(); i++)
                if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER)
                    map.put(cursor.getColumnName(i), cursor.getInt(i));
                else
                    map.put(cursor.getColumnName(i), cursor.getString(i));
        }
        cursor.close();
        return map;
    }

    public String save(ContentValues values, int mode) {
        return save(values, mode, true);
    }

    // mode 100 = inclusão, 200 = alteração
    public String save(ContentValues values, int mode, boolean autoGeneratePk) {
        // Any mode other than 100 or 200 writes nothing. The returned key is read back from
        // values, so with autoGeneratePk false the caller must already have put the key there.
        SQLiteDatabase db = DbHelper.getInstance(context).getDb();
        if (mode == 100) {
            if (autoGeneratePk) {
                int pk = getNextId();
                values.put(getPkFieldName(), pk);
            }
            db.insert(tableName, null, values);
        } else if (mode == 200) {
            db.update(tableName, values, getPkFieldName() + " = ?", new String[]{values.getAsString(getPkFieldName())});
        }

        return values.getAsString(getPkFieldName());
    }

    public int getNextId() {
        return getNextId("");
    }

    /**
     * Only keys where key % INC_EST == ID_EST are considered, and the next key is their max plus
     * INC_EST. With INC_EST 100 and ID_EST 7, existing keys 107 and 207 give 307. When no key
     * matches, id becomes 7 and the result is 107.
     */
    public int getNextId(String condition) {
        if(condition != "")
            condition += " and ";
        condition += " " + getPkFieldName() + " % " + String.valueOf(AppConfig.INC_EST) + " = " + String.valueOf(AppConfig.ID_EST);
        int id = DbHelper.getInstance(context).getMax(tableName, getPkFieldName(), condition);
        if(id == 0)
            id = AppConfig.ID_EST;
        return id + AppConfig.INC_EST;
    }

    public abstract String getSqlList(String condition);

    /**
     * Swaps tb_ for id_, so tb_emp gives id_emp; subclasses may override this.
     */
    public String getPkFieldName() {
        return tableName.replace("tb_", "id_");
    }

    public String getSincPkFieldName() { return tableName.replace("tb_", "id_");}

    public Cursor loadAll() {
        return loadAll(null, null);
    }

    public String getTableName() {
        return tableName;
    }

    // substitui os caracteres acentuados da coluna pelos sem acento
    public String getIgnoreAccentsColumn(String field) {
        // Lowercases the column and swaps each listed accented letter for its plain one, so 'João'
        // compares as 'joao'. The bound search text must therefore be lowercase and unaccented to
        // match.
        return "replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(lower(" + field + "), 'á','a'), 'ã','a'), 'â','a'), 'é','e'), 'ê','e'), 'í','i'), 'ó','o') ,'õ','o') ,'ô','o'),'ú','u'), 'ç','c')";
    }

    public Cursor getList(String filter, String[] filterValues) {
        return getList(filter, filterValues, 100);
    }

    /**
     * A negative qty adds no limit; the two-argument form uses 100. filterValues must not be null
     * because each value is logged.
     */
    public Cursor getList(String filter, String[] filterValues, int qty) {
        String sql = getSqlList(filter);
        Log.d("sql", sql);
        for(String val : filterValues)
            Log.d("sql-values", val);
        if (qty > -1) {
            sql += " limit " + String.valueOf(qty);
        }
        return DbHelper.getInstance(context).getDb().rawQuery(sql, filterValues);
    }

    /**
     * getSqlList must alias _description1 and _description2, plus the _id column that
     * SimpleCursorAdapter requires, as FormaPagamentoDao does.
     */
    public SimpleCursorAdapter getListAdapter(String where, String[] filterValues) {
        Cursor c = getList(where, filterValues);

        return new SimpleCursorAdapter(context,
                R.layout.default_list,
                c,
                new String[]{"_description1", "_description2"},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
    }

    public SimpleCursorAdapter getListAdapter(String where) {
        // Passes no extra filter and wraps the text in %, so the subclass's single like ?
        // placeholder matches it anywhere in the column.
        return getListAdapter("", new String[]{"%" + where + "%"});
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public int getCount() {
        return getCount("", null);
    }

    /**
     * A non-empty filter lacking the word where gets ' where ' prefixed, so both 'x = ?' and
     * 'where x = ?' work. Returns 0 when no count row is read.
     */
    public int getCount(String filter, String[] filterValues) {
        int q = 0;
        Cursor cursor = DbHelper.getInstance(context).getDb().rawQuery("select count(*) as qtd from "
                        + getTableName() + " "
                        + (!filter.equals("") && !filter.contains("where") ? " where " : "")
                        + filter,
                filterValues);
        if (cursor.moveToFirst()) {
            q = cursor.getInt(0);
        }
        cursor.close();
        return q;
    }

    /**
     * Replaces the local row with the same key by deleting and then inserting; a record that is
     * new locally is simply inserted.
     */
    public void sinc(String id, ContentValues c) {
        DbHelper.getInstance(context).getDb().execSQL("delete from " + getTableName() + " where " + getPkFieldName() + " = ?", new String[]{id});
        DbHelper.getInstance(context).getDb().insert(getTableName(), null, c);
    }

    /**
     * After each item is written, the callback, if given, receives a one-element array holding
     * that item. An exception stops the loop, and earlier items stay written.
     */
    public void sincNeoErpApi(JSONArray items, RunnableArgs<JSONObject, Boolean> onSinc) throws Exception {
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            sincNeoErpApi(item);

            if (onSinc != null) {
                JSONObject[] objs = {item};
                onSinc.run(objs);
            }
        }
    }

    public void sincNeoErpApi(JSONObject item) throws Exception {
        ContentValues c = jsonToDb(item);
        // The key is read from the record under getSincPkFieldName, which subclasses may rename.
        sinc(item.getString(getSincPkFieldName()), c);
        onSincNeoErpApiItem(item);
    }

    public void onSincNeoErpApiItem(JSONObject item) throws Exception {}

    public ContentValues jsonToDb(JSONObject item) throws Exception {
        return Utils.jsonToContentValues(item, getSincColumns());
    }

    public JSONObject toJson(Cursor cursor) throws Exception {
        JSONObject item = Utils.cursorRowToJson(cursor, getSincColumns());
        JSONObject result = new JSONObject();
        result.put("entity", item);
        return result;
    }

    public void sincFirebase(ArrayList<? extends DocumentSnapshot> items) {
        for(DocumentSnapshot i : items) {
            Log.i("SINC ITEM", getTableName() + ": " + i.getId());
            ContentValues c = firebaseDocToDb(i);
            sinc(i.getId(), c);
            onSincFirebaseItem(i);
        }
    }
    public ContentValues firebaseDocToDb(DocumentSnapshot item)
    {
        return Utils.firebaseDocToContentValues(item, getSincColumns());
    }
    public void onSincFirebaseItem(DocumentSnapshot item) {}



    /**
     * Copies only the sync columns, all as strings. dt_hr_sinc_web is today's date as yyyyMMdd
     * followed by nine zeros, 17 characters in all.
     */
    public Map<String, Object> toMap(Cursor cursor) {
        Map<String, Object> result = new HashMap<>();
        int totalColumn = cursor.getColumnCount();
        String dtHr = "";
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        dtHr = f.format(new Date());
        dtHr+= "000000000";
        for( int i=0 ;  i<totalColumn ; i++ )
        {
            if( cursor.getColumnName(i) !=  null && getSincColumns().contains(cursor.getColumnName(i)))
            {
                result.put(cursor.getColumnName(i), cursor.getString(i));
            }
        }
        result.put("dt_hr_sinc_web", dtHr);
        result.put("sinc_org", "M");
        Log.i("toMap", result.toString());
        return result;
    }

    public List<String> getSincColumns() {
        return sincColumns;
    }

    public void setSincColumns(List<String> sincColumns) {
        this.sincColumns = sincColumns;
    }
}
