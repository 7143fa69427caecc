/*
 * Keeps the local item table and its unit-of-measure and image tables in step with the ERP API and
 * Firebase, and lists items for selection. getSqlList builds one row per item and priced unit,
 * carrying stock summed for the configured company and deposit plus the first image id.
 * getListAdapter runs that query and hands the cursor to ItemAdapter, which adds the price, the
 * stock in the row's unit, the promotional price and a thumbnail. The sync handlers delete an
 * item's unit rows (and, for the API, its image rows) before inserting the incoming ones. Image
 * files are looked up as Documents/Neo/item_img/<id_item>.<id_item_img>.jpeg, the name the API
 * sync requests.
 */
package com.neo.model.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.neo.ItemImgActivity;
import com.neo.R;
import com.neo.service.neoerpapi.NeoErpApiService;
import com.neo.util.AppConfig;
import com.neo.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemDao extends Dao {

    public ItemDao(Context context) {
        super("tb_item", context);
        // Promo and vl_prc_vnd_promo are absent from this list; onSincNeoErpApiItem writes them
        // separately from the company entry.
        setSincColumns(Arrays.asList("id_item", "descr", "id_und_med", "cd_bar", "cd_ref", "cd_fabr", "sit"));
    }

    @Override public String getSqlList(String filter) {

        // The inner select is wrapped so that the raw filter, appended after "where 1 = 1" and so
        // needing a leading "and", can use aliases such as _id or vl_estq. Unit rows are left
        // joined only for the configured price table, so an item with units UN and CX yields two
        // rows. Each carries the same stock total, because stock rows are summed per group: grid
        // rows of 3 and 2 give vl_estq 5 on both. When EST_CNF__MOB__ITEM_UND_PAD is set, only the
        // row in the item's own unit survives, and items with no unit row drop out. The ? after
        // like takes the description pattern.
        return " select * from ( select " +
                "      " + this.getTableName() + ".id_item, " +
                "      " + this.getTableName() + ".descr, " +
                "      tb_item_und_med.cd_bar, " +
                "      " + this.getTableName() + ".cd_fabr, " +
                "      " + this.getTableName() + ".cd_ref, " +
                "      " + this.getTableName() + ".sit, " +
                "      " + this.getTableName() + ".promo, " +
                "      " + this.getTableName() + ".vl_prc_vnd_promo, " +
                "      " + this.getTableName() + ".id_und_med as id_und_med_item, " +
                "      tb_item_und_med.id_und_med as id_und_med, " +
                "      tb_item_und_med.id_pt_prc, " +
                "      tb_item_und_med.vl_prc_vnd, " +
                "      tb_item_und_med.vl_conv, " +
                "      " + this.getTableName() + ".id_item as _id, " +
                "      " + this.getTableName() + ".descr as _description1, " +
                "      tb_item_und_med.id_und_med || ' ' || tb_item_und_med.vl_prc_vnd as _description2, " +
                "      " + this.getTableName() + ".descr as _description, " +
                "      (select tb_item_img.id_item_img from tb_item_img where tb_item_img.id_item = " + this.getTableName() + ".id_item order by id_item_img limit 1) as id_item_img, " +
                "      (select count(*) from tb_item_img where tb_item_img.id_item = " + this.getTableName() + ".id_item) as qtd_item_img, " +
                "      sum(tb_item_estq.vl_estq) as vl_estq " +
                " from " + this.getTableName() +
                " left join tb_item_und_med on " +
                "     (" + this.getTableName() + ".id_item = tb_item_und_med.id_item and " +
                "      tb_item_und_med.id_pt_prc = " + AppConfig.ID_PT_PRC + ") " +
                " left join tb_item_estq on " +
                "     (tb_item_estq.id_item = " + this.getTableName() + ".id_item and tb_item_estq.id_emp = " + AppConfig.NEO_ERP_API_ID_EMP + " and tb_item_estq.id_dep = " + AppConfig.ID_DEP + ")" +
                " where " + this.getTableName() + ".sit = 'A' " +
                "   and " + this.getIgnoreAccentsColumn(this.getTableName() + ".descr") + " like ? " +
                ((AppConfig.EST_CNF__MOB__ITEM_UND_PAD) ? " and " + this.getTableName() + ".id_und_med = tb_item_und_med.id_und_med " : "") +
                " group by " +
                "      " + this.getTableName() + ".id_item, " +
                "      " + this.getTableName() + ".descr, " +
                "      tb_item_und_med.cd_bar, " +
                "      " + this.getTableName() + ".cd_fabr, " +
                "      " + this.getTableName() + ".cd_ref, " +
                "      " + this.getTableName() + ".sit, " +
                "      " + this.getTableName() + ".id_und_med, " +
                "      tb_item_und_med.id_und_med, " +
                "      tb_item_und_med.id_pt_prc, " +
                "      tb_item_und_med.vl_prc_vnd, " +
                "      tb_item_und_med.vl_conv, " +
                "      tb_item_und_med.id_item " +
                " ) as tb where 1 = 1 " + filter + " order by descr ";

    }

    /**
     * The from/to pairs fill the plain text fields; ItemAdapter.getView then overwrites the price
     * text and, for non-default units, the unit label.
     */
    @Override
    public SimpleCursorAdapter getListAdapter(String filter, String[] values) {

        Cursor c = getList(filter, values);

        return new ItemAdapter(
                context, R.layout.item_list, c,
                new String[]{"id_item", "descr", "id_und_med", "vl_prc_vnd", "cd_ref"},
                new int[]{R.id.id_item, R.id.descr, R.id.id_und_med, R.id.vl_prc_vnd, R.id.cd_ref}, 0);
    }

    /**
     * Handles one API item by replacing its unit/price rows and image rows wholesale, then copying
     * promo data from the entry of the configured company. The JSON getters throw on a missing
     * key, so a payload without tb_item_img stops after the unit rows have already been rewritten.
     */
    @Override
    public void onSincNeoErpApiItem(JSONObject item) throws Exception {

        String idItem = item.getString("id_item");

        // Deleting first makes repeated syncs idempotent and removes units that the API no longer
        // sends.
        DbHelper.getInstance(context).getDb().execSQL("delete from " + this.getTableName() + "_und_med where id_item = ?", new String [] { idItem });

        JSONArray itemPrcs = item.getJSONArray("item_prc");
        for (int j = 0; j < itemPrcs.length(); j++) {
            JSONObject itemPrc = itemPrcs.getJSONObject(j);

            ContentValues c = new ContentValues();
            c.put("id_item", itemPrc.getString("id_item"));
            c.put("id_pt_prc", itemPrc.getString("id_pt_prc"));
            c.put("id_und_med", itemPrc.getString("id_und_med"));
            c.put("cd_bar", itemPrc.getString("cd_bar"));
            c.put("vl_conv", Utils.strToDouble(itemPrc.getString("vl_conv")));
            c.put("vl_prc_vnd", Utils.strToDouble(itemPrc.getString("vl_prc_vnd")));

            DbHelper.getInstance(context).getDb().insert(this.getTableName() + "_und_med", null, c);
        }

        DbHelper.getInstance(context).getDb().execSQL("delete from " + this.getTableName() + "_img where id_item = ?", new String [] { idItem });

        JSONArray itemImgs = item.getJSONArray("tb_item_img");
        for (int j = 0; j < itemImgs.length(); j++) {

            JSONObject itemImg = itemImgs.getJSONObject(j);

            ContentValues c = new ContentValues();
            String idItemImg = itemImg.getString("id_item_img");

            c.put("id_item", itemImg.getString("id_item"));
            c.put("id_item_img", idItemImg);

            DbHelper.getInstance(context).getDb().insert(this.getTableName() + "_img", null, c);
            // The requested file name <id_item>.<id_item_img>.jpeg matches the path that
            // getItemImgList and ItemAdapter check with File.exists.
            NeoErpApiService.getInstance().downloadArq(
                    "ITEM_IMG." + idItem + "." + idItemImg,
                    idItem, "item_img", idItem + "." + idItemImg + ".jpeg"
            );

        }

        // Verifica se a empresa da API tem ficha
        JSONArray itemEmps = item.getJSONArray("tb_item_emp");
        for (int j = 0; j < itemEmps.length(); j++) {

            JSONObject itemEmp = itemEmps.getJSONObject(j);

            // Entries for other companies are ignored; a non-numeric id_emp throws
            // NumberFormatException and aborts the rest of the sync for this item.
            int idEmp = Integer.parseInt(itemEmp.getString("id_emp"));
            if (idEmp == AppConfig.NEO_ERP_API_ID_EMP) {

                ContentValues c = new ContentValues();
                c.put("promo", itemEmp.getString("promo"));
                c.put("vl_prc_vnd_promo", Utils.strToDouble(itemEmp.getString("vl_prc_vnd_promo")));

                // Updates the existing item row only; if it does not exist yet, zero rows change
                // and the promo is lost.
                DbHelper.getInstance(context).getDb().update(this.getTableName(), c, "id_item = ?", new String [] { idItem });
            }
        }
    }

    /**
     * Copies the same columns as the sync list and adds vl_prc_vnd converted to a number.
     */
    @Override
    public ContentValues firebaseDocToDb(DocumentSnapshot item) {

        ContentValues c = Utils.firebaseDocToContentValues(item, Arrays.asList("id_item", "descr", "id_und_med", "cd_bar", "cd_ref", "cd_fabr", "sit"));
        c.put("vl_prc_vnd", Utils.strToDouble(item.getString("vl_prc_vnd")));

        return c;
    }

    /**
     * Firebase variant of the unit sync: item_und_med is read as a map whose keys are ignored;
     * only its values are used. Images and promo are not touched here. A missing map or field
     * causes a NullPointerException after the delete has already run.
     */
    @Override
    public void onSincFirebaseItem(DocumentSnapshot item) {

        final String idItem = item.getString("id_item");

        DbHelper.getInstance(context).getDb().execSQL("delete from " + this.getTableName() + "_und_med where id_item = ?", new String [] { idItem });

        Map<String, Object> undMeds = (Map<String, Object>)item.get("item_und_med");
        for (Object undMedObj : undMeds.values()) {

            Map<String, Object> undMeditem = (Map<String, Object>)undMedObj;

            ContentValues c = new ContentValues();
            c.put("id_item", undMeditem.get("id_item").toString());
            c.put("id_pt_prc", undMeditem.get("id_pt_prc").toString());
            c.put("id_und_med", undMeditem.get("id_und_med").toString());
            c.put("cd_bar", undMeditem.get("cd_bar").toString());
            c.put("vl_conv", Utils.strToDouble(undMeditem.get("vl_conv").toString()));
            c.put("vl_prc_vnd", Utils.strToDouble(undMeditem.get("vl_prc_vnd").toString()));

            DbHelper.getInstance(context).getDb().insert(this.getTableName() + "_und_med", null, c);
        }
    }

    /**
     * Returns absolute paths in id_item_img order, skipping images whose file was never
     * downloaded; yields an empty array when the item has none. The cursor is closed before
     * returning.
     */
    public String[] getItemImgList(String idItem) {
        Cursor cItem =  DbHelper.getInstance(getContext()).getDb().rawQuery("select * from tb_item_img where id_item = ? order by id_item_img", new String[] { idItem });

        List<String> mResult = new ArrayList<>();

        if (cItem.moveToFirst()) {

            do {
                String idItemImg = Utils.cursorValue(cItem, "id_item_img");

                String imgFileName = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS + "/Neo/" + "item_img/").getAbsolutePath() + "/" + idItem + "." + idItemImg + ".jpeg";

                File f = new File(imgFileName);
                if (f.exists()) {
                    mResult.add(imgFileName);
                }

            } while (cItem.moveToNext());
        }
        cItem.close();

        return mResult.toArray(new String[0]);
    }

    /**
     * Inner class, so it uses the outer DAO's query columns, such as id_und_med_item, vl_conv,
     * vl_estq, promo and id_item_img, which are not in the from list.
     */
    public class ItemAdapter extends SimpleCursorAdapter {

        public ItemAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = super.getView(position, convertView, parent);

            Cursor cur = getCursor();
            // Reading the extra columns needs the shared cursor on this row, since other binds
            // move it.
            cur.moveToPosition(position);

            String idUndMedItem = Utils.cursorValue(cur, "id_und_med_item");
            String idUndMed = Utils.cursorValue(cur, "id_und_med");
            String promo = Utils.cursorValue(cur, "promo");

            TextView vVlPrcVnd = (TextView) v.findViewById(R.id.vl_prc_vnd);

            vVlPrcVnd.setText("R$ " + Utils.cursorDoubleFormated(cur, "vl_prc_vnd"));

            TextView vVlEstq = (TextView) v.findViewById(R.id.vl_estq);
            TextView txtPrcVndPromo = (TextView) v.findViewById(R.id.txt_prc_vnd_promo);
            TextView vlPrcVndPromo = (TextView) v.findViewById(R.id.vl_prc_vnd_promo);

            String vlEstqStr;
            // A row whose unit differs from the item's own unit shows stock divided by the
            // conversion factor, truncated: vl_estq 30 and vl_conv 12 give "2 CX". "%01d" just
            // prints the integer.
            if (!idUndMedItem.equals(idUndMed)){

                Double vlConv = Utils.cursorDouble(cur, "vl_conv");
                Double vlEstq = Utils.cursorDouble(cur, "vl_estq");
                Double vlEstqConv = vlEstq / vlConv;

                vlEstqStr = String.format("%01d", vlEstqConv.intValue());
            } else {

                vlEstqStr = String.format("%01d", Utils.cursorDouble(cur, "vl_estq").intValue());

            }

            vlEstqStr += " " + idUndMed;

            // Labels converted units with their factor, e.g. "CX (12 UN)".
            if (!idUndMedItem.equals(idUndMed)){
                TextView id_und_med = (TextView) v.findViewById(R.id.id_und_med);
                id_und_med.setText(idUndMed + " (" + Utils.cursorValue(cur, "vl_conv") + " " + idUndMedItem + ")");
            }
            vVlEstq.setText(vlEstqStr);

            // Ícones
            ImageButton itemIcon = (ImageButton) v.findViewById(R.id.item_icon);
            // Resets the default icon and its click on every bind so that a recycled view does not
            // keep another item's photo or gallery.
            itemIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_nav_item));
            itemIcon.setScaleType(ImageView.ScaleType.CENTER);
            itemIcon.setOnClickListener(null);

            // The promotional price is stored per item, not per unit, so it is shown only on the
            // row in the item's own unit.
            if (promo.equals("1") && idUndMedItem.equals(idUndMed)){
                txtPrcVndPromo.setVisibility(View.VISIBLE);
                vlPrcVndPromo.setVisibility(View.VISIBLE);
                vlPrcVndPromo.setText(Utils.cursorDoubleFormated(cur, "vl_prc_vnd_promo"));
            } else {
                txtPrcVndPromo.setVisibility(View.GONE);
                vlPrcVndPromo.setVisibility(View.GONE);
            }

            if (!Utils.cursorValue(cur, "id_item_img").equals("")) {

                String idItem = Utils.cursorValue(cur, "id_item");
                String idItemImg = Utils.cursorValue(cur, "id_item_img");

                String imgFileName = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS + "/Neo/" + "item_img/").getAbsolutePath() + "/" + idItem + "." + idItemImg + ".jpeg";

                File f = new File(imgFileName);
                // If the file is absent, the default icon and null listener set above stay, so
                // rows without a downloaded image are not clickable.
                if (f.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                    itemIcon.setImageBitmap(myBitmap);
                    itemIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    // The cast requires the adapter's context to be an Activity; a failure is
                    // caught and only printed.
                    itemIcon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            try {
                                Intent i = new Intent(getContext(), ItemImgActivity.class);
                                i.putExtra("ID_ITEM", idItem);
                                ((Activity)getContext()).startActivityForResult(i, 0);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            return(v);
        }
    }
}
