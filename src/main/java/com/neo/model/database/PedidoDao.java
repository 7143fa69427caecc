/*
 * Manages stored sales orders in tb_ped: list SQL joined with the client and municipality, a list
 * adapter that shows each order's sync status, and the conversion of an order plus its tb_ped_item
 * rows into a map or a JSON sale payload. Items are always re-read by id_ped through
 * PedidoItemDao's table, so an order's children are fetched per call rather than cached. The
 * adapter keeps per-row UI state (checked boxes, the order being processed, finished ids and
 * returned messages) that callers update between redraws.
 */
package com.neo.model.database;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.neo.R;
import com.neo.util.AppConfig;
import com.neo.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

  public class PedidoDao extends Dao {
    
    public PedidoItemDao pedidoItemDao;
    public static final String[] SIT_SINC_PED = {"Pendente", "Enviar", "Cancelado", "Enviado"};
    public static final String[] SIT_SINC_PED_VAL = {"P", "E", "C", "T"};
    public static final String[] SIT_SINC_PED_FILTER = {"Pendente", "Enviar", "Cancelado", "Enviado", "Todos"};
    public static final String[] SIT_SINC_PED_VAL_FILTER = {"P", "E", "C", "T", ""};
    
    public PedidoDao(Context context) {
      super("tb_ped", context);
      pedidoItemDao = new PedidoItemDao(context);
      // These column names are what the base class treats as synchronizable for tb_ped.
      setSincColumns(Arrays.asList("id_ped", "id_cli", "dt_ped", "id_cond_pagto", "id_fm_pagto", "vl_sub_tot", "vl_desc", "vl_desc_perc", "vl_tot", "obs", "sit_sinc", "dt_hr_ult_alt", "id_est_ult_alt", "dt_hr_cad", "id_est_cad"));
    }
    
    @Override
    public String getSqlList(String filter) {
      // The caller's filter text is appended after the accent-insensitive name LIKE ?, so it must
      // start with a connector such as "and". Left joins keep orders whose client or municipality
      // is missing, with null descriptions.
      return " select tb_ped.*," +
          "      tb_ped.id_ped as _id," +
          "      tb_part.nome as _description," +
          "      tb_ped.id_ped || ' ' || tb_ped.dt_ped || ' ' || tb_part.nome as _description1," +
          "      tb_ped.vl_tot || ' ' || tb_munic.descr as _description2," +
          "      tb_munic.descr as descr_munic" +
          "  from tb_ped" +
          "  left outer join tb_part on (tb_ped.id_cli = tb_part.id_part)" +
          "  left outer join tb_munic on (tb_part.id_munic = tb_munic.id_munic)" +
          "  where " + getIgnoreAccentsColumn("tb_part.nome") + " like ? " + filter +
          " order by tb_ped.dt_ped, tb_ped.id_ped, tb_part.nome ";
    }
    
    @Override
    public SimpleCursorAdapter getListAdapter(String filter, String[] values) {
      // The adapter reads _id, sit_sinc and vl_tot from this cursor in getView, so the list SQL
      // must keep selecting those columns.
      Cursor c = getList(filter, values);

      return new PedidoAdapter(context, R.layout.pedido_list, 
          c, 
          new String[] {"id_ped", "dt_ped", "vl_tot", "_description", "descr_munic"},
          new int[] {R.id.id_ped, R.id.dt_ped, R.id.vl_tot_ped, R.id.descr_cli, R.id.descr_munic},
          0);
    }

    /**
     * Raises the base class's next id to at least AppConfig.PRIM_ID_PED; for example, if the base
     * returns 5 and the floor is 1000, the order gets 1000.
     */
    @Override
    public int getNextId() {
      int id = super.getNextId();
      if (id < AppConfig.PRIM_ID_PED) {
        id = AppConfig.PRIM_ID_PED;
      }
      return id;
    }
    
    @Override
    public Map<String, Object> toMap(Cursor cursor) {
      Map<String, Object> result = super.toMap(cursor);
    
      // Items are loaded with a separate query keyed by this order's id_ped string.
      Cursor cItem = DbHelper.getInstance(getContext()).getDb().rawQuery(
          "select * from tb_ped_item where id_ped = ? order by id_ped_item", 
          new String[]{Utils.cursorValue(cursor, "id_ped")});

      // Items are keyed by id_ped_item text, so insertion order from the query is not kept in this
      // HashMap and a repeated item id would overwrite the earlier entry.
      Map<String, Object> items = new HashMap<String, Object>();
      
      for (int ii = 0; ii < cItem.getCount(); ii++) {
        cItem.moveToPosition(ii);
        Map<String, Object> pedidoItem = pedidoItemDao.toMap(cItem);
        items.put(pedidoItem.get("id_ped_item").toString(), pedidoItem);
      }
      cItem.close();
      
      result.put("items", items);
      Log.i("PEDIDO", result.toString());
      return result;
    }
    
    @Override
    public JSONObject toJson(Cursor cursor) throws Exception {
      // Maps an order to the sale payload: id_ped becomes id_vnd, the sale type is fixed to "O",
      // and vl_desc_perc is not sent.
      JSONObject jsonVnd = new JSONObject();
      // The company id comes from configuration, not from the order row.
      jsonVnd.put("id_emp", AppConfig.NEO_ERP_API_ID_EMP);
      jsonVnd.put("id_vnd", Utils.cursorValue(cursor, "id_ped"));
      // Dates and amounts go through SQL-format helpers, while ids and obs are copied as raw
      // cursor text.
      jsonVnd.put("dt_vnd", Utils.cursorDateSqlFmt(cursor, "dt_ped"));
      jsonVnd.put("id_cli", Utils.cursorValue(cursor, "id_cli"));
      jsonVnd.put("id_cond_pagto", Utils.cursorValue(cursor, "id_cond_pagto"));
      jsonVnd.put("id_fm_pagto", Utils.cursorValue(cursor, "id_fm_pagto"));
      jsonVnd.put("tp_vnd", "O");
      jsonVnd.put("vl_sub_tot", Utils.cursorFloatSql(cursor, "vl_sub_tot"));
      jsonVnd.put("vl_desc", Utils.cursorFloatSql(cursor, "vl_desc"));
      jsonVnd.put("vl_tot", Utils.cursorFloatSql(cursor, "vl_tot"));
      jsonVnd.put("obs", Utils.cursorValue(cursor, "obs"));
      
      Cursor cursorItem = DbHelper.getInstance(getContext()).getDb().rawQuery(
          "select * from tb_ped_item where id_ped = ? order by id_ped_item", 
          new String[]{Utils.cursorValue(cursor, "id_ped")});

      // On an order with no items, moveToFirst leaves the cursor with isAfterLast true, so the
      // loop is skipped and an empty tb_vnd_item array is sent.
      cursorItem.moveToFirst();
      JSONArray jsonItems = new JSONArray();
      
      while (!cursorItem.isAfterLast()) {
        JSONObject jsonVndItem = new JSONObject();
        jsonVndItem.put("id_emp", AppConfig.NEO_ERP_API_ID_EMP);
        jsonVndItem.put("id_vnd", Utils.cursorValue(cursorItem, "id_ped"));
        jsonVndItem.put("id_vnd_item", Utils.cursorValue(cursorItem, "id_ped_item"));
        jsonVndItem.put("id_item", Utils.cursorValue(cursorItem, "id_item"));
        jsonVndItem.put("id_und_med", Utils.cursorValue(cursorItem, "id_und_med"));
        jsonVndItem.put("vl_qtd", Utils.cursorFloatSql(cursorItem, "vl_qtd"));
        jsonVndItem.put("vl_prc_unt", Utils.cursorFloatSql(cursorItem, "vl_prc_unt"));
        jsonVndItem.put("vl_sub_tot", Utils.cursorFloatSql(cursorItem, "vl_tot"));
        jsonVndItem.put("vl_tot", Utils.cursorFloatSql(cursorItem, "vl_tot"));
        
        jsonItems.put(jsonVndItem);
        cursorItem.moveToNext();
      }
      cursorItem.close();
      
      // The payload wraps the header under "entity" and the item array under "tb_vnd_item".
      JSONObject jsonResult = new JSONObject();
      jsonResult.put("entity", jsonVnd);
      jsonResult.put("tb_vnd_item", jsonItems);
      
      return jsonResult;
    } 
    
    /**
     * Row views are recycled, so every piece of state drawn here is re-applied on each getView
     * from the maps below rather than kept on the view.
     */
    public class PedidoAdapter extends SimpleCursorAdapter {

      /**
       * Checkbox state per order id, which survives scrolling because it is keyed by _id, not by
       * position.
       */
      private Map<String,Boolean> checkedList = new HashMap<String,Boolean>();
      private String processId = "";
      private List<String> finishProcIds = new ArrayList<String>();
      private Map<String, String> returnProc = new HashMap<String, String>();

      public PedidoAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
          // The cursor is repositioned manually because the status, checkbox and total are set
          // from the row at this position, on top of the base class's own binding.
          View v = super.getView(position, convertView, parent);
          
          Cursor cur = getCursor();
    
          cur.moveToPosition(position);
          String id = cur.getString(cur.getColumnIndexOrThrow("_id"));
          String sitSinc = cur.getString(cur.getColumnIndexOrThrow("sit_sinc"));

          CheckBox chk = (CheckBox) v.findViewById(R.id.chkItem);
          // The order id stored in the tag lets the shared click listener know which entry to
          // update.
          chk.setTag(id);
          
          if (checkedList.containsKey(id)) {
            chk.setChecked(checkedList.get(id));
          } else {
            chk.setChecked(false);
          }
          
          chk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
              checkedList.put(view.getTag().toString(), ((CheckBox) view).isChecked());
            }
          });
          
          TextView sit_ped = (TextView) v.findViewById(R.id.sit_ped);

          int index = Arrays.asList(SIT_SINC_PED_VAL).indexOf(sitSinc);

          // An id reported as finished is shown as index 1 ("Enviar") whatever its stored
          // sit_sinc, until resetProcId clears the list.
          if (finishProcIds.indexOf(id) > -1) {
            index = 1;
          }
          
          // An unknown sit_sinc gives index -1, leaving the recycled label text unchanged and the
          // color dark gray.
          if (index != -1) {
            sit_ped.setText(SIT_SINC_PED[index]);
          }

          int color = getContext().getResources().getColor(android.R.color.darker_gray);
            
          ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
          progressBar.setVisibility(View.GONE);
          
          // Example: sit_sinc "C" gives index 2, so the label reads "Cancelado" in gray and the
          // box cannot be ticked.
          if (index == 0)  { // Pendente
            color = getContext().getResources().getColor(android.R.color.holo_blue_light);
            chk.setEnabled(true);

          } else if (index == 1) { // A enviar
            color = getContext().getResources().getColor(android.R.color.holo_blue_dark);
            chk.setEnabled(false);

          } else if (index == 2) { // Cancelado
            color = getContext().getResources().getColor(android.R.color.darker_gray);
            chk.setEnabled(false);

          } else if (index == 3) { // Enviado
            color = getContext().getResources().getColor(android.R.color.holo_green_dark);
            chk.setEnabled(true);
          }
          
          // A returned message replaces the status label; any message not starting with "Pedido"
          // is shown in red.
          if (returnProc.containsKey(id)) {
            sit_ped.setText(returnProc.get(id));
            
            if (!sit_ped.getText().toString().startsWith("Pedido")) {
              color = getContext().getResources().getColor(android.R.color.holo_red_light);
            }
          }

          
          // The order currently being processed shows the progress bar and its checkbox is
          // disabled regardless of its status.
          if (processId.equals(id)) {
            chk.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
          }
          sit_ped.setTextColor(color);
          
          TextView vVlTotPed = (TextView) v.findViewById(R.id.vl_tot_ped);
          // Replaces the raw vl_tot bound by the base adapter with the formatted value.
          vVlTotPed.setText(Utils.cursorDoubleFormated(cur, "vl_tot"));
          
          return v;
      }

      /**
       * Returns the live map, so callers see later clicks and may change it directly.
       */
      public Map<String, Boolean> getCheckedList() {
        return checkedList;
      }
      
      public String getProcessId() {
        return processId;
      }

      public void setProcessId(String processId) {
        this.processId = processId;
      }
      
      /**
       * Clears finished ids and messages, but not processId or the checked boxes.
       */
      public void resetProcId() {
        finishProcIds.clear();
        returnProc.clear();
      }
      
      public void addFinishProcIds(String id) {
        finishProcIds.add(id);
      }
      public void addReturnProc(String id, String msg) {
        returnProc.put(id, msg);
      }
    }
  }
