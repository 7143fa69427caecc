/*
 * Turns an EditText into a lookup field for a record chosen through another activity. The field
 * shows a description while valueId holds the record key, and getValue returns that key, not the
 * text. A tap, or gaining focus while no key is set, starts managerClass in find mode for a
 * result. The host must pass the returned Intent to onActivityResult, which stores key,
 * description and bundle. setValue instead looks the key up through the manager's DAO. Both paths
 * run onSetValue, except when setValue clears the field with null.
 */
package com.neo.util.extender;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.neo.BaseActivity;
import com.neo.ManagerActivity;
import com.neo.R;

public class EntityFieldExtender extends FieldExtender
{
    protected Class<?> managerClass;
    /**
     * Both null and the empty string mean no record is selected; the focus listener checks for
     * either.
     */
    protected String valueId=null;
    protected String valueDescr="";
    protected Bundle valueBundle=null;
    /**
     * Sent as MANAGER_CUSTOM_FILTER each time the finder starts, so a change takes effect on the
     * next lookup.
     */
    public String customFilter="";
    protected Runnable onSetValue;

    public EntityFieldExtender(int controlId, BaseActivity activity, Class<?> managerClass, Runnable onSetValue)
    {
        super(controlId,activity);
        this.managerClass = managerClass;
        this.onSetValue = onSetValue;
    }

    public EntityFieldExtender(int controlId, BaseActivity activity, Class<?> managerClass) {
        this(controlId,activity,managerClass,null);
    }


    public String getValue() {
        return valueId;
    }

    public void setValue(String v) {

        if (v==null) {
            valueId="";
            valueDescr="";
            valueBundle=null;
            EditText edt = (EditText)activity.findViewById(controlId);
            edt.setText("");
            return;
        }

        try {

            // managerClass must be a ManagerActivity subclass with a public no-argument
            // constructor; it is instantiated only to reach its DAO, and any failure is caught and
            // logged below.
            ManagerActivity manager = (ManagerActivity)managerClass.newInstance();
            // The extra condition matches the table's primary key column, with '%' and the key v
            // passed as the two arguments.
            Cursor c = manager.getDao().getList(" and "+manager.getDao().getTableName()+"."+manager.getDao().getPkFieldName()+ " = ?", new String[]{"%",v});
            // If no row matches, the previous key, description and text are kept, yet onSetValue
            // still runs.
            if (c.moveToFirst()) {
                valueId = c.getString(c.getColumnIndexOrThrow(BaseColumns._ID));
                valueDescr = c.getString(c.getColumnIndexOrThrow("_description"));
                EditText edt = (EditText)activity.findViewById(controlId);
                edt.setText(valueDescr);
            }
            c.close();

            if (onSetValue!=null) onSetValue.run();

        } catch(Exception ex) {
            Log.e("erro", "erro", ex);
        }

    }

    public void apply()
    {
        super.apply();
        final EditText edt = (EditText)activity.findViewById(controlId);

        edt.setInputType(InputType.TYPE_NULL);
        edt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_find_light, 0);

        // Shared by the click and focus listeners. The request code is MANAGER_MODE_FIND, and
        // controlId and customFilter travel as extras to the finder.
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(activity, managerClass);
                i.putExtra(ManagerActivity.MANAGER_MODE, ManagerActivity.MANAGER_MODE_FIND);
                i.putExtra(ManagerActivity.MANAGER_FIND_CONTROL_ID, controlId);
                i.putExtra(ManagerActivity.MANAGER_CUSTOM_FILTER, customFilter);
                activity.startActivityForResult(i, ManagerActivity.MANAGER_MODE_FIND);
            }
        };
        edt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                r.run();
            }
        });

        edt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    // Focus only opens the finder while nothing is selected, so returning focus to
                    // a filled field does not reopen it; a tap still does.
                    if ("".equals(getValue()) || getValue()== null) {
                        r.run();
                    }
                }
            }
        });

    }


    /**
     * data must not be null. A missing extra leaves the matching field null, which for valueId
     * counts as no selection.
     */
    public void onActivityResult(Intent data) {
        valueId = data.getStringExtra(ManagerActivity.MANAGER_FIND_ID);
        valueDescr = data.getStringExtra(ManagerActivity.MANAGER_FIND_DESCR);
        valueBundle = data.getBundleExtra(ManagerActivity.MANAGER_FIND_BUNDLE);
        EditText edt = (EditText)activity.findViewById(controlId);
        edt.setText(valueDescr);
        if (onSetValue!=null) onSetValue.run();
    }

    public Bundle getValueBundle() {
        return valueBundle;
    }

}
