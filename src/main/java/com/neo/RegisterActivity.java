package com.neo;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.neo.util.AppConfig;
import com.neo.util.Utils;
import com.neo.util.extender.FieldExtender;
import com.neo.util.extender.NumberFieldExtender;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Base form over one Dao record. mapping pairs each column with the extender of the control that
 * shows it. REGISTER_MODE 100 is a new record and 200 an edit of REGISTER_EDIT_ID.
 */
public class RegisterActivity extends BaseActivity {

    /**
     * Subclasses set it in their constructor. 0 means the subclass sets its own content, and
     * setUpForm is called once the mapped views exist.
     */
    public int id_layout = 0;
    /**
     * Stamps the change and creation columns on save.
     */
    public boolean addDefCols = false;
    public Map<String, FieldExtender> mapping = new HashMap<>();
    public MenuItem menuItemSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (id_layout != 0) {
            setContentView(id_layout);
            setupToolBar();
            setUpForm();
        }
    }

    /**
     * Builds the mapping and the controls, then shows the edited record or the next code.
     */
    public void setUpForm() {
        initMapping();
        makeMapping();
        setUpControls();

        if (getIntent().getIntExtra("REGISTER_MODE", 100) == 200) {
            ContentValues values = getDao().loadById(getIntent().getStringExtra("REGISTER_EDIT_ID"));
            for (Map.Entry<String, FieldExtender> field : mapping.entrySet()) {
                if (field.getValue() instanceof NumberFieldExtender)
                    ((NumberFieldExtender) field.getValue()).setValue(values.getAsDouble(field.getKey()));
                else
                    field.getValue().setValue(values.getAsString(field.getKey()));
            }
        } else {
            setId(getDao().getNextId());
        }
    }

    public void initMapping() {
    }

    public void makeMapping() {
    }

    public void setUpControls() {
    }

    public boolean validate() {
        return true;
    }

    /**
     * Shows the code a new record will get.
     */
    public void setId(int id) {
        mapping.get(getDao().getPkFieldName()).setValue(String.valueOf(id));
    }

    /**
     * Writes the mapped values through the Dao and returns the record's key.
     */
    public String save() {
        int mode = getIntent().getIntExtra("REGISTER_MODE", 100);
        ContentValues values = new ContentValues();
        for (Map.Entry<String, FieldExtender> field : mapping.entrySet()) {
            values.put(field.getKey(), field.getValue().getValue());
        }

        if (addDefCols) {
            String dtHr = Utils.dateTimeToSql(new Date());
            values.put("dt_hr_ult_alt", dtHr);
            values.put("id_est_ult_alt", AppConfig.ID_EST);
            if (mode == 100) {
                values.put("dt_hr_cad", dtHr);
                values.put("id_est_cad", AppConfig.ID_EST);
            }
        }

        return getDao().save(values, mode);
    }

    public void actionSave() {
        if (validate()) {
            save();
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.register_menu, menu);
        menuItemSave = menu.findItem(R.id.action_save);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            actionSave();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
