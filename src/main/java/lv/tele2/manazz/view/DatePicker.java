/*
 * A date picker that labels months with two-digit numbers and converts the selection to and from
 * strings. The constructor swaps the month labels by reflection, choosing the route by API level.
 * On Honeycomb and later it also hides the calendar view and caps the date at today. getDate
 * builds a year-month-day string from the spinners and parses it with the JSON pattern.
 * getSelectedDate reformats that result with the display pattern, and selectDate reads the display
 * pattern back into the spinners.
 */
package lv.tele2.manazz.view;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.NumberPicker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import lv.tele2.manazz.Constants;

public class DatePicker extends android.widget.DatePicker {

    private static final String TAG = DatePicker.class.getSimpleName();

    /**
     * Indexed by the zero-based getMonth, so index 0 is "01".
     */
    String[] monthNumbers = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
    int currentApiVersion = android.os.Build.VERSION.SDK_INT;

    public DatePicker(Context context) {
        this(context, null);
    }

    /**
     * Field initializers run after the superclass constructor returns, so both fields are set
     * before this body reads them.
     */
    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (currentApiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            setCalendarViewShown(false);
            setMaxDate(new Date().getTime());
            setMonthAsNumbersHoneycombAndUp();
        } else {
            setMonthAsNumbersBeforeHoneycomb();
        }
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Steps to day 15 of a different month and back; every month has a day 15, and the change
        // of month makes both updateDate calls real changes. The helper month is 3, or 4 when the
        // current month is 3.
        if (currentApiVersion < android.os.Build.VERSION_CODES.HONEYCOMB) {
            int tmpMonth = getMonth();
            int tmpDay = getDayOfMonth();
            int replacement = 3;
            if(tmpMonth == replacement) {
                replacement++;
            }
            updateDate(getYear(), replacement, 15);
            updateDate(getYear(), tmpMonth, tmpDay);
        }
    }

    public Date getDate() throws ParseException {
        String local_pattern = Constants.JSON_DATE_FORMAT;
        String day = "" + getDayOfMonth();
        // Month index 2 and day 5 give a string ending in -03-05, so Constants.JSON_DATE_FORMAT
        // must parse this form.
        String date = getYear() + "-" + monthNumbers[getMonth()] + "-" + (day.length() < 2 ? "0" : "") + day;
        return new SimpleDateFormat(local_pattern).parse(date);
    }

    /**
     * Returns null if getDate fails to parse.
     */
    public String getSelectedDate(){
        String date = null;
        try{
            date = new SimpleDateFormat(Constants.DATE_FORMAT).format(getDate());
        }catch (ParseException ex){
            Log.e(TAG, "failed to get date", ex);
        }

        return date;
    }

    /**
     * Calendar months are zero-based, as updateDate expects. An unparseable string is only logged,
     * and the selection stays as it was.
     */
    public void selectDate(String dateString) {
        try {
            Date date = new SimpleDateFormat(Constants.DATE_FORMAT).parse(dateString);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        }catch (ParseException ex){
            Log.e(TAG, "failed to get date", ex);
        }
    }

    /**
     * Finds the framework DatePicker's private mMonthPicker field and calls its setRange with 1,
     * 12 and the numeric labels. On any failure the exception is logged and the default labels
     * remain.
     */
    private void setMonthAsNumbersBeforeHoneycomb(){
        Field[] datePickerFields = android.widget.DatePicker.class.getDeclaredFields();
        try{
            for (Field datePickerField : datePickerFields) {
                datePickerField.setAccessible(true);
                if (TextUtils.equals(datePickerField.getName(), "mMonthPicker")) {
                    Method setRangeMethod = datePickerField.getType().getDeclaredMethod("setRange", int.class, int.class, String[].class);
                    setRangeMethod.setAccessible(true);
                    setRangeMethod.invoke(datePickerField.get(this), 1, 12, monthNumbers);
                    break;
                }
            }
        }catch(Exception e){
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Sets the displayed values of the mMonthSpinner NumberPicker and replaces the mShortMonths
     * array. Failures are only logged.
     */
    private void setMonthAsNumbersHoneycombAndUp(){
        Field[] datePickerFields = android.widget.DatePicker.class.getDeclaredFields();
        try{
            for (Field datePickerField : datePickerFields) {
                datePickerField.setAccessible(true);
                if (TextUtils.equals(datePickerField.getName(), "mMonthSpinner")) {
                    NumberPicker monthPicker = (NumberPicker) datePickerField.get(this);
                    monthPicker.setDisplayedValues(monthNumbers);
                }
                if (TextUtils.equals(datePickerField.getName(), "mShortMonths")) {
                    datePickerField.set(this, monthNumbers);
                }
            }
        }catch(Exception e){
            Log.e(TAG, e.getMessage(), e);
        }
    }

}
