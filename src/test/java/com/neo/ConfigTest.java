/*
 * Robolectric tests for the settings screen opened from the home menu. Values typed into the first
 * three preferences must reach the matching AppConfig fields once home is resumed. The fourth
 * entry copies the db_neo database into the public Documents folder and reports success or failure
 * in a snackbar. openConfig and click are the steps both kinds of test share.
 */
package com.neo;

import android.content.DialogInterface;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.widget.ListView;

import com.neo.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest extends AppTest {

    /**
     * Selecting the config menu item makes home start an intent, and ConfigActivity is built from
     * that same intent so it receives what home passed.
     */
    static ConfigActivity openConfig(MainActivity home) {
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_config));
        return Robolectric.buildActivity(ConfigActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    static void click(ConfigActivity config, int position) {
        ListView list = config.getListView();
        // The view is null; the position and the adapter's id for it are enough to reach the
        // list's item click listener, which opens the preference at that position.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        idle();
    }

    @Test
    public void typedSettingsReachAppConfigWhenHomeComesBack() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ConfigActivity config = openConfig(home.get());
        // Home is paused and stopped as if covered by the config screen, so the restart below
        // replays the return to home that the final assertion depends on.
        home.pause().stop();
        assertEquals("Configurações", ((android.support.v7.widget.Toolbar) config.findViewById(R.id.default_toolbar)).getTitle());

        // Positions 0, 1 and 2 are paired with NEO_ERP_API_KEY, NEO_ERP_API_ID_EMP and ID_EST, in
        // the order the last assertion compares them.
        String[] typed = {"chave-erp", "7", "3"};
        for (int i = 0; i < typed.length; i++) {
            click(config, i);
            ((EditTextPreference) config.getListView().getItemAtPosition(i)).getEditText().setText(typed[i]);
            // The value set on the EditText is stored only when the dialog's positive button is
            // pressed; setText alone would leave the preference unchanged.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        // The toolbar's home item must finish the screen before home comes back.
        config.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(config.isFinishing());

        // The numeric fields are compared through String.valueOf, so "7" and "3" must come back as
        // the ints 7 and 3 and print the same way.
        home.restart().start().resume();
        assertArrayEquals(typed, new String[]{AppConfig.NEO_ERP_API_KEY,
                String.valueOf(AppConfig.NEO_ERP_API_ID_EMP), String.valueOf(AppConfig.ID_EST)});
    }

    @Test
    public void backupCopiesTheDatabaseToDocumentsAndTellsWhere() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConfigActivity config = openConfig(home);
        // Position 3, after the three text settings, runs the backup.
        click(config, 3);

        File[] backups = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                .listFiles((dir, name) -> name.matches("db_neo_\\d\\d\\.\\d\\d\\.\\d{4}_\\d\\d\\.\\d\\d\\.\\d\\d\\.db"));
        assertEquals(1, backups.length);
        // An equal byte length with the app's own database file is the check that the whole file
        // was copied.
        assertEquals(config.getDatabasePath("db_neo").length(), backups[0].length());
        assertEquals("Backup efetuado com sucesso!\n" + backups[0].getPath(),
                text(config.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
    }

    @Test
    public void failedBackupClosesItsProgressAndSaysSo() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConfigActivity config = openConfig(home);
        // Deleting the database first makes the copy fail; the assertion also proves the file
        // existed after home's setup.
        assertTrue(config.getDatabasePath("db_neo").delete());
        click(config, 3);

        // Even on failure, the progress dialog shown for the backup must be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(text(config.getWindow().getDecorView(), android.support.design.R.id.snackbar_text).startsWith("Falha no backup: "));
    }
}
