/*
 * Sends push-notification requests to the server: registering and unregistering a GCM token,
 * subscribing, and answering an offering. Each method gets a POST connection from RestService,
 * adds the Authorization header, writes a JSON body where one is needed, and then lets
 * ServiceErrorUtil.validateServerResponse judge the reply. Exceptions are logged and handed to
 * handlerError, and finally disconnects the connection.
 */
package lv.tele2.manazz.serviceimpl;

import android.util.Log;

import gumi.builders.UrlBuilder;

import lv.tele2.manazz.dto.RespondToOffering;
import lv.tele2.manazz.dto.SendGCMToken;
import lv.tele2.manazz.service.NotificationService;
import lv.tele2.manazz.service.RestConnection;
import lv.tele2.manazz.service.RestService;
import lv.tele2.manazz.service.RestService.Method;
import lv.tele2.manazz.util.Json;
import lv.tele2.manazz.util.ServiceErrorUtil;

public class NotificationServiceImpl implements NotificationService {

	private RestService restService;

	public NotificationServiceImpl() {
		restService = new RestServiceImpl();
	}

	@Override
	public void registerGCMToken(String tokenType, String token, SendGCMToken gcmToken) {
		RestConnection connection = null;
		try {
			UrlBuilder builder = UrlBuilder.fromString("/registergcmtoken") //
					.encodeAs("UTF-8");
			connection = restService.getConnection(builder.toString(), Method.post);
			// Checked after the connection is opened, so the early return still passes through
			// finally and disconnects it; a logged-out user sends nothing.
			if (tokenType == null || token == null) {
				Log.e("registerGCMToken", "user logged out");
				return;
			}
			connection.setRequestProperty("Authorization", tokenType + " " + token);
			// The token DTO is serialized to JSON and written as the body before the reply is
			// validated.
			String json = Json.fromObject(gcmToken);
			restService.sendData(connection, json);
			ServiceErrorUtil.validateServerResponse(connection);
		} catch (Exception e) {
			Log.e("registerGCMToken", "Error registering GCM token");
			ServiceErrorUtil.handlerError(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public void unregisterGCMToken(String tokenType, String token, SendGCMToken gcmToken) {
		RestConnection connection = null;
		try {
			UrlBuilder builder = UrlBuilder.fromString("/unregistergcmtoken") //
					.encodeAs("UTF-8");
			connection = restService.getConnection(builder.toString(), Method.post);
			// Same logged-out guard as registration; the connection opened above is still closed
			// in finally.
			if (tokenType == null || token == null) {
				Log.e("unregisterGCMToken", "user logged out");
				return;
			}
			connection.setRequestProperty("Authorization", tokenType + " " + token);
			// The same SendGCMToken body shape is used for unregistering as for registering.
			String json = Json.fromObject(gcmToken);
			restService.sendData(connection, json);
			ServiceErrorUtil.validateServerResponse(connection);
		} catch (Exception e) {
			Log.e("registerGCMToken", "Error registering GCM token");
			ServiceErrorUtil.handlerError(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public void subscribe(String tokenType, String token) {
		RestConnection connection = null;
		try {
			UrlBuilder builder = UrlBuilder.fromString("/subscription") //
					.encodeAs("UTF-8");
			connection = restService.getConnection(builder.toString(), Method.post);
			if (tokenType == null || token == null) {
				Log.e("registerGCMToken", "user logged out");
				return;
			}
			connection.setRequestProperty("Authorization", tokenType + " " + token);
			// No body is sent; the request carries only the header.
			ServiceErrorUtil.validateServerResponse(connection);
		} catch (Exception e) {
			Log.e("subscribe", "Error subscribing to notifications");
			ServiceErrorUtil.handlerError(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public void respondToOffering(String tokenType, String token, RespondToOffering request) {
		RestConnection connection = null;
		try {
			UrlBuilder builder = UrlBuilder.fromString("/offeringreaction") //
					.encodeAs("UTF-8");
			connection = restService.getConnection(builder.toString(), Method.post);
			connection.setRequestProperty("Authorization", tokenType + " " + token);
			// The offering reaction is serialized to JSON and sent as the body before the server's
			// reply is checked.
			String json = Json.fromObject(request);
			restService.sendData(connection, json);
			ServiceErrorUtil.validateServerResponse(connection);
		} catch (Exception e) {
			Log.e("respondToOffering", "Error responding to offering");
			ServiceErrorUtil.handlerError(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
