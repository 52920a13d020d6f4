/*
 * Single-method callback taking four int values and a MeasuredView.
 */
package lv.tele2.manazz.view.event;

import lv.tele2.manazz.view.MeasuredView;

public interface OnMeasure {
	public void onMeasure(int x1, int y1, int x2, int y2, MeasuredView v);
}
