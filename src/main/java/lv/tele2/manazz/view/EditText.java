package lv.tele2.manazz.view;

import android.content.Context;
import android.util.AttributeSet;

import lv.tele2.manazz.servicehelper.MessageServiceHelper;

/**
 * EditText whose layout text and hint are message keys, replaced with the looked-up messages on
 * inflate.
 */
public class EditText extends android.widget.EditText {

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            // The text and hint are looked up separately.
            setText(MessageServiceHelper.getMessage(getText()));
            // Skipped without a hint, since getMessage(CharSequence) throws on null.
            if (getHint() != null) {
                setHint(MessageServiceHelper.getMessage(getHint()));
            }
        }
    }

    /**
     * Looks the key up, so the resource string must be a message key.
     */
    public void setHintRes(int resId) {
        setHint(MessageServiceHelper.getMessage(resId));
    }
}
