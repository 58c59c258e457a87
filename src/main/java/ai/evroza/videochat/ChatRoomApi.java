/*
 * Wraps the chat-room endpoints of the API host: join, leave, list members, read config and update
 * config. Each request method first stops with statusNo -1 when offline or -3 when not logged in.
 * It then builds a URL signed from the server time, serverKey and pid, and sends it through the
 * shared HttpClient. The anonymous callback writes the server's error code into a shared
 * ApiException and the outcome into a ResultHolder. After the send returns, the method throws if
 * hasFailed() reports a failure, and otherwise unboxes the holder, treating an empty holder as
 * false.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.entry.LoginEntry;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatRoomApi {
	/**
	 * Shared by every method here, while each call keeps its own exception and holder, so no
	 * per-request state lives in this field.
	 */
	static HttpClient httpClient = HttpClient.getInstance();

	/**
	 * 功能描述：加入聊天室，返回true表示成功
	 */
	public static boolean joinChatRoom(final LoginEntry loginEntry, String roomId)
			throws ApiException {
		// Created before any check so that one object carries either the early status codes or
		// those the callback sets later.
		final ApiException exception = new ApiException();
		if (NetworkChecker.isConnected() == false) {
			exception.statusNo = -1;
			throw exception;
		}

		if (loginEntry == null || loginEntry.isLoggedIn() == false) {
			Logger.error("ERROR: it seems you havent login");
			exception.statusNo = -3;
			throw exception;
		}

		// n and c are built from the same single server time reading, so both encode one matching
		// timestamp.
		long serverTime = loginEntry.getServerTime();
		String n = UrlBuilder.UrlCodec.encodeXor(serverTime, loginEntry.serverKey);
		String c = UrlBuilder.UrlCodec.encodeXorPair(serverTime, loginEntry.pid, loginEntry.serverKey);
		String loc = LocaleUtils.getPreferredLanguage();

		// hid, roomId and loc are URL-encoded here, while n and c are inserted exactly as UrlCodec
		// returns them.
		final String api = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(
				Locale.ENGLISH, "/uc/chatroom/%s/add?gid=%s&loc=%s&n=%s&c=%s",
				URLEncoder.encode(loginEntry.hid), URLEncoder.encode(roomId),
				URLEncoder.encode(loc), n, c));
		final ResultHolder holder = new ResultHolder();
		final ResponseCallback callback = new ResponseCallback() {
			@Override
			public void onResponse(int reason, HttpResponse response) {
				// Only reasons 0 and 1 are handled; for any other reason nothing is set,
				// responseCode stays 0, and hasFailed() then throws with statusNo 0.
				if (reason == 0
						|| reason == 1) {
					String buffer = ResponseDecoder.readLines(response.stream);
					Logger.info(buffer);
					JsonResponse jsonResponse = JsonResponse.parse(buffer);
					if (jsonResponse != null) {
						// Copied before the 200 check because hasFailed() compares this value with
						// 200 and 304; a server code such as 500 stays here and makes the method
						// throw.
						exception.responseCode = jsonResponse.commonResp.errorCode;
						if (jsonResponse.commonResp.errorCode == 200) {
							JSONArray jarr = (JSONArray) jsonResponse.getResponse(5);
							// Stores true only for reason 0; a successful reply with reason 1
							// stores false, so the method returns false without throwing.
							holder.getAndSet(reason == 0);
						} else {
							// Sends a bad server code down the failure path, which clears the
							// holder and sets statusNo -1.
							onFailure(-2, response);
						}
					} else {
						onFailure(-2, response);
					}
				}
			}

			@Override
			public void onFailure(int reason, HttpResponse failedResponse) {
				Logger.info("failed to join chatroom: " + roomId);
				holder.clear();
				// Reason -10 maps to statusNo -5; every other reason, including the -2 used for
				// bad replies, maps to -1.
				if (reason == -10) {
					exception.statusNo = -5;
				} else {
					exception.statusNo = -1;
				}
			}
		};
		httpClient.post(api, "", callback, 36);
		// Reads what the callback wrote, so it relies on the callback having run by the time post
		// returns; only a code of 200 or 304 with statusNo 0 gets past this check.
		if (exception.hasFailed()) {
			throw exception;
		}

		Object result = holder.get();
		// An empty holder, as left by clear(), becomes false rather than null.
		return result != null ? (Boolean) result : false;
	}

	/**
	 * 功能描述：离开群聊
	 */
	public static boolean leaveChatRoom(final LoginEntry loginEntry, String roomId)
			throws ApiException {
		final ApiException exception = new ApiException();
		if (NetworkChecker.isConnected() == false) {
			exception.statusNo = -1;
			throw exception;
		}

		if (loginEntry == null || loginEntry.isLoggedIn() == false) {
			Logger.error("ERROR: it seems you havent login");
			exception.statusNo = -3;
			throw exception;
		}

		long serverTime = loginEntry.getServerTime();
		String n = UrlBuilder.UrlCodec.encodeXor(serverTime, loginEntry.serverKey);
		String c = UrlBuilder.UrlCodec.encodeXorPair(serverTime, loginEntry.pid, loginEntry.serverKey);

		// Unlike the join URL, this query sends no loc parameter.
		final String api = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(
				Locale.ENGLISH, "/uc/chatroom/%s/leave?gid=%s&n=%s&c=%s",
				URLEncoder.encode(loginEntry.hid), URLEncoder.encode(roomId), n, c));
		final ResultHolder holder = new ResultHolder();
		final ResponseCallback callback = new ResponseCallback() {
			@Override
			public void onResponse(int reason, HttpResponse response) {
				if (reason == 0
						|| reason == 1) {
					String buffer = ResponseDecoder.readLines(response.stream);
					Logger.info("leave group: " + buffer);
					JsonResponse jsonResponse = JsonResponse.parse(buffer);
					if (jsonResponse != null) {
						exception.responseCode = jsonResponse.commonResp.errorCode;
						if (jsonResponse.commonResp.errorCode == 200
								|| jsonResponse.commonResp.errorCode == 803) {
							// 803 is treated as success as well
							jsonResponse.commonResp.errorCode = 200;
							// The exception already holds 803 from the copy above, so it is
							// overwritten with 200; otherwise hasFailed() would see 803 and throw.
							exception.responseCode = jsonResponse.commonResp.errorCode;
							holder.getAndSet(reason == 0);
						} else {
							onFailure(-2, response);
						}
					} else {
						onFailure(-2, response);
					}
				}
			}

			@Override
			public void onFailure(int reason, HttpResponse failedResponse) {
				Logger.info("failed to leave chat room");
				holder.clear();
				if (reason == -10) {
					exception.statusNo = -5;
				} else {
					exception.statusNo = -1;
				}
			}
		};
		httpClient.post(api, "", callback, 36);
		if (exception.hasFailed()) {
			throw exception;
		}
		Object result = holder.get();
		return result != null ? (Boolean) result : false;
	}

	/**
	 * 功能描述：列举聊天室成员
	 */
	public static boolean listChatRoomMembers(final LoginEntry loginEntry, String roomId, int page, int pageSize, final CircularDeque<String> allHids) throws ApiException {
		final ApiException exception = new ApiException();
		if (NetworkChecker.isConnected() == false) {
			exception.statusNo = -1;
			throw exception;
		}
		
		if (loginEntry == null || loginEntry.isLoggedIn() == false) {
			Logger.error("ERROR: it seems you havent login");
			exception.statusNo = -3;
			throw exception;
		}
		
		long serverTime = loginEntry.getServerTime();
		String n = UrlBuilder.UrlCodec.encodeXor(serverTime, loginEntry.serverKey);
		String c = UrlBuilder.UrlCodec.encodeXorPair(serverTime, loginEntry.pid, loginEntry.serverKey);

		// page is zero-based here: page 0 is sent as page=1, while pageSize goes out unchanged as
		// ps.
		final String api = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/uc/chatroom/%s/getlist?gid=%s&n=%s&c=%s&page=%d&ps=%d",
				URLEncoder.encode(loginEntry.hid), URLEncoder.encode(roomId), n, c, (page + 1), pageSize));
		final ResultHolder resultHolder = new ResultHolder();
		final ResponseCallback callback = new ResponseCallback() {
			@Override
			public void onResponse(int reason, HttpResponse response) {
				if (reason == 0 || reason == 1) {
					String buffer = ResponseDecoder.readLines(response.stream);
					Logger.info("list members: " + buffer);
					JsonResponse jsonResponse = JsonResponse.parse(buffer);
					if (jsonResponse != null) {
						exception.responseCode = jsonResponse.commonResp.errorCode;
						if (jsonResponse.commonResp.errorCode == 200) {
							JSONArray jarr = (JSONArray) jsonResponse.getResponse(5);
							// A missing array still counts as success; the holder is set below and
							// allHids is left as it was.
							if (jarr != null) {
								for (int n = 0, len = jarr.length(); n < len; ++n) {
									JSONObject hidObject = jarr.optJSONObject(n);
									// Stops at the first entry that is not an object, so entries
									// after it are not read.
									if (hidObject == null) break;
									String hid = hidObject.optString("hid", null);
									// Empty or missing hids are skipped, and the rest pass through
									// IdUtils.formatHid before being appended; the caller's deque
									// is never cleared here, so successive pages accumulate.
									if (!TextUtils.isEmpty(hid)) allHids.addLast(IdUtils.formatHid(hid));
								}
							}
							resultHolder.getAndSet(reason == 0);
						} else {
							onFailure(-2, response);
						}
					} else {
						onFailure(-2, response);
					}
				}
			}

			@Override
			public void onFailure(int reason, HttpResponse failedResponse) {
				Logger.info("failed list chat room members");
				resultHolder.clear();
				if (reason == -10) {
					exception.statusNo = -5;
				} else {
					exception.statusNo = -1;
				}
			}
		};
		// Members are fetched with GET instead of POST; the numeric arguments go to HttpClient as
		// they stand.
		httpClient.get(api, callback, 0L, -1L, 32, 3, 0);
		if (exception.hasFailed()) {
			throw exception;
		}
		Object result = resultHolder.get();
		return result != null ? (Boolean) result : false; 
	}
	
	/**
	 * 获取聊天室配置
	 */
	public static String getChatRoomInfo(LoginEntry loginEntry, String roomId) throws ApiException {
		// No request is built here; after the same offline and login checks, the lookup is handed
		// to ContactApi.
		ApiException exception = new ApiException();
		if (NetworkChecker.isConnected() == false) {
			exception.statusNo = -1;
			throw exception;
		}
		
		if (loginEntry == null || loginEntry.isLoggedIn() == false) {
			Logger.error("ERROR: it seems you havent login");
			exception.statusNo = -3;
			throw exception;
		}

		ContactCodes.InviteInfo detail = ContactApi.getContactDetail(loginEntry, roomId);
		// Returns null when there is no detail or it has no config, and otherwise the config's
		// string form.
		return detail != null && detail.config != null ? detail.config.toString() : null;
	}
	
	/**
	 * 处理聊天室配置，如果成功会返回true
	 */
	public static boolean updateChatRoomConfig(final LoginEntry loginEntry, final String roomId, String config) throws ApiException {
		final ApiException exception = new ApiException();
		if (NetworkChecker.isConnected() == false) {
			exception.statusNo = -1;
			throw exception;
		}
		
		if (loginEntry == null || loginEntry.isLoggedIn() == false) {
			Logger.error("ERROR: it seems you havent login");
			exception.statusNo = -3;
			throw exception;
		}
		
		long serverTime = loginEntry.getServerTime();
		String n = UrlBuilder.UrlCodec.encodeXor(serverTime, loginEntry.serverKey);
		String c = UrlBuilder.UrlCodec.encodeXorPair(serverTime, loginEntry.pid, loginEntry.serverKey);
		// Unlike the other URLs here, this one also carries loginEntry.rid.
		final String api = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/uc/chatroom/%s/config?gid=%s&n=%s&c=%s&rid=%d",
				URLEncoder.encode(loginEntry.hid), URLEncoder.encode(roomId), n, c, loginEntry.rid));
		
		final ResultHolder returnBoolean = new ResultHolder();
		final ResponseCallback callback = new ResponseCallback() {
			@Override
			public void onResponse(int reason, HttpResponse response) {
				if (reason == 0
						|| reason == 1) {
					String buffer = ResponseDecoder.readLines(response.stream);
					Logger.info(buffer);
					JsonResponse jsonResponse = JsonResponse.parse(buffer);
					if (jsonResponse != null) {
						exception.responseCode = jsonResponse.commonResp.errorCode;
						if (jsonResponse.commonResp.errorCode == 200) {
							returnBoolean.getAndSet(Boolean.TRUE);
						} else {
							onFailure(-2, response);
						}
					} else {
						onFailure(-2, response);
					}
				}
			}

			@Override
			public void onFailure(int reason, HttpResponse failedResponse) {
				Logger.info("failed update chat room config");
				// After onFailure, statusNo is always -1 or -5, so hasFailed() is true and the
				// method throws; this FALSE is never returned.
				returnBoolean.getAndSet(Boolean.FALSE);
				if (reason == -10) {
					exception.statusNo = -5;
				} else {
					exception.statusNo = -1;
				}
			}
		};
		// config is sent as the POST body unchanged, whereas join and leave post an empty body.
		httpClient.post(api, config, callback, 32);
		if (exception.hasFailed()) {
			throw exception;
		}

		Object result = returnBoolean.get();
		return result != null ? (Boolean) result : false;
	}
}
