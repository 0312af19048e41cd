/*
 * Turns a RequestType plus positional string arguments into a ConferenceInfo for RequestQueue,
 * filling the address, body, query values, headers and HTTP method. Most POST types write
 * key=value pairs and then add the shared account fields through appendCommonParams, which reads
 * the static authToken and MocaImpl.account. Any exception while building, such as a missing
 * argument, is caught and stored as statusText, and RequestQueue.enqueue refuses such requests.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import com.pelvino.tritonsdk.RequestTypes.HttpMethod;

import java.util.Calendar;
import java.util.Date;

public final class RequestBuilder {

	private static final String TAG = "ai";
	/**
	 * Empty until setAuthToken runs; while it is empty, appendCommonParams leaves out the
	 * authtoken field.
	 */
	private static String authToken = "";

	/**
	 * For most types arguments[0] is the full URL, while the REST types build it from
	 * account.restBaseUrl. Types with no case, such as the Wb ones, get an empty address and body.
	 */
	public static ConferenceInfo buildRequest(RequestType requestType,
			String... arguments) {

		HttpMethod httpMethod = HttpMethod.POST;

		final StringBuilder address = new StringBuilder();
		final StringBuilder body = new StringBuilder();
		final ContentValues values = new ContentValues();
		final ContentValues headers = new ContentValues();
		String errorMessage = null;
		boolean readResponseHeaders = false;

		headers.put("Content-type", "application/x-www-form-urlencoded");

		try {
			switch (requestType) {
			case GET_ALL_CONTACTS:
				address.append(arguments[0]);

				// a reload of all contacts is sent without a timestamp
				boolean withTimestamp = false;
				// Example: {url, "x"} gives type=x, then the common fields and a timestamp; {url}
				// alone gives getallcontacts=true with the same additions.
				if (arguments.length >= 2 && !TextUtils.isEmpty(arguments[1])) {
					if (arguments[1]
							.equals(MocaSettings.MocaInitUrlType.ReloadContacts.getDisplay())) {
						body.append("type=");
						body.append(MocaSettings.MocaInitUrlType.AllContacts.getDisplay());
					} else {
						body.append("type=");
						body.append(arguments[1]);
						withTimestamp = true;
					}
				} else {
					body.append("getallcontacts=true");
					withTimestamp = true;
				}

				appendCommonParams(body, false);
				
				if(MocaImpl.account.guestSettings.isByUser){
					body.append("&tenant=");
					body.append(MocaImpl.account.getDomain());
				}

				if (withTimestamp) {
					// Six months before now, normalized to GMT and formatted with
					// TritonUtil.DATE_FORMAT.
					final Calendar calendar = Calendar.getInstance();
					calendar.add(Calendar.MONTH, -6);

					final long timeInMillis = TritonUtil.normalizeTimeGmt(calendar
							.getTimeInMillis());
					final String timestamp = TritonUtil.DATE_FORMAT
							.format(new Date(timeInMillis));

					body.append("&timestamp=");
					body.append(timestamp);
				}

				break;
			case SYNC_ALL_CONTACTS:
				address.append(arguments[0]);

				// Unlike GET_ALL_CONTACTS, this uses the account's last seen time and always sends
				// it.
				final long timeInMillis = TritonUtil.normalizeTimeGmt(MocaImpl.account
						.getLastSeenTime());
				final String timestamp = TritonUtil.DATE_FORMAT.format(new Date(
						timeInMillis));

				final String type;
				if (arguments.length >= 2 && !TextUtils.isEmpty(arguments[1])) {
					type = arguments[1];
					body.append("type=");
				} else {
					type = "synccontacts=true";
				}
				body.append(type);

				appendCommonParams(body, false);

				body.append("&timestamp=");
				body.append(timestamp);

				break;
			case GET_CONTACTS_PRESENCE_REST:
				address.append(MocaImpl.account.restBaseUrl);
				address.append("sync.php");

				body.append("type=presence");

				appendCommonParams(body, false);

				break;
			case GET_CONTACTS_LOCATION_REST:
				address.append(MocaImpl.account.restBaseUrl);
				address.append("sync.php");

				body.append("type=locations");

				appendCommonParams(body, false);

				break;
			case GET_ALL_RECORDINGS:
				address.append(arguments[0]);

				body.append("type=recording");

				appendCommonParams(body, false);

				break;
			case CALL_LOGS:
				address.append(MocaImpl.account.restBaseUrl);
				address.append("sync.php");

				body.append("type=calllogs");

				appendCommonParams(body, false);

				break;
			case GET_CUSTOM_PICTURE:
			case GET_GROUP_PICTURE:

				// Without path access, errorMessage makes buildRequest return early, so the common
				// fields appended below are dropped with the rest of the body.
				if (!MocaImpl.canAccessPath(true, null)) {
					errorMessage = "Permission required";
				} else {
					if (MocaImpl.account.guestSettings.isOn) {
						address.append(MocaImpl.account.restBaseUrl);
						address.append("GetCustomPictures.php");
					} else {
						address.append(MocaImpl.account.restBaseUrl);
						address.append("sync.php");
					}

					body.append(requestType == RequestType.GET_CUSTOM_PICTURE ? "type=custompics"
							: "type=grouppics");

				}
				appendCommonParams(body, false);
				readResponseHeaders = false;
				break;
			case LOGIN:
				address.append(arguments[0]);

				// The body holds only the common fields, so it starts with username= and has no
				// leading &.
				appendCommonParams(body, false);
				// For LOGIN, the queue keeps the response headers in responseHeaders.
				readResponseHeaders = true;
				break;
			case FORGET_PASSWORD:
				// Needs three arguments; a missing one throws ArrayIndexOutOfBoundsException,
				// which the catch turns into statusText. No common fields are added.
				address.append(arguments[0]);
				body.append("username=");
				body.append(arguments[1]);
				body.append("&email=");
				body.append(arguments[2]);
				break;
			case LIST_OF_SPECIAL_DIAL_PLANS:
				address.append(MocaImpl.account.restBaseUrl);
				address.append("sync.php");
				body.append("type=specialdialplan");
				appendCommonParams(body, false);
				break;
			case NIRVANA_MEETING_LIST:
			case NIRVANA_MEETING_INFO:
				address.append(MocaImpl.account.restBaseUrl);
				address.append("NewGenericAPI.php");

				body.append(requestType == RequestType.NIRVANA_MEETING_INFO ? "type=meetinginfo"
						: "type=meetings");
				body.append("&");
				body.append("payload=");
				body.append(arguments[0]);

				appendCommonParams(body, false);

				break;
			case NIRVANA_INVITE_PARTIES:
				address.append(arguments[0]);
				body.append(arguments[1]);
				break;

			case None:
				if (arguments.length != 0) {
					address.append(arguments[0]);
					// remaining arguments are query key/value pairs
					for (int i = 1; i < arguments.length; i++) {
						String k = arguments[i];
						values.put(k, arguments[++i]);
					}
				}

				headers.remove("Content-type");
				httpMethod = HttpMethod.GET;
				break;

			default:
				break;
			}

		} catch (Exception e) {
			errorMessage = "" + e;
		}

		// Current time as yyMMddHHmmssSSS, the type name and the address hash, e.g.
		// <time>-LOGIN-<hash>; the same type and address in the same millisecond give the same id.
		final String id = DeviceUtils.formatTimestamp("yyMMddHHmmssSSS",
				System.currentTimeMillis()) + "-" + requestType + "-" + address.toString().hashCode();

		final ConferenceInfo request = new ConferenceInfo(id, requestType, httpMethod,
				address.toString());
		// On error the request keeps only id, type, method and address; values, headers and body
		// are not copied.
		if (!TextUtils.isEmpty(errorMessage)) {
			request.statusText = errorMessage;
			return request;
		}
		if (values.size() != 0) {
			request.values.putAll(values);
		}
		if (headers.size() != 0) {
			request.headers.putAll(headers);
		}
		if (body.length() != 0) {
			request.body = body.toString();
			if (httpMethod == HttpMethod.POST
					&& TextUtils.isEmpty(request.headers
							.getAsString("Content-type"))) {
				request.headers.put("Content-type", "application/json");
			}
		}
		request.readResponseHeaders = readResponseHeaders;

		return request;
	}

	public static String getAuthToken() {
		return authToken;
	}

	public static void setAuthToken(String token) {
		// Guest accounts store the token as given; others store its MD5 hex, so the result depends
		// on guestSettings.isOn at the time of the call.
		authToken = MocaImpl.account.guestSettings.isOn ? token : TritonUtil
				.md5Hex(token);
	}

	/**
	 * Separates from existing content with &, then adds username and udid, authtoken only when
	 * set, and isguest with the isByMeeting flag only for guest accounts.
	 */
	public static void appendCommonParams(StringBuilder request, boolean append) {

		if (request.length() != 0) {
			request.append("&");
		}

		request.append("username=");
		request.append(MocaImpl.account.getUserId());

		request.append("&udid=");
		request.append(MocaImpl.account.sessionId);

		if (!TextUtils.isEmpty(authToken)) {
			request.append("&authtoken=");
			request.append(authToken);
		}

		if (MocaImpl.account.guestSettings.isOn) {
			request.append("&isguest=");
			request.append(MocaImpl.account.guestSettings.isByMeeting);
		}
	}
}
