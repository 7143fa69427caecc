/*
 * Runs a manual two-way sync between the local database and Firebase, step by step. The button
 * starts NeoErpApiService with "[REC]", "[ENV]", both or neither, according to the two checkboxes.
 * sincActions is a chain of numbered steps. Each step starts an asynchronous fetch or send, and
 * that call's completion callback calls sincActions again with the next index. Steps 0–8 pull
 * tables into their DAOs and steps 9–10 push clients and orders. Step -1, or any step past 10,
 * ends the run through finishActions, which re-enables the button and shows the outcome. Progress
 * text reaches the screen through progressUpdate.
 */
package com.neo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.neo.model.database.ClienteDao;
import com.neo.model.database.CondicaoPagamentoDao;
import com.neo.model.database.Dao;
import com.neo.model.database.DbHelper;
import com.neo.model.database.EmpDao;
import com.neo.model.database.EstCnfDao;
import com.neo.model.database.EstDao;
import com.neo.model.database.FormaPagamentoDao;
import com.neo.model.database.ItemDao;
import com.neo.model.database.MunicipioDao;
import com.neo.model.database.PedidoDao;
import com.neo.service.ISincServiceActivity;
import com.neo.service.firebase.FirebaseService;
import com.neo.service.firebase.IFirebaseQueryProcess;
import com.neo.service.firebase.IFirebaseSendListener;
import com.neo.service.neoerpapi.NeoErpApiService;
import com.neo.util.AppConfig;
import com.neo.util.Message;
import com.neo.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;

public class SincActivity extends BaseActivity implements ISincServiceActivity {

    /**
     * Page size passed to FirebaseService.getAll on the incremental fetch path; the trimmed-query
     * path does not use it.
     */
    public static final Integer GET_LIMIT = 20;

    protected ProgressBar progressBar;
    protected TextView lblMsg;
    protected TextView lblSincMsg;
    protected Button btnSinc;
    protected CheckBox chkEnv;
    protected CheckBox chkRec;

    protected EmpDao empDao;
    protected ClienteDao clienteDao;
    protected CondicaoPagamentoDao condicaoPagamentoDao;
    protected FormaPagamentoDao formaPagamentoDao;
    protected EstDao estDao;
    protected EstCnfDao estCnfDao;
    protected MunicipioDao municipioDao;
    protected ItemDao itemDao;
    protected PedidoDao pedidoDao;

    /**
     * Read by getAllEntity to build the date cutoff for incremental fetches; getAllEntity formats
     * it directly, so it must be non-null before any receive step without a trimmed query runs.
     */
    public Date dtUltRec;
    public Date dtIniRec;
    /**
     * Lower bound on tb_part.dt_hr_ult_alt in step 9, converted with Utils.dateTimeToSql.
     */
    public Date dtUltEnv;
    public Date dtIniEnv;

    public SharedPreferences prefs;

    protected String TAG = "NeoDroid";

    private static String neoServiceReturn;

    /**
     * Cleared when a run starts at step 0 and set only when the step chain passes 10;
     * finishActions() reports failure while this is still false.
     */
    public boolean sincStatus = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sinc);

        setTitle("Sincronizar");

        setupToolBar();

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        lblSincMsg = (TextView) findViewById(R.id.lblSincMsg);
        lblMsg = (TextView) findViewById(R.id.lblMsg);
        btnSinc = (Button) findViewById(R.id.btnSinc);

        lblMsg.setMovementMethod(new ScrollingMovementMethod());

        // Obtains the shared database before the DAOs are constructed; the returned handle is not
        // kept.
        DbHelper.getInstance(this).getDb();

        itemDao = new ItemDao(this);
        clienteDao = new ClienteDao(this);
        municipioDao = new MunicipioDao(this);
        condicaoPagamentoDao = new CondicaoPagamentoDao(this);
        formaPagamentoDao = new FormaPagamentoDao(this);
        pedidoDao = new PedidoDao(this);
        empDao = new EmpDao(this);
        estDao = new EstDao(this);
        estCnfDao = new EstCnfDao(this);

        chkRec = (CheckBox) findViewById(R.id.chkRec);
        chkEnv = (CheckBox) findViewById(R.id.chkEnv);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        chkEnv.setText("Enviar");
        chkRec.setText("Receber");

        // With this extra, receiving starts unchecked, so sincActions jumps from steps 0–8
        // straight to the send steps.
        if (getIntent().hasExtra("ENVIAR"))
            chkRec.setChecked(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true without inflating anything, so the bar shows no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation and Back both return RESULT_OK with an empty Intent, so the caller sees
        // the same result either way.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent i = new Intent();
                setResult(RESULT_OK, i);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        setResult(RESULT_OK, i);
        super.onBackPressed();
    }

    @Override
    public void progressUpdate(String... progress) {
        // Three values mean label, total and position, both numbers given as strings and parsed
        // with Integer.valueOf. ("Itens", "40", "5") shows "Itens 5/40" and a bar at 5 of 40. A
        // non-numeric count throws NumberFormatException. One value is appended as a log line, and
        // any other count of values is ignored.
        if (progress.length == 3)
            internalSetStat(progress[0], Integer.valueOf(progress[1]), Integer.valueOf(progress[2]));
        else if (progress.length == 1)
            lblMsg.append(progress[0] + "\n");
    }

    @Override
    public Activity getActivity() {
        return SincActivity.this;
    }


    //internal methods
    private void internalSetStat(String stat, int len, int pos) {
        // A positive total gives a determinate bar with a pos/len counter. A total of zero or less
        // shows only the label and switches the bar to indeterminate.
        if (len > 0) {
            lblSincMsg.setText(stat + " " + String.valueOf(pos) + "/" + String.valueOf(len));
            lblSincMsg.invalidate();
            progressBar.setIndeterminate(false);
            progressBar.setMax(len);
            progressBar.setProgress(pos);
            progressBar.invalidate();
        } else {
            lblSincMsg.setText(stat);
            lblSincMsg.invalidate();
            progressBar.setIndeterminate(true);
            progressBar.invalidate();
        }
    }

    public void btnSinc_onClick(View v) {
        progressBar.setIndeterminate(true);
        lblMsg.setText("");
        progressBar.setVisibility(View.VISIBLE);

        // The button stays disabled and dimmed until finishActions restores it.
        btnSinc.setClickable(false);
        btnSinc.setAlpha(0.5f);

        NeoErpApiService service = new NeoErpApiService(this);
        // Both boxes checked gives "[REC][ENV]", and neither gives an empty string.
        service.execute((chkRec.isChecked() ? "[REC]" : "") + (chkEnv.isChecked() ? "[ENV]" : ""));
    }

    /**
     * Has two modes. With a null trimQueryFn it fetches changes since dtUltRec in pages of
     * GET_LIMIT. Otherwise it runs one query narrowed by trimQueryFn, with no date cutoff. Either
     * way, success continues with actionIndex + 1.
     */
    public void getAllEntity(String entityName, Dao dao, Integer actionIndex, IFirebaseQueryProcess trimQueryFn) {
        progressUpdate("Buscando " + entityName);
        if (trimQueryFn == null) {
            // The eight-digit yyyyMMdd date gets nine zeros appended, giving a 17-character cutoff
            // that always starts at the beginning of that day; the time of dtUltRec is dropped.
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
            String dtHrSincWeb = f.format(dtUltRec) + "000000000";
            progressUpdate("Ultima atualzacao: " + dtHrSincWeb);

            // The first callback runs once per page and skips null pages. Only the page flagged
            // isLast advances the chain, so later steps wait for every page. The failure callback
            // sends step -1, which ends the run.
            FirebaseService.getInstance(this).getAll(entityName, dtHrSincWeb, null, GET_LIMIT, (dbList, isLast) -> {
                if (dbList != null) {
                    dao.sincFirebase(dbList);
                }
                if (isLast) {
                    sincActions(actionIndex + 1);
                }
                return true;
            }, () -> sincActions(-1));
        } else
            FirebaseService.getInstance(this).getAll(entityName, task -> {
                // On success every returned document is collected and synced in one batch. The
                // whole local table is then dumped as JSON to the log before the chain advances.
                // On failure the run ends directly, reported as failed unless sincStatus was
                // already set.
                if (task.isSuccessful()) {
                    progressUpdate(entityName + ": " + task.getResult().toString());
                    ArrayList<DocumentSnapshot> dbList = new ArrayList<>();
                    for (DocumentSnapshot document : task.getResult()) {
                        progressUpdate(entityName + ": " + document.getId());
                        dbList.add(document);
                    }
                    progressUpdate(entityName + ": " + task.getResult().size());
                    dao.sincFirebase(dbList);

                    // Reloads the entire table after syncing, so the logged JSON shows local
                    // contents, not just the fetched documents.
                    JSONArray jArray = Utils.cursorToJson(dao.loadAll());
                    progressUpdate(jArray.toString());
                    sincActions(actionIndex + 1);
                } else {
                    finishActions();
                }
            }, trimQueryFn);
    }

    public void sendEntity(String entityName, Dao dao, String filter, String[] params, Integer actionIndex, IFirebaseSendListener listener) {
        progressUpdate("Enviando " + entityName);

        // The filter text is appended to the DAO's list query, and params must fill all of its
        // placeholders in order.
        Cursor c = dao.getList(filter, params, -1);
        // With rows, the cursor moves to its first row and is handed to FirebaseService.insert
        // without being closed here. The insert's completion callback advances the chain, and
        // listener, if given, is passed along with it.
        if (c.getCount() > 0) {
            c.moveToFirst();
            FirebaseService.getInstance(this)
                            .insert(entityName, dao, c, ()-> sincActions(actionIndex + 1), listener);
        } else {
            // With no rows there is nothing to send, so the cursor is closed and the next step is
            // called at once.
            c.close();
            sincActions(actionIndex + 1);
        }
    }

    public void sincActions(Integer stepSinc) {
        // A run starts at step 0, so an earlier run's success does not carry over.
        if (stepSinc == 0)
            sincStatus = false;

        // Receive steps 0–8 each fetch one table. When receiving is unchecked, any index up to 8
        // jumps to 9 through a nested call, and the outer call then falls through its remaining
        // checks harmlessly. With both boxes unchecked, starting at 0 runs 0, 9, 10 and 11 nested;
        // 11 sets sincStatus and finishes, and the outer calls match no further branch, so
        // finishActions runs once.
        if ((chkRec.isChecked()) && stepSinc <= 8) {
            switch (stepSinc) {
                case 0:
                    getAllEntity("tb_emp", empDao, stepSinc, null);
                    break;

                case 1:
                    // Steps 1 and 2 fetch only the rows whose id_est equals the configured
                    // establishment, compared as a string.
                    getAllEntity("tb_est", estDao, stepSinc, queryfirebase ->
                        queryfirebase.whereEqualTo("id_est", String.valueOf(AppConfig.ID_EST))
                    );
                    break;

                case 2:
                    getAllEntity("tb_est_cnf", estCnfDao, stepSinc, queryfirebase ->
                        queryfirebase.whereEqualTo("id_est", String.valueOf(AppConfig.ID_EST))
                    );
                    break;

                case 3:
                    getAllEntity("tb_munic", municipioDao, stepSinc, null);
                    break;

                case 4:
                    getAllEntity("tb_op_fnc", formaPagamentoDao, stepSinc, null);
                    break;

                case 5:
                    getAllEntity("tb_cond_pagto", condicaoPagamentoDao, stepSinc, null);
                    break;
                case 6:
                    getAllEntity("tb_cond_pagto", condicaoPagamentoDao, stepSinc, null);
                    break;

                case 7:
                    getAllEntity("tb_part", clienteDao, stepSinc, null);
                    break;

                case 8:
                    getAllEntity("tb_item", itemDao, stepSinc, null);
                    break;

                default: break;
            }

        } else if (!chkRec.isChecked() && stepSinc <= 8)
            sincActions(9);

        // Send steps 9–10. When sending is unchecked each step skips to the next, so 9 reaches 10,
        // then 11, which finishes the run.
        if ((chkEnv.isChecked()) && stepSinc > 8 && stepSinc <= 10) {
            switch (stepSinc) {
                case 9: // Cliente
                    // The leading "%" fills the "like ?" name placeholder in ClienteDao's list
                    // query, matching every name. The date and establishment id then fill the two
                    // placeholders of this filter.
                    sendEntity("tb_part", clienteDao, " and tb_part.dt_hr_ult_alt >= ? "
                            + " and tb_part.id_est_ult_alt = ? ",
                            new String[]{"%", Utils.dateTimeToSql(dtUltEnv), String.valueOf(AppConfig.ID_EST)},
                            stepSinc, null);


                    break;
                case 10: // Pedido
                    // Only orders in state 'E' are selected, and each one the listener reports as
                    // sent is switched to 'T', so it is not selected on the next run.
                    sendEntity("tb_ped", pedidoDao, " and tb_ped.sit_sinc = 'E' ", new String[]{"%"},
                            stepSinc, entity -> {
                                // Reads the order id from the sent entity, so that entity must
                                // carry id_ped.
                                String idPed = entity.get("id_ped").toString();
                                DbHelper.getInstance(this).getDb().execSQL("update tb_ped set sit_sinc = ? where id_ped = ?",
                                        new String[]{"T", idPed});
                                Log.i("PEDIDO_ENVIADO", entity.toString());
                            });
                    break;

                default: break;
            }

        } else if (!chkEnv.isChecked() && stepSinc > 8 && stepSinc <= 10)
            sincActions(stepSinc + 1);



        // Passing step 10 is the only way sincStatus becomes true; a run ended by -1 keeps the
        // false set at step 0.
        if (stepSinc > 10)
            sincStatus = true;

        // Finishes only on the failure index or past the last step; the steps in between finish
        // through their callbacks.
        if ((stepSinc) == -1 || stepSinc > 10)
            finishActions();
    }

    @Override
    public void finishActions() {
        // Reports with the current sincStatus field.
        finishActions(sincStatus);
    }

    @Override
    public void finishActions(boolean sincStatus) {
        // The parameter hides the field of the same name, so the message shown depends only on the
        // value passed in.
        progressBar.setVisibility(View.INVISIBLE);
        progressUpdate("Sincronia concluída");
        lblSincMsg.setText("Sincronia concluída");
        btnSinc.setClickable(true);
        btnSinc.setAlpha(1f);
        if (!sincStatus)
            Message.show(SincActivity.this, "Não foi possivel efetuar a sincronia");
        else
            Message.show(SincActivity.this, "Sincronia concluída");
    }

    @Override
    public SharedPreferences getPreferences() {
        return prefs;
    }
}
