/*
 * Has the same shape as AuthResponse, with no added members, but is its own type for this reply.
 */
package lv.tele2.manazz.dto;

public class RefreshTokenResponse extends AuthResponse {
}
