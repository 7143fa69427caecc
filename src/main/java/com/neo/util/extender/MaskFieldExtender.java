package com.neo.util.extender;

import com.neo.BaseActivity;

/**
 * Text field that keeps what is typed in the '#' places of a mask, e.g. "#####-###".
 */
public class MaskFieldExtender extends FieldExtender
{
    public MaskFieldExtender(int controlId, BaseActivity activity, String mask)
    {
        super(controlId, activity);
        // apply runs inside super, before this constructor's arguments can be kept, so the
        // watcher is added only here.
        activity.setMask(controlId, mask);
    }
}
