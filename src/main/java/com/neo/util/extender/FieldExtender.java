/*
 * Base class that wraps a view and reads or writes its text. The activity constructor registers
 * the instance in the activity's field-extender map under controlId and looks up the view before
 * calling apply. apply runs inside the constructor, so subclass overrides of it run before
 * subclass constructor bodies and field initializers.
 */
package com.neo.util.extender;

import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.neo.BaseActivity;

public class FieldExtender
{
    protected int controlId;
    protected BaseActivity activity;
    protected View view;

    public FieldExtender(int controlId, BaseActivity activity)
    {
        this.controlId = controlId;
        this.activity = activity;

        activity.getFieldExtenderMap().put(controlId, this);
        view = activity.findViewById(controlId);

        apply();
    }

    /**
     * This form neither registers in a map nor sets controlId or activity, which stay 0 and null.
     */
    public FieldExtender(View view)
    {
        this.view = view;

        apply();
    }

    public void apply()
    {
        // Every EditText gets an all-caps filter, replacing any input filters already set on it.
        if (view instanceof EditText)
            ((EditText)view).setFilters(new InputFilter[]{new InputFilter.AllCaps()});
    }

    /**
     * Views that are not text views give the empty string.
     */
    public String getInternalValue() {
        if (view instanceof EditText)
            return ((EditText)view).getText().toString();
        else if (view instanceof TextView)
            return ((TextView)view).getText().toString();
        else
            return "";
    }

    public String getValue() {
        return getInternalValue();
    }

    public void setValue(String v) {
        if (view instanceof EditText)
            ((EditText)view).setText(v);
        else if (view instanceof TextView)
            ((TextView)view).setText(v);

    }

    public int getControlId() { return controlId; }
    public void setControlId(int controlId) { this.controlId = controlId; }
    public BaseActivity getActivity() { return activity; }
    public void setActivity(BaseActivity activity) { this.activity = activity; }

}
