/*
 * Shows the unpaid records fetched from a paged HTTP API for the participant id in the "ID_PART"
 * extra, filtered to stat "P" and tp_ct "R" and ordered by dt_venc. onCreate shows only the
 * progress bar and starts GetData. GetData requests one page after another in the background and
 * appends every record to a single JSONArray, then publishes that array, or the exception that
 * stopped it, exactly once. onProgressUpdate runs on the UI thread and passes the array to
 * updateList. updateList either shows the empty message or sums vl_rest into the total panel and
 * binds JsonArrayAdapter.
 */
package com.neo;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.neo.service.neoerpapi.NeoErpApiService;
import com.neo.util.Message;
import com.neo.util.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CtListActivity extends BaseActivity {

    public static final String TAG = "CT_LIST";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ct_list);

        setupToolBar();

        // Only the progress bar starts visible. The message, the list and the total panel stay
        // hidden until updateList or the error path chooses what to show.
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        TextView txtMsg = (TextView) findViewById(R.id.txtMsg);
        txtMsg.setVisibility(View.GONE);

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setVisibility(View.GONE);

        LinearLayout plnTot = (LinearLayout) findViewById(R.id.plnTot);
        plnTot.setVisibility(View.GONE);

        // The value may be null when the extra is absent. It goes unchanged into the id_part
        // filter of every page request.
        String idPart = getIntent().getStringExtra("ID_PART");

        // GetData reads idPart in the background and calls back through parentActivity, so both
        // fields must be set before execute.
        GetData getData = new GetData();
        getData.parentActivity = this;
        getData.idPart = idPart;
        getData.execute();
    }

    /**
     * Runs on the UI thread from onProgressUpdate. An empty array shows only the message, and the
     * list and total panel stay hidden. An item without a numeric vl_rest throws before the
     * progress bar is hidden.
     */
    public void updateList(JSONArray list) throws Exception {
        if(list.length() == 0) {
            TextView txtMsg = (TextView) findViewById(R.id.txtMsg);
            txtMsg.setVisibility(View.VISIBLE);
        } else {

            // The total is the sum of vl_rest over all items: for example, 10.5 and 4.5 give 15.0,
            // shown as "R$ " followed by Utils.formatFloat(15.0).
            Double vlTot = 0d;
            for(int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                vlTot += item.getDouble("vl_rest");
            }

            // The adapter keeps this same array and reads rows from it on demand.
            JsonArrayAdapter adapter = new JsonArrayAdapter(this, list);
            ListView listView = (ListView) findViewById(R.id.listView);
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);

            LinearLayout plnTot = (LinearLayout) findViewById(R.id.plnTot);
            plnTot.setVisibility(View.VISIBLE);

            TextView lblTot = (TextView) findViewById(R.id.lblTot);
            lblTot.setText("R$ " + Utils.formatFloat(vlTot));
        }

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Presents each element of the JSONArray as one row. The row id is simply the position.
     */
    public class JsonArrayAdapter extends BaseAdapter {

        public JSONArray list;
        public Context context;

        public JsonArrayAdapter(Context context, JSONArray list) {
            this.list = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            return list.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                // JSONArray.get throws for an index out of range. That case is logged and turned
                // into a null item.
                return list.get(position);
            } catch(Exception ex) {
                Log.e("E", ex.getMessage());
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Assumes every element is a JSONObject. A null item makes the first getString inside
            // the try fail, and that failure is caught and logged.
            JSONObject item = (JSONObject) getItem(position);

            // A recycled convertView is reused, so a row whose fields fail below can keep the text
            // of the row it showed before.
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = ((Activity) context).getLayoutInflater();
                v = vi.inflate(R.layout.activity_ct_item, null);

            }

            // Dates arrive as "yyyy-MM-dd" and are reformatted by Utils.dateToStr, and descr is
            // read from the nested tb_op_fnc object. The first missing or malformed field throws
            // and skips the remaining setText calls.
            try {
                ((TextView) v.findViewById(R.id.dt_emis)).setText("Emissão: " + Utils.dateToStr(Utils.strToDate(item.getString("dt_emis"), "yyyy-MM-dd")));
                ((TextView) v.findViewById(R.id.dt_venc)).setText("Vencimento: " + Utils.dateToStr(Utils.strToDate(item.getString("dt_venc"), "yyyy-MM-dd")));
                ((TextView) v.findViewById(R.id.descr_op_fnc)).setText(item.getJSONObject("tb_op_fnc").getString("descr"));
                ((TextView) v.findViewById(R.id.vl_ct)).setText("R$ " + Utils.formatFloat(item.getDouble("vl_rest")));
            } catch(Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }

            return v;
        }
    }

    /**
     * Takes no real parameters. Progress carries either the full JSONArray or an Exception, and
     * the result is always null.
     */
    public class GetData extends AsyncTask<String, Object, String> {

        public CtListActivity parentActivity;
        public String idPart;
        public JSONArray list = new JSONArray();

        @Override
        protected String doInBackground(String... strings) {

            try {

                // current_page starts at 0 and is increased before each request, so the first
                // request asks for page 1. After every response it is replaced by the page number
                // the server reports.
                Integer current_page = 0;
                Integer last_page = 0;
                Integer total = 0;

                list = new JSONArray();

                // Request pages until the last one reported by the API has been read
                do {

                    current_page++;

                    // The same three filters are rebuilt for every page. Filter.toString joins
                    // them into one string, which goes URL-encoded into the filter parameter.
                    List<NeoErpApiService.Filter> filters = new ArrayList<NeoErpApiService.Filter>();
                    filters.add(new NeoErpApiService.Filter("id_part", "=", idPart));
                    filters.add(new NeoErpApiService.Filter("stat", "=", "P"));
                    filters.add(new NeoErpApiService.Filter("tp_ct", "=", "R"));

                    String filterString = NeoErpApiService.Filter.toString(filters.toArray(new NeoErpApiService.Filter[filters.size()]));
                    // The filter and order JSON are URL-encoded as UTF-8, while the page number is
                    // appended as plain digits.
                    String q = "https://api.example/api/ct?filter=" + URLEncoder.encode(filterString, "UTF-8") + "&page=" + current_page.toString() + "&order=" + URLEncoder.encode("[{\"field\":\"dt_venc\"}]", "UTF-8");

                    Log.i(TAG, q);

                    HttpURLConnection con = NeoErpApiService.getConnection(q, "GET");
                    // For an HTTP error status getInputStream throws, which ends the loop and
                    // publishes the exception.
                    InputStream inputStream = con.getInputStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufr = new BufferedReader(inputStreamReader);

                    // Only the first line of the body is read, so the whole JSON response must
                    // arrive on one line. The reader and connection are closed before parsing.
                    String line = bufr.readLine();
                    bufr.close();
                    con.disconnect();

                    Log.i(TAG, line);

                    // The response must be an object holding a "data" array and integer
                    // current_page, last_page and total. Any missing key throws JSONException and
                    // stops the paging.
                    JSONObject data = new JSONObject(line);
                    JSONArray plist = data.getJSONArray("data");

                    for(int i = 0; i < plist.length(); i++) {
                        JSONObject item = plist.getJSONObject(i);
                        Log.i(TAG, item.toString());
                        list.put(item);
                    }

                    // Example: if the server reports last_page 3, pages 1, 2 and 3 are fetched and
                    // the loop exits when current_page reaches 3. If last_page is 0 or 1, only one
                    // request is made.
                    current_page = data.getInt("current_page");
                    last_page = data.getInt("last_page");
                    total = data.getInt("total");

                } while(current_page < last_page);

                // Published once, after every page has been read. Any exception skips this call
                // and publishes the exception instead.
                publishProgress(list);

            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
                publishProgress(ex);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {

            // A JSONArray is listed, and a failure in updateList is rethrown unchecked on the UI
            // thread. An exception from the read hides the progress bar and is shown.
            if (values[0] instanceof JSONArray) {
                try {
                    parentActivity.updateList((JSONArray)values[0]);
                } catch(Exception ex) {
                    throw new RuntimeException(ex);
                }
            } else {
                // Any value that is not a JSONArray is treated as the Exception published by the
                // catch block.
                parentActivity.findViewById(R.id.progressBar).setVisibility(View.GONE);
                Message.show(parentActivity, "Não foi possível buscar os títulos: " + ((Exception) values[0]).getMessage());
            }
        }

    };

}
