package com.neo;

import android.content.Intent;
import android.database.Cursor;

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

        Cursor tables = db(home).rawQuery("select count(*) from sqlite_master where type = 'table' and name like 'tb_%'", null);
        tables.moveToFirst();
        assertEquals(13, tables.getInt(0));
        assertTrue(home.getShownFragment() instanceof PedidoManagerFragment);

        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_itens));
        idle();
        assertTrue(home.getShownFragment() instanceof ItemManagerFragment);

        int[] actions = {R.id.action_clientes, R.id.action_sinc, R.id.action_config};
        Class<?>[] screens = {ClienteManagerActivity.class, SincActivity.class, ConfigActivity.class};
        for (int i = 0; i < actions.length; i++) {
            home.onOptionsItemSelected(new RoboMenuItem(actions[i]));
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }
}
