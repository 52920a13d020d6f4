package lv.tele2.manazz.dto;

/**
 * Has no fields; a successful order answers with an empty object.
 */
public class OrderPricePlanResponse {

}
