/*
 * Generic list screen for a Dao. It loads a CursorAdapter filtered by the search text and an
 * optional customFilter, and reloads when typing pauses. A row click returns the row as the result
 * in MANAGER_MODE_FIND mode; otherwise it opens registerClass to edit the row. Subclasses set
 * id_layout, autoLoadAll and registerClass before onCreate, and can override loadAll and
 * onItemSelected. Register screens are started with request code 1000, and a RESULT_OK reply
 * reloads the list.
 */
package com.neo;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.neo.model.database.Dao;
import com.neo.util.DelayedTextListener;
import com.neo.util.Message;
import com.neo.util.Utils;

public class ManagerActivity extends BaseActivity {

    CursorAdapter cursorAdapter;
    EditText edtFilter;
    ListView listView;
    public Class<?> registerClass = null;

    /**
     * The single argument fills the Dao's one placeholder, with the text wrapped for LIKE
     * matching: "ab" becomes "%ab%". changeCursor(null) closes the previous cursor.
     */
    protected void loadAll() {
        Dao dao = getDao();
        if (cursorAdapter != null) cursorAdapter.changeCursor(null);
        cursorAdapter = dao.getListAdapter(customFilter, new String[]{"%" + edtFilter.getText().toString() + "%"});
        listView.setAdapter(cursorAdapter);
    }

    public static final int MANAGER_MODE_FIND = 101;
    public static final String MANAGER_MODE = "MANAGER_MODE";
    public static final String MANAGER_CUSTOM_FILTER = "MANAGER_CUSTOM_FILTER";
    public static final String MANAGER_FIND_ID = "MANAGER_FIND_ID";
    public static final String MANAGER_FIND_BUNDLE = "MANAGER_FIND_BUNDLE";
    public static final String MANAGER_FIND_DESCR = "MANAGER_FIND_DESCR";
    public static final String MANAGER_FIND_CONTROL_ID = "MANAGER_FIND_CONTROL_ID";
    /**
     * 0 means the default activity_manager layout. Subclasses set it in their constructor, before
     * onCreate reads it.
     */
    public int id_layout = 0;
    /**
     * When true, onCreate loads at once. A subclass whose loadAll needs views it finds after
     * super.onCreate must set this to false.
     */
    public boolean autoLoadAll = true;
    public String customFilter = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(this.id_layout == 0) {
            this.id_layout = R.layout.activity_manager;
        }

        setContentView(this.id_layout);

        setupToolBar();

        listView = (ListView) findViewById(R.id.listView);
        edtFilter = (EditText) findViewById(R.id.edtFind);

        // Replaces the "" default only when the caller sent a filter.
        if (getIntent().hasExtra(MANAGER_CUSTOM_FILTER))
            customFilter = getIntent().getStringExtra(MANAGER_CUSTOM_FILTER);

        // This first load runs before the text and click listeners are attached.
        if(autoLoadAll) {
            loadAll();
        }

        edtFilter.addTextChangedListener(new DelayedTextListener(this, new Runnable() {
            @Override
            public void run() {
                loadAll();
            }
        }));

        listView.setOnItemClickListener((adapter, view, position, rowId) -> {
            Cursor cur = (Cursor) adapter.getItemAtPosition(position);
            // The cursor is moved explicitly before reading. The primary key column is looked up
            // by the name the Dao reports, and getColumnIndexOrThrow throws if the row lacks it.
            cur.moveToPosition(position);
            String id = cur.getString(cur.getColumnIndexOrThrow(getDao().getPkFieldName()));
            Bundle bundle = Utils.cursorToBundle(cur);

            if(getIntent().getIntExtra(MANAGER_MODE, 0) == MANAGER_MODE_FIND) {
                Intent i = new Intent();
                i.putExtra(MANAGER_FIND_ID, id);
                i.putExtra(MANAGER_FIND_BUNDLE, bundle);
                // In find mode the cursor must have a "_description" column, or
                // getColumnIndexOrThrow throws.
                i.putExtra(MANAGER_FIND_DESCR, cur.getString(cur.getColumnIndexOrThrow("_description")));
                // The caller's control id is sent back, or 0 when none was given, so the caller
                // can tell which field started the search.
                i.putExtra(MANAGER_FIND_CONTROL_ID, getIntent().getIntExtra(MANAGER_FIND_CONTROL_ID, 0));
                // onItemSelected can refuse the pick: when it returns false, no result is set and
                // the screen stays open.
                if(onItemSelected(id, bundle)) {
                    setResult(RESULT_OK, i);
                    finish();
                }
            } else {
                // Outside find mode, a click does nothing unless registerClass is set.
                if (registerClass != null) {
                    edit(id);
                }
            }
        });

        edtFilter.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }
        });

        listView.setBackgroundResource(R.color.colorCustomList);
        listView.setDividerHeight(0);
    }

    public void edit(String id) {
        Intent i = new Intent(this, registerClass);
        // An edit request sends mode 200 with the row id, while a new record sends mode 100 with
        // no id. Both use request code 1000, which onActivityResult checks.
        i.putExtra("REGISTER_MODE", 200);
        i.putExtra("REGISTER_EDIT_ID", id);
        startActivityForResult(i, 1000);
    }

    public void filterClick(View view) {
        loadAll();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only when registerClass is set, so action_new can be chosen only
        // when there is a class to start.
        if(registerClass != null)
         getMenuInflater().inflate(R.menu.manager_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_new:
                Intent i = new Intent(this, registerClass);
                i.putExtra("REGISTER_MODE", 100);
                startActivityForResult(i, 1000);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK reply to request code 1000 shows the message and reloads, and other replies
        // are ignored.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            Message.show(this, "Registro salvo com sucesso");
            loadAll();
        }
    }

    /**
     * The default true lets find mode finish right after a click. Subclasses return false to keep
     * the screen open.
     */
    public boolean onItemSelected(String id, Bundle bundle) {
        return true;
    }
}
