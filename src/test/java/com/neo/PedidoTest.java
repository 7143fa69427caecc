/*
 * Robolectric tests of the order flow: building a new order from home with items, client, payment
 * condition, payment form and a discount, editing a saved order, discarding an unsaved one, and
 * the home order list with its filters, totals and send action. seed sets AppConfig ids, loads the
 * ClienteTest and ItemTest fixtures and gives client 201 its payment conditions and forms. The
 * helpers drive the lookup screens the form opens. pick clicks a row, choose opens a lookup and
 * returns its pick, and addItem finds an item and unit row by cursor values and saves it through
 * the pedido_item dialog.
 */
package com.neo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.neo.util.AppConfig;
import com.neo.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PedidoTest extends AppTest {

    /**
     * Orders dated TODAY fall inside the home list's default date range; one dated 01/01/2020
     * shows only after the start date is moved back.
     */
    static final String TODAY = Utils.dateToStr(new Date());

    SQLiteDatabase db;

    @Before
    public void seed() {
        AppConfig.ID_PT_PRC = 1;
        AppConfig.NEO_ERP_API_ID_EMP = 1;
        AppConfig.ID_DEP = 1;
        db = db();
        exec(db, ClienteTest.CLIENTES);
        exec(db, ItemTest.ITENS);
        // fm_pagto holds [condition.form] pairs, which choose bears out: condition 1 offers forms
        // 1 and 2. The second row of each lookup is A VISTA (id 1) and DINHEIRO (id 1), so rows
        // are not listed in id order.
        exec(db, "update tb_part set fm_pagto = '[1.1][1.2][2.2]', cond_pagto = '{1,2}' where id_part = 201",
                "insert into tb_cond_pagto values (1, 'A VISTA', 0, 0), (2, '30 DIAS', 0, 0), (3, '30/60/90', 0, 2)",
                "insert into tb_fm_pagto values (1, 'DINHEIRO'), (2, 'BOLETO'), (3, 'CARTAO')");
    }

    static void pick(ManagerActivity lookup, int position) {
        ListView list = lookup.findViewById(R.id.listView);
        // Passing the row view and the adapter's id gives the listener the same arguments a real
        // tap would.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }

    /**
     * Opens the lookup of the field, checks how many rows it offers and picks the second one.
     */
    static void choose(PedidoRegisterActivity form, int field, Class<? extends ManagerActivity> type, int rows, String label) {
        form.findViewById(field).performClick();
        ManagerActivity lookup = open(form, type);
        ListView list = lookup.findViewById(R.id.listView);
        assertEquals(rows, list.getAdapter().getCount());
        assertEquals(label, text(row(list, 1), android.R.id.text1));
        pick(lookup, 1);
        returnResult(form, lookup);
    }

    static void clickDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /**
     * Chooses the item's row in the given unit and saves it with the quantity in the item dialog.
     */
    static View addItem(ItemManagerActivity items, String idItem, String unit, String qtd, boolean promo) {
        // Scans the cursor for the first row that has both the item id and the unit, since each
        // unit of an item is its own row. If no row matches, the loop stops at the first position
        // past the end.
        Cursor c = items.cursorAdapter.getCursor();
        int position = 0;
        while (c.moveToPosition(position) && !(Utils.cursorValue(c, "id_item").equals(idItem)
                && Utils.cursorValue(c, "id_und_med").equals(unit))) position++;
        ListView list = items.findViewById(R.id.listView);
        // The position is also passed as the row id.
        list.performItemClick(row(list, position), position, position);
        // Only a promo item asks first; the positive button takes the promo price.
        if (promo) {
            assertEquals("Deseja usar o preço em promoção?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            clickDialog(DialogInterface.BUTTON_POSITIVE);
        }
        idle();
        // The item editor is the fragment tagged pedido_item inside the item list activity.
        View dialog = items.getSupportFragmentManager().findFragmentByTag("pedido_item").getView();
        type(dialog, R.id.edtQtd, qtd);
        dialog.findViewById(R.id.btnSave).performClick();
        idle();
        return dialog;
    }

    static void type(View parent, int id, String text) {
        ((android.widget.EditText) parent.findViewById(id)).setText(text);
    }

    @Test
    public void newOrderWithPromoItemAndDiscountIsSavedAndListed() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        PedidoManagerFragment orders = (PedidoManagerFragment) home.getShownFragment();
        orders.btnNew.performClick();
        PedidoRegisterActivity form = open(home, PedidoRegisterActivity.class);
        idle();
        View v = form.getWindow().getDecorView();

        form.findViewById(R.id.btnAddItem).performClick();
        ItemManagerActivity items = open(form, ItemManagerActivity.class);
        View dialog = addItem(items, "1", "UN", "2", true);
        // With the promo accepted, the unit price is 23.90 and cannot be edited; 2 × 23.90 =
        // 47.80.
        assertEquals("23.90", text(dialog, R.id.edtPrcUnt));
        assertFalse(dialog.findViewById(R.id.edtPrcUnt).isEnabled());
        assertEquals("47.80", text(dialog, R.id.lblTot));
        addItem(items, "2", "UN", "3", false);
        // ultimoIdItem is static, so it still holds the last item added after the activity closes.
        assertEquals("2", ItemManagerActivity.ultimoIdItem);
        items.onBackPressed();
        returnResult(form, items);
        assertEquals(2, form.itemFragment.listView.getAdapter().getCount());
        // 47.80 plus 3 × 8.50 = 25.50 gives an order total of 73.30.
        assertEquals("73.30", text(v, R.id.lblTotPed));

        // Page 1 of the form holds the client, payment and total fields.
        form.mViewPager.setCurrentItem(1);
        idle();
        form.findViewById(R.id.edtPart).performClick();
        ClienteManagerActivity cliente = open(form, ClienteManagerActivity.class);
        pick(cliente, 0);
        returnResult(form, cliente);
        assertEquals("MERCADO SÃO JOSÉ", text(v, R.id.edtPart));

        // Only the conditions of the client, then only the forms it has for that condition.
        choose(form, R.id.edtCondPagto, CondicaoPagamentoManagerActivity.class, 2, "A VISTA");
        choose(form, R.id.edtFmPagto, FormaPagamentoManagerActivity.class, 2, "DINHEIRO");

        // 10% of 73.30 is 7.33, and 73.30 − 7.33 = 65.97.
        type(v, R.id.edtVlDescPerc, "10");
        assertEquals("7.33", text(v, R.id.edtVlDesc));
        assertEquals("65.97", text(v, R.id.edtVlTotPed));
        form.findViewById(R.id.btnSave2).performClick();
        assertTrue(form.isFinishing());

        // The new order takes id 102 and sit_sinc 'P'. Its items sit under id_ped -1 while the
        // order is open and move to 102 on save, so none remain at -1.
        assertEquals(1, count(db, "tb_ped", "id_ped = 102 and id_cli = 201 and id_cond_pagto = 1 and id_fm_pagto = 1"
                + " and vl_sub_tot = 73.3 and vl_desc = 7.33 and vl_tot = 65.97 and sit_sinc = 'P' and dt_ped = '" + TODAY + "'"));
        assertEquals(1, count(db, "tb_ped_item", "id_ped = 102 and id_item = 1 and id_und_med = 'UN' and vl_qtd = 2 and vl_prc_unt = 23.9"));
        assertEquals(1, count(db, "tb_ped_item", "id_ped = 102 and id_item = 2 and vl_qtd = 3 and vl_tot = 25.5"));
        assertEquals(0, count(db, "tb_ped_item", "id_ped = -1"));

        // Returning the form's result makes home's list count and total the saved order.
        returnResult(home, form);
        assertEquals("1", orders.lblQtdPed.getText().toString());
        assertEquals("65.97", orders.lblTotPed.getText().toString());
    }

    /**
     * A pending order of 167 for client 201, dated today, with the same id 102 that a new order
     * gets.
     */
    static final String ORDER_102 = "insert into tb_ped (id_ped, id_cli, dt_ped, id_cond_pagto, id_fm_pagto, vl_sub_tot,"
            + " vl_desc_perc, vl_desc, vl_tot, sit_sinc) values (102, 201, '" + TODAY + "', 1, 1, 167, 0, 0, 167, 'P')";

    @Test
    public void editedOrderKeepsItsItemsAndUnits() {
        // The FD line is 150, and the UN line is 2 × 10 − 3 = 17; together they make the order's
        // 167.
        exec(db, ORDER_102, "insert into tb_ped_item (id_ped, id_ped_item, id_item, id_und_med, vl_qtd, vl_prc_unt, vl_desc, vl_desc_perc, vl_tot)"
                + " values (102, 102, 1, 'FD', 1, 150, 0, 0, 150), (102, 202, 2, 'UN', 2, 10, 3, 15, 17)");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        PedidoManagerFragment orders = (PedidoManagerFragment) home.getShownFragment();
        orders.listView.performItemClick(row(orders.listView, 0), 0, 102);
        PedidoRegisterActivity form = open(home, PedidoRegisterActivity.class);
        idle();
        View v = form.getWindow().getDecorView();
        assertEquals(2, form.itemFragment.listView.getAdapter().getCount());
        assertEquals("MERCADO SÃO JOSÉ", text(v, R.id.edtPart));
        assertEquals("167.00", text(v, R.id.edtVlTotPed));

        form.mViewPager.setCurrentItem(1);
        idle();
        // 10% off 167 is 16.70, which leaves 150.30.
        type(v, R.id.edtVlDescPerc, "10");
        form.findViewById(R.id.btnSave2).performClick();
        assertTrue(form.isFinishing());
        assertEquals(1, count(db, "tb_ped", "id_ped = 102 and vl_tot = 150.3"));
        assertEquals(1, count(db, "tb_ped_item", "id_ped = 102 and id_item = 1 and id_und_med = 'FD'"));
        // The item's own discount stays as stored; only the order discount changed.
        assertEquals(1, count(db, "tb_ped_item", "id_ped = 102 and id_item = 2 and id_und_med = 'UN' and vl_desc = 3 and vl_desc_perc = 15"));
        assertEquals(2, count(db, "tb_ped_item", null));
    }

    @Test
    public void leavingANewOrderWithItemsAsksBeforeDiscardingThem() {
        // A row already at id_ped -1 stands for an order in progress when the form opens.
        exec(db, "insert into tb_ped_item (id_ped, id_ped_item, id_item, id_und_med, vl_qtd, vl_prc_unt, vl_tot)"
                + " values (-1, 102, 2, 'UN', 1, 8.5, 8.5)");
        PedidoRegisterActivity form = Robolectric.buildActivity(PedidoRegisterActivity.class,
                new Intent().putExtra("REGISTER_MODE", 100)).setup().get();
        idle();
        assertEquals(1, form.itemFragment.listView.getAdapter().getCount());
        form.onBackPressed();
        // Back does not close a form that still holds items; it asks first.
        assertFalse(form.isFinishing());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Existe um pedido em andamento, deseja cancelar?", shadowOf(ask).getMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming deletes the in-progress items before the form closes.
        assertEquals(0, count(db, "tb_ped_item", null));
        assertTrue(form.isFinishing());
    }

    @Test
    public void ordersListFiltersCountsTotalsAndSendsTheCheckedOnes() throws Exception {
        // Order 202 is already 'T' and belongs to client 301. Order 302 is pending but dated
        // 01/01/2020, outside the default range.
        exec(db, ORDER_102, "insert into tb_ped (id_ped, id_cli, dt_ped, vl_tot, sit_sinc) values"
                + " (202, 301, '" + TODAY + "', 50.5, 'T'), (302, 201, '01/01/2020', 70, 'P')");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        PedidoManagerFragment orders = (PedidoManagerFragment) home.getShownFragment();
        assertEquals("2", orders.lblQtdPed.getText().toString());
        // By default the list has 102 and 202: 167 + 50.50 = 217.50.
        assertEquals("217.50", orders.lblTotPed.getText().toString());

        ((Spinner) home.findViewById(R.id.edtSit)).setSelection(0);
        // The status spinner at position 0 narrows the list to one order.
        idle();
        assertEquals("1", orders.lblQtdPed.getText().toString());
        ((Spinner) home.findViewById(R.id.edtSit)).setSelection(4);
        idle();

        // 'padaria' matches only order 202's client, so the total becomes its 50.50.
        orders.edtFilter.setText("padaria");
        Thread.sleep(700);
        idle();
        assertEquals("50.50", orders.lblTotPed.getText().toString());
        orders.edtFilter.setText("");
        Thread.sleep(700);
        idle();

        ((android.widget.EditText) home.findViewById(R.id.edtDtI)).setText("01/01/2020");
        // Moving the start date back to 01/01/2020 brings in order 302, for three orders.
        assertEquals("3", orders.lblQtdPed.getText().toString());

        View first = row(orders.listView, 0);
        assertEquals("302", text(first, R.id.id_ped));
        ((CheckBox) first.findViewById(R.id.chkItem)).performClick();
        // Sending turns the checked pending order into 'E' and opens the sync screen with receive
        // unchecked and send checked.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_enviar));
        assertEquals(1, count(db, "tb_ped", "sit_sinc = 'E'"));
        assertEquals(1, count(db, "tb_ped", "id_ped = 302 and sit_sinc = 'E'"));

        SincActivity send = open(home, SincActivity.class);
        assertFalse(((CheckBox) send.findViewById(R.id.chkRec)).isChecked());
        assertTrue(((CheckBox) send.findViewById(R.id.chkEnv)).isChecked());
        // The sync is not run; setting 'T' by hand lets the returned result show the order as
        // Enviado.
        exec(db, "update tb_ped set sit_sinc = 'T' where id_ped = 302");
        returnResult(home, send);
        assertEquals("Enviado", text(row(orders.listView, 0), R.id.sit_ped));
    }

    @Test
    public void aReusedOrderRowShowsItsOwnCheck() {
        exec(db, ORDER_102, "insert into tb_ped (id_ped, id_cli, dt_ped, vl_tot, sit_sinc) values (202, 301, '" + TODAY + "', 50.5, 'P')");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        PedidoManagerFragment orders = (PedidoManagerFragment) home.getShownFragment();
        View first = row(orders.listView, 0);
        ((CheckBox) first.findViewById(R.id.chkItem)).performClick();
        // The first row's view is reused for the second order; the check must reflect that order,
        // not carry over from the first.
        View second = orders.listView.getAdapter().getView(1, first, orders.listView);
        assertFalse(((CheckBox) second.findViewById(R.id.chkItem)).isChecked());
    }
}
