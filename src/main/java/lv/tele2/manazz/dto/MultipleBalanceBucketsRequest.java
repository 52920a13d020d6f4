/*
 * Request type with no fields of its own.
 */
package lv.tele2.manazz.dto;

public class MultipleBalanceBucketsRequest {

}
