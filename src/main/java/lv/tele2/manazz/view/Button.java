/*
 * Looks up its label through MessageServiceHelper, both for text set in the layout and for text
 * set later by resource id or by key.
 */
package lv.tele2.manazz.view;

import android.content.Context;
import android.util.AttributeSet;

import lv.tele2.manazz.servicehelper.MessageServiceHelper;

/**
 * Button whose layout text is a message key, replaced with the looked-up message on inflate.
 */
public class Button extends android.widget.Button {

    public Button(Context context) {
        super(context);
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor the key is left as written instead of being looked up.
        if (!isInEditMode()) {
            setText(MessageServiceHelper.getMessage(getText()));
        }
    }

    public void setTextRes(int resId) {
        setText(MessageServiceHelper.getMessage(resId));
    }

    public void setTextRes(String resKey) {
        setText(MessageServiceHelper.getMessage(resKey));
    }
}
