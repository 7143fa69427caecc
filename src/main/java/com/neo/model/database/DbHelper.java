/*
 * Opens and versions the app's single SQLite database from SQL scripts kept in the app assets. A
 * new database runs create-database.sql and then each numbered script up to DB_VERSION. An
 * existing database runs only the scripts above its stored version. One helper and one writable
 * connection are held in static fields and shared through getInstance and getDb, and close
 * releases both.
 */
package com.neo.model.database;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.neo.util.Message;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DbHelper extends SQLiteOpenHelper {

    // DATABASE INFORMATION
    static final private String DB_NAME = "db_neo";
    /**
     * Raising this makes the next open run every script above the stored version.
     * AssetManager.open throws for a missing asset, which aborts the upgrade, so each number needs
     * its own script.
     */
    static final private int DB_VERSION = 20;

    private final Context context;

    private static DbHelper dbHelper = null;
    private static SQLiteDatabase db = null;

    public DbHelper(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
        this.context = ctx;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        InputStream is = null;
        BufferedReader reader = null;
        try {
            AssetManager am = context.getAssets();
            is = am.open("create-database.sql");
            reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder out = new StringBuilder();
            String line;
            // Lines are joined with nothing between them, and the text is then cut at each
            // semicolon. Each statement must end with ';', and a statement spread over several
            // lines needs spaces at its line ends.
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }
            String ret = out.toString();
            String[] sqlArray = ret.split(";");
            for (String s : sqlArray) {
                Log.d(null, s);
                db.execSQL(s);
            }
            // The create script stands for version 9. The scripts after it bring a fresh database
            // up to DB_VERSION.
            onUpgrade(db, 9, DB_VERSION);
            Log.d("DB", "Banco de dados criado com sucesso");
            Message.show(context, "Banco de dados criado com sucesso");

        } catch (Exception e) {
            Log.e("DB", "Erro", e);
            Message.show(context, e.getMessage());
            // Failing here rolls the creation back, so it is tried again on the next open.
            throw new RuntimeException(e);

        } finally {
            try {
                if (is != null)
                    is.close();
                if (reader != null)
                    reader.close();
            } catch (Exception e) {
                Log.e("DB", "Erro", e);
                Message.show(context, e.getMessage());
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int old, int novo) {
        InputStream is = null;
        BufferedReader reader = null;
        try {
            AssetManager am = context.getAssets();
            // executa em ordem os scripts script-000010.sql ... até a versão nova
            for (int version = old + 1; version <= novo; version++) {
                // "%6s" left-pads with spaces, which become zeros: version 20 gives
                // script-000020.sql.
                String script = "script-" + String.format("%6s", String.valueOf(version)).replace(' ', '0') + ".sql";
                is = am.open(script);
                if (is != null) {
                    reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder out = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        out.append(line);
                    }
                    String ret = out.toString();
                    String[] sqlArray = ret.split(";");
                    for (String s : sqlArray) {
                        Log.d(null, s);
                        db.execSQL(s);
                    }
                    Log.d("DB", "Script executado " + script);
                    reader.close();
                }
            }
            Message.show(context, "Banco de dados atualizado com sucesso");
        } catch (Exception e) {
            Log.e("DB", "Erro", e);
            Message.show(context, e.getMessage());
            // Failing here rolls the upgrade back and keeps the old version, so every script runs
            // again on the next open.
            throw new RuntimeException(e);
        } finally {
            try {
                if (is != null)
                    is.close();
                if (reader != null)
                    reader.close();
            } catch (Exception e) {
                Log.e("DB", "Erro", e);
                Message.show(context, e.getMessage());
            }
        }
    }

    public int getMax(String tableName, String fieldName, String where)
    {
        SQLiteDatabase db = getReadableDatabase();
        // ' where ' is added only when the condition is non-empty and lacks the word where in any
        // letter case; a null condition adds nothing.
        String sql = "select max(" + fieldName + ")  from " + tableName + " " + ((where != null && !where.isEmpty() && !where.toLowerCase().contains("where")) ? " where " : "") + (where != null ? where : "");
        Log.d("sql", sql);
        Cursor c = db.rawQuery(sql, null);
        int id = 0;
        // max() yields one row, and the value of the last row read is kept. Callers treat 0 as no
        // match.
        if (c.moveToFirst()) {
            do {
                id = c.getInt(0);
            } while (c.moveToNext());
        }
        c.close();
        return id;
    }

    /**
     * Lazily creates the one shared helper. The context from the first call is kept for asset
     * access and messages, and later contexts are ignored.
     */
    public static DbHelper getInstance(Context ctx) {
        if (dbHelper == null) {
            dbHelper = new DbHelper(ctx);
        }

        return dbHelper;
    }

    public SQLiteDatabase getDb() {

        // Reuses the cached writable connection and opens a new one once it has been closed.
        if (db == null || !db.isOpen()) {
            db = this.getWritableDatabase();
        }

        return db;
    }

    @Override
    public void close() {
        // Dropping the cached connection makes the next getDb open a fresh one.
        super.close();

        if (db != null) {
            db.close();
            db = null;
        }

    }
}
