/*
 * Wraps the balance REST endpoints. Each call builds a relative URL, opens its own connection
 * through RestService, adds an Authorization header built from tokenType and token, and then
 * either maps the JSON reply into a DTO or, for the two POST actions, leaves it to
 * ServiceErrorUtil to check the reply. The FromDB methods open the same paths without a header and
 * read the text through getRestFromDb instead of readResponse. Every method disconnects in finally
 * and passes any exception to ServiceErrorUtil.handlerError, so no connection state survives
 * between calls.
 */
package lv.tele2.manazz.serviceimpl;

import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;

import gumi.builders.UrlBuilder;

import java.util.ArrayList;
import java.util.List;

import lv.tele2.manazz.dto.BalanceBucket;
import lv.tele2.manazz.dto.BalanceProlongation;
import lv.tele2.manazz.dto.BalanceThresholdsRequest;
import lv.tele2.manazz.dto.BalanceThresholdsResponse;
import lv.tele2.manazz.dto.GetAccountBalanceInfo;
import lv.tele2.manazz.dto.GetSummaryInfo;
import lv.tele2.manazz.dto.MultipleBalanceBucketsResponse;
import lv.tele2.manazz.dto.RefillWithVoucher;
import lv.tele2.manazz.service.BalanceService;
import lv.tele2.manazz.service.RestConnection;
import lv.tele2.manazz.service.RestService;
import lv.tele2.manazz.service.RestService.Method;
import lv.tele2.manazz.util.Json;
import lv.tele2.manazz.util.ServiceErrorUtil;

public class BalanceServiceImpl implements BalanceService {

	private static final String GET_SUMMARY_INFO_TAG = "getSummaryInfo";
	private static final String RETURN_BALANCE_THRESHOLDS_TAG = "returnBalanceThresholds";
	private static final String MULTIPLE_BUCKETS_BALANCE_TAG = "multipleBucketsBalance";
	private static final String IS_BALANCE_PROLONGABLE_TAG = "isBalanceProlongable";
	private static final String PROLONG_BALANCE_TAG = "prolongBalance";
	private static final String REFILL_WITH_VOUCHER_TAG = "refillWithVoucher";

	/**
	 * Only collaborator, created in the constructor; every method asks it for a fresh connection
	 * and disconnects that connection before returning.
	 */
	private RestService restService;

	public BalanceServiceImpl() {
		restService = new RestServiceImpl();
	}

	@Override
	public GetSummaryInfo getSummaryInfo(String tokenType, String token) {
		// Declared before the try so finally can disconnect it; it stays null if getConnection
		// itself fails, which the null check in finally allows for.
		RestConnection connection = null;
		try {
			UrlBuilder builder = UrlBuilder.fromString("/getsummaryinfo") //
					.encodeAs("UTF-8");
			connection = restService.getConnection(builder.toString(), Method.get);
			// The header value is the token type, one space, then the token, e.g. tokenType
			// "Bearer" and token "abc123" give "Bearer abc123".
			connection.setRequestProperty("Authorization", tokenType + " " + token);
			String responseText = restService.readResponse(connection, 5);
			// The raw body is logged at debug level before parsing, so a body that fails to map is
			// still visible in the log.
			Log.d(GET_SUMMARY_INFO_TAG, responseText);
			// Any exception raised while mapping the text is caught below the same way as a
			// network failure.
			return Json.toObject(responseText, GetSummaryInfo.class);
		} catch (Exception e) {
			Log.e(GET_SUMMARY_INFO_TAG, "Error getting summary info");
			ServiceErrorUtil.handlerError(e);
			// Reached only if handlerError returns instead of throwing, so callers must be ready
			// for a null result.
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public BalanceThresholdsResponse returnBalanceThresholds(String tokenType, String token, BalanceThresholdsRequest request) {
		RestConnection connection = null;
		try {
			// The request argument is not used; only the forWidget=true parameter is sent.
			UrlBuilder builder = UrlBuilder.fromString("/v2/balancethresholds") //
					.encodeAs("UTF-8")//
					.addParameter(BalanceThresholdsRequest.Column.forWidget.getName(), true);
			// Same GET-with-header pattern as getSummaryInfo, only with the query parameter added
			// to the path.
			connection = restService.getConnection(builder.toString(), Method.get);
			connection.setRequestProperty("Authorization", tokenType + " " + token);
			String responseText = restService.readResponse(connection, 5);
			Log.d(RETURN_BALANCE_THRESHOLDS_TAG, responseText);
			return Json.toObject(responseText, BalanceThresholdsResponse.class);
		} catch (Exception e) {
			Log.e(RETURN_BALANCE_THRESHOLDS_TAG, "Error returning balance thresholds");
			ServiceErrorUtil.handlerError(e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public MultipleBalanceBucketsResponse getMultipleBalanceBuckets(String tokenType, String token) {
		RestConnection connection = null;
		try {
			UrlBuilder builder = UrlBuilder.fromString("/usermultibucketbalance") //
					.encodeAs("UTF-8");
			connection = restService.getConnection(builder.toString(), Method.get);
			connection.setRequestProperty("Authorization", tokenType + " " + token);
			String responseText = restService.readResponse(connection, 5);
			Log.d(MULTIPLE_BUCKETS_BALANCE_TAG, responseText);
			// The body is a bare JSON array; the anonymous TypeReference subclass keeps the
			// element type ArrayList<BalanceBucket> that erasure would otherwise lose, and the
			// list is then wrapped in the response object.
			return new MultipleBalanceBucketsResponse(Json.fromJSON(new TypeReference<ArrayList<BalanceBucket>>() {
			}, responseText));
		} catch (Exception e) {
			Log.e(MULTIPLE_BUCKETS_BALANCE_TAG, "Error getting multiple balance buckets");
			ServiceErrorUtil.handlerError(e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public BalanceProlongation isBalanceProlongable(String tokenType, String token) {
		RestConnection connection = null;
		try {
			UrlBuilder builder = UrlBuilder.fromString("/balanceprolongation") //
					.encodeAs("UTF-8");
			// Like getSummaryInfo, the reply is parsed straight into a BalanceProlongation DTO
			// after being logged.
			connection = restService.getConnection(builder.toString(), Method.get);
			connection.setRequestProperty("Authorization", tokenType + " " + token);
			String responseText = restService.readResponse(connection, 5);
			Log.d(IS_BALANCE_PROLONGABLE_TAG, responseText);
			return Json.toObject(responseText, BalanceProlongation.class);
		} catch (Exception e) {
			Log.e(IS_BALANCE_PROLONGABLE_TAG, "Error checking if MSISDN is applicable for balance prolongation");
			ServiceErrorUtil.handlerError(e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public void prolongBalance(String tokenType, String token) {
		RestConnection connection = null;
		try {
			UrlBuilder builder = UrlBuilder.fromString("/prolongbalance") //
					.encodeAs("UTF-8");
			// A POST with no body: only the header is set before the reply is checked.
			connection = restService.getConnection(builder.toString(), Method.post);
			connection.setRequestProperty("Authorization", tokenType + " " + token);
			// Nothing is returned, so the outcome rests on validateServerResponse; anything it
			// throws goes to handlerError below.
			ServiceErrorUtil.validateServerResponse(connection);
		} catch (Exception e) {
			Log.e(PROLONG_BALANCE_TAG, "Error prolonging balance validity");
			ServiceErrorUtil.handlerError(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public void refillWithVoucher(String tokenType, String token, RefillWithVoucher voucher) {
		RestConnection connection = null;
		try {
			UrlBuilder builder = UrlBuilder.fromString("/voucherrefill") //
					.encodeAs("UTF-8");
			connection = restService.getConnection(builder.toString(), Method.post);
			// The header is set before sendData writes the body.
			connection.setRequestProperty("Authorization", tokenType + " " + token);
			// The voucher DTO is serialized to JSON and becomes the request body.
			String json = Json.fromObject(voucher);
			restService.sendData(connection, json);
			ServiceErrorUtil.validateServerResponse(connection);
		} catch (Exception e) {
			Log.e(REFILL_WITH_VOUCHER_TAG, "Error refilling with voucher");
			ServiceErrorUtil.handlerError(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public GetSummaryInfo getSummaryInfoFromDB() {
		RestConnection connection = null;
		try {
			UrlBuilder builder = UrlBuilder.fromString("/getsummaryinfo") //
					.encodeAs("UTF-8");
			// No Authorization header is added here, because the text comes from getRestFromDb for
			// the same path as getSummaryInfo.
			connection = restService.getConnection(builder.toString(), Method.get);
			// This call passes true as the second argument, where the other FromDB methods pass
			// false.
			String responseText = restService.getRestFromDb(connection, true);
			Log.d("infoFromDB", responseText);
			return Json.toObject(responseText, GetSummaryInfo.class);
		} catch (Exception e) {
			Log.e("infoFromDB", "Error getting summary info");
			ServiceErrorUtil.handlerError(e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public BalanceProlongation isBalanceProlongableFromDB() {
		RestConnection connection = null;
		try {
			UrlBuilder builder = UrlBuilder.fromString("/balanceprolongation") //
					.encodeAs("UTF-8");
			// Same path as isBalanceProlongable, read through getRestFromDb with false instead of
			// over the network.
			connection = restService.getConnection(builder.toString(), Method.get);
			String responseText = restService.getRestFromDb(connection, false);
			Log.d("infoFromDB", responseText);
			return Json.toObject(responseText, BalanceProlongation.class);
		} catch (Exception e) {
			Log.e("infoFromDB", "Error checking if MSISDN is applicable for balance prolongation");
			ServiceErrorUtil.handlerError(e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public BalanceThresholdsResponse returnBalanceThresholdsFromDB(BalanceThresholdsRequest request) {
		RestConnection connection = null;
		try {
			// Builds exactly the same path and forWidget parameter as returnBalanceThresholds, and
			// the request argument is again ignored.
			UrlBuilder builder = UrlBuilder.fromString("/v2/balancethresholds") //
					.encodeAs("UTF-8")//
					.addParameter(BalanceThresholdsRequest.Column.forWidget.getName(), true);
			connection = restService.getConnection(builder.toString(), Method.get);
			String responseText = restService.getRestFromDb(connection, false);
			Log.d("infoFromDB", responseText);
			return Json.toObject(responseText, BalanceThresholdsResponse.class);
		} catch (Exception e) {
			Log.e("infoFromDB", "Error returning balance thresholds");
			ServiceErrorUtil.handlerError(e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public MultipleBalanceBucketsResponse getMultipleBalanceBuckets() {
		RestConnection connection = null;
		try {
			UrlBuilder builder = UrlBuilder.fromString("/usermultibucketbalance") //
					.encodeAs("UTF-8");
			connection = restService.getConnection(builder.toString(), Method.get);
			String responseText = restService.getRestFromDb(connection, false);
			Log.d("infoFromDB", responseText);
			// The target type here is List rather than the ArrayList used by the network variant;
			// both are passed through a TypeReference to keep the element type.
			return new MultipleBalanceBucketsResponse(Json.fromJSON(new TypeReference<List<BalanceBucket>>() {
			}, responseText));
		} catch (Exception e) {
			Log.e("infoFromDB", "Error returning balance thresholds");
			ServiceErrorUtil.handlerError(e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public GetAccountBalanceInfo getAccountBalanceInfo(String tokenType, String token) {
		RestConnection connection = null;
		try {
			UrlBuilder builder = UrlBuilder.fromString("/accountinformation") //
					.encodeAs("UTF-8");
			connection = restService.getConnection(builder.toString(), Method.get);
			connection.setRequestProperty("Authorization", tokenType + " " + token);
			// readObject maps the reply straight to GetAccountBalanceInfo, so unlike the other
			// network getters the body is not logged here.
			return restService.readObject(connection, GetAccountBalanceInfo.class);
		} catch (Exception e) {
			Log.e(RETURN_BALANCE_THRESHOLDS_TAG, "Error getting account balance information");
			ServiceErrorUtil.handlerError(e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
