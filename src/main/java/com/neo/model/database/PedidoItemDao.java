/*
 * Manages order items in tb_ped_item, including an editing area: rows with id_ped of -1 (or any
 * non-positive id_ped) act as a temporary copy of an order's items. loadTemp fills that copy from
 * a stored order, save and delete act only on it, and saveTemp replaces the order's stored items
 * with the copy. A list adapter formats each item's unit price and total as currency.
 */
package com.neo.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.neo.R;
import com.neo.util.Utils;

import java.util.Arrays;

  public class PedidoItemDao extends Dao {
    
    public PedidoItemDao(Context context) {
      super("tb_ped_item", context);
      
      setSincColumns(Arrays.asList("id_ped", "id_ped_item", "id_item", "id_und_med", "vl_qtd", "vl_prc_unt", "vl_desc", "vl_desc_perc", "vl_tot"));
    }
    
    @Override
    public SimpleCursorAdapter getListAdapter(String filter, String[] values) {
      Cursor c = getList(filter, values);

      return new PedidoItemAdapter(context, R.layout.pedido_item_list, 
          c, 
          new String[] {"id_item", "_description", "vl_qtd", "id_und_med", "vl_prc_unt", "vl_tot"},
          new int[] {R.id.id_item, R.id.descr_item, R.id.vl_qtd, R.id.id_und_med, R.id.vl_prc_unt, R.id.vl_tot},
          0);
    }
    
    public class PedidoItemAdapter extends SimpleCursorAdapter {

      public PedidoItemAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
          View v = super.getView(position, convertView, parent);
          
          Cursor cur = getCursor();

          cur.moveToPosition(position);
          // Commas are turned into dots before parsing, so a stored "12,5" becomes 12.5.
          String vl_prc_unt = cur.getString(cur.getColumnIndexOrThrow("vl_prc_unt")).replace(",", ".");
          String vl_tot = cur.getString(cur.getColumnIndexOrThrow("vl_tot")).replace(",", ".");
          TextView vVlPrcUnt = (TextView) v.findViewById(R.id.vl_prc_unt);
          TextView vVlTot = (TextView) v.findViewById(R.id.vl_tot);
          // The pattern uses the default locale's grouping and decimal marks; 1234.5 renders as
          // "R$ 1.234,50" in a Brazilian locale.
          String strFormater = "%,.2f";
          
          if (!vl_prc_unt.isEmpty()) {
            vVlPrcUnt.setText("R$ " + String.format(strFormater, Double.valueOf(vl_prc_unt)));
          } else {
            vVlPrcUnt.setText("R$ 0,00");
          }
          
          if (!vl_tot.isEmpty()) {
            vVlTot.setText("R$ " + String.format(strFormater, Double.valueOf(vl_tot)));
          } else {
            vVlTot.setText("R$ 0,00");
          }
          return v;
      }
    }
    
    @Override
    public SimpleCursorAdapter getListAdapter(String filter) {
      // A null value array is passed on, leaving the base class to supply the LIKE argument.
      return getListAdapter(filter, null);
    }
    
    @Override
    public String getSqlList(String filter) {
      // The filter is appended after the accent-insensitive description LIKE ?, so it must start
      // with a connector such as "and".
      return " select tb_ped_item.*," +
          "      tb_ped_item.id_ped_item as _id," +
          "      tb_ped_item.id_und_med," +
          "      tb_item.descr as _description," +
          "      tb_item.descr as _description1," +
          "      tb_ped_item.vl_qtd || ' x ' || tb_ped_item.vl_prc_unt || ' = ' || tb_ped_item.vl_tot as _description2," +
          "      round(tb_ped_item.vl_qtd, 2) as _vl_qtd," +
          "      round(tb_ped_item.vl_prc_unt, 2) as _vl_prc_unt," +
          "      round(tb_ped_item.vl_tot, 2) as _vl_tot" +
          "  from tb_ped_item" +
          "  left outer join tb_item on (tb_ped_item.id_item = tb_item.id_item)" +
          "  where " + getIgnoreAccentsColumn("tb_item.descr") + " like ? " + filter +
          " order by tb_ped_item.id_ped_item ";
    }
    
    public void deletePedItemTemp() {
      // Clears every temporary item row, meaning any with id_ped zero or below.
      DbHelper.getInstance(context).getDb().execSQL("delete from tb_ped_item where id_ped <= 0");
    }
    
    /**
     * Adds up vl_tot of the order's items and returns 0.0 when there are none; for example, items
     * of 10.5 and 4.5 give 15.0.
     */
    public Double getSumTot(String idPed) {
      Double tot = 0.0;
      
      Cursor c = DbHelper.getInstance(context).getDb().rawQuery("select vl_tot from tb_ped_item where id_ped = ?", new String[]{idPed});
      
      if (c.getCount() > 0) {
        for (int i = 0; i < c.getCount(); i++) {
          c.moveToPosition(i);
          tot += Utils.cursorDouble(c, "vl_tot");
        }
      }
      c.close();
      return tot;
    }
    
    public void delete(String idPedItem) {
      // Only a temporary row (id_ped -1) is removed, so items of a stored order are untouched.
      DbHelper.getInstance(context).getDb().execSQL("delete from tb_ped_item where id_ped = -1 and id_ped_item = ?", new Object[]{idPedItem});
    }
    
    /**
     * The existing rows are deleted first so the stored order ends up with only the edited copy
     * once the temporary rows are renumbered to idPed.
     */
    public void saveTemp(String idPed) {
      DbHelper.getInstance(context).getDb().execSQL("delete from tb_ped_item where id_ped = ?", new Object[]{idPed});
      DbHelper.getInstance(context).getDb().execSQL("update tb_ped_item set id_ped = ? where id_ped <= 0", new Object[]{idPed});
    }
    
    public void loadTemp(String idPed) {
      // Clears any leftover temporary rows before copying, so one order's items are not mixed with
      // another's.
      deletePedItemTemp();
      
      String sql = 
          " insert into tb_ped_item (id_ped, id_ped_item, id_item, id_und_med, vl_qtd, vl_prc_unt, vl_desc, vl_desc_perc, vl_tot)" +
          "  select -1, id_ped_item, id_item, id_und_med, vl_qtd, vl_prc_unt, vl_desc, vl_desc_perc, vl_tot" +
          "  from tb_ped_item" +
          "  where id_ped = ?";
      
      DbHelper.getInstance(context).getDb().execSQL(sql, new Object[]{idPed});
    }
    
    /**
     * Mode 100 inserts, optionally with a generated key; mode 200 updates only the temporary row
     * with the same key. Any other mode writes nothing. The returned value is the key in values,
     * or null if none was set.
     */
    @Override
    public String save(ContentValues values, int operationMode, boolean generateId) {
      
      SQLiteDatabase db = DbHelper.getInstance(context).getDb();

      // 100 = insert, 200 = update
      if (operationMode == 100) {
        if (generateId) {
          int id = getNextId();
          values.put(getPkFieldName(), id);
        }
        
        db.insert(getTableName(), null, values);

      } else if (operationMode == 200) {
        // The update matches only rows with id_ped -1, so an edit never reaches a stored order's
        // item before saveTemp.
        db.update(getTableName(), values, " id_ped = -1 and " + getPkFieldName() + " = ?", new String[]{values.getAsString(getPkFieldName())});
      }

      return values.getAsString(getPkFieldName());
    }
  }
