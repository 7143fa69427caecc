package com.neo;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.neo.model.database.DbHelper;
import com.neo.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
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

    /**
     * A plain activity to create the database on before a screen under test opens.
     */
    static SQLiteDatabase db() {
        return db(Robolectric.buildActivity(Activity.class).setup().get());
    }

    static void exec(SQLiteDatabase db, String... statements) {
        for (String sql : statements) db.execSQL(sql);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The row the list shows at position, laid out as the user sees it.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static long count(SQLiteDatabase db, String table, String where) {
        return DatabaseUtils.queryNumEntries(db, table, where);
    }

    /**
     * Opens the activity that the screen started for a result, as Android would.
     */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent started = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /**
     * Hands the result of a finished activity back to the screen that started it.
     */
    static void returnResult(Activity from, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent,
                shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }
}
