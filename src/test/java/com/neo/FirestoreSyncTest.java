/*
 * Robolectric tests that run SincActivity.sincActions and FirebaseService.getAll against
 * FirebaseFirestore.getInstance(), whose collections are filled through put. The first test seeds
 * local rows to send and remote documents to receive, sets the activity's last receive and send
 * dates, starts the chain at index 0 and waits on the log for completion. It then checks the local
 * tables and queries Firestore for what was written back. The second test checks getAll's paging
 * with and without a limit.
 */
package com.neo;

import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.neo.service.firebase.FirebaseService;
import com.neo.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The legacy chain of SincActivity.sincActions over the Firestore stand-in; no screen starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class FirestoreSyncTest extends AppTest {

    /**
     * fields alternate between name and value; an odd count throws on the last name. Every
     * document gets the same dt_hr_sinc_web value, which the paging test depends on.
     */
    static void put(String collection, String id, Object... fields) {
        Map<String, Object> document = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) document.put((String) fields[i], fields[i + 1]);
        document.put("dt_hr_sinc_web", "20261201100000000");
        FirebaseFirestore.getInstance().collection(collection).document(id).set(document);
    }

    @Test
    public void chainReceivesTheTablesAndSendsClientsAndOrders() throws Exception {
        SQLiteDatabase db = db();
        // The local order carries vl_desc_perc 10 and sit_sinc 'E', so the chain has an order and
        // its single item to send.
        exec(db, "insert into tb_part (id_part, nome, sit, id_est_ult_alt, dt_hr_ult_alt) values (102, 'ANA', '[A]', 2, '2026-12-10 10:00:00')",
                "insert into tb_ped (id_ped, id_cli, dt_ped, vl_desc_perc, vl_tot, sit_sinc) values (102, 102, '10/12/2026', 10, 17, 'E')",
                "insert into tb_ped_item (id_ped, id_ped_item, id_item, vl_qtd, vl_prc_unt, vl_tot) values (102, 102, 2, 2, 8.5, 17)");
        put("tb_emp", "1", "nome", "NEO DISTRIBUIDORA");
        // Two establishment documents are offered, yet only one row is expected in tb_est
        // afterwards.
        put("tb_est", "2", "id_est", "2", "descr", "ESTAÇÃO 2", "seq_inc", "100");
        put("tb_est", "3", "id_est", "3", "descr", "ESTAÇÃO 3", "seq_inc", "100");
        put("tb_op_fnc", "1", "id_op_fnc", "1", "descr", "DINHEIRO");
        put("tb_part", "201", "id_part", "201", "nome", "MERCADO", "sit", "[A]");
        Map<String, Object> un = new HashMap<>();
        // Every unit value is a string; the map is nested in the item document under item_und_med,
        // keyed by its unit.
        for (String[] kv : new String[][]{{"id_item", "2"}, {"id_pt_prc", "1"}, {"id_und_med", "UN"}, {"cd_bar", ""}, {"vl_conv", "1"}, {"vl_prc_vnd", "8.5"}})
            un.put(kv[0], kv[1]);
        put("tb_item", "2", "id_item", "2", "descr", "FEIJÃO", "sit", "A", "vl_prc_vnd", "8.5", "item_und_med", Map.of("UN", un));

        SincActivity sinc = Robolectric.buildActivity(SincActivity.class).setup().get();
        // No screen step sets these dates here, so the test sets the activity's last receive and
        // send dates directly.
        sinc.dtUltRec = Utils.strToDate("2026-11-01", "yyyy-MM-dd");
        sinc.dtUltEnv = Utils.strToDate("2026-12-01", "yyyy-MM-dd");
        // Index 0 is the start of the chain.
        sinc.sincActions(0);
        TextView log = sinc.findViewById(R.id.lblMsg);
        ErpApiTest.waitFor(() -> log.getText().toString().contains("Sincronia concluída"));
        // sincStatus must be true at the end of this run.
        assertTrue(sinc.sincStatus);

        assertEquals(1, count(db, "tb_emp", "id_emp = 1 and nome = 'NEO DISTRIBUIDORA'"));
        assertEquals(1, count(db, "tb_est", null));
        assertEquals(1, count(db, "tb_fm_pagto", "id_fm_pagto = 1"));
        // The local client 102 plus the received client 201.
        assertEquals(2, count(db, "tb_part", null));
        assertEquals(1, count(db, "tb_item_und_med", "id_item = 2 and vl_prc_vnd = 8.5"));
        // As in the API sync, the sent order moves to 'T'.
        assertEquals(1, count(db, "tb_ped", "id_ped = 102 and sit_sinc = 'T'"));

        // The listeners write into one-element arrays because a lambda can capture only
        // effectively final locals.
        int[] sent = new int[2];
        Object[] descPerc = new Object[1];
        // Exactly one client document has sinc_org 'M': the one posted from the local row.
        FirebaseFirestore.getInstance().collection("tb_part").whereEqualTo("sinc_org", "M").get()
                .addOnSuccessListener(result -> sent[0] = result.size());
        FirebaseFirestore.getInstance().collection("tb_ped").get()
                .addOnSuccessListener(result -> result.forEach(order -> {
                    // Each order document stores its items as a map, so the map's size is the item
                    // count.
                    sent[1] += ((Map<?, ?>) order.get("items")).size();
                    descPerc[0] = order.get("vl_desc_perc");
                }));
        // The success listeners must have run before the arrays are read, so idle() comes first.
        idle();
        assertEquals(1, sent[0]);
        assertEquals(1, sent[1]);
        // The discount percent is written as the string "10", not as a number.
        assertEquals("10", descPerc[0]);
    }

    /**
     * Pages of 2 over three documents that share one dt_hr_sinc_web, then no limit: each fetch
     * hands on every document and tells its last page.
     */
    @Test
    public void pagedFetchHandsOnEveryDocumentAndItsLastPage() {
        // Three documents that have no field but the shared dt_hr_sinc_web.
        for (String id : new String[]{"1", "2", "3"}) put("paged", id);
        SincActivity sinc = Robolectric.buildActivity(SincActivity.class).setup().get();
        for (int limit : new int[]{2, 0}) {
            List<String> ids = new ArrayList<>();
            boolean[] last = new boolean[1];
            // The callback may be called several times, and list can be null; only the isLast from
            // the final call remains in last[0].
            FirebaseService.getInstance(sinc).getAll("paged", "", null, limit, (list, isLast) -> {
                if (list != null) list.forEach(document -> ids.add(document.getId()));
                last[0] = isLast;
                return true;
            }, null);
            idle();
            // Exact list equality in the order 1, 2, 3 catches a document skipped between pages as
            // well as one repeated.
            assertEquals(List.of("1", "2", "3"), ids);
            assertTrue(last[0]);
        }
    }
}
