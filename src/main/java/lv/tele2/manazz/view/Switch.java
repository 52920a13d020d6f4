/*
 * A Switch whose texts come from MessageServiceHelper and which toggles only on a tap. After
 * inflation, the layout's text is replaced by what MessageServiceHelper returns for it. The on and
 * off labels become the messages for Tariff_Recurrent_On and Tariff_Recurrent_Off.
 */
package lv.tele2.manazz.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;

import lv.tele2.manazz.servicehelper.MessageServiceHelper;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class Switch extends android.widget.Switch {

    private boolean lastValue;

    public Switch(Context context){
        super(context);
    }
    public Switch(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setText(MessageServiceHelper.getMessage(getText()));
        setTextOn(MessageServiceHelper.getMessage("Tariff_Recurrent_On"));
        setTextOff(MessageServiceHelper.getMessage("Tariff_Recurrent_Off"));

        lastValue = isChecked();
    }

    public void setTextRes(int resId){
        setText(MessageServiceHelper.getMessage(resId));
    }
    public void setTextRes(String resKey){
        setText(MessageServiceHelper.getMessage(resKey));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = MotionEventCompat.getActionMasked(event);
        switch (action){
            case(MotionEvent.ACTION_UP):{
                // Only a lift inside the view is a click.
                if (event.getX() >= 0 && event.getX() <= getWidth() && event.getY() >= 0 && event.getY() <= getHeight()) {
                    performClick();
                }
                break;
            }
        }
        return true;
    }

}
