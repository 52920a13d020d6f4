/*
 * Fixes the element type to OfferedPricePlan, so Jackson can read a JSON array straight into this
 * class.
 */
package lv.tele2.manazz.dto;

import java.util.ArrayList;

public class OfferedPricePlanListResponse extends ArrayList<OfferedPricePlan> {
}
