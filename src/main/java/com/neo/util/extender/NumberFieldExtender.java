/*
 * Makes an EditText a right-aligned, single-line numeric field shown with grouping separators and
 * decimalPlace decimals. On focus the text is stripped to a plain number and selected; on leaving
 * it is parsed again and reformatted, or reset to zero if parsing fails. getDoubleValue reads the
 * stripped text, and getValue returns that Double as a string.
 */
package com.neo.util.extender;

import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.neo.BaseActivity;
import com.neo.util.Utils;

import java.text.DecimalFormatSymbols;

public class NumberFieldExtender extends FieldExtender
{
    protected int decimalPlace;

    public NumberFieldExtender(int controlId, BaseActivity activity, int decimalPlace)
    {
        super(controlId,activity);
        // decimalPlace is still 0 while super runs apply; apply does not read it, and it is set
        // here before the first formatting.
        this.decimalPlace = decimalPlace;
        EditText edt = (EditText) view;
        // With decimalPlace 2 the field starts as 0.00 in an English locale.
        edt.setText(String.format(getStringFormater(), 0.0));
    }

    public NumberFieldExtender(View view, int decimalPlace)
    {
        super(view);
        this.decimalPlace = decimalPlace;
    }

    public void apply()
    {
        super.apply();
        EditText edt = (EditText) view;

        edt.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edt.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        edt.setGravity(Gravity.RIGHT);

        edt.setSelectAllOnFocus(true);
        edt.setSingleLine(true);

        edt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    onEnter(view);
                } else {
                    onExit(view);
                }
            }
        });
    }

    public void onEnter(View v) {
        EditText edt = (EditText) v;
        edt.setText(Utils.onlyFloatNumber(edt.getText().toString()));
        edt.selectAll();
    }

    public String getStringFormater() {
        // With decimalPlace 2 this is "%,.2f", so 1234.5 shows as 1,234.50 in an English locale.
        return "%,." + String.valueOf(decimalPlace) + "f";
    }

    public void onExit(View v) {
        EditText edt = (EditText) v;
        try {
            // If the stripped text is still not a number, parseDouble throws and the field is
            // reset to zero.
            edt.setText(String.format(getStringFormater(), getDoubleValue()));
        } catch (Exception e) {
            edt.setText(String.format(getStringFormater(), 0.0));
        }
    }

    public void setValue(Double d) {
        try {
            String s = String.format(getStringFormater(), d);
            super.setValue(s);
        } catch(Exception ex) {
            Log.e("erro","erro", ex);
        }
    }

    public String getValue() {
       return getDoubleValue().toString();
    }

    public Double getDoubleValue() {
        String value =Utils.onlyFloatNumber(getInternalValue());
        // Empty or fully stripped text counts as zero.
        if ("".equals(value)) value = "0";
        // Double.parseDouble accepts only a dot, so the default locale's decimal separator is
        // swapped for one first.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        return Double.parseDouble(value.replace(dfs.getDecimalSeparator(), '.'));
    }
}
