/*
 * Robolectric tests of the sync screen and the receivables list, served by an ErpApiStandIn that
 * reads stubs/erp-data and is built with the key chave-erp. For each test, @Before starts the
 * server, points the https proxy properties at its port and replaces the default SSL socket
 * factory, and @After stops it and clears the proxy. sync writes the key and company id to default
 * preferences, opens SincActivity from home's menu and hands it to run. run clicks the sync button
 * and polls the log through waitFor until the completion text appears.
 */
package com.neo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.neo.util.AppConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URLDecoder;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import stubs.ErpApiStandIn;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sync and receivables against the ERP API stand-in, reached through the JVM's proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ErpApiTest extends AppTest {

    /**
     * A new server per test; posted, requests and data expose what it received and what it serves.
     */
    ErpApiStandIn api;

    @Before
    public void startApi() throws Exception {
        api = new ErpApiStandIn(new File("stubs/erp-data"), "chave-erp");
        System.setProperty("https.proxyHost", "127.0.0.1");
        // start() returns the port it listens on, and that port becomes the JVM's https proxy, so
        // the app's https requests go to this server whatever host they name.
        System.setProperty("https.proxyPort", String.valueOf(api.start()));
        // The app's connections must accept the server's certificate, so the socket factory from
        // clientSocketFactory becomes the default for every HttpsURLConnection.
        HttpsURLConnection.setDefaultSSLSocketFactory(ErpApiStandIn.clientSocketFactory());
    }

    @After
    public void stopApi() {
        api.stop();
        // Clearing the proxy stops later tests in the same JVM from sending https requests to a
        // port that is now closed.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /**
     * Tries up to 300 times with a 100 ms sleep, about 30 seconds in all, and calls idle() after
     * each sleep. The last assertTrue fails the test if the condition never held.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Types the settings, opens the sync from the home screen and runs it.
     */
    SincActivity sync(String apiKey) throws Exception {
        // commit, not apply, so both values are written before home reads preferences during
        // setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("NEO_ERP_API_KEY", apiKey).putString("NEO_ERP_API_ID_EMP", "1").commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_sinc));
        SincActivity sinc = open(home, SincActivity.class);
        return run(sinc);
    }

    static SincActivity run(SincActivity sinc) throws Exception {
        // The click clears the log, where the end of the run is written.
        sinc.findViewById(R.id.btnSinc).performClick();
        // The click cleared the log, so the completion text can only come from this run; this lets
        // run be called a second time on the same activity.
        TextView log = sinc.findViewById(R.id.lblMsg);
        waitFor(() -> log.getText().toString().contains("Sincronia concluída"));
        return sinc;
    }

    @Test
    public void syncReceivesEveryTableSendsChangesAndLaterFetchesOnlyWhatChanged() throws Exception {
        SQLiteDatabase db = db();
        // Seeds one client with a formatted CPF and one order with sit_sinc 'E' plus its single
        // item, so the run has a client and an order to post.
        exec(db, "insert into tb_part (id_part, nome, cpf_cnpj, rg, insc, fone, cel, cep, sit, id_est_ult_alt, dt_hr_ult_alt)"
                        + " values (102, 'ANA', '123.456.789-09', '', '', '', '(11)9876-54321', '01310-100', '[A]', 2, '2026-12-10 10:00:00')",
                "insert into tb_ped (id_ped, id_cli, dt_ped, vl_sub_tot, vl_desc, vl_tot, sit_sinc) values (102, 102, '10/12/2026', 17, 0, 17, 'E')",
                "insert into tb_ped_item (id_ped, id_ped_item, id_item, id_und_med, vl_qtd, vl_prc_unt, vl_tot) values (102, 102, 2, 'UN', 2, 8.5, 17)");
        SincActivity sinc = sync("chave-erp");
        // The run ends with an alert that shows the completion message.
        assertEquals("Sincronia concluída", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        String[] tables = {"tb_emp", "tb_est", "tb_est_cnf", "tb_munic", "tb_fm_pagto", "tb_cond_pagto", "tb_part",
                "tb_item", "tb_item_und_med", "tb_item_img", "tb_item_estq"};
        // Expected row counts after one full receive from the stub data, in the same order as
        // tables.
        long[] rows = {1, 2, 8, 3, 3, 3, 6, 4, 5, 1, 3};
        for (int i = 0; i < tables.length; i++) assertEquals(tables[i], rows[i], count(db, tables[i], null));
        // Item 1 arrives in promotion at 23.9, and its FD unit converts 6 at a price of 150.
        assertEquals(1, count(db, "tb_item", "id_item = 1 and promo = '1' and vl_prc_vnd_promo = 23.9"));
        assertEquals(1, count(db, "tb_item_und_med", "id_item = 1 and id_und_med = 'FD' and vl_conv = 6 and vl_prc_vnd = 150"));
        // Downloaded images go under Documents/Neo/item_img; the first image of item 1 is saved as
        // 1.1.jpeg.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Neo/item_img/1.1.jpeg").length() > 0);
        // The establishment's settings were applied.
        assertEquals(1, AppConfig.ID_PT_PRC);
        assertEquals(1, (int) AppConfig.ID_DEP);
        assertTrue(AppConfig.EST_CNF__HAB_ALT_PRC_UNT);
        // The log also reports how many rows each table received.
        assertTrue(((TextView) sinc.findViewById(R.id.lblMsg)).getText().toString().contains("Clientes: 5 registros"));

        List<JSONObject> clients = api.posted("part");
        assertEquals(1, clients.size());
        // The client is posted with its CPF reduced to digits: '123.456.789-09' becomes
        // '12345678909'.
        assertEquals("12345678909", clients.get(0).getJSONObject("entity").getString("cpf_cnpj"));
        JSONObject order = api.posted("vnd").get(0);
        // The order date moves from the dd/MM/yyyy form kept in tb_ped, '10/12/2026', to
        // '2026-12-10' in dt_vnd.
        assertEquals("2026-12-10", order.getJSONObject("entity").getString("dt_vnd"));
        assertEquals("UN", order.getJSONArray("tb_vnd_item").getJSONObject(0).getString("id_und_med"));
        // After a successful post, the order's sit_sinc changes from 'E' to 'T'.
        assertEquals(1, count(db, "tb_ped", "id_ped = 102 and sit_sinc = 'T'"));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sinc);
        String lastItem = prefs.getString("prefDtHrUltRec_Item", "");
        // The item receive mark is kept in preferences in dd/MM/yyyy HH:mm:ss form.
        assertEquals("01/03/2026 10:20:00", lastItem);

        // The next sync asks only for what changed since then, and sends no order again.
        api.data("item").getJSONObject(1).put("descr", "FEIJÃO PRETO 1KG").put("dt_hr_ult_alt", "2026-12-01 08:00:00");
        // Requests recorded before the second run are skipped, so only that run's requests are
        // checked.
        int before = api.requests().size();
        run(sinc);
        List<String> second = api.requests().subList(before, api.requests().size());
        // Each item request of the second run, once URL-decoded, filters dt_hr_ult_alt >= the
        // stored mark in yyyy-MM-dd HH:mm:ss form: '01/03/2026 10:20:00' becomes '2026-03-01
        // 10:20:00'.
        assertTrue(second.stream().filter(r -> r.contains("/api/item?")).map(r -> URLDecoder.decode(r, UTF_8))
                .allMatch(r -> r.contains("\"field\":\"dt_hr_ult_alt\",\"condition\":\">=\",\"value\":\"2026-03-01 10:20:00\"")));
        // The edited item now has a later dt_hr_ult_alt, so it passes that filter and its new
        // description replaces the old one.
        assertEquals(1, count(db, "tb_item", "id_item = 2 and descr = 'FEIJÃO PRETO 1KG'"));
        // The order is already 'T', so the second run does not post it again and the count stays
        // at 1.
        assertEquals(1, api.posted("vnd").size());
    }

    @Test
    public void wrongApiKeyIsRefusedAndNoTableIsFilled() throws Exception {
        SincActivity sinc = sync("outra-chave");
        // More than five requests show the run went on past the first refusal instead of stopping
        // there.
        assertTrue(api.requests().size() > 5);
        SQLiteDatabase db = db(sinc);
        for (String table : new String[]{"tb_emp", "tb_est", "tb_part", "tb_item", "tb_item_estq"})
            assertEquals(table, 0, count(db, table, null));
    }

    @Test
    public void receivablesListTheOpenTitlesOfTheClientWithTheirTotal() throws Exception {
        // The receivables screen is started directly rather than through home, so the key is set
        // on AppConfig instead of in preferences.
        AppConfig.NEO_ERP_API_KEY = "chave-erp";
        db();
        CtListActivity ct = Robolectric.buildActivity(CtListActivity.class, new Intent().putExtra("ID_PART", "201")).setup().get();
        // The progress bar is gone once the fetch has finished, whether it succeeded or not.
        waitFor(() -> ct.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        ListView list = ct.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("Vencimento: 17/03/2026", text(first, R.id.dt_venc));
        // Amounts are shown after R$ with two decimals; the total label adds the client's three
        // titles to 560.40.
        assertEquals("R$ 150.50", text(first, R.id.vl_ct));
        assertEquals("R$ 560.40", text(ct.getWindow().getDecorView(), R.id.lblTot));

        CtListActivity none = Robolectric.buildActivity(CtListActivity.class, new Intent().putExtra("ID_PART", "301")).setup().get();
        waitFor(() -> none.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // A client with no open titles shows the message view and hides the list.
        assertEquals(View.VISIBLE, none.findViewById(R.id.txtMsg).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.listView).getVisibility());

        AppConfig.NEO_ERP_API_KEY = "outra-chave";
        CtListActivity refused = Robolectric.buildActivity(CtListActivity.class, new Intent().putExtra("ID_PART", "201")).setup().get();
        waitFor(() -> refused.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // With the other key the request is refused, and the alert's message starts with the
        // failure text.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Não foi possível buscar os títulos"));
    }
}
