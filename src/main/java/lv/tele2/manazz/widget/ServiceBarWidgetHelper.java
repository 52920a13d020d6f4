/*
 * Draws one of four four-segment level bars on a shared RemoteViews, with each bar addressed by a
 * row of view ids and each slot by a column index. setValue maps a BalanceItem's thresholds and
 * actual amount to a Value level. setValue with a Value then colours the segments and enables the
 * bar's icon, and setText writes the label.
 */
package lv.tele2.manazz.widget;

import android.content.Context;
import android.text.Spanned;
import android.widget.RemoteViews;

import lv.tele2.manazz.R;
import lv.tele2.manazz.dto.BalanceItem;

public class ServiceBarWidgetHelper {
	private Context context;
	private RemoteViews views;

	public static final int barMonetary = 0;
	public static final int barCalls = 1;
	public static final int barSms = 2;
	public static final int barData = 3;

	public static final int bIcon = 0;
	public static final int bValue1 = 1;
	public static final int bValue2 = 2;
	public static final int bValue3 = 3;
	public static final int bValue4 = 4;
	public static final int bText = 5;

	/**
	 * Each level carries the drawable its lit segments use. The level few leaves every segment
	 * grey, because no section has ordinal 1, so it differs from empty only by the icon being
	 * enabled.
	 */
	public enum Value {
		// remember higher Value last
		empty(R.drawable.service_bar_grey_small), few(R.drawable.service_bar_grey_small), aLittle(R.drawable.service_bar_red_small), some(
				R.drawable.service_bar_yellow_small), aLot(R.drawable.service_bar_yellow_small), full(R.drawable.service_bar_green_small);

		private int bg;

		private Value(int bg) {
			this.bg = bg;
		}

		public int getBg() {
			return bg;
		}
	};

	// last icon is for text style. never set on this value
	private int[][] ids = { { R.id.widgetBar1Ico, R.id.widgetBar1Value1, R.id.widgetBar1Value2, R.id.widgetBar1Value3, R.id.widgetBar1Value4,
			R.id.widgetBar1text }, { R.id.widgetBar2Ico, R.id.widgetBar2Value1, R.id.widgetBar2Value2, R.id.widgetBar2Value3,
			R.id.widgetBar2Value4, R.id.widgetBar2text }, { R.id.widgetBar3Ico, R.id.widgetBar3Value1, R.id.widgetBar3Value2, R.id.widgetBar3Value3,
			R.id.widgetBar3Value4, R.id.widgetBar3text }, { R.id.widgetBar4Ico, R.id.widgetBar4Value1, R.id.widgetBar4Value2, R.id.widgetBar4Value3,
			R.id.widgetBar4Value4, R.id.widgetBar4text } };

	private Value currentValue;

	public ServiceBarWidgetHelper(Context context, RemoteViews views) {
		super();

		this.context = context;
		this.views = views;
	}

	public void setText(int bar, Spanned text) {
		views.setTextViewText(ids[bar][bText], text);
	}

	public void setValue(int bar, BalanceItem item) {
		// An invalid or null item falls back to fixed thresholds 10/8/6/4/0 with actual 0, which
		// always yields the empty level. A valid item with no actual amount is placed at its empty
		// threshold, which is also empty.
		if (item != null && item.isValid()) {
			setCurrentValue(bar, item.getFull(), item.getaLot(), item.getSome(), item.getaLittle(), item.getEmpty(),
					(item.getActual() == null ? item.getEmpty() : item.getActual()));
		} else {
			setCurrentValue(bar, 10, 8, 6, 4, 0, 0);
		}
	}

	/**
	 * Ranges are half-open: with thresholds 10, 8, 6, 4, 0, an actual of 5 is aLittle, 6 is some,
	 * and 10 or more is full.
	 */
	public void setCurrentValue(int bar, double full, double lot, double some, double little, double empty, double actual) {
		if (actual <= empty) {
			setValue(bar, Value.empty);
		} else if (empty < actual && actual < little) {
			setValue(bar, Value.few);
		} else if (little <= actual && actual < some) {
			setValue(bar, Value.aLittle);
		} else if (some <= actual && actual < lot) {
			setValue(bar, Value.some);
		} else if (lot <= actual && actual < full) {
			setValue(bar, Value.aLot);
		} else if (full <= actual) {
			setValue(bar, Value.full);
		}
	}

	public void setValue(int bar, Value value) {
		currentValue = value;

		views.setInt(ids[bar][bValue4], "setBackgroundResource", getSectionBackgroundRes(Value.full, value));
		views.setInt(ids[bar][bValue3], "setBackgroundResource", getSectionBackgroundRes(Value.aLot, value));
		views.setInt(ids[bar][bValue2], "setBackgroundResource", getSectionBackgroundRes(Value.some, value));
		views.setInt(ids[bar][bValue1], "setBackgroundResource", getSectionBackgroundRes(Value.aLittle, value));

		views.setBoolean(ids[bar][bIcon], "setEnabled", !value.equals(Value.empty));
	}

	/**
	 * A section is lit in the current level's colour when its level is at or below the current
	 * one. For some, the first two segments turn yellow and the upper two stay grey.
	 */
	public int getSectionBackgroundRes(Value section, Value value) {
		if (section.ordinal() <= value.ordinal())
			return value.getBg();
		else
			return Value.empty.getBg();
	}

	public Context getContext() {
		return context;
	}
}
