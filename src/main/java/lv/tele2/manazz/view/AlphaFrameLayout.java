/*
 * A LinearLayout that keeps its own opacity value, which getAlpha returns. On Honeycomb and later
 * the value is applied with View.setAlpha; on older platforms a fixed AlphaAnimation applies it.
 * Once inflated, the layout is set to 0.6 opacity.
 */
package lv.tele2.manazz.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

public class AlphaFrameLayout extends LinearLayout {

    private float alpha = 1;
    AlphaAnimation alphaAnim;

    public AlphaFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if(Build.VERSION_CODES.HONEYCOMB > Build.VERSION.SDK_INT){
            alpha = getAlphaForOld();
        } else {
            alpha = super.getAlpha();
        }
        setAlpha(0.6F);
    }
    /**
     * Returns full opacity, and throws if an alpha animation already exists.
     */
    private float getAlphaForOld() {
        if(alphaAnim != null){
            throw new IllegalStateException("Neturejo taip but");
        }

        return 1F;
    }

    @Override
    public float getAlpha() {
        return alpha;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setAlpha(float alpha) {
        this.alpha = alpha;
        if(Build.VERSION_CODES.HONEYCOMB > Build.VERSION.SDK_INT){
            setAlphaForOld(alpha);
        } else {
            super.setAlpha(alpha);
        }
    }

    /**
     * Start and end alpha are equal, and fillAfter keeps the result after the animation ends, so
     * the view stays at that opacity.
     */
    private void setAlphaForOld(float alpha) {
        alphaAnim = new AlphaAnimation(alpha, alpha);
        alphaAnim.setFillAfter(true);
        startAnimation(alphaAnim);
    }
}
