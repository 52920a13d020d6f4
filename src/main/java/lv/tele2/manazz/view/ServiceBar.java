/*
 * A compound view that shows a level as four coloured segments plus an icon and a title. The
 * attribute constructor inflates view_service_bar, locates the children by position in findViews,
 * and applies the title key, bar type, initial level and icon read from attributes. Only that path
 * finds the child views, and the other methods depend on them. A level comes either directly as a
 * Value or from a BalanceItem, whose thresholds setCurrentValue maps onto a Value; setValue then
 * colours the segments. The level survives view recreation through State, which stores the Value
 * ordinal.
 */
package lv.tele2.manazz.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import lv.tele2.manazz.R;
import lv.tele2.manazz.dto.BalanceItem;

public class ServiceBar extends LinearLayout {

    private static final String KEY_VALUE = "lv.tele2.manazz.VALUE";
    /**
     * Bar types read from the barType attribute; only the summary type changes the layout.
     */
    private static final String TYPE_WIDGET = "1";
    private static final String TYPE_SUMMARY = "2";

    private View sectionFull;
    private View sectionALot;
    private View sectionSome;
    private View sectionALittle;
    private String titleKey;
    private TextView title;
    private ImageView icon;
    private LinearLayout textPart;
    private LinearLayout graphicPart;

    private LinearLayout sectionsPart;
    private Value currentValue;

    public ServiceBar(Context context) {
        super(context, null);
    }

    public ServiceBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_service_bar, this, true);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        // Without attributes, the child views are never looked up and no value is set.
        if (attrs != null) {
            findViews();
            // Load attributes
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ServiceBar, 0, 0);
            this.titleKey = typedArray.getString(R.styleable.ServiceBar_titleKey);
            String barType = typedArray.getString(R.styleable.ServiceBar_barType);
            // The value attribute is an ordinal of Value; the default is empty.
            int value = typedArray.getInt(R.styleable.ServiceBar_value, Value.empty.ordinal());
            Drawable drawable = typedArray.getDrawable(R.styleable.ServiceBar_icon);
            typedArray.recycle();

            if (drawable != null) {
                setImageDrawable(drawable);
            }

            if(barType != null && barType.equals(TYPE_SUMMARY)){
                reformatViewsForSummary();
            }

            // An attribute value outside 0 to 5 makes this index throw.
            setValue(Value.values()[value]);
        }
    }

    private void setImageDrawable(Drawable drawable) {
        if (icon != null) {
            icon.setImageDrawable(drawable);
        }
    }

    /**
     * Rebuilds the graphic part vertically with the segments above the icon, instead of the
     * inflated order of icon then segments.
     */
    private void reformatViewsForSummary(){
        graphicPart.removeAllViews();
        graphicPart.setOrientation(LinearLayout.VERTICAL);
        graphicPart.addView(sectionsPart);
        graphicPart.addView(icon);
    }

    /**
     * Relies on the layout's exact child order: the graphic part, then the text part. Inside the
     * graphic part come the icon, then the segment container, whose first four children are full,
     * a lot, some and a little. Reordering the layout breaks these casts and indexes.
     */
    private void findViews() {
        graphicPart = (LinearLayout) this.getChildAt(0);
        textPart = (LinearLayout) this.getChildAt(1);

        icon = (ImageView) graphicPart.getChildAt(0);
        sectionsPart = (LinearLayout) graphicPart.getChildAt(1);
        sectionFull = sectionsPart.getChildAt(0);
        sectionALot = sectionsPart.getChildAt(1);
        sectionSome = sectionsPart.getChildAt(2);
        sectionALittle = sectionsPart.getChildAt(3);

        title = (TextView) textPart.getChildAt(0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setText(this.titleKey == null ? "" : this.titleKey);
    }

    /**
     * Hides the text part when the resolved title is empty, so no space is kept for it. Does
     * nothing if the title view was never found.
     */
    public void setText(String resKey) {
        if (title != null) {
            title.setTextRes(resKey);
            textPart.setVisibility(title.getText().toString().isEmpty() ? GONE : VISIBLE);
        }
    }

    public void setText(int resKeyId) {
        title.setTextRes(resKeyId);
        textPart.setVisibility(title.getText().toString().isEmpty() ? GONE : VISIBLE);
    }

    /**
     * An absent or invalid item uses thresholds 10, 8, 6, 4, 0 with actual 0, which lands on
     * empty. A null actual falls back to the empty threshold, which also gives empty.
     */
    public void setValue(BalanceItem balanceItem) {
        if(balanceItem == null || !balanceItem.isValid()){
            setCurrentValue(10, 8, 6, 4, 0, 0);
        } else {
            setCurrentValue(balanceItem.getFull().floatValue(), balanceItem.getaLot().floatValue(),
                    balanceItem.getSome().floatValue(), balanceItem.getaLittle().floatValue(),
                    balanceItem.getEmpty().floatValue(),
                    (balanceItem.getActual() == null ? balanceItem.getEmpty() : balanceItem.getActual()).floatValue());
        }
    }


    /**
     * Thresholds ascend from empty to full. An actual at or below empty is empty, and one above
     * empty but below aLittle is few; each later band includes its lower bound. With thresholds
     * 10, 8, 6, 4, 0, an actual of 5 is aLittle and an actual of 8 is aLot.
     */
    public void setCurrentValue(double full, double aLot, double some, double aLittle, double empty, double actual){
        if(actual <= empty) {
            setValue(Value.empty);
        } else if (empty < actual && actual < aLittle) {
            setValue(Value.few);
        } else if (aLittle <= actual && actual < some) {
            setValue(Value.aLittle);
        } else if (some <= actual && actual < aLot) {
            setValue(Value.some);
        } else if (aLot <= actual && actual < full) {
            setValue(Value.aLot);
        } else if (full <= actual) {
            setValue(Value.full);
        }
    }


    /**
     * The icon is disabled only for empty, so few shows all segments grey with an enabled icon.
     */
    public void setValue(Value value) {
        this.currentValue = value;
        sectionFull.setBackgroundResource(getSectionBackgroundRes(Value.full, value));
        sectionALot.setBackgroundResource(getSectionBackgroundRes(Value.aLot, value));
        sectionSome.setBackgroundResource(getSectionBackgroundRes(Value.some, value));
        sectionALittle.setBackgroundResource(getSectionBackgroundRes(Value.aLittle, value));

        icon.setEnabled(!value.equals(Value.empty));
    }

    /**
     * A segment takes the level's colour when its own ordinal does not exceed the level's ordinal;
     * otherwise it is grey. For level some, the some and a little segments turn yellow while a lot
     * and full stay grey.
     */
    public int getSectionBackgroundRes(Value section, Value value) {
        return section.ordinal() <= value.ordinal() ? value.getBg() : Value.empty.getBg();
    }

    /**
     * Ordinals are saved, read from attributes and used to fill segments, so the constants must
     * stay in ascending order.
     */
    public enum Value {
        empty(R.drawable.service_bar_grey),
        few(R.drawable.service_bar_grey),
        aLittle(R.drawable.service_bar_red),
        some(R.drawable.service_bar_yellow),
        aLot(R.drawable.service_bar_yellow),
        full(R.drawable.service_bar_green);

        private int bg;

        private Value(int bg) {
            this.bg = bg;
        }

        public int getBg() {
            return this.bg;
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable p = super.onSaveInstanceState();
        State s = new State(p);
        s.currentValue = this.currentValue.ordinal();

        return s;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if(!(state instanceof State)){
            super.onRestoreInstanceState(state);
        } else {
            State s = (State) state;
            super.onRestoreInstanceState(s.getSuperState());
            setValue(Value.values()[s.currentValue]);
        }
    }

    // Saved state that keeps the current bar value across view recreation
    private static class State extends BaseSavedState{

        int currentValue;

        public State(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads the bar value after the superclass fields, in the same order writeToParcel writes
         * them.
         */
        private State(Parcel in){
            super(in);
            currentValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.currentValue);
        }

        public static final Parcelable.Creator<State> CREATOR = new Parcelable.Creator<State>(){
            @Override
            public State createFromParcel(Parcel in) {
                return new State(in);
            }

            @Override
            public State[] newArray(int size) {
                return new State[size];
            }
        };
    }
}
