/*
 * Sends requests to one backend script as UTF-8 form posts and turns each JSON reply into a
 * JsonResponse. Each public method builds an ordered list of name/value pairs, with a "method"
 * field naming the server operation and a "params[params][...]" field for each argument. It hands
 * the encoded body to HttpClient.SendHttpPost, logs the raw reply and maps it with a Jackson
 * ObjectMapper. No state is shared between calls apart from the static server URL. Methods can be
 * called in any order, and each returns the parsed reply or null when parsing fails.
 */
package com.cyreto.webservices;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class WebServiceMethods {
	// server url
	private static final String URL = System.getProperty("quarenia.server", "https://services.app-backend.example/") + "server.php";
	/**
	 * Holds whatever Context the constructor received; it is protected so subclasses can reach it.
	 */
	protected Context ctx = null;

	/**
	 * Only stores the reference; construction sends nothing over the network, and every request
	 * happens inside the individual methods.
	 */
	public WebServiceMethods(Context c) {
		ctx = c;
	}

	/**
	 * Posts the "userAuthentication" operation with the login name under "user" and the secret
	 * under "pass", plus the device's location, network, IP and device id. It returns the mapped
	 * reply, or null if the reply can't be mapped into JsonResponse.
	 */
	public JsonResponse authenticateUser(String username, String password,
			String latitude, String longitude, String networkType,
			String network_id, String ipAddress, String deviceID) {
		// 15 is only the starting capacity: this request adds nine pairs (method plus eight
		// params), so the list never grows here.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);

		// method name
		nameValuePairs.add(new BasicNameValuePair("method",
				"userAuthentication"));
		// The bracketed names follow the nested form-field convention, so the server sees each
		// value under params, then params, then the field name; the inner names must match what
		// the server operation expects exactly.
		nameValuePairs.add(new BasicNameValuePair("params[params][user]",
				username));
		nameValuePairs
				.add(new BasicNameValuePair("params[params][pass]", password));
		nameValuePairs.add(new BasicNameValuePair("params[params][latitude]",
				latitude));
		nameValuePairs.add(new BasicNameValuePair("params[params][longitude]",
				longitude));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][available_network]", networkType));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][network_id]", network_id));
		nameValuePairs.add(new BasicNameValuePair("params[params][ip]",
				ipAddress));
		nameValuePairs.add(new BasicNameValuePair("params[params][device_id]",
				deviceID));

		// Stays null only if the encoding step throws. UTF-8 is a charset every Java platform must
		// support, so that catch is not expected to run.
		UrlEncodedFormEntity urlEncodedEntity = null;
		try {
			// Pairs are written in list order and percent-encoded as UTF-8 bytes: for example, a
			// name "é" becomes "%C3%A9", and a space becomes "+".
			urlEncodedEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The method waits for SendHttpPost to return the reply body before any parsing starts, so
		// the call takes as long as the round trip.
		String jsonStringRecv = HttpClient.SendHttpPost(URL, urlEncodedEntity);
		// Concatenating with "" turns a null reply into the text "null", so the log call always
		// receives a string. The full reply body is written to the info log on every call.
		Log.i("Response", "" + jsonStringRecv);
		// This placeholder is replaced on both paths: success returns the mapped object, and the
		// catch sets it to null. Callers therefore get either parsed data or null, never this
		// empty instance.
		JsonResponse jsonResponse = new JsonResponse();
		try {

			ObjectMapper mapper = new ObjectMapper();
			// With this feature off, JSON fields that JsonResponse does not declare are skipped
			// instead of failing the whole mapping. Replies can therefore carry extra keys without
			// breaking older clients.
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			// Fields absent from the reply keep whatever defaults JsonResponse gives them. A reply
			// that is not valid JSON, or does not fit the class, throws and lands in the catch
			// below.
			jsonResponse = mapper.readValue(jsonStringRecv,
					JsonResponse.class);
			return jsonResponse;
		} catch (Exception e) {
			// Every exception from mapping is caught here, and the method returns null. A null
			// result therefore doesn't tell the caller whether the body was empty, malformed or of
			// the wrong shape; the logged exception is the only detail.
			jsonResponse = null;
			e.printStackTrace();
			// Every request method logs failures under this same tag, so the tag alone does not
			// identify which operation failed.
			Log.i("Login Exception", String.valueOf(e));
		}
		return jsonResponse;
	}

	/* The method below is register method */
	public JsonResponse registerUser(String username, String password,
			String first_name, String last_name, String gender,
			String description, String image_path, String account_types,
			String security_question_id, String security_question_answer,
			String longitude, String latitude, String ipAddress,
			String deviceID) {

		// Registration sends exactly 15 pairs (method plus 14 params), which matches the list's
		// starting capacity.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
		nameValuePairs.add(new BasicNameValuePair("method", "userRegistration"));
		// Registration names the fields "username" and "password", while login and availability
		// use "user" and "pass"; each key must match the operation it is sent to.
		nameValuePairs.add(new BasicNameValuePair("params[params][username]",
				username));
		nameValuePairs.add(new BasicNameValuePair("params[params][password]",
				password));
		nameValuePairs.add(new BasicNameValuePair("params[params][first_name]",
				first_name));
		nameValuePairs.add(new BasicNameValuePair("params[params][last_name]",
				last_name));
		nameValuePairs.add(new BasicNameValuePair("params[params][gender]",
				gender));
		// account_types is added before description here, even though the signature lists it after
		// image_path. Each value is still sent under its own key, so only the position in the body
		// differs.
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][account_types]", account_types));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][description]", description));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][image_path]", image_path));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][security_question_id]", security_question_id));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][security_question_answer]",
				security_question_answer));
		// The signature takes longitude before latitude, but each goes under its own key. Passing
		// the two arguments swapped at the call site would silently swap the coordinates on the
		// server.
		nameValuePairs.add(new BasicNameValuePair("params[params][latitude]",
				latitude));
		nameValuePairs.add(new BasicNameValuePair("params[params][longitude]",
				longitude));
		nameValuePairs.add(new BasicNameValuePair("params[params][ip]",
				ipAddress));
		nameValuePairs.add(new BasicNameValuePair("params[params][device_id]",
				deviceID));
		UrlEncodedFormEntity urlEncodedEntity = null;
		try {
			urlEncodedEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Same send, log and map sequence as authenticateUser: the result is the mapped reply or
		// null.
		String jsonStringRecv = HttpClient.SendHttpPost(URL, urlEncodedEntity);
		Log.i("Response", "" + jsonStringRecv);
		JsonResponse jsonResponse = new JsonResponse();
		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			jsonResponse = mapper.readValue(jsonStringRecv,
					JsonResponse.class);
			return jsonResponse;
		} catch (Exception e) {
			jsonResponse = null;
			e.printStackTrace();
			Log.i("Login Exception", String.valueOf(e));
		}
		return jsonResponse;
	}

	// The method below for security question
	public JsonResponse getSecurityQuestion() {
		// Security-question lookup sends only the operation name, with no user, device or location
		// fields. The reply content depends entirely on the server.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
		nameValuePairs.add(new BasicNameValuePair("method", "security_question"));

		UrlEncodedFormEntity urlEncodedEntity = null;
		try {
			// With a single pair, the encoded body is just the method field.
			urlEncodedEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String jsonStringRecv = HttpClient.SendHttpPost(URL, urlEncodedEntity);
		Log.i("Response", "" + jsonStringRecv);
		JsonResponse jsonResponse = new JsonResponse();
		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			jsonResponse = mapper.readValue(jsonStringRecv,
					JsonResponse.class);
			return jsonResponse;
		} catch (Exception e) {
			jsonResponse = null;
			e.printStackTrace();
			Log.i("Login Exception", String.valueOf(e));
		}
		return jsonResponse;
	}

	// The method below for username availability
	public JsonResponse userAvailability(String username) {
		// Availability check sends one param, the candidate name under "user", the same key login
		// uses for the account name.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);

		nameValuePairs
				.add(new BasicNameValuePair("method", "userAvailability"));
		nameValuePairs.add(new BasicNameValuePair("params[params][user]",
				username));

		UrlEncodedFormEntity urlEncodedEntity = null;
		try {
			urlEncodedEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String jsonStringRecv = HttpClient.SendHttpPost(URL, urlEncodedEntity);
		Log.i("Response", "" + jsonStringRecv);
		JsonResponse jsonResponse = new JsonResponse();
		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			// On success the mapped reply is returned directly; what marks a name as taken or free
			// lives in the JsonResponse fields the server fills.
			jsonResponse = mapper.readValue(jsonStringRecv,
					JsonResponse.class);
			return jsonResponse;
		} catch (Exception e) {
			jsonResponse = null;
			e.printStackTrace();
			Log.i("Login Exception", String.valueOf(e));
		}
		return jsonResponse;
	}

	/* The method below for logout */
	public JsonResponse userLogout(String userID) {
		// Logout identifies the account by numeric-style id under "user_id" rather than by name,
		// and sends no device id.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
		nameValuePairs.add(new BasicNameValuePair("method", "userLogout"));
		nameValuePairs.add(new BasicNameValuePair("params[params][user_id]",
				userID));

		UrlEncodedFormEntity urlEncodedEntity = null;
		try {
			urlEncodedEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String jsonStringRecv = HttpClient.SendHttpPost(URL, urlEncodedEntity);
		Log.i("Response", "" + jsonStringRecv);
		JsonResponse jsonResponse = new JsonResponse();
		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			jsonResponse = mapper.readValue(jsonStringRecv,
					JsonResponse.class);
			return jsonResponse;
		} catch (Exception e) {
			jsonResponse = null;
			e.printStackTrace();
			Log.i("Login Exception", String.valueOf(e));
		}
		return jsonResponse;
	}

	/* The method below is get online users list */
	public JsonResponse getUserOnlineList(String userID, String networkType,
			String network_id, String latitude, String longitude,
			String ipAddress, String deviceID) {

		// Online-list request sends seven params. It reuses the location, IP and device fields
		// from login, but under slightly different keys.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
		nameValuePairs
				.add(new BasicNameValuePair("method", "userOnlinelist"));
		nameValuePairs.add(new BasicNameValuePair("params[params][user_id]",
				userID));
		// The network type goes under "network" here, while authenticateUser sends the same kind
		// of value under "available_network". The key is per operation, so changing one doesn't
		// change the other.
		nameValuePairs.add(new BasicNameValuePair("params[params][network]",
				networkType));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][network_id]", network_id));
		nameValuePairs.add(new BasicNameValuePair("params[params][latitude]",
				latitude));
		nameValuePairs.add(new BasicNameValuePair("params[params][longitude]",
				longitude));
		nameValuePairs.add(new BasicNameValuePair("params[params][ip]",
				ipAddress));
		nameValuePairs.add(new BasicNameValuePair("params[params][device_id]",
				deviceID));

		UrlEncodedFormEntity urlEncodedEntity = null;
		try {
			urlEncodedEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String jsonStringRecv = HttpClient.SendHttpPost(URL, urlEncodedEntity);
		Log.i("Response", "" + jsonStringRecv);
		JsonResponse jsonResponse = new JsonResponse();
		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			jsonResponse = mapper.readValue(jsonStringRecv,
					JsonResponse.class);
			return jsonResponse;
		} catch (Exception e) {
			jsonResponse = null;
			e.printStackTrace();
			Log.i("Login Exception", String.valueOf(e));
		}
		return jsonResponse;
	}

	/* The method below is for profile update */
	public JsonResponse getUserProfileUpdate(String userID, String first_name,
			String last_name, String gender, String description,
			String image_path, String account_types,
			String security_question_id, String security_question_answer,
			String deviceID) {

		// Profile update resends the editable profile fields keyed by user_id. Unlike registration
		// it carries no username, password, location or IP.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
		nameValuePairs.add(new BasicNameValuePair("method",
				"userProfileupdate"));
		// user_id selects which account the server updates; all the other fields are sent as
		// given, including null values the caller passes.
		nameValuePairs.add(new BasicNameValuePair("params[params][user_id]",
				userID));
		nameValuePairs.add(new BasicNameValuePair("params[params][first_name]",
				first_name));
		nameValuePairs.add(new BasicNameValuePair("params[params][last_name]",
				last_name));
		nameValuePairs.add(new BasicNameValuePair("params[params][gender]",
				gender));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][account_types]", account_types));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][description]", description));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][image_path]", image_path));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][security_question_id]", security_question_id));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][security_question_answer]",
				security_question_answer));
		nameValuePairs.add(new BasicNameValuePair("params[params][device_id]",
				deviceID));

		UrlEncodedFormEntity urlEncodedEntity = null;
		try {
			urlEncodedEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String jsonStringRecv = HttpClient.SendHttpPost(URL, urlEncodedEntity);
		Log.i("Response", "" + jsonStringRecv);
		JsonResponse jsonResponse = new JsonResponse();
		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			jsonResponse = mapper.readValue(jsonStringRecv,
					JsonResponse.class);
			return jsonResponse;
		} catch (Exception e) {
			jsonResponse = null;
			e.printStackTrace();
			Log.i("Login Exception", String.valueOf(e));
		}
		return jsonResponse;
	}

	// The method below for online users full profile details
	public JsonResponse onlineUserProfile(String userID, String deviceID) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
		// Profile-detail request uses the operation name "userFriendsdetail" with just user_id and
		// device_id, so the reply shape is whatever that operation returns.
		nameValuePairs.add(new BasicNameValuePair("method",
				"userFriendsdetail"));
		nameValuePairs.add(new BasicNameValuePair("params[params][user_id]",
				userID));
		nameValuePairs.add(new BasicNameValuePair("params[params][device_id]",
				deviceID));

		UrlEncodedFormEntity urlEncodedEntity = null;
		try {
			urlEncodedEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String jsonStringRecv = HttpClient.SendHttpPost(URL, urlEncodedEntity);
		Log.i("Response", "" + jsonStringRecv);
		JsonResponse jsonResponse = new JsonResponse();
		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			// Same mapping as the other methods: unknown JSON keys are ignored, and any failure
			// yields null.
			jsonResponse = mapper.readValue(jsonStringRecv,
					JsonResponse.class);
			return jsonResponse;
		} catch (Exception e) {
			jsonResponse = null;
			e.printStackTrace();
			Log.i("Login Exception", String.valueOf(e));
		}
		return jsonResponse;
	}

	/* The method below is for forgot password */
	public JsonResponse forgotPassword(String userID, String securityQuesID,
			String securityAns, String deviceID) {

		// Forgot-password sends the account reference, the chosen question id and its answer.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
		nameValuePairs.add(new BasicNameValuePair("method",
				"userForgotpassword"));
		// The userID argument is sent under the "user" key, not "user_id", because this operation
		// reads the account under that name.
		nameValuePairs.add(new BasicNameValuePair("params[params][user]",
				userID));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][security_question_id]", securityQuesID));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][security_question_answer]", securityAns));
		nameValuePairs.add(new BasicNameValuePair("params[params][device_id]",
				deviceID));

		UrlEncodedFormEntity urlEncodedEntity = null;
		try {
			urlEncodedEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String jsonStringRecv = HttpClient.SendHttpPost(URL, urlEncodedEntity);
		Log.i("Response", "" + jsonStringRecv);
		JsonResponse jsonResponse = new JsonResponse();
		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			jsonResponse = mapper.readValue(jsonStringRecv,
					JsonResponse.class);
			return jsonResponse;
		} catch (Exception e) {
			jsonResponse = null;
			e.printStackTrace();
			Log.i("Login Exception", String.valueOf(e));
		}
		return jsonResponse;
	}

	/* The method below is for reset password */
	public JsonResponse resetPassword(String userID, String currentPassword,
			String newPassword, String deviceID) {

		// Reset-password sends four params; the server receives both the current and the new
		// secret in the same form body.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
		nameValuePairs.add(new BasicNameValuePair("method",
				"userResetpassword"));
		nameValuePairs.add(new BasicNameValuePair("params[params][user_id]",
				userID));
		// The current password goes under "old_pass" and the new one under "pass", the same key
		// login uses for its secret; swapping the arguments would swap their meaning on the
		// server.
		nameValuePairs.add(new BasicNameValuePair("params[params][old_pass]",
				currentPassword));
		nameValuePairs.add(new BasicNameValuePair("params[params][pass]",
				newPassword));
		nameValuePairs.add(new BasicNameValuePair("params[params][device_id]",
				deviceID));

		UrlEncodedFormEntity urlEncodedEntity = null;
		try {
			urlEncodedEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String jsonStringRecv = HttpClient.SendHttpPost(URL, urlEncodedEntity);
		Log.i("Response", "" + jsonStringRecv);
		JsonResponse jsonResponse = new JsonResponse();
		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			jsonResponse = mapper.readValue(jsonStringRecv,
					JsonResponse.class);
			return jsonResponse;
		} catch (Exception e) {
			jsonResponse = null;
			e.printStackTrace();
			Log.i("Login Exception", String.valueOf(e));
		}
		return jsonResponse;
	}

	/* The method below is for creating event */
	public JsonResponse createEvent(String userID, String eventTitle,
			String eventDescription, String location, String date,
			String startTime, String endTime, String deviceID) {
		// Event creation sends the owner id and event details; the date and times are strings
		// passed through unchanged, so their format is whatever the caller supplies.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
		nameValuePairs.add(new BasicNameValuePair("method", "eventCreate"));
		nameValuePairs.add(new BasicNameValuePair("params[params][user_id]",
				userID));
		// The title is sent under "subject", and the description under "description", the same key
		// profile updates use.
		nameValuePairs.add(new BasicNameValuePair("params[params][subject]",
				eventTitle));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][description]", eventDescription));
		nameValuePairs.add(new BasicNameValuePair("params[params][location]",
				location));
		// date, start_time and end_time are separate fields. The client does no check that end
		// follows start, or that the date parses.
		nameValuePairs.add(new BasicNameValuePair("params[params][date]", date));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][start_time]", startTime));
		nameValuePairs.add(new BasicNameValuePair("params[params][end_time]",
				endTime));
		nameValuePairs.add(new BasicNameValuePair("params[params][device_id]",
				deviceID));

		UrlEncodedFormEntity urlEncodedEntity = null;
		try {
			urlEncodedEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String jsonStringRecv = HttpClient.SendHttpPost(URL, urlEncodedEntity);
		Log.i("Response", "" + jsonStringRecv);
		JsonResponse jsonResponse = new JsonResponse();
		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			jsonResponse = mapper.readValue(jsonStringRecv,
					JsonResponse.class);
			return jsonResponse;
		} catch (Exception e) {
			jsonResponse = null;
			e.printStackTrace();
			Log.i("Login Exception", String.valueOf(e));
		}
		return jsonResponse;
	}

	/* The method below is for checking the user subscription status */
	public JsonResponse userSubscriptionStatus(String userID, String deviceID) {
		// Subscription-status check sends only user_id and device_id. Whatever status the server
		// reports comes back inside the mapped JsonResponse.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
		nameValuePairs.add(new BasicNameValuePair("method",
				"userSubscriptionstatus"));
		nameValuePairs.add(new BasicNameValuePair("params[params][user_id]",
				userID));
		nameValuePairs.add(new BasicNameValuePair("params[params][device_id]",
				deviceID));

		UrlEncodedFormEntity urlEncodedEntity = null;
		try {
			urlEncodedEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String jsonStringRecv = HttpClient.SendHttpPost(URL, urlEncodedEntity);
		Log.i("Response", "" + jsonStringRecv);
		JsonResponse jsonResponse = new JsonResponse();
		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			jsonResponse = mapper.readValue(jsonStringRecv,
					JsonResponse.class);
			return jsonResponse;
		} catch (Exception e) {
			jsonResponse = null;
			e.printStackTrace();
			Log.i("Login Exception", String.valueOf(e));
		}
		return jsonResponse;
	}

	/* The method below is for subscription type */
	public JsonResponse userSubscriptionType(String deviceID) {
		// Subscription-type lookup is keyed only by device_id and carries no user id, so it can be
		// called before any account is known.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
		nameValuePairs.add(new BasicNameValuePair("method",
				"userSubscriptiontype"));
		nameValuePairs.add(new BasicNameValuePair("params[params][device_id]",
				deviceID));

		UrlEncodedFormEntity urlEncodedEntity = null;
		try {
			urlEncodedEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String jsonStringRecv = HttpClient.SendHttpPost(URL, urlEncodedEntity);
		Log.i("Response", "" + jsonStringRecv);
		JsonResponse jsonResponse = new JsonResponse();
		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			jsonResponse = mapper.readValue(jsonStringRecv,
					JsonResponse.class);
			return jsonResponse;
		} catch (Exception e) {
			jsonResponse = null;
			e.printStackTrace();
			Log.i("Login Exception", String.valueOf(e));
		}
		return jsonResponse;
	}

	/* The method below is for user subscribed */
	public JsonResponse userSubscribed(String userID,
			String subscriptionType, String subscription_category_type,
			String subscriptionAmount, String transactionId,
			String paymentStatus, String subscriptionDateTime, String deviceID) {
		// Records a subscription with nine pairs: owner, type, category, amount, transaction id,
		// payment status, timestamp and device id.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
		nameValuePairs.add(new BasicNameValuePair("method", "userSubscribe"));
		nameValuePairs.add(new BasicNameValuePair("params[params][user_id]",
				userID));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][subscription_type]", subscriptionType));
		// The category goes under "user_subscription_category_type", which has a "user_" prefix
		// unlike the neighbouring "subscription_type" key.
		nameValuePairs
				.add(new BasicNameValuePair(
						"params[params][user_subscription_category_type]",
						subscription_category_type));
		// Amount, payment status and timestamp are sent as the caller's strings, with no numeric
		// or date parsing on the client side.
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][subscription_amount]", subscriptionAmount));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][transaction_id]", transactionId));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][payment_status]", paymentStatus));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][subscription_datetime]", subscriptionDateTime));
		nameValuePairs.add(new BasicNameValuePair("params[params][device_id]",
				deviceID));

		UrlEncodedFormEntity urlEncodedEntity = null;
		try {
			urlEncodedEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String jsonStringRecv = HttpClient.SendHttpPost(URL, urlEncodedEntity);
		Log.i("Response", "" + jsonStringRecv);
		JsonResponse jsonResponse = new JsonResponse();
		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			jsonResponse = mapper.readValue(jsonStringRecv,
					JsonResponse.class);
			return jsonResponse;
		} catch (Exception e) {
			jsonResponse = null;
			e.printStackTrace();
			Log.i("Login Exception", String.valueOf(e));
		}
		return jsonResponse;
	}

	/*
	 * The method below is for search online users list with different criteria
	 */
	public JsonResponse searchOnlineUsersList(String userID,
			String accountType, String latitude, String longitude,
			String radius, String offset, String max, String deviceID) {
		// Search sends nine pairs, combining the account-type filter and location with radius and
		// the offset/max pair.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
		nameValuePairs.add(new BasicNameValuePair("method", "userSearch"));
		nameValuePairs.add(new BasicNameValuePair("params[params][user_id]",
				userID));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][user_accounttype]", accountType));
		nameValuePairs.add(new BasicNameValuePair("params[params][latitude]",
				latitude));
		nameValuePairs.add(new BasicNameValuePair("params[params][longitude]",
				longitude));
		// radius, offset and max are strings with no client-side checks: an empty or non-numeric
		// value is sent as is, and the server decides how to treat it.
		nameValuePairs.add(new BasicNameValuePair("params[params][radius]",
				radius));
		nameValuePairs.add(new BasicNameValuePair("params[params][offset]",
				offset));
		nameValuePairs.add(new BasicNameValuePair("params[params][max]", max));
		nameValuePairs.add(new BasicNameValuePair("params[params][device_id]",
				deviceID));

		UrlEncodedFormEntity urlEncodedEntity = null;
		try {
			urlEncodedEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String jsonStringRecv = HttpClient.SendHttpPost(URL, urlEncodedEntity);
		Log.i("Response", "" + jsonStringRecv);
		JsonResponse jsonResponse = new JsonResponse();
		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			jsonResponse = mapper.readValue(jsonStringRecv,
					JsonResponse.class);
			return jsonResponse;
		} catch (Exception e) {
			jsonResponse = null;
			e.printStackTrace();
			Log.i("Login Exception", String.valueOf(e));
		}
		return jsonResponse;
	}

	/* The method below is for sending event invitation */
	public JsonResponse eventInvitation(String userID, String event_id,
			String invitees_id, String deviceID) {
		// Invitation sends user_id, event_id and invitees_id, all as single strings.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
		nameValuePairs.add(new BasicNameValuePair("method",
				"eventSendinvitation"));
		nameValuePairs.add(new BasicNameValuePair("params[params][user_id]",
				userID));
		nameValuePairs.add(new BasicNameValuePair("params[params][event_id]",
				event_id));
		// invitees_id is one form field, so if several invitees are meant, the caller must combine
		// them into that one string in the form the server expects.
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][invitees_id]", invitees_id));
		nameValuePairs.add(new BasicNameValuePair("params[params][device_id]",
				deviceID));

		UrlEncodedFormEntity urlEncodedEntity = null;
		try {
			urlEncodedEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String jsonStringRecv = HttpClient.SendHttpPost(URL, urlEncodedEntity);
		Log.i("Response", "" + jsonStringRecv);
		JsonResponse jsonResponse = new JsonResponse();
		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			jsonResponse = mapper.readValue(jsonStringRecv,
					JsonResponse.class);
			return jsonResponse;
		} catch (Exception e) {
			jsonResponse = null;
			e.printStackTrace();
			Log.i("Login Exception", String.valueOf(e));
		}
		return jsonResponse;
	}

	/*
	 * The method below is for viewing the event by owner, current and previous
	 */
	public JsonResponse viewEvent(String userID, String type, String dateRange,
			String deviceID) {
		// Event listing is driven by the "type" and "date_range" values. They are forwarded
		// verbatim under the operation "eventsList".
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
		nameValuePairs.add(new BasicNameValuePair("method", "eventsList"));
		nameValuePairs.add(new BasicNameValuePair("params[params][user_id]",
				userID));
		nameValuePairs.add(new BasicNameValuePair("params[params][type]", type));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][date_range]", dateRange));
		nameValuePairs.add(new BasicNameValuePair("params[params][device_id]",
				deviceID));

		UrlEncodedFormEntity urlEncodedEntity = null;
		try {
			urlEncodedEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String jsonStringRecv = HttpClient.SendHttpPost(URL, urlEncodedEntity);
		Log.i("Response", "" + jsonStringRecv);
		JsonResponse jsonResponse = new JsonResponse();
		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			// The mapped JsonResponse holds the listing exactly as the server returned it; no
			// filtering or sorting happens here.
			jsonResponse = mapper.readValue(jsonStringRecv,
					JsonResponse.class);
			return jsonResponse;
		} catch (Exception e) {
			jsonResponse = null;
			e.printStackTrace();
			Log.i("Login Exception", String.valueOf(e));
		}
		return jsonResponse;
	}

	/*
	 * The method below is for viewing the event status of the guest by the
	 * owner
	 */
	public JsonResponse viewEventStatus(String userID, String event_id,
			String deviceID) {
		// Invite-status lookup uses the operation name "eventInvites" and identifies the event by
		// event_id alongside the requesting user_id.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
		nameValuePairs.add(new BasicNameValuePair("method", "eventInvites"));
		nameValuePairs.add(new BasicNameValuePair("params[params][user_id]",
				userID));
		nameValuePairs.add(new BasicNameValuePair("params[params][event_id]",
				event_id));
		nameValuePairs.add(new BasicNameValuePair("params[params][device_id]",
				deviceID));

		UrlEncodedFormEntity urlEncodedEntity = null;
		try {
			urlEncodedEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String jsonStringRecv = HttpClient.SendHttpPost(URL, urlEncodedEntity);
		Log.i("Response", "" + jsonStringRecv);
		JsonResponse jsonResponse = new JsonResponse();
		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			jsonResponse = mapper.readValue(jsonStringRecv,
					JsonResponse.class);
			return jsonResponse;
		} catch (Exception e) {
			jsonResponse = null;
			e.printStackTrace();
			Log.i("Login Exception", String.valueOf(e));
		}
		return jsonResponse;
	}

	/*
	 * The below method for guest to accept the invitation or reject
	 */
	public JsonResponse eventAction(String userID, String event_invite_id,
			String action, String deviceID) {
		// Invitation response sends the invite's own id rather than the event id, together with an
		// action string.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
		nameValuePairs.add(new BasicNameValuePair("method",
				"eventInvitationaction"));
		nameValuePairs.add(new BasicNameValuePair("params[params][user_id]",
				userID));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][event_invite_id]", event_invite_id));
		// The action value is forwarded as given; which strings mean accept or reject is decided
		// by the server, not checked here.
		nameValuePairs.add(new BasicNameValuePair("params[params][action]",
				action));
		nameValuePairs.add(new BasicNameValuePair("params[params][device_id]",
				deviceID));

		UrlEncodedFormEntity urlEncodedEntity = null;
		try {
			urlEncodedEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String jsonStringRecv = HttpClient.SendHttpPost(URL, urlEncodedEntity);
		Log.i("Response", "" + jsonStringRecv);
		JsonResponse jsonResponse = new JsonResponse();
		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			jsonResponse = mapper.readValue(jsonStringRecv,
					JsonResponse.class);
			return jsonResponse;
		} catch (Exception e) {
			jsonResponse = null;
			e.printStackTrace();
			Log.i("Login Exception", String.valueOf(e));
		}
		return jsonResponse;
	}

	/* The method below is for sending a chat message */
	public JsonResponse userChatSend(String userID, String receiver_id,
			String message, String deviceID) {
		// Chat send posts sender, receiver and message text under the "userChatSend" operation.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
		nameValuePairs.add(new BasicNameValuePair("method", "userChatSend"));
		nameValuePairs.add(new BasicNameValuePair("params[params][user_id]",
				userID));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][receiver_id]", receiver_id));
		// The message is UTF-8 percent-encoded with the rest of the body, so characters outside
		// ASCII take several bytes each: for example, one "é" becomes six characters, "%C3%A9".
		nameValuePairs.add(new BasicNameValuePair("params[params][message]",
				message));
		nameValuePairs.add(new BasicNameValuePair("params[params][device_id]",
				deviceID));

		UrlEncodedFormEntity urlEncodedEntity = null;
		try {
			urlEncodedEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String jsonStringRecv = HttpClient.SendHttpPost(URL, urlEncodedEntity);
		Log.i("Response", "" + jsonStringRecv);
		JsonResponse jsonResponse = new JsonResponse();
		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			jsonResponse = mapper.readValue(jsonStringRecv,
					JsonResponse.class);
			return jsonResponse;
		} catch (Exception e) {
			jsonResponse = null;
			e.printStackTrace();
			Log.i("Login Exception", String.valueOf(e));
		}
		return jsonResponse;
	}

	/* The method below is for receiving the incoming messages */
	public JsonResponse userChatReceive(String userID, String deviceID) {
		// Chat receive sends only user_id and device_id; any pending messages arrive inside the
		// mapped JsonResponse.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
		nameValuePairs
				.add(new BasicNameValuePair("method", "userChatReceive"));
		nameValuePairs.add(new BasicNameValuePair("params[params][user_id]",
				userID));
		nameValuePairs.add(new BasicNameValuePair("params[params][device_id]",
				deviceID));

		UrlEncodedFormEntity urlEncodedEntity = null;
		try {
			urlEncodedEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String jsonStringRecv = HttpClient.SendHttpPost(URL, urlEncodedEntity);
		Log.i("Response", "" + jsonStringRecv);
		JsonResponse jsonResponse = new JsonResponse();
		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			// A reply that fails to map returns null, so a poll with no usable data and a broken
			// reply both look the same to the caller.
			jsonResponse = mapper.readValue(jsonStringRecv,
					JsonResponse.class);
			return jsonResponse;
		} catch (Exception e) {
			jsonResponse = null;
			e.printStackTrace();
			Log.i("Login Exception", String.valueOf(e));
		}
		return jsonResponse;
	}

	/* The method below is for user sending an image in chat */
	public JsonResponse userChatImageShare(String userID, String receiver_id,
			String imageByte, String imageName, String messageType,
			String deviceID) {
		// Image share sends the image content itself as a string field, alongside its name and a
		// message type.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
		nameValuePairs
				.add(new BasicNameValuePair("method", "userChatImageShare"));
		nameValuePairs.add(new BasicNameValuePair("params[params][user_id]",
				userID));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][receiver_id]", receiver_id));
		// The whole image string travels in the form body and is percent-encoded, so characters
		// such as "+" or "/" each grow to three characters, and the body size scales with the
		// image.
		nameValuePairs.add(new BasicNameValuePair("params[params][image]",
				imageByte));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][image_name]", imageName));
		// messageType goes under the generic "type" key, the same key name viewEvent uses for a
		// different operation.
		nameValuePairs.add(new BasicNameValuePair("params[params][type]",
				messageType));
		nameValuePairs.add(new BasicNameValuePair("params[params][device_id]",
				deviceID));

		UrlEncodedFormEntity urlEncodedEntity = null;
		try {
			urlEncodedEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String jsonStringRecv = HttpClient.SendHttpPost(URL, urlEncodedEntity);
		Log.i("Response", "" + jsonStringRecv);
		JsonResponse jsonResponse = new JsonResponse();
		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			jsonResponse = mapper.readValue(jsonStringRecv,
					JsonResponse.class);
			return jsonResponse;
		} catch (Exception e) {
			jsonResponse = null;
			e.printStackTrace();
			Log.i("Login Exception", String.valueOf(e));
		}
		return jsonResponse;
	}

	/*
	 * The method below checks the user chat eligibility, whether the user can
	 * chat or not
	 */
	public JsonResponse userChatEligibilityCheck(String userID, String frndID,
			String deviceID) {
		// Eligibility check sends the pair of accounts, user_id and friend_id; the answer comes
		// back in the mapped reply.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
		nameValuePairs.add(new BasicNameValuePair("method",
				"userChatEligibilityCheck"));
		nameValuePairs.add(new BasicNameValuePair("params[params][user_id]",
				userID));
		// frndID is sent under "friend_id", the same key the block/unblock and chat-history
		// requests use.
		nameValuePairs.add(new BasicNameValuePair("params[params][friend_id]",
				frndID));
		nameValuePairs.add(new BasicNameValuePair("params[params][device_id]",
				deviceID));

		UrlEncodedFormEntity urlEncodedEntity = null;
		try {
			urlEncodedEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String jsonStringRecv = HttpClient.SendHttpPost(URL, urlEncodedEntity);
		Log.i("Response", "" + jsonStringRecv);
		JsonResponse jsonResponse = new JsonResponse();
		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			jsonResponse = mapper.readValue(jsonStringRecv,
					JsonResponse.class);
			return jsonResponse;
		} catch (Exception e) {
			jsonResponse = null;
			e.printStackTrace();
			Log.i("Login Exception", String.valueOf(e));
		}
		return jsonResponse;
	}

	/*
	 * The method below posts a block or unblock request for a friend to the
	 * server, using the given method name
	 */
	public JsonResponse userFriendBlockUnblock(String userID, String frndID,
			String deviceID, String methodName) {
		// One method serves more than one server operation: the caller picks it through
		// methodName, while the params stay user_id, friend_id and device_id.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
		// methodName goes straight into the "method" field, so it must be the exact operation name
		// the server knows. A null or misspelled value is still sent.
		nameValuePairs.add(new BasicNameValuePair("method", methodName));
		nameValuePairs.add(new BasicNameValuePair("params[params][user_id]",
				userID));
		nameValuePairs.add(new BasicNameValuePair("params[params][friend_id]",
				frndID));
		nameValuePairs.add(new BasicNameValuePair("params[params][device_id]",
				deviceID));

		UrlEncodedFormEntity urlEncodedEntity = null;
		try {
			urlEncodedEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String jsonStringRecv = HttpClient.SendHttpPost(URL, urlEncodedEntity);
		Log.i("Response", "" + jsonStringRecv);
		JsonResponse jsonResponse = new JsonResponse();
		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			jsonResponse = mapper.readValue(jsonStringRecv,
					JsonResponse.class);
			return jsonResponse;
		} catch (Exception e) {
			jsonResponse = null;
			e.printStackTrace();
			Log.i("Login Exception", String.valueOf(e));
		}
		return jsonResponse;
	}

	/* The method below is for deleting an image from the user's album */
	public JsonResponse userAlbumImageDelete(String userID, String image_name,
			String deviceID) {
		// Album image delete identifies the image by name under "image_name", the same key
		// userChatImageShare uses for a sent image's name.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
		nameValuePairs.add(new BasicNameValuePair("method",
				"userAlbumImageDelete"));
		nameValuePairs.add(new BasicNameValuePair("params[params][user_id]",
				userID));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][image_name]", image_name));
		nameValuePairs.add(new BasicNameValuePair("params[params][device_id]",
				deviceID));

		UrlEncodedFormEntity urlEncodedEntity = null;
		try {
			urlEncodedEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String jsonStringRecv = HttpClient.SendHttpPost(URL, urlEncodedEntity);
		Log.i("Response", "" + jsonStringRecv);
		JsonResponse jsonResponse = new JsonResponse();
		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			// As elsewhere, the parsed reply is returned on success and null on any mapping
			// failure.
			jsonResponse = mapper.readValue(jsonStringRecv,
					JsonResponse.class);
			return jsonResponse;
		} catch (Exception e) {
			jsonResponse = null;
			e.printStackTrace();
			Log.i("Login Exception", String.valueOf(e));
		}
		return jsonResponse;
	}

	/*
	 * The method below is for getting the chat history with a friend for the
	 * given date and date range
	 */
	public JsonResponse userChatHistory(String userID, String friend_id,
			String todayDate, String date_range, String deviceID) {
		// Chat history sends both participants plus the reference date and range, so the server
		// can select messages for that window.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
		nameValuePairs
				.add(new BasicNameValuePair("method", "userChatHistory"));
		nameValuePairs.add(new BasicNameValuePair("params[params][user_id]",
				userID));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][friend_id]", friend_id));
		// The reference date goes under "t_date" and the window under "date_range". Both are the
		// caller's strings, in whatever format the server expects.
		nameValuePairs.add(new BasicNameValuePair("params[params][t_date]",
				todayDate));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][date_range]", date_range));
		nameValuePairs.add(new BasicNameValuePair("params[params][device_id]",
				deviceID));

		UrlEncodedFormEntity urlEncodedEntity = null;
		try {
			urlEncodedEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String jsonStringRecv = HttpClient.SendHttpPost(URL, urlEncodedEntity);
		Log.i("Response", "" + jsonStringRecv);
		JsonResponse jsonResponse = new JsonResponse();
		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			jsonResponse = mapper.readValue(jsonStringRecv,
					JsonResponse.class);
			return jsonResponse;
		} catch (Exception e) {
			jsonResponse = null;
			e.printStackTrace();
			Log.i("Login Exception", String.valueOf(e));
		}
		return jsonResponse;
	}

	/*
	 * The method below is for deleting the chat history with a friend for the
	 * given date range
	 */
	public JsonResponse userDeleteChatHistory(String userID, String friend_id,
			String date_range, String deviceID) {
		// History delete sends the same user_id, friend_id and date_range keys as userChatHistory
		// but no reference date, so the range alone bounds what the server removes.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
		nameValuePairs.add(new BasicNameValuePair("method",
				"userDeleteChatHistory"));
		nameValuePairs.add(new BasicNameValuePair("params[params][user_id]",
				userID));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][friend_id]", friend_id));
		nameValuePairs.add(new BasicNameValuePair(
				"params[params][date_range]", date_range));
		nameValuePairs.add(new BasicNameValuePair("params[params][device_id]",
				deviceID));

		UrlEncodedFormEntity urlEncodedEntity = null;
		try {
			urlEncodedEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String jsonStringRecv = HttpClient.SendHttpPost(URL, urlEncodedEntity);
		Log.i("Response", "" + jsonStringRecv);
		JsonResponse jsonResponse = new JsonResponse();
		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			// Mapping ignores unknown keys; any exception here makes the method return null
			// instead of a JsonResponse.
			jsonResponse = mapper.readValue(jsonStringRecv,
					JsonResponse.class);
			return jsonResponse;
		} catch (Exception e) {
			jsonResponse = null;
			e.printStackTrace();
			Log.i("Login Exception", String.valueOf(e));
		}
		return jsonResponse;
	}
}
