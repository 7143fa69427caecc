/*
 * Synchronizes the local database with a remote HTTP API on an AsyncTask background thread.
 * doInBackground receives entity lists page by page through getEntity when its first parameter
 * contains "[REC]", and posts local rows through sendEntity when it contains "[ENV]". One string
 * may hold both, and then receiving runs first. Each entity's last-change timestamp is kept in
 * SharedPreferences, so the next run asks only for newer data. Progress strings go through
 * publishProgress to onProgressUpdate. The final "finish" message reports success only if no fetch
 * or send set the failed flag.
 */
package com.neo.service.neoerpapi;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.neo.model.database.ClienteDao;
import com.neo.model.database.CondicaoPagamentoDao;
import com.neo.model.database.Dao;
import com.neo.model.database.EmpDao;
import com.neo.model.database.EstCnfDao;
import com.neo.model.database.EstDao;
import com.neo.model.database.FormaPagamentoDao;
import com.neo.model.database.ItemDao;
import com.neo.model.database.ItemEstqDao;
import com.neo.model.database.MunicipioDao;
import com.neo.model.database.PedidoDao;
import com.neo.service.ISincServiceActivity;
import com.neo.util.AppConfig;
import com.neo.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class NeoErpApiService extends AsyncTask<String, String, Object> {


    public static final String NEO_ERP_API_URL = "https://api.vendor.example/api/";

    protected ISincServiceActivity activity;
    public static final String TAG = "NEO_ERP_API";
    /**
     * Static and set by the constructor, so it holds the most recently constructed service.
     */
    public static NeoErpApiService instance;
    // Set by a fetch or send that fails, so the run does not end as a success.
    private boolean failed = false;

    /**
     * Called after each row the API accepts with HTTP 200, with the cursor still on that row.
     */
    public  interface OnSendEntity {
        void run(Dao dao, Cursor cursor);
    }

    public static class Filter {

        public Filter(String field, String condition, String value) {
            this.field = field;
            this.condition = condition;
            this.value = value;
        }

        /**
         * Joins the filters into the JSON array text used as the filter query parameter. For two
         * filters it yields "[{...},{...}]", with the substring dropping the trailing comma. A
         * null or empty argument gives "".
         */
        public static  String toString(Filter... parFilter) {
            if (parFilter != null && parFilter.length > 0) {

                String r = "[";
                for (Filter filter : parFilter)
                    r += filter.toString() + ",";

                return r.substring(0, r.length() - 1) + "]";
            }
            else
                return "";
        }
        private String field;
        private String condition;
        private String value;

        /**
         * Each of field, condition and value becomes a JSON string, for example
         * {"field":"id_emp","condition":"=","value":"3"}.
         */
        public String toString() {
            return "{" +
                    "\"field\":" + "\"" + this.getField()  + "\"" +
                    ",\"condition\":" + "\"" + this.getCondition()  + "\"" +
                    ",\"value\":" + "\"" + this.getValue()  + "\"" +
                 "}";
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public String getCondition() {
            return condition;
        }

        public void setCondition(String condition) {
            this.condition = condition;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public NeoErpApiService(ISincServiceActivity activity) {
        this.activity = activity;
        instance = this;
    }

    public static NeoErpApiService getInstance() {
        return NeoErpApiService.instance;
    }

        @Override
    protected Object doInBackground(String... params) {

        // AppConfig.updateEstCnf runs right after the station configuration is received and again
        // at the end of receiving. Each getEntity catches its own errors, so one failing entity
        // does not stop the ones after it.
        if (params[0].contains("[REC]")) {
            //EMP - receber
            getEntity("Empresas", "part", new EmpDao(activity.getActivity()), "prefDtHrUltRec_Emp",
                    new Filter("id_part", "=", AppConfig.NEO_ERP_API_ID_EMP.toString()));
            getEntity("Estação", "est", new EstDao(activity.getActivity()), "prefDtHrUltRec_Est");
            getEntity("Estação configuração", "est_cnf", new EstCnfDao(activity.getActivity()), "prefDtHrUltRec_EstCnf");

            AppConfig.updateEstCnf(activity.getActivity());

            getEntity("Municipio", "munic", new MunicipioDao(activity.getActivity()), "prefDtHrUltRec_Munic");
            getEntity("Forma de pagamento", "op_fnc", new FormaPagamentoDao(activity.getActivity()), "prefDtHrUltRec_OpFnc");
            getEntity("Condição de pagamento", "cond_pagto", new CondicaoPagamentoDao(activity.getActivity()), "prefDtHrUltRec_CondPagto");

            getEntity("Clientes", "part", new ClienteDao(activity.getActivity()), "prefDtHrUltRec_Part");
            getEntity("Produtos", "item", new ItemDao(activity.getActivity()), "prefDtHrUltRec_Item");

            getEntity("Produtos - Estoque", "item/estq", new ItemEstqDao(activity.getActivity()), "prefDtHrUltRec_ItemEstq",
                    new Filter("id_emp", "=", AppConfig.NEO_ERP_API_ID_EMP.toString()),
                    new Filter("id_dep", "=", AppConfig.ID_DEP.toString()));

            AppConfig.updateEstCnf(activity.getActivity());
        }

        if (params[0].contains("[ENV]")) {
            // Only clients last changed at this station are sent; sendEntity adds the timestamp
            // condition.
            sendEntity("Clientes", "part", new ClienteDao(activity.getActivity()), "prefDtHrUltEnv_Part",
                    " and tb_part.id_est_ult_alt = " + String.valueOf(AppConfig.ID_EST), null);
            
        // Orders have no timestamp key. They are picked by sit_sinc 'E', and each one the API
        // accepts is set to 'T' so it is not picked again.
        sendEntity("Pedidos", "vnd", new PedidoDao(activity.getActivity()), "",
                " and tb_ped.sit_sinc = 'E' ", (dao, cursor) -> {
                    String idPed = Utils.cursorValue(cursor, "id_ped");
                    dao.execSql("update tb_ped set sit_sinc = ? where id_ped = ?", new String[]{"T", idPed});
                    Log.i("PEDIDO_ENVIADO", idPed);
                });
        }
        // Sent even when something failed. onProgressUpdate turns this single "finish" value into
        // finishActions(!failed) on the UI thread.
        publishProgress("finish");
        return true;
    }

    /**
     * Fetches the entity at entityUrl page by page and hands each page's data array to
     * dao.sincNeoErpApi. Any exception is logged, sets failed and ends this entity only; pages
     * already handed over stay handled.
     */
    public void getEntity(String description, String entityUrl, Dao dao, String prefDtHrUltRec,
                      Filter... filters) {
        try {

            Integer atualPag = 0;
            Integer lastPag = 0;
            Integer rowCount = 0;
            // Stored as dd/MM/yyyy HH:mm:ss and converted below to yyyy-MM-dd HH:mm:ss for the
            // API. An empty value means a full fetch with no date filter.
            String dtHrUltSincStr = activity.getPreferences().getString(prefDtHrUltRec, "");

            List<Filter> filterList = new ArrayList<>();
            for (Filter filter: filters) {
                filterList.add(filter);
            }

            if (!dtHrUltSincStr.isEmpty()) {
                Date dtHrUltSinc = Utils.strToDate(dtHrUltSincStr, "dd/MM/yyyy HH:mm:ss");
                dtHrUltSincStr = Utils.dateToStr(dtHrUltSinc, "yyyy-MM-dd HH:mm:ss");
                // The >= comparison, together with ordering by dt_hr_ult_alt, means records at the
                // saved timestamp are received again rather than missed.
                filterList.add(new Filter("dt_hr_ult_alt", ">=", dtHrUltSincStr));
            }

            do {
                publishProgress(description, String.valueOf(lastPag), String.valueOf(atualPag));
                // atualPag starts at 0, so the first request is page 1. Afterwards it is replaced
                // by the server's current_page.
                atualPag++;
                String url = NEO_ERP_API_URL + entityUrl +
                        ((entityUrl.contains("?")) ? "&" : "?") +
                        "page=" + atualPag.toString() +
                        (( filterList.isEmpty() ) ? "" :
                                "&filter=" + URLEncoder.encode(Filter.toString(filterList.toArray(new Filter[filterList.size()])), "UTF-8") )+
                        "&order=" + URLEncoder.encode("[{\"field\":\"dt_hr_ult_alt\"}]", "UTF-8");
                Log.i(TAG, url);
                HttpURLConnection connection = this.getConnection(url, "GET");
                InputStream inputStream = connection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                // Only the first line of the body is read, so the response must be JSON on one
                // line.
                String r =  bufferedReader.readLine();
                bufferedReader.close();
                connection.disconnect();
                JSONObject json = new JSONObject(r);
                // Paging continues while current_page < last_page. With last_page 3 it requests
                // pages 1, 2 and 3; with last_page 0 or 1 it stops after one request.
                atualPag = json.getInt("current_page");
                lastPag = json.getInt("last_page");
                rowCount = json.getInt("total");
                Log.i(TAG, r);
                // The callback saves dt_hr_ult_alt of the first object it receives, converted back
                // to dd/MM/yyyy HH:mm:ss, as the new checkpoint. A parse error only reports ":
                // ERRO" and leaves the checkpoint as it was.
                dao.sincNeoErpApi(json.getJSONArray("data"),  jsonObjects -> {
                    try {
                        String recDtHrUltAlt = jsonObjects[0].getString("dt_hr_ult_alt");
                        String dtHrUltAlt = Utils.dateToStr( Utils.strToDate(recDtHrUltAlt, "yyyy-MM-dd HH:mm:ss"), "dd/MM/yyyy HH:mm:ss");
                        SharedPreferences.Editor editor = activity.getPreferences().edit();
                        editor.putString(prefDtHrUltRec, dtHrUltAlt);
                        editor.apply();
                    } catch (Exception e) {
                        publishProgress(description + ": ERRO");
                        e.printStackTrace();
                    }

                    return true;
                });
                Log.d(TAG, r);
            } while (atualPag < lastPag);

            publishProgress(description + ": " + rowCount.toString() + " registros");

        }
        catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            failed = true;
        }
    }

    /**
     * Posts each matching local row as its own JSON request. filter is SQL text added to the DAO's
     * query, and filterArgs are bound in order, starting with "%". A timestamp condition is added
     * only when prefDtHrUltEnv is non-empty and holds a stored value.
     */
    public void sendEntity(String description, String entityUrl, Dao dao, String prefDtHrUltEnv,
                           String filter, OnSendEntity onSendEntity) {
        List<String> filterArgs = new ArrayList<>();
        filterArgs.add("%");

        if (!prefDtHrUltEnv.isEmpty()) {
            String dtHrUltSincStr = activity.getPreferences().getString(prefDtHrUltEnv, "");
            Date dtHrUltSinc = Utils.strToDate(dtHrUltSincStr, "dd/MM/yyyy HH:mm:ss");
            if (!dtHrUltSincStr.isEmpty()) {
                filter += " and " + dao.getTableName() + ".dt_hr_ult_alt >= ? ";
                filterArgs.add(Utils.dateTimeToSql(dtHrUltSinc));
            }
        }

        try {

            int atualReg = 0;
            Cursor cursor = dao.getList(filter, filterArgs.toArray(new String[filterArgs.size()]), -1);

            cursor.moveToFirst();

            int rowCount = cursor.getCount();

            while (!cursor.isAfterLast()) {
                atualReg++;
                publishProgress(description, String.valueOf(rowCount), String.valueOf(atualReg));
                JSONObject jsonEntity = dao.toJson(cursor);
                byte[] bytesJson = jsonEntity.toString().getBytes();
                String url = NEO_ERP_API_URL + entityUrl;
                Log.i(TAG, jsonEntity.toString());
                HttpURLConnection connection = this.getConnection(url, "POST");
                connection.setDoOutput(true);

                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(bytesJson);
                outputStream.flush();

                int responseCode = connection.getResponseCode();
                // Only HTTP 200 counts as sent: the checkpoint then moves to this row's
                // dt_hr_ult_alt and onSendEntity runs. Any other code reports the message, sets
                // failed and moves on to the next row.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    if (!prefDtHrUltEnv.isEmpty()) {
                        String recDtHrUltAlt = Utils.cursorValue(cursor, "dt_hr_ult_alt");
                        Date dateUltAlt = Utils.strToDate(recDtHrUltAlt, "yyyy-MM-dd HH:mm:ss");
                        recDtHrUltAlt = Utils.dateToStr(dateUltAlt, "dd/MM/yyyy HH:mm:ss");
                        SharedPreferences.Editor editor = activity.getPreferences().edit();
                        editor.putString(prefDtHrUltEnv, recDtHrUltAlt);
                        editor.apply();
                    }
                    if (onSendEntity != null)
                        onSendEntity.run(dao, cursor);
                } else {
                    publishProgress(description + " - erro: " + connection.getResponseMessage());
                    Log.i(TAG, connection.getResponseMessage());
                    failed = true;
                }
                outputStream.close();
                connection.disconnect();

                cursor.moveToNext();
            }
            cursor.close();

            publishProgress(description + ": " + String.valueOf(rowCount) + " registros");

        } catch (Exception ex) {
            // An exception stops the remaining rows of this entity and marks the run failed.
            Log.e(TAG, ex.getMessage(), ex);
            failed = true;
        }
    }

    /**
     * Static. Every request carries the Base64 form of AppConfig.NEO_ERP_API_KEY in AuthToken,
     * plus the company and station ids. Connecting waits up to 15 s and reading up to 10 s.
     * Returns null when the URL or connection cannot be created.
     */
    public static HttpURLConnection getConnection(String address, String method) {
        try {
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            String authToken =  new String(Base64.encode(AppConfig.NEO_ERP_API_KEY.getBytes(), Base64.NO_WRAP));
            connection.setRequestProperty("AuthToken", authToken);
            connection.setRequestProperty("IdEmpresa", String.valueOf(AppConfig.NEO_ERP_API_ID_EMP));
            connection.setRequestProperty("IdEstacao", String.valueOf(AppConfig.ID_EST));
            connection.setRequestMethod(method);
            connection.setUseCaches(false);

            return connection;
        }
        catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Only a single "finish" value ends the run. Any other values, including single messages,
        // are passed on as progress.
        if (values.length == 1 && values[0].equals("finish")) {
            activity.finishActions(!failed);
        } else {
            activity.progressUpdate(values);
        }
    }

    /**
     * Streams the file from arq/download into Documents/Neo/saveDir/saveFileName on public
     * external storage, creating the folder first. Errors are only logged, so a partly written
     * file may remain. The finally block closes both streams and the connection in every case.
     */
    public void downloadArq(String paramIdArq, String paramDir, String saveDir, String saveFileName) {

        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {

            String outDirName = Environment.DIRECTORY_DOCUMENTS + "/Neo/" + saveDir ;
            File f = Environment.getExternalStoragePublicDirectory(outDirName);
            if (!f.exists())
                f.mkdirs();

            connection = this.getConnection(NEO_ERP_API_URL  + "arq/download?id_arq=" + paramIdArq + "&dir=" + paramDir, "GET");
            input = connection.getInputStream();
            output = new FileOutputStream(Environment.getExternalStoragePublicDirectory(outDirName).getAbsolutePath() + "/" + saveFileName);

            // Copies in 4096-byte chunks until read returns -1 at end of stream.
            byte[] data = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();


        }
    }

}
