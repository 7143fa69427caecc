package com.neo;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import com.neo.model.database.DbHelper;
import com.neo.util.AppConfig;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Shared set-up: each test gets a new database and the default settings, which the app keeps in
 * static fields for the life of its process.
 */
public abstract class AppTest {

    @Before
    public void resetApp() throws Exception {
        setStatic(DbHelper.class, "dbHelper", null);
        setStatic(DbHelper.class, "db", null);
        AppConfig.NEO_ERP_API_KEY = "";
        AppConfig.NEO_ERP_API_ID_EMP = 0;
        AppConfig.ID_EST = 2;
        AppConfig.INC_EST = 100;
        AppConfig.PRIM_ID_CLI = 102;
        AppConfig.PRIM_ID_PED = 102;
        AppConfig.ID_PT_PRC = 0;
        AppConfig.ID_DEP = 0;
        AppConfig.EST_CNF__HAB_ALT_PRC_UNT = false;
        AppConfig.EST_CNF__MOB__ITEM_UND_PAD = false;
        ItemManagerActivity.ultimoIdItem = "";
    }

    @After
    public void closeDb() {
        DbHelper.getInstance(null).close();
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * The database, created from the asset scripts on the given activity as the app does.
     */
    static SQLiteDatabase db(Activity activity) {
        return DbHelper.getInstance(activity).getDb();
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }
}
