package lv.tele2.manazz.view;

import android.content.Context;
import android.util.AttributeSet;

import lv.tele2.manazz.servicehelper.MessageServiceHelper;

/**
 * CheckBox whose layout text is a message key, replaced with the looked-up message on inflate.
 */
public class CheckBox extends android.widget.CheckBox {

    /**
     * Has only the inflation constructor, used when it comes from a layout.
     */
    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout editor keeps the raw key.
        if (!isInEditMode()) {
            setText(MessageServiceHelper.getMessage(getText()));
        }
    }
}
