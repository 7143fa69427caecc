package com.neo.util.extender;

import android.widget.Spinner;

import com.neo.BaseActivity;

import java.util.Arrays;

/**
 * Spinner showing labels while reading and writing the value at the same index of values.
 */
public class SelectFieldExtender extends FieldExtender
{
    protected String[] values;

    public SelectFieldExtender(int controlId, BaseActivity activity, String[] labels, String[] values)
    {
        super(controlId, activity);
        // apply ran inside super, before the arrays were set, so the options are filled only here.
        this.values = values;
        activity.setSpinnerValues(controlId, labels);
    }

    /**
     * Returns the element of values itself, so callers may compare it with ==. "" when nothing is
     * selected.
     */
    @Override
    public String getValue() {
        int position = ((Spinner) view).getSelectedItemPosition();
        return position < 0 ? "" : values[position];
    }

    /**
     * A value not found in values leaves the selection as it is.
     */
    @Override
    public void setValue(String v) {
        int position = Arrays.asList(values).indexOf(v);
        if (position >= 0)
            ((Spinner) view).setSelection(position);
    }
}
