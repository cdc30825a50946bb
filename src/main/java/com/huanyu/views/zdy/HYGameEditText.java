/*
 * EditText subclass that adds no behaviour. The two constructors let it be created in code and
 * inflated from XML with attributes.
 */
package com.huanyu.views.zdy;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The SDK's text input, inflated from its layouts.
 */
public class HYGameEditText extends EditText {
    public HYGameEditText(Context context) {
        super(context);
    }

    public HYGameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
