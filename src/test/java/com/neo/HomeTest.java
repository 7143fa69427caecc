/*
 * Robolectric tests of the launcher activity and of opening db_neo. Home must create thirteen tb_
 * tables, show the orders fragment first and send each menu action to its own screen. If the
 * create or upgrade script fails, the database must keep its earlier version; the second test sets
 * up that database by hand through a plain Activity before calling db(a).
 */
package com.neo;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.neo.model.database.DbHelper;
import com.neo.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

    @Test
    public void launcherOpensHomeWithDatabaseAndLeadsToEveryScreen() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        // Counting sqlite_master tables named tb_% checks that the create script made exactly 13
        // tables.
        Cursor tables = db(home).rawQuery("select count(*) from sqlite_master where type = 'table' and name like 'tb_%'", null);
        tables.moveToFirst();
        assertEquals(13, tables.getInt(0));
        assertTrue(home.getShownFragment() instanceof PedidoManagerFragment);

        // The items action swaps the home fragment in place; the other three actions start
        // activities.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_itens));
        idle();
        assertTrue(home.getShownFragment() instanceof ItemManagerFragment);

        int[] actions = {R.id.action_clientes, R.id.action_sinc, R.id.action_config};
        Class<?>[] screens = {ClienteManagerActivity.class, SincActivity.class, ConfigActivity.class};
        for (int i = 0; i < actions.length; i++) {
            home.onOptionsItemSelected(new RoboMenuItem(actions[i]));
            // getNextStartedActivity takes the intent off the queue, so each loop step sees only
            // the one its own action started.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    /**
     * A left-over table makes the create script fail and a missing tb_item the upgrade to 20; each
     * failed open keeps the old version, so the scripts run again on the next one.
     */
    @Test
    public void failedCreateOrUpgradeKeepsTheOldVersion() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Version 0 goes through the create path; version 19 goes through the upgrade to 20.
        for (int version : new int[]{0, 19}) {
            SQLiteDatabase old = a.openOrCreateDatabase("db_neo", 0, null);
            // In the create case this left-over tb_emp is the table that clashes; in the upgrade
            // case it is the only table, so tb_item is absent.
            exec(old, "create table if not exists tb_emp (id_emp integer primary key, nome text)");
            old.setVersion(version);
            old.close();
            // Any exception is ignored; the test checks only the version left on disk.
            try {
                db(a);
            } catch (RuntimeException expected) {
            }
            // Opening with openOrCreateDatabase reads the stored version without running either
            // script.
            old = a.openOrCreateDatabase("db_neo", 0, null);
            assertEquals(version, old.getVersion());
            old.close();
        }
    }
}
