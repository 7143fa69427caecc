package com.neo;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.neo.model.database.DbHelper;
import com.neo.util.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ConfigActivity extends AppCompatPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.config);
        // The toolbar is inflated over the content root, so the list gets top padding to sit below
        // it.
        getLayoutInflater().inflate(R.layout.default_toolbar, (ViewGroup) findViewById(android.R.id.content));
        Toolbar toolbar = findViewById(R.id.default_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Configurações");
        int bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, getResources().getDisplayMetrics());
        int horizontal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, getResources().getDisplayMetrics());
        // The margin is already in pixels; adding 30 and converting again as dp scales the total
        // by density.
        int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) getResources().getDimension(R.dimen.activity_vertical_margin) + 30, getResources().getDisplayMetrics());
        getListView().setPadding(horizontal, top, horizontal, bottom);
        // The request does not wait for an answer. If storage is denied, the backup's
        // FileOutputStream throws into the catch.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The key must match the preference key in R.xml.config exactly as spelled.
        findPreference("databse_backup").setOnPreferenceClickListener(preference -> {
            ProgressDialog pd = new ProgressDialog(this);
            try {
                pd.setTitle("Backup");
                pd.setMessage("Efetuando backup");
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd.show();
                Log.d("APP", DbHelper.getInstance(this).getDb().getPath());
                // The live database file "db_neo" is copied byte for byte into public Documents.
                // The name follows db_neo_dd.MM.yyyy_HH.mm.ss.db, so backups in different seconds
                // never overwrite each other.
                File dbFileInfo = getDatabasePath("db_neo");
                Log.d("APP", dbFileInfo.getAbsolutePath());
                FileInputStream fis = new FileInputStream(dbFileInfo);
                File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                if(!f.exists()) f.mkdirs();
                Log.d("APP", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath());
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy_HH.mm.ss");
                String outFileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/db_neo_" +
                        dateFormat.format(new Date()) + ".db";

                Log.d("APP", outFileName);
                //Open the backup file as the output stream
                OutputStream output = new FileOutputStream(outFileName);
                //transfer bytes from the input file to the output file

                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of file, which ends the loop.
                while ((length = fis.read(buffer)) > 0) {
                    output.write(buffer, 0, length);
                }
                //Close the streams
                output.flush();
                output.close();
                fis.close();
                pd.dismiss();

                Snackbar.make(getWindow().getDecorView(), "Backup efetuado com sucesso!" + "\n" + outFileName, Snackbar.LENGTH_LONG)
                        .setAction("Backup", null).show();
            } catch (Exception ex) {
                ex.printStackTrace();
                pd.dismiss();
                Snackbar.make(getWindow().getDecorView(), "Falha no backup: " + ex.getMessage(), Snackbar.LENGTH_LONG).show();
            }
            // false leaves the click unconsumed, so default preference handling still runs.
            return false;
        });

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Preferences are pushed again to NavActivity and the station config after a configuration
        // change.
        NavActivity.updateSharedPreference(prefs);
        AppConfig.updateEstCnf(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
