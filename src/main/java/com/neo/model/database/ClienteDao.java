/*
 * Maps the tb_part client table for sync and for the client list. Rows arriving from Firebase
 * replace any local row with the same id, and outgoing rows are turned into JSON, with documents,
 * phones and postal code reduced to digits. The list query joins the municipality and searches
 * names without regard to accents. The adapter masks phone and document fields, toggles icons and
 * status badges, and opens CtListActivity for the tapped client.
 */
package com.neo.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.neo.CtListActivity;
import com.neo.R;
import com.neo.util.AppConfig;
import com.neo.util.Mask;
import com.neo.util.Utils;

import java.util.Arrays;

import org.json.JSONObject;

public class ClienteDao extends Dao {

    public ClienteDao(Context context) {
        super("tb_part", context);
        // These columns are copied during sync; id_munic, fm_pagto, cond_pagto and id_rota are not
        // listed and are copied separately in jsonToDb.
        setSincColumns(Arrays.asList(
                "id_part",
                "nome",
                "raz_soc",
                "tp_pes",
                "cpf_cnpj",
                "rg",
                "insc",
                "fone",
                "cel",
                "email",
                "cep",
                "logr",
                "num",
                "compl",
                "bairro",
                "sit"
        ));
    }

    @Override
    public String getSqlList(String filter) {
        // The first placeholder is the name pattern, and filter is appended raw, so it must begin
        // with " and" and its placeholders come after that one. The left join keeps clients with
        // no municipality, leaving _description2 null. The _id alias is the column
        // SimpleCursorAdapter requires.
        return " select tb_part.*," +
                "     tb_part.id_part as _id," +
                "     tb_part.nome as _description," +
                "     tb_part.id_part || ' - ' || tb_part.nome as _description1," +
                "     tb_munic.descr as _description2" +
                " from tb_part" +
                " left outer join tb_munic on (tb_part.id_munic = tb_munic.id_munic)" +
                " where " + getIgnoreAccentsColumn("tb_part.nome") + " like ? " + filter +
                " order by tb_part.nome ";
    }

    @Override
    public void sinc(String id, ContentValues c) {
        // Deleting first makes an incoming id replace the local row rather than add a second one.
        DbHelper.getInstance(context).getDb().execSQL("delete from tb_part where id_part = ?", new String[]{id});
        DbHelper.getInstance(context).getDb().insert("tb_part", null, c);
    }

    /**
     * Clientes List
     */
    @Override
    public SimpleCursorAdapter getListAdapter(String filter, String[] params) {
        Cursor c = getList(filter, params);

        return new ClienteAdapter(context,
                R.layout.cliente_list,
                c,
                new String[] {"_description1", "fone", "_description2", "cel", "cpf_cnpj", "insc"},
                new int[] {R.id.nome, R.id.fone, R.id._description2, R.id.cel, R.id.cpf_cnpj, R.id.insc}, 0);
    }


    @Override
    public int getNextId() {
        // A base result below AppConfig.PRIM_ID_CLI is raised to it, so locally created clients
        // get ids from that value up; larger results pass through unchanged.
        int id = super.getNextId();
        if (id < AppConfig.PRIM_ID_CLI)
            id = AppConfig.PRIM_ID_CLI;
        return id;
    }

    public class ClienteAdapter extends SimpleCursorAdapter {
        public ClienteAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass binds the mapped columns first. The masked text set below then
            // overwrites the raw fone, cel and cpf_cnpj values.
            View v = super.getView(position, convertView, parent);

            Cursor cur = getCursor();
            // The extra columns read below are not part of the adapter's mapping, so the cursor is
            // moved to this row before reading them.
            cur.moveToPosition(position);

            // Captured for the click listener, which needs a final value at the time of the click.
            String id = cur.getString(cur.getColumnIndexOrThrow("_id"));
            String fone = cur.getString(cur.getColumnIndexOrThrow("fone"));
            String cel = cur.getString(cur.getColumnIndexOrThrow("cel"));
            String cpfCnpj = cur.getString(cur.getColumnIndexOrThrow("cpf_cnpj"));
            String sit = cur.getString(cur.getColumnIndexOrThrow("sit"));

            TextView vFone = (TextView)v.findViewById(R.id.fone);
            TextView vCel = (TextView)v.findViewById(R.id.cel);
            TextView vCpfCnpj = (TextView)v.findViewById(R.id.cpf_cnpj);

            vFone.setText(Mask.dynamicFoneMask(fone));
            vCel.setText(Mask.dynamicFoneMask(cel));
            vCpfCnpj.setText(Mask.cpfCnpjMask(cpfCnpj));

            // The phone and mobile icons show only when the number is non-empty. The null checks
            // let layouts without those icons reuse this adapter.
            if (fone.equals("") && v.findViewById(R.id.imgFone) != null)
                v.findViewById(R.id.imgFone).setVisibility(View.GONE);
            if (!fone.equals("") && v.findViewById(R.id.imgFone) != null)
                v.findViewById(R.id.imgFone).setVisibility(View.VISIBLE);
            if (cel.equals("") && v.findViewById(R.id.imgCel) != null)
                v.findViewById(R.id.imgCel).setVisibility(View.GONE);
            else if (!cel.equals("") && v.findViewById(R.id.imgCel) != null)
                v.findViewById(R.id.imgCel).setVisibility(View.VISIBLE);

            // sit can hold several bracketed flags, each badge being checked on its own, so
            // "[A][B]" shows both the active and blocked badges.
            if (sit.contains("[A]"))
                v.findViewById(R.id.sit_atv).setVisibility(View.VISIBLE);
            else
                v.findViewById(R.id.sit_atv).setVisibility(View.GONE);

            if (sit.contains("[I]"))
                v.findViewById(R.id.sit_inat).setVisibility(View.VISIBLE);
            else
                v.findViewById(R.id.sit_inat).setVisibility(View.GONE);

            if (sit.contains("[B]"))
                v.findViewById(R.id.sit_bloq).setVisibility(View.VISIBLE);
            else
                v.findViewById(R.id.sit_bloq).setVisibility(View.GONE);

            // A new listener is attached on each bind, so a recycled row always opens the client
            // it currently shows.
            v.findViewById(R.id.cli_icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(view.getContext(), CtListActivity.class);
                    i.putExtra("ID_PART", id);
                    ClienteDao.this.getContext().startActivity(i);
                }
            });

            return v;
        }
    }

    @Override
    public JSONObject toJson(Cursor record) throws Exception {
        // Digits-only conversion applies to document, phone and postal-code fields, while text
        // fields are sent as stored. The record is wrapped under the key "entity".
        JSONObject json = new JSONObject();
        json.put("id_part", Utils.cursorValue(record, "id_part"));
        json.put("nome", Utils.cursorValue(record, "nome"));
        json.put("raz_soc", Utils.cursorValue(record, "raz_soc"));
        json.put("tp_pes", Utils.cursorValue(record, "tp_pes"));
        json.put("cpf_cnpj", Utils.onlyNumber(Utils.cursorValue(record, "cpf_cnpj")));
        json.put("rg", Utils.onlyNumber(Utils.cursorValue(record, "rg")));
        json.put("insc", Utils.onlyNumber(Utils.cursorValue(record, "insc")));
        json.put("fone", Utils.onlyNumber(Utils.cursorValue(record, "fone")));
        json.put("cel", Utils.onlyNumber(Utils.cursorValue(record, "cel")));
        json.put("email", Utils.cursorValue(record, "email"));
        json.put("cep", Utils.onlyNumber(Utils.cursorValue(record, "cep")));
        json.put("logr", Utils.cursorValue(record, "logr"));
        json.put("num", Utils.cursorValue(record, "num"));
        json.put("compl", Utils.cursorValue(record, "compl"));
        json.put("bairro", Utils.cursorValue(record, "bairro"));
        json.put("id_munic", Utils.cursorValue(record, "id_munic"));
        json.put("sit", Utils.cursorValue(record, "sit"));

        JSONObject jsonResult = new JSONObject();
        jsonResult.put("entity", json);
        return jsonResult;
    }

    @Override
    public ContentValues jsonToDb(JSONObject json) throws Exception {
        // getString throws JSONException when any of these four keys is absent, so an incoming
        // client missing one fails conversion.
        ContentValues c = super.jsonToDb(json);
        c.put("fm_pagto",  json.getString("fm_pagto"));
        c.put("cond_pagto",  json.getString("cond_pagto"));
        c.put("id_munic",  json.getString("id_munic"));
        c.put("id_rota",  json.getString("id_rota"));
        return c;
    }
}
