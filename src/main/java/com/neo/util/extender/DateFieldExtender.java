/*
 * Turns an activity's EditText into a date field: keyboard input is disabled, and a tap or gaining
 * focus opens a date picker whose choice is written as day/month/year text. The text itself is the
 * stored value. getDate parses it back with the same pattern, and getSqlDate rewrites it as
 * year-month-day. Empty text gives null from getDate and an empty string from getSqlDate.
 */
package com.neo.util.extender;

import android.app.DatePickerDialog;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.neo.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFieldExtender extends FieldExtender
{

    /**
     * The picker callback, setValue, getDate and getSqlDate all use this pattern, so text written
     * by one can be parsed by the others.
     */
    final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    /**
     * Locale.US keeps the digits ASCII whatever the device locale, so the SQL form stays stable.
     */
    final SimpleDateFormat sqlDateFormatter = new SimpleDateFormat ("yyyy-MM-dd",Locale.US);

    public DateFieldExtender(int controlId, BaseActivity activity)
    {
        super(controlId,activity);
    }

    @Override
    public void apply()
    {
        super.apply();
        final EditText edt = (EditText)activity.findViewById(controlId);

        // TYPE_NULL stops the soft keyboard from editing the text, so the picker is the normal way
        // to change it.
        edt.setInputType(InputType.TYPE_NULL);
        edt.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_today, 0);

        // The dialog is built once per apply call and first opens on today's date.
        Calendar newCalendar = Calendar.getInstance();
        final DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // DatePicker months are zero-based like Calendar.MONTH, so monthOfYear is passed
                // through unchanged.
                newDate.set(year, monthOfYear, dayOfMonth);
                edt.setText(dateFormatter.format(newDate.getTime()));
            }

        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        edt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                datePickerDialog.show();
            }
        });

       // Focus also opens the dialog because in touch mode the first tap on a focusable field may
       // only give it focus without firing a click.
       edt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
             public void onFocusChange(View view, boolean b) {
                if (b) {
                    datePickerDialog.show();
                }
            }
        });

    }

    /**
     * A null date makes format throw; the error is logged and the field text stays as it was.
     */
    public void setValue(Date d) {
        try {
            super.setValue(dateFormatter.format(d));
        } catch(Exception ex) {
            Log.e("erro","erro",ex);
        }
    }

    public Date getDate() {
        if ("".equals(getValue())) return null;

        try {
            return  dateFormatter.parse(getValue());
        } catch (Exception ex) {
            Log.e("erro","erro", ex);
        }
        return null;
    }

    public String getSqlDate() {
        if ("".equals(getValue())) return "";

        try {
            // If the text does not match the display pattern, the error is logged and null is
            // returned, unlike the empty string returned for empty text.
            return  sqlDateFormatter.format(dateFormatter.parse(getValue()));
        } catch (Exception ex) {
            Log.e("erro","erro", ex);
        }
        return null;
    }


}
