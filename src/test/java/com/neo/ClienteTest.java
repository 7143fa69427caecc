package com.neo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.neo.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClienteTest extends AppTest {

    static final String[] CLIENTES = {
            "insert into tb_munic values (3550308, 'SÃO PAULO', 'SP')",
            "insert into tb_part (id_part, nome, tp_pes, cpf_cnpj, fone, cel, sit, id_munic) values"
                    + " (201, 'MERCADO SÃO JOSÉ', 'PJ', '23456789000195', '1132105500', '11991234567', '[A]', 3550308),"
                    + " (301, 'PADARIA PÃO QUENTE', 'PF', '12345678909', '', '11987654321', '[A][B]', 3550308)"};

    @Test
    public void listFiltersByNameWithoutAccentsAndShowsMasksMarksAndReceivables() {
        exec(db(), CLIENTES);
        // Opened as the home screen does, with no custom filter.
        ClienteManagerActivity list = Robolectric.buildActivity(ClienteManagerActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.listView);
        assertEquals(2, listView.getAdapter().getCount());

        type(list, R.id.edtFind, "sao jose");
        list.filterClick(null);
        assertEquals(1, listView.getAdapter().getCount());
        View row = row(listView, 0);
        assertEquals("201 - MERCADO SÃO JOSÉ", text(row, R.id.nome));
        assertEquals("(11)3210-5500", text(row, R.id.fone));
        assertEquals("(11)99123-4567", text(row, R.id.cel));
        assertEquals("23.456.789/0001-95", text(row, R.id.cpf_cnpj));
        assertEquals(View.VISIBLE, row.findViewById(R.id.sit_atv).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.sit_bloq).getVisibility());

        row.findViewById(R.id.cli_icon).performClick();
        Intent ct = shadowOf(list).getNextStartedActivity();
        assertEquals(CtListActivity.class.getName(), ct.getComponent().getClassName());
        assertEquals("201", ct.getStringExtra("ID_PART"));

        type(list, R.id.edtFind, "padaria");
        list.filterClick(null);
        row = row(listView, 0);
        assertEquals("123.456.789-09", text(row, R.id.cpf_cnpj));
        assertEquals(View.GONE, row.findViewById(R.id.imgFone).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.sit_bloq).getVisibility());
    }

    @Test
    public void newClientIsSavedWithStationCodeListedAndEdited() {
        exec(db(), CLIENTES[0]);
        ClienteManagerActivity list = Robolectric.buildActivity(ClienteManagerActivity.class).setup().get();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_new));
        ClienteRegisterActivity form = open(list, ClienteRegisterActivity.class);
        idle();
        assertEquals("102", text(form.getWindow().getDecorView(), R.id.lblCod));
        assertEquals(View.GONE, form.findViewById(R.id.lblRazSoc).getVisibility());

        // Nothing is saved while a required field is empty.
        form.findViewById(R.id.btnSave2).performClick();
        assertNotNull(((EditText) form.findViewById(R.id.edtNome)).getError());
        assertFalse(form.isFinishing());

        type(form, R.id.edtNome, "Ana Souza");
        ((Spinner) form.findViewById(R.id.edtTpPes)).setSelection(1);
        idle();
        assertEquals(View.VISIBLE, form.findViewById(R.id.edtRazSoc).getVisibility());
        type(form, R.id.edtRazSoc, "Ana Souza ME");
        type(form, R.id.edtCpfCnpj, "11222333000181");
        assertEquals("11.222.333/0001-81", text(form.getWindow().getDecorView(), R.id.edtCpfCnpj));
        type(form, R.id.edtCel, "11987654321");
        type(form, R.id.edtCep, "01310100");
        type(form, R.id.edtLogr, "Rua A");
        type(form, R.id.edtNum, "10");
        type(form, R.id.edtBairro, "Centro");
        assertEquals("(11)9876-54321", text(form.getWindow().getDecorView(), R.id.edtCel));
        assertEquals("01310-100", text(form.getWindow().getDecorView(), R.id.edtCep));

        form.findViewById(R.id.edtMunic).performClick();
        MunicipioManagerActivity munic = open(form, MunicipioManagerActivity.class);
        ListView municList = munic.findViewById(R.id.listView);
        municList.performItemClick(row(municList, 0), 0, 3550308);
        assertTrue(munic.isFinishing());
        returnResult(form, munic);
        assertEquals("SÃO PAULO - SP", text(form.getWindow().getDecorView(), R.id.edtMunic));

        form.findViewById(R.id.btnSave2).performClick();
        assertTrue(form.isFinishing());
        returnResult(list, form);
        assertEquals("Registro salvo com sucesso", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ListView listView = list.findViewById(R.id.listView);
        assertEquals("102 - ANA SOUZA", text(row(listView, 0), R.id.nome));

        SQLiteDatabase db = db(list);
        Cursor c = db.rawQuery("select * from tb_part where id_part = 102", null);
        c.moveToFirst();
        assertEquals("PJ", c.getString(c.getColumnIndexOrThrow("tp_pes")));
        assertEquals("[A]", c.getString(c.getColumnIndexOrThrow("sit")));
        assertEquals(3550308, c.getInt(c.getColumnIndexOrThrow("id_munic")));
        assertEquals(2, c.getInt(c.getColumnIndexOrThrow("id_est_ult_alt")));
        assertEquals(2, c.getInt(c.getColumnIndexOrThrow("id_est_cad")));
        assertTrue(c.getString(c.getColumnIndexOrThrow("dt_hr_ult_alt")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        listView.performItemClick(row(listView, 0), 0, 102);
        ClienteRegisterActivity edit = open(list, ClienteRegisterActivity.class);
        idle();
        View v = edit.getWindow().getDecorView();
        assertEquals("ANA SOUZA", text(v, R.id.edtNome));
        assertEquals("ANA SOUZA ME", text(v, R.id.edtRazSoc));
        assertEquals(1, ((Spinner) edit.findViewById(R.id.edtTpPes)).getSelectedItemPosition());
        assertEquals("SÃO PAULO - SP", text(v, R.id.edtMunic));
        assertEquals("(11)9876-54321", text(v, R.id.edtCel));
        type(edit, R.id.edtNome, "Ana Souza Lima");
        edit.findViewById(R.id.btnSave2).performClick();
        assertEquals(1, count(db, "tb_part", null));
        assertEquals(1, count(db, "tb_part", "nome = 'ANA SOUZA LIMA' and id_munic = 3550308 and tp_pes = 'PJ'"));
    }

    @Test
    public void formClosesWhenTheFirstCodeIsNotOfThisStation() {
        AppConfig.ID_EST = 3;
        ClienteRegisterActivity form = Robolectric.buildActivity(ClienteRegisterActivity.class,
                new Intent().putExtra("REGISTER_MODE", 100)).setup().get();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(dialog.getMessage().toString().startsWith("Primeiro código inválido."));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(form.isFinishing());
    }

    @Test
    public void blockedClientIsRefusedInFindMode() {
        exec(db(), CLIENTES);
        Activity find = Robolectric.buildActivity(ClienteManagerActivity.class,
                new Intent().putExtra("MANAGER_MODE", 101)).setup().get();
        ListView listView = find.findViewById(R.id.listView);
        // Ordered by name: MERCADO first, then PADARIA (blocked).
        listView.performItemClick(row(listView, 1), 1, 301);
        assertEquals("Cliente Bloqueado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(find.isFinishing());

        listView.performItemClick(row(listView, 0), 0, 201);
        assertTrue(find.isFinishing());
        assertEquals("201", shadowOf(find).getResultIntent().getStringExtra("MANAGER_FIND_ID"));
    }
}
