/*
 * Request holder with a single optional forWidget flag. Column supplies that flag's name as
 * "forwidget".
 */
package lv.tele2.manazz.dto;

public class BalanceThresholdsRequest {

    public enum Column {
        forWidget("forwidget")
        ;

        private String name;

        /**
         * A constant declared without an argument takes its own Java name; forWidget passes the
         * lower-case name instead.
         */
        Column() {
            this.name = name();
        }

        Column(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

    }

    private Boolean forWidget;

    public Boolean getForWidget() {
        return forWidget;
    }

    public void setForWidget(Boolean forWidget) {
        this.forWidget = forWidget;
    }

}
