/*
 * Lets outside code run a view's inherited measure step and set its measured size.
 */
package lv.tele2.manazz.view;

public interface MeasuredView {
    void superOnMeasure(int widthSpec, int heightSpec);
    void setMeasuredWidthHeight(int width, int height);
}
