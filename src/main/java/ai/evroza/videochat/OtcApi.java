/*
 * Static wrappers for the OTC wallet HTTP endpoints. Most public methods check the login and
 * network state, build a path under /wallet/ with the URL-encoded hid, pass it to
 * YeeWalletApi.buildSignedUrl, and send a GET, form POST or image upload through
 * DownloadManager.getInstance(). Each call has its own anonymous ResponseCallback. It reads the
 * body, parses it with ApiResponse.parse and, on a header status of 200, turns response slot 1
 * into a result kept in a ResultHolder. Errors collect in a local ApiException whose statusNo and
 * responseCode the callback fills, and which is thrown after the request call returns if hasFailed
 * reports failure; applyResponse adds the server's status and detail text, while logWallet and
 * maskPassword keep debug logging free of password values.
 */
package ai.evroza.videochat;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.OTCAccountStatusEntry;
import com.dalveno.library.entry.OTCAllCurrencyEntry;
import com.dalveno.library.entry.OTCOrderItemsEntry;
import com.dalveno.library.entry.OTCOrderListEntry;
import com.dalveno.library.entry.OTCOrderMakeConfigEntry;
import com.dalveno.library.entry.OTCPaymentListEntry;
import com.dalveno.library.entry.OTCPendingOrderEntry;
import com.dalveno.library.entry.OTCPendingOrderListEntry;
import com.dalveno.library.entry.OTCSupportCurrencyEntry;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

// -------------------OTC wallet API----------------

public class OtcApi {

	/**
	 * Writes to FileLogger only while DebugFlags.enabled is set, and prefixes every line with the
	 * [YEE_WALLET] tag so wallet traffic can be told apart from other log output.
	 */
	private static void logWallet(String s) {
		if (DebugFlags.enabled) {
			FileLogger.info("[YEE_WALLET] " + s);
		}
	}

	// Hides the password value so it never reaches the log.
	private static String maskPassword(String body) {
		// The pattern stops at the next ampersand, so only the value is replaced:
		// "token=ab&password=9f3c&expectPrice=1" becomes "token=ab&password=***&expectPrice=1". A
		// body with no password field comes back unchanged.
		return body.replaceAll("password=[^&]*", "password=***");
	}

	/**
	 * Copies the parsed header status onto the exception and, when response slot 2 holds a
	 * non-empty string, makes it the detail message. A null response or a null exception makes
	 * this a no-op. Every callback calls it after its own handling, so a slot 2 text overrides the
	 * raw JSON that the POST callbacks store as detail first.
	 */
	private static void applyResponse(ApiResponse header, ApiException exc) {
		if (header == null || exc == null) {
			return;
		}

		// The callbacks set responseCode to this same header value just before calling here, so
		// the assignment only matters for callers that have not.
		exc.responseCode = header.header.statusCode;
		// The cast expects slot 2 to be a string or null. TextUtils.isEmpty treats both null and
		// "" as no detail, which keeps whatever message was set earlier.
		String detail = (String) header.getResponse(2);
		if (!TextUtils.isEmpty(detail)) {
			exc.setDetailMessage(detail);
		}
	}

	/**
	 * Fetches the full currency list for the logged-in account with a signed GET to lcList.
	 * Returns the parsed OTCAllCurrencyEntry, or null when no entry was stored and no failure was
	 * thrown, for example when the reply is 200 but fromJson yields null.
	 */
	public static OTCAllCurrencyEntry getAllCurrencyList(final LoginEntry loginEntry) throws ApiException {
		// One exception object carries the whole outcome: the precondition checks throw it
		// directly, and otherwise the callback fills it for the check made after the request.
		final ApiException outException = new ApiException();

		// -3: not logged in
		if (loginEntry == null || !loginEntry.isLoggedIn()) {
			outException.statusNo = -3;
			throw outException;
		}

		// -1: no network
		if (!NetworkMonitor.isConnected()) {
			outException.statusNo = -1;
			throw outException;
		}

		// Only hid is URL-encoded. The finished path is passed to buildSignedUrl together with the
		// login entry, and the value it returns is what gets requested and logged.
		String url = String.format(Locale.ENGLISH, "/wallet/open/%s/lcList", URLEncoder.encode(loginEntry.hid));
		url = YeeWalletApi.buildSignedUrl(url, loginEntry);

		logWallet("loadOtcAllCurrencyList url:" + url);

		// The anonymous callback cannot assign to a local variable, so the final ResultHolder
		// carries the entry out. getAndSet stores it, and get reads it once the request call
		// returns.
		final ResultHolder<OTCAllCurrencyEntry> outResult = new ResultHolder<>();
		final ResponseCallback cb = new ResponseCallback() {
			@Override
			public void onResponse(int responseCode, HttpResponse response) {
				// Only response code 0 reads the body; any other code passed to onResponse leaves
				// both the holder and the exception as they were.
				if (responseCode == 0) {
					String json = ResponseDecoder.readLines(response.stream);

					logWallet("loadOtcAllCurrencyList response:" + json);

					// parse can return null, as the check below shows. In that case no status is
					// recorded here, and applyResponse also returns at once.
					ApiResponse res = ApiResponse.parse(json);
					if (res != null) {
						outException.responseCode = res.header.statusCode;
						// Only a header status of exactly 200 sets statusNo to 0 and builds the
						// entry from slot 1. Any other status keeps the statusNo the new exception
						// had and records the server status in responseCode.
						if (res.header.statusCode == 200) {
							outException.statusNo = 0;

							// Slot 1 is cast to JSONObject. A null result from fromJson leaves the
							// holder empty, so the method returns null even though statusNo is 0.
							OTCAllCurrencyEntry entry = OTCAllCurrencyEntry.fromJson((JSONObject) res
									.getResponse(1));
							if (null != entry) {
								outResult.getAndSet(entry);
							}
						}
					}
					// Comes after the 200 branch, so a non-200 reply still gets the server's slot
					// 2 message attached as detail.
					applyResponse(res, outException);
				}
			}

			@Override
			public void onFailure(int responseCode, HttpResponse response) {
				// The branches test the callback's responseCode argument, while the value logged
				// and stored is response.responseCode from the HttpResponse; the two can differ.
				// For example, an argument of -4 sets statusNo -1, the same code the offline
				// precondition uses, and -10 becomes -5.
				logWallet("loadOtcAllCurrencyList failed:" + response.responseCode);
				outException.responseCode = response.responseCode;
				if (responseCode == -10) {
					outException.statusNo = -5;
				} else if (responseCode == -4) {
					outException.statusNo = -1;
				} else {
					// Any other code is copied into statusNo as is, so a failure whose
					// HttpResponse carries 500 ends with statusNo 500.
					outException.statusNo = response.responseCode;
				}
			}
		};

		// The two longs and three ints are passed unchanged, and every GET in this class uses the
		// same values. The exception and holder are read right after this call, so the method
		// relies on the callback having run before get returns.
		DownloadManager.getInstance()
				.get(url, cb, 0L, -1L, 36, 3, 1);

		// hasFailed decides from the fields the callback set. When it reports no failure, the
		// holder's value is returned, which may be null.
		if (outException.hasFailed()) {
			throw outException;
		}

		return outResult.get();
	}

	/**
	 * Loads the maker configuration from makerTopConfig and returns it as an
	 * OTCSupportCurrencyEntry. The checks, signing, callback and error mapping follow the same
	 * steps as the currency list call.
	 */
	public static OTCSupportCurrencyEntry getOtcConfig(final LoginEntry loginEntry) throws ApiException {
		final ApiException outException = new ApiException();

		// -3: not logged in
		if (loginEntry == null || !loginEntry.isLoggedIn()) {
			outException.statusNo = -3;
			throw outException;
		}

		// -1: no network
		if (!NetworkMonitor.isConnected()) {
			outException.statusNo = -1;
			throw outException;
		}

		String url = String.format(Locale.ENGLISH, "/wallet/otcmaker/%s/makerTopConfig", URLEncoder.encode(loginEntry.hid));
		url = YeeWalletApi.buildSignedUrl(url, loginEntry);

		logWallet("loadOtcConfig url:" + url);

		final ResultHolder<OTCSupportCurrencyEntry> outResult = new ResultHolder<>();
		final ResponseCallback cb = new ResponseCallback() {
			@Override
			public void onResponse(int responseCode, HttpResponse response) {
				if (responseCode == 0) {
					String json = ResponseDecoder.readLines(response.stream);

					logWallet("loadOtcConfig response:" + json);

					ApiResponse res = ApiResponse.parse(json);
					if (res != null) {
						// The status is recorded before the 200 test, so a refusal such as 403
						// stays on the exception whether or not it ends up thrown.
						outException.responseCode = res.header.statusCode;
						if (res.header.statusCode == 200) {
							outException.statusNo = 0;

							OTCSupportCurrencyEntry entry = OTCSupportCurrencyEntry.fromJson((JSONObject) res
									.getResponse(1));
							if (null != entry) {
								outResult.getAndSet(entry);
							}
						}
					}
					applyResponse(res, outException);
				}
			}

			@Override
			public void onFailure(int responseCode, HttpResponse response) {
				logWallet("loadOtcConfig failed:" + response.responseCode);
				outException.responseCode = response.responseCode;
				if (responseCode == -10) {
					outException.statusNo = -5;
				} else if (responseCode == -4) {
					outException.statusNo = -1;
				} else {
					outException.statusNo = response.responseCode;
				}
			}
		};

		DownloadManager.getInstance()
				.get(url, cb, 0L, -1L, 36, 3, 1);

		// A 200 reply leaves statusNo at 0, and the caller then gets the holder's value.
		if (outException.hasFailed()) {
			throw outException;
		}

		return outResult.get();
	}

	/**
	 * Queries the maker order list with paging and filters. sort is sent as order, and the other
	 * values go out under their own names. Apart from hid, every value is inserted unencoded, and
	 * String.format writes a null String as the text "null", so a null payment gives payment=null.
	 */
	public static OTCOrderItemsEntry getOtcOrderList(final LoginEntry loginEntry, String sort, final String type, final String symbol, String currency, String offset,
			int size, String payment, String currencyAmount, String token) throws ApiException {
		final ApiException outException = new ApiException();

		// -3: not logged in
		if (loginEntry == null || !loginEntry.isLoggedIn()) {
			outException.statusNo = -3;
			throw outException;
		}

		// -1: no network
		if (!NetworkMonitor.isConnected()) {
			outException.statusNo = -1;
			throw outException;
		}

		// size is an int formatted with %s, so 20 is written as size=20. offset stays a string and
		// is sent exactly as passed.
		String url = String.format(Locale.ENGLISH, "/wallet/otcmaker/%s/list?order=%s&type=%s&symbol=%s&currency=%s&offset=%s&size=%s&payment=%s&currencyAmount=%s&token=%s",
				URLEncoder.encode(loginEntry.hid), sort, type, symbol, currency, offset, size, payment, currencyAmount, token);
		url = YeeWalletApi.buildSignedUrl(url, loginEntry);

		logWallet("loadOtcList url:" + url);

		final ResultHolder<OTCOrderItemsEntry> outResult = new ResultHolder<>();
		final ResponseCallback cb = new ResponseCallback() {
			@Override
			public void onResponse(int responseCode, HttpResponse response) {
				if (responseCode == 0) {
					String json = ResponseDecoder.readLines(response.stream);

					logWallet("loadOtcList" + json);

					ApiResponse res = ApiResponse.parse(json);
					if (res != null) {
						outException.responseCode = res.header.statusCode;
						if (res.header.statusCode == 200) {
							outException.statusNo = 0;

							// The whole slot 1 object goes to OTCOrderItemsEntry.fromJson, which
							// decides which fields to read.
							OTCOrderItemsEntry entry = OTCOrderItemsEntry.fromJson((JSONObject) res
									.getResponse(1));
							if (null != entry) {
								outResult.getAndSet(entry);
							}
						}
					}
					applyResponse(res, outException);
				}
			}

			@Override
			public void onFailure(int responseCode, HttpResponse response) {
				logWallet("loadOtcList failed:" + response.responseCode);
				outException.responseCode = response.responseCode;
				if (responseCode == -10) {
					outException.statusNo = -5;
				} else if (responseCode == -4) {
					outException.statusNo = -1;
				} else {
					outException.statusNo = response.responseCode;
				}
			}
		};

		DownloadManager.getInstance()
				.get(url, cb, 0L, -1L, 36, 3, 1);

		if (outException.hasFailed()) {
			throw outException;
		}

		return outResult.get();
	}

	/**
	 * Asks the taker apply endpoint for the settings of one order. token is sent unencoded as the
	 * OTCToken query parameter; unlike some lookups here, an empty token is not rejected locally.
	 */
	public static OTCOrderMakeConfigEntry getOtcMakeConfig(final LoginEntry loginEntry, String token) throws ApiException {
		final ApiException outException = new ApiException();

		// -3: not logged in
		if (loginEntry == null || !loginEntry.isLoggedIn()) {
			outException.statusNo = -3;
			throw outException;
		}

		// -1: no network
		if (!NetworkMonitor.isConnected()) {
			outException.statusNo = -1;
			throw outException;
		}

		String url = String.format(Locale.ENGLISH, "/wallet/otctaker/%s/apply?OTCToken=%s", URLEncoder.encode(loginEntry.hid), token);
		url = YeeWalletApi.buildSignedUrl(url, loginEntry);

		logWallet("loadOtcMakeConfig url:" + url);

		final ResultHolder<OTCOrderMakeConfigEntry> outResult = new ResultHolder<>();
		final ResponseCallback cb = new ResponseCallback() {
			@Override
			public void onResponse(int responseCode, HttpResponse response) {
				if (responseCode == 0) {
					String json = ResponseDecoder.readLines(response.stream);

					logWallet("loadOtcMakeConfig response:" + json);

					ApiResponse res = ApiResponse.parse(json);
					if (res != null) {
						outException.responseCode = res.header.statusCode;
						if (res.header.statusCode == 200) {
							outException.statusNo = 0;

							// Returns null when fromJson yields null, even though statusNo was set
							// to 0 for the 200 reply.
							OTCOrderMakeConfigEntry entry = OTCOrderMakeConfigEntry.fromJson((JSONObject) res
									.getResponse(1));
							if (null != entry) {
								outResult.getAndSet(entry);
							}
						}
					}
					applyResponse(res, outException);
				}
			}

			@Override
			public void onFailure(int responseCode, HttpResponse response) {
				logWallet("loadOtcMakeConfig failed:" + response.responseCode);
				outException.responseCode = response.responseCode;
				if (responseCode == -10) {
					outException.statusNo = -5;
				} else if (responseCode == -4) {
					outException.statusNo = -1;
				} else {
					outException.statusNo = response.responseCode;
				}
			}
		};

		DownloadManager.getInstance()
				.get(url, cb, 0L, -1L, 36, 3, 1);

		if (outException.hasFailed()) {
			throw outException;
		}

		return outResult.get();
	}

	/**
	 * Creates a taker contract by POSTing a form body to create and returns the OtcContract parsed
	 * from the reply. Unlike the GET methods, it stores the raw reply as detail text and checks
	 * connectivity again when mapping failures.
	 */
	public static OtcContract postOtcOrderCreate(final LoginEntry loginEntry, String otcToken, String amount, String currencyAmount, String password, String nonce,
			String orderType) throws ApiException {
		final ApiException outException = new ApiException();

		// -3: not logged in
		if (loginEntry == null || !loginEntry.isLoggedIn()) {
			outException.statusNo = -3;
			throw outException;
		}

		// -1: no network
		if (!NetworkMonitor.isConnected()) {
			outException.statusNo = -1;
			throw outException;
		}

		String url = String.format(Locale.ENGLISH, "/wallet/otctaker/%s/create", URLEncoder.encode(loginEntry.hid));
		url = YeeWalletApi.buildSignedUrl(url, loginEntry);

		logWallet("postOtcOrderCreate url:" + url);

		final ResultHolder<OtcContract> outResult = new ResultHolder<>();
		final ResponseCallback cb = new ResponseCallback() {
			@Override
			public void onResponse(int responseCode, HttpResponse response) {
				if (responseCode == 0) {
					String json = ResponseDecoder.readLines(response.stream);

					logWallet("postOtcOrderCreate response:" + json);

					ApiResponse res = ApiResponse.parse(json);
					// The raw body is stored as detail before the parse result is checked, so even
					// an unparseable reply reaches the caller as text. applyResponse later
					// replaces it when slot 2 holds a non-empty message.
					outException.setDetailMessage(json);
					if (res != null) {
						outException.responseCode = res.header.statusCode;
						if (res.header.statusCode == 200) {
							outException.statusNo = 0;

							logWallet("postOtcOrderCreate success:" + response.responseCode);

							// OtcContract.fromJson returns null only for a null argument, so a 200
							// reply with a slot 1 object always fills the holder, though possibly
							// with empty fields.
							OtcContract entry = OtcContract.fromJson((JSONObject) res.getResponse(1));
							if (null != entry) {
								outResult.getAndSet(entry);
							}
						}
					}
					applyResponse(res, outException);
				}
			}

			@Override
			public void onFailure(int responseCode, HttpResponse response) {
				logWallet("postOtcOrderCreate failed:" + response.responseCode);
				outException.responseCode = response.responseCode;
				// After the -10 and -4 cases, connectivity is checked again: if the device is
				// still connected the result is -2, otherwise -1, so a request that lost the
				// network partway reads the same as the offline precondition.
				if (responseCode == -10) {
					outException.statusNo = -5;
				} else if (responseCode == -4) {
					outException.statusNo = -1;
				} else if (NetworkMonitor.isConnected()) {
					outException.statusNo = -2;
				} else {
					outException.statusNo = -1;
				}

				// The failure path also attaches the HttpResponse message as detail text, which
				// the GET methods do not do.
				outException.setDetailMessage(response.responseMessage);
			}
		};

		// The body is form text, and none of the four values are URL-encoded, so each must already
		// be safe inside a form field. For example, token T1, amount 2, currencyAmount 14 and
		// nonce n9 give OTCToken=T1&amount=2&currencyAmount=14&nonce=n9.
		String requestStr = String.format(Locale.ENGLISH, "OTCToken=%s&amount=%s&currencyAmount=%s&nonce=%s", otcToken, amount, currencyAmount, nonce);

		// A password is added only for OTC_BUY, compared without regard to case, so otc_buy also
		// matches. Any other orderType, including null, sends no password field, since
		// equalsIgnoreCase returns false for null.
		if ("OTC_BUY".equalsIgnoreCase(orderType)) {
			// hashPassword takes the plain password and the account pid, and its result is
			// appended exactly as returned.
			String pwdPost = AccountApi.PasswordUtil.hashPassword(password, loginEntry.pid);
			requestStr += "&password=" + pwdPost;
		}

		// The body is logged only after maskPassword, so the hashed value never appears in the
		// debug log.
		logWallet("postOtcOrderCreate requestBody:" + maskPassword(requestStr));

		// post takes the form body and the same three ints as the GET calls, with no range
		// arguments. The holder and exception are again read immediately after it returns.
		DownloadManager.getInstance().post(url, requestStr, cb, 36, 3, 1);

		if (outException.hasFailed()) {
			throw outException;
		}

		return outResult.get();
	}

	/**
	 * Updates an existing payment method chosen by its numeric id and returns the server's success
	 * flag. The five text fields are URL-encoded, and a hashed password is always sent.
	 */
	public static Boolean postUpdatePayment(final LoginEntry loginEntry, long id, String name, String account, String qrCode, String bankName, String address, boolean valid,
			String password, String nonce) throws ApiException {
		final ApiException outException = new ApiException();

		// -3: not logged in
		if (loginEntry == null || !loginEntry.isLoggedIn()) {
			outException.statusNo = -3;
			throw outException;
		}

		// -1: no network
		if (!NetworkMonitor.isConnected()) {
			outException.statusNo = -1;
			throw outException;
		}

		String url = String.format(Locale.ENGLISH, "/wallet/payment/%s/update", URLEncoder.encode(loginEntry.hid));
		url = YeeWalletApi.buildSignedUrl(url, loginEntry);

		logWallet("postAddPayment url:" + url);

		final ResultHolder<Boolean> outResult = new ResultHolder<>();

		final ResponseCallback cb = new ResponseCallback() {
			@Override
			public void onResponse(int responseCode, HttpResponse response) {
				if (responseCode == 0) {
					String json = ResponseDecoder.readLines(response.stream);

					logWallet("postUpdatePayment response:" + json);

					ApiResponse res = ApiResponse.parse(json);
					outException.setDetailMessage(json);
					if (res != null) {
						outException.responseCode = res.header.statusCode;
						if (res.header.statusCode == 200) {
							outException.statusNo = 0;

							logWallet("postAddPayment success:" + response.responseCode);

							// Slot 1 is cast and used without a null check before its success flag
							// is read.
							JSONObject jsonObject = (JSONObject) res.getResponse(1);

							// optBoolean gives false when success is missing, so a 200 reply
							// without the flag returns Boolean.FALSE rather than null.
							boolean entry = jsonObject.optBoolean("success");
							outResult.getAndSet(entry);
						}
					}
					applyResponse(res, outException);
				}
			}

			@Override
			public void onFailure(int responseCode, HttpResponse response) {
				logWallet("postAddPayment failed:" + response.responseCode);
				outException.responseCode = response.responseCode;
				if (responseCode == -10) {
					outException.statusNo = -5;
				} else if (responseCode == -4) {
					outException.statusNo = -1;
				} else if (NetworkMonitor.isConnected()) {
					outException.statusNo = -2;
				} else {
					outException.statusNo = -1;
				}

				outException.setDetailMessage(response.responseMessage);

			}
		};

		// The hash is computed before the body is built; a null result is sent as an empty
		// password value.
		String pwdPost = AccountApi.PasswordUtil.hashPassword(password, loginEntry.pid);

		// Each null text field becomes empty and the rest are URL-encoded; id is written in
		// decimal and valid as true or false. For example, id 7, name "A B", the other fields null
		// and valid true give id=7&name=A+B&account=&qrcode=&bankName=&address=&valid=true,
		// followed by the password and nonce.
		String requestStr = String.format(Locale.ENGLISH, "id=%s&name=%s&account=%s&qrcode=%s&bankName=%s&address=%s&valid=%s&password=%s&nonce=%s",
				String.valueOf(id), (name == null ? "" : URLEncoder.encode(name)), (account == null ? "" : URLEncoder.encode(account)),
				(qrCode == null ? "" : URLEncoder.encode(qrCode)), (bankName == null ? "" : URLEncoder.encode(bankName)), (address == null ? "" : URLEncoder.encode(address)),
				(valid ? "true" : "false"), (pwdPost == null ? "" : pwdPost), nonce);
		logWallet("postAddPayment requestBody:" + maskPassword(requestStr));

		DownloadManager.getInstance().post(url, requestStr, cb, 36, 3, 1);

		if (outException.hasFailed()) {
			throw outException;
		}

		// Null only when no 200 reply was handled and no failure was thrown.
		return outResult.get();

	}

	/**
	 * Registers a new payment method of the given paymentType and returns the server's success
	 * flag. paymentType and nonce are inserted as given, while the five text fields are
	 * URL-encoded, or left empty when null.
	 */
	public static Boolean postAddPayment(final LoginEntry loginEntry, String paymentType, String name, String account, String qrCode, String bankName, String address,
			String password, String nonce) throws ApiException {
		final ApiException outException = new ApiException();

		// -3: not logged in
		if (loginEntry == null || !loginEntry.isLoggedIn()) {
			outException.statusNo = -3;
			throw outException;
		}

		// -1: no network
		if (!NetworkMonitor.isConnected()) {
			outException.statusNo = -1;
			throw outException;
		}

		String url = String.format(Locale.ENGLISH, "/wallet/payment/%s/addpayment", URLEncoder.encode(loginEntry.hid));
		url = YeeWalletApi.buildSignedUrl(url, loginEntry);

		logWallet("postAddPayment url:" + url);

		final ResultHolder<Boolean> outResult = new ResultHolder<>();

		final ResponseCallback cb = new ResponseCallback() {
			@Override
			public void onResponse(int responseCode, HttpResponse response) {
				if (responseCode == 0) {
					String json = ResponseDecoder.readLines(response.stream);

					logWallet("postAddPayment response:" + json);

					ApiResponse res = ApiResponse.parse(json);
					outException.setDetailMessage(json);
					if (res != null) {
						outException.responseCode = res.header.statusCode;
						if (res.header.statusCode == 200) {
							outException.statusNo = 0;

							logWallet("postAddPayment success:" + response.responseCode);

							JSONObject jsonObject = (JSONObject) res.getResponse(1);

							// As in the update call, a missing success key becomes false instead
							// of leaving the holder empty.
							boolean entry = jsonObject.optBoolean("success");
							outResult.getAndSet(entry);
						}
					}
					applyResponse(res, outException);
				}
			}

			@Override
			public void onFailure(int responseCode, HttpResponse response) {
				logWallet("postAddPayment failed:" + response.responseCode);
				outException.responseCode = response.responseCode;
				if (responseCode == -10) {
					outException.statusNo = -5;
				} else if (responseCode == -4) {
					outException.statusNo = -1;
				} else if (NetworkMonitor.isConnected()) {
					outException.statusNo = -2;
				} else {
					outException.statusNo = -1;
				}

				outException.setDetailMessage(response.responseMessage);

			}
		};

		// Hashed the same way as in the update call. A null hash leaves password= with nothing
		// after it.
		String pwdPost = AccountApi.PasswordUtil.hashPassword(password, loginEntry.pid);
		String requestStr = String.format(Locale.ENGLISH, "paymentType=%s&name=%s&account=%s&qrcode=%s&bankName=%s&address=%s&password=%s&nonce=%s", paymentType,
				(name == null ? "" : URLEncoder.encode(name)), (account == null ? "" : URLEncoder.encode(account)),
				(qrCode == null ? "" : URLEncoder.encode(qrCode)), (bankName == null ? "" : URLEncoder.encode(bankName)),
				(address == null ? "" : URLEncoder.encode(address)), (pwdPost == null ? "" : pwdPost), nonce);
		logWallet("postAddPayment requestBody:" + maskPassword(requestStr));

		DownloadManager.getInstance().post(url, requestStr, cb, 36, 3, 1);

		if (outException.hasFailed()) {
			throw outException;
		}

		return outResult.get();

	}

	/**
	 * Compresses the bitmap to JPEG, uploads it and returns the stored image url, or null. Errors
	 * are reported differently from the other calls: there is no network precondition, and only a
	 * logged-out session or a 403 or 417 reply throws, each time as a fresh ApiException with no
	 * statusNo set.
	 */
	public static String uploadQrCode(final LoginEntry loginEntry, Bitmap bitmap) throws ApiException {
		if (loginEntry == null || !loginEntry.isLoggedIn()) {
			throw new ApiException();
		}

		// Quality 70 is passed to the compression helper. The MIME type is looked up for the jpg
		// extension, and the digest of the exact bytes being sent goes into the md5 query
		// parameter.
		byte[] data = ImageUtils.toByteArray(bitmap, Bitmap.CompressFormat.JPEG, 70);
		String mediaType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg");
		String md5 = DigestUtil.md5Bytes(data);

		// bitmap must be non-null, because it is compressed above and its width and height are
		// read here.
		logWallet("upload qrcode: " + data.length + " bytes, w=" + bitmap.getWidth() + ", h=" + bitmap.getHeight());

		String url = String.format(Locale.ENGLISH, "/wallet/payment/%s/upload?md5=%s", URLEncoder.encode(loginEntry.hid), md5);
		url = YeeWalletApi.buildSignedUrl(url, loginEntry);

		logWallet("updateQrCode:" + url);

		// Holds the uploaded image url, or Boolean.FALSE after a failure.
		final ResultHolder<Object> outResult = new ResultHolder<>();
		// Set to true only for a 403 or 417 header status and left empty otherwise, which is why
		// the check after the upload tests for null before unboxing.
		final ResultHolder<Boolean> outException = new ResultHolder<>();

		final ResponseCallback responseCallback = new ResponseCallback() {
			@Override
			public void onResponse(int responseCode, HttpResponse response) {
				// Accepts both 0 and 1 here, unlike the other callbacks, which take only 0.
				if (responseCode == 0 || responseCode == 1) {
					String json = ResponseDecoder.readLines(response.stream);

					logWallet("updateQrCode response:" + json);

					ApiResponse res = ApiResponse.parse(json);
					if (res != null) {
						if (res.header.statusCode == 200) {
							logWallet("updateQrCode: upload qrcode img success");
							JSONObject jsonObject = (JSONObject) res.getResponse(1);
							if (jsonObject != null) {
								String url = jsonObject.optString("url");
								outResult.getAndSet(url);
							}
							// The early return skips the onFailure call below. A 200 reply without
							// a slot 1 object leaves the holder empty, so the method returns null.
							return;
						} else if (res.header.statusCode == 417 || res.header.statusCode == 403) {
							outException.getAndSet(true);
						}
					}
					// Every non-200 status and every unparseable body goes through onFailure with
					// -2, which marks the holder with false. For 403 and 417, the throw flag has
					// already been set by this point.
					onFailure(-2, response);
				} else {
					logWallet("updateQrCode:ELSE FROM_NETWORK | FROM_VALID_CACHE");
				}
			}

			@Override
			public void onFailure(int errorCode, HttpResponse response) {
				FileLogger.info("updateQrCode: upload qrcode img failed");
				// Storing Boolean.FALSE instead of a url lets the final instanceof check turn
				// anything that is not a String into null.
				outResult.getAndSet(false);
			}
		};
		logWallet("updateQrCode:postData length:" + data.length + "postData:" + data);

		// upload gets the raw bytes and the MIME type, and both holders are read immediately after
		// it returns.
		DownloadManager.getInstance().upload(url, data, mediaType, responseCallback, 36, 3, 1);
		// For example, a 403 reply sets the flag, onFailure stores false, and this throws. A 500
		// reply only stores false, so the method returns null without throwing.
		if (outException.get() != null && outException.get()) {
			throw new ApiException();
		}
		return outResult.get() instanceof String ? (String) outResult.get() : null;
	}

	/**
	 * Lists the payment methods the server supports for a currency. A null currency is sent as an
	 * empty value, and any other is inserted unencoded. The failure mapping has no -4 case: -10
	 * becomes -5, and everything else becomes -2 or -1 depending on connectivity at that moment.
	 */
	public static OTCPaymentListEntry getSupportPaymentList(final LoginEntry loginEntry, final String currency) throws ApiException {
		final ApiException outException = new ApiException();

		// -3: not logged in
		if (loginEntry == null || !loginEntry.isLoggedIn()) {
			outException.statusNo = -3;
			throw outException;
		}

		// -1: no network
		if (!NetworkMonitor.isConnected()) {
			outException.statusNo = -1;
			throw outException;
		}

		String url = String.format(Locale.ENGLISH, "/wallet/payment/%s/plist?currency=%s", URLEncoder.encode(loginEntry.hid), currency == null ? "" : currency);
		url = YeeWalletApi.buildSignedUrl(url, loginEntry);

		if (DebugFlags.enabled) {
			FileLogger.info("[YEE_WALLET] getSupportPaymentList request url:" + url);
		}

		final ResultHolder<OTCPaymentListEntry> outResult = new ResultHolder<>();
		final ResponseCallback cb = new ResponseCallback() {
			@Override
			public void onResponse(int responseCode, HttpResponse response) {
				if (responseCode == 0) {
					String json = ResponseDecoder.readLines(response.stream);

					if (DebugFlags.enabled) {
						logWallet("getSupportPaymentList response:" + json);
					}

					ApiResponse res = ApiResponse.parse(json);
					if (res != null) {
						outException.responseCode = res.header.statusCode;
						if (res.header.statusCode == 200) {
							outException.statusNo = 0;
							if (DebugFlags.enabled) {
								logWallet("[YEE_WALLET] getSupportPaymentList success:" + response.responseCode);
							}

							JSONObject jsonObject = (JSONObject) res.getResponse(1);
							// Only the payments array of slot 1 is parsed, with 2 passed as given
							// to fromJsonArray. optJSONArray returns null when the key is missing
							// or is not an array.
							OTCPaymentListEntry entry = OTCPaymentListEntry.fromJsonArray(jsonObject.optJSONArray("payments"), 2);
							if (entry != null) {
								outResult.getAndSet(entry);
							}
						}
					}
					applyResponse(res, outException);
				}
			}

			@Override
			public void onFailure(int responseCode, HttpResponse response) {
				if (DebugFlags.enabled) {
					logWallet("[YEE_WALLET] getSupportPaymentList failed:" + response.responseCode + " responseMsg:" + response.responseMessage);
				}
				outException.responseCode = response.responseCode;
				if (responseCode == -10) {
					outException.statusNo = -5;
				} else if (NetworkMonitor.isConnected()) {
					// A failure while still connected gives -2; only an actual loss of connection
					// gives -1.
					outException.statusNo = -2;
				} else {
					outException.statusNo = -1;
				}
			}
		};

		DownloadManager.getInstance()
				.get(url, cb, 0L, -1L, 36, 3, 1);

		if (outException.hasFailed()) {
			throw outException;
		}

		return outResult.get();
	}

	/**
	 * Fetches the payment methods set up by a given user. user is required and is sent unencoded
	 * as the user query parameter.
	 */
	public static OTCPaymentListEntry getPaymentInfoList(final LoginEntry loginEntry, final String user) throws ApiException {
		final ApiException outException = new ApiException();

		// -3: not logged in
		if (loginEntry == null || !loginEntry.isLoggedIn()) {
			outException.statusNo = -3;
			throw outException;
		}

		// -1: no network
		if (!NetworkMonitor.isConnected()) {
			outException.statusNo = -1;
			throw outException;
		}

		// -25: missing argument
		if (TextUtils.isEmpty(user)) {
			outException.statusNo = -25;
			throw outException;
		}

		String url = String.format(Locale.ENGLISH, "/wallet/payment/%s/list?user=%s", URLEncoder.encode(loginEntry.hid), user);
		url = YeeWalletApi.buildSignedUrl(url, loginEntry);

		if (DebugFlags.enabled) {
			FileLogger.info("[YEE_WALLET] getHasSetPaymentInfoList request url:" + url);
		}

		final ResultHolder<OTCPaymentListEntry> outResult = new ResultHolder<>();
		final ResponseCallback cb = new ResponseCallback() {
			@Override
			public void onResponse(int responseCode, HttpResponse response) {
				if (responseCode == 0) {
					String json = ResponseDecoder.readLines(response.stream);

					if (DebugFlags.enabled) {
						logWallet("getHasSetPaymentInfoList response:" + json);
					}

					ApiResponse res = ApiResponse.parse(json);
					if (res != null) {
						outException.responseCode = res.header.statusCode;
						if (res.header.statusCode == 200) {
							outException.statusNo = 0;
							if (DebugFlags.enabled) {
								logWallet("[YEE_WALLET] getHasSetPaymentInfoList success:" + response.responseCode);
							}

							JSONObject jsonObject = (JSONObject) res.getResponse(1);
							// Parsed the same way as the supported list, except that 4 is passed
							// to fromJsonArray instead of 2.
							OTCPaymentListEntry entry = OTCPaymentListEntry.fromJsonArray(jsonObject.optJSONArray("payments"), 4);
							if (entry != null) {
								outResult.getAndSet(entry);
							}
						}
					}
					applyResponse(res, outException);
				}
			}

			@Override
			public void onFailure(int responseCode, HttpResponse response) {
				if (DebugFlags.enabled) {
					logWallet("[YEE_WALLET] getHasSetPaymentInfoList failed:" + response.responseCode + " responseMsg:" + response.responseMessage);
				}
				outException.responseCode = response.responseCode;
				if (responseCode == -10) {
					outException.statusNo = -5;
				} else if (NetworkMonitor.isConnected()) {
					outException.statusNo = -2;
				} else {
					outException.statusNo = -1;
				}
			}
		};

		DownloadManager.getInstance()
				.get(url, cb, 0L, -1L, 36, 3, 1);

		if (outException.hasFailed()) {
			throw outException;
		}

		return outResult.get();
	}

	/**
	 * Fetches the settings needed before publishing a maker order. coinType is sent as symbol and
	 * length as currency; both must be non-empty, or the call throws statusNo -25 before any
	 * request is made.
	 */
	public static OTCPendingOrderEntry getPublishOrderConfig(final LoginEntry loginEntry, String coinType, String length) throws ApiException {
		final ApiException outException = new ApiException();

		// -3: not logged in
		if (loginEntry == null || !loginEntry.isLoggedIn()) {
			outException.statusNo = -3;
			throw outException;
		}

		// -1: no network
		if (!NetworkMonitor.isConnected()) {
			outException.statusNo = -1;
			throw outException;
		}

		// -25: missing argument
		if (TextUtils.isEmpty(coinType) || TextUtils.isEmpty(length)) {
			outException.statusNo = -25;
			throw outException;
		}

		String url = String.format(Locale.ENGLISH, "/wallet/otcmaker/%s/apply?symbol=%s&currency=%s", URLEncoder.encode(loginEntry.hid), coinType, length);
		url = YeeWalletApi.buildSignedUrl(url, loginEntry);

		if (DebugFlags.enabled) {
			FileLogger.info("[YEE_WALLET] getPublishOrderConfig request url:" + url);
		}

		final ResultHolder<OTCPendingOrderEntry> outResult = new ResultHolder<>();
		final ResponseCallback cb = new ResponseCallback() {
			@Override
			public void onResponse(int responseCode, HttpResponse response) {
				if (responseCode == 0) {
					String json = ResponseDecoder.readLines(response.stream);

					if (DebugFlags.enabled) {
						logWallet("[YEE_WALLET] getPublishOrderConfig response:" + json);
					}

					ApiResponse res = ApiResponse.parse(json);
					if (res != null) {
						outException.responseCode = res.header.statusCode;
						if (res.header.statusCode == 200) {
							outException.statusNo = 0;
							if (DebugFlags.enabled) {
								logWallet("[YEE_WALLET] getPublishOrderConfig success:" + response.responseCode);
							}

							JSONObject jsonObject = (JSONObject) res.getResponse(1);
							// coinType is also passed to fromJson along with 2, whereas the detail
							// and order-change calls pass 8 and null.
							OTCPendingOrderEntry entry = OTCPendingOrderEntry.fromJson(jsonObject, 2, coinType);
							if (entry != null) {
								outResult.getAndSet(entry);
							}
						}
					}
					applyResponse(res, outException);
				}
			}

			@Override
			public void onFailure(int responseCode, HttpResponse response) {
				if (DebugFlags.enabled) {
					logWallet("[YEE_WALLET] getPublishOrderConfig failed:" + response.responseCode + " responseMsg:" + response.responseMessage);
				}
				outException.responseCode = response.responseCode;
				if (responseCode == -10) {
					outException.statusNo = -5;
				} else if (NetworkMonitor.isConnected()) {
					outException.statusNo = -2;
				} else {
					outException.statusNo = -1;
				}
			}
		};

		DownloadManager.getInstance()
				.get(url, cb, 0L, -1L, 36, 3, 1);

		if (outException.hasFailed()) {
			throw outException;
		}

		return outResult.get();
	}

	/**
	 * Reads the maker account status. The taker=false query value is fixed in the path, and the
	 * reply is parsed by the same OTCAccountStatusEntry.fromJson that postOrderSwitch uses.
	 */
	public static OTCAccountStatusEntry getOTCAccountStatus(final LoginEntry loginEntry) throws ApiException {
		final ApiException outException = new ApiException();

		// -3: not logged in
		if (loginEntry == null || !loginEntry.isLoggedIn()) {
			outException.statusNo = -3;
			throw outException;
		}

		// -1: no network
		if (!NetworkMonitor.isConnected()) {
			outException.statusNo = -1;
			throw outException;
		}

		String url = String.format(Locale.ENGLISH, "/wallet/otcmaker/%s/status?taker=false", URLEncoder.encode(loginEntry.hid));
		url = YeeWalletApi.buildSignedUrl(url, loginEntry);

		if (DebugFlags.enabled) {
			FileLogger.info("[YEE_WALLET] getOTCAccountStatus request url:" + url);
		}

		final ResultHolder<OTCAccountStatusEntry> outResult = new ResultHolder<>();
		final ResponseCallback cb = new ResponseCallback() {
			@Override
			public void onResponse(int responseCode, HttpResponse response) {
				if (responseCode == 0) {
					String json = ResponseDecoder.readLines(response.stream);

					if (DebugFlags.enabled) {
						logWallet("[YEE_WALLET] getOTCAccountStatus response:" + json);
					}

					ApiResponse res = ApiResponse.parse(json);
					if (res != null) {
						outException.responseCode = res.header.statusCode;
						if (res.header.statusCode == 200) {
							outException.statusNo = 0;
							if (DebugFlags.enabled) {
								logWallet("[YEE_WALLET] getOTCAccountStatus success:" + response.responseCode);
							}

							JSONObject jsonObject = (JSONObject) res.getResponse(1);
							OTCAccountStatusEntry entry = OTCAccountStatusEntry.fromJson(jsonObject);
							if (entry != null) {
								outResult.getAndSet(entry);
							}
						}
					}
					applyResponse(res, outException);
				}
			}

			@Override
			public void onFailure(int responseCode, HttpResponse response) {
				if (DebugFlags.enabled) {
					logWallet("[YEE_WALLET] getOTCAccountStatus failed:" + response.responseCode + " responseMsg:" + response.responseMessage);
				}
				outException.responseCode = response.responseCode;
				if (responseCode == -10) {
					outException.statusNo = -5;
				} else if (NetworkMonitor.isConnected()) {
					outException.statusNo = -2;
				} else {
					outException.statusNo = -1;
				}
			}
		};

		DownloadManager.getInstance()
				.get(url, cb, 0L, -1L, 36, 3, 1);

		if (outException.hasFailed()) {
			throw outException;
		}

		return outResult.get();
	}

	/**
	 * Publishes a new maker order and returns the pending order from the reply. The parameters go
	 * out under different names: coinType as symbol, length as currency, profit as premium,
	 * totalValue as amount, lower and upper as minCurrencyAmount and maxCurrencyAmount, and
	 * recentPrice as expectPrice.
	 */
	public static OTCPendingOrderEntry postPublishOrder(final LoginEntry loginEntry, String orderType, String coinType, String length, String profit, String totalValue,
			String lower, String upper, String recentPrice, String pwd, String nonce) throws ApiException {
		final ApiException outException = new ApiException();

		// -3: not logged in
		if (loginEntry == null || !loginEntry.isLoggedIn()) {
			outException.statusNo = -3;
			throw outException;
		}

		// -1: no network
		if (!NetworkMonitor.isConnected()) {
			outException.statusNo = -1;
			throw outException;
		}

		String url = String.format(Locale.ENGLISH, "/wallet/otcmaker/%s/create", URLEncoder.encode(loginEntry.hid));
		url = YeeWalletApi.buildSignedUrl(url, loginEntry);

		logWallet("postPublishOrder url:" + url);

		final ResultHolder<OTCPendingOrderEntry> outResult = new ResultHolder<>();

		final ResponseCallback cb = new ResponseCallback() {
			@Override
			public void onResponse(int responseCode, HttpResponse response) {
				if (responseCode == 0) {
					String json = ResponseDecoder.readLines(response.stream);

					logWallet("postPublishOrder response:" + json);

					ApiResponse res = ApiResponse.parse(json);
					// The raw reply becomes the detail text first, so an unparseable body still
					// reaches the caller.
					outException.setDetailMessage(json);
					if (res != null) {
						outException.responseCode = res.header.statusCode;
						if (res.header.statusCode == 200) {
							outException.statusNo = 0;

							logWallet("postPublishOrder success:" + response.responseCode);

							JSONObject jsonObject = (JSONObject) res.getResponse(1);

							// Parsed with 8 and null, the same arguments that the update, drop and
							// detail calls use.
							OTCPendingOrderEntry entry = OTCPendingOrderEntry.fromJson(jsonObject, 8, null);
							if (null != entry) {
								outResult.getAndSet(entry);
							}
						}
					}
					applyResponse(res, outException);
				}
			}

			@Override
			public void onFailure(int responseCode, HttpResponse response) {
				logWallet("postPublishOrder failed:" + response.responseCode);
				outException.responseCode = response.responseCode;
				if (responseCode == -10) {
					outException.statusNo = -5;
				} else if (responseCode == -4) {
					outException.statusNo = -1;
				} else if (NetworkMonitor.isConnected()) {
					outException.statusNo = -2;
				} else {
					outException.statusNo = -1;
				}

				outException.setDetailMessage(response.responseMessage);

			}
		};

		// A null hash is sent as an empty password. All other values, including nonce and
		// recentPrice, are inserted unencoded, with expectPrice as the last field.
		String pwdPost = AccountApi.PasswordUtil.hashPassword(pwd, loginEntry.pid);
		String requestStr = String.format(Locale.ENGLISH, "type=%s&symbol=%s&currency=%s&premium=%s&amount=%s&minCurrencyAmount=%s&maxCurrencyAmount=%s&password=%s&nonce=%s&expectPrice=%s",
				orderType, coinType, length, profit, totalValue, lower, upper, pwdPost == null ? "" : pwdPost, nonce, recentPrice);
		logWallet("postPublishOrder requestBody:" + maskPassword(requestStr));

		DownloadManager.getInstance().post(url, requestStr, cb, 36, 3, 1);

		if (outException.hasFailed()) {
			throw outException;
		}

		return outResult.get();
	}

	/**
	 * Changes the premium, limits and expected price of the maker order named by token, and
	 * returns the updated entry. No nonce is sent to this endpoint.
	 */
	public static OTCPendingOrderEntry postUpdateOrder(final LoginEntry loginEntry, String token, String profit, String lower, String upper, String recentPrice, String pwd)
			throws ApiException {
		final ApiException outException = new ApiException();

		// -3: not logged in
		if (loginEntry == null || !loginEntry.isLoggedIn()) {
			outException.statusNo = -3;
			throw outException;
		}

		// -1: no network
		if (!NetworkMonitor.isConnected()) {
			outException.statusNo = -1;
			throw outException;
		}

		String url = String.format(Locale.ENGLISH, "/wallet/otcmaker/%s/update", URLEncoder.encode(loginEntry.hid));
		url = YeeWalletApi.buildSignedUrl(url, loginEntry);

		logWallet("postUpdateOrder url:" + url);

		final ResultHolder<OTCPendingOrderEntry> outResult = new ResultHolder<>();

		final ResponseCallback cb = new ResponseCallback() {
			@Override
			public void onResponse(int responseCode, HttpResponse response) {
				if (responseCode == 0) {
					String json = ResponseDecoder.readLines(response.stream);

					logWallet("postUpdateOrder response:" + json);

					ApiResponse res = ApiResponse.parse(json);
					outException.setDetailMessage(json);
					if (res != null) {
						outException.responseCode = res.header.statusCode;
						if (res.header.statusCode == 200) {
							outException.statusNo = 0;

							logWallet("postUpdateOrder success:" + response.responseCode);

							JSONObject jsonObject = (JSONObject) res.getResponse(1);
							OTCPendingOrderEntry entry = OTCPendingOrderEntry.fromJson(jsonObject, 8, null);
							if (null != entry) {
								outResult.getAndSet(entry);
							}
						}
					}
					applyResponse(res, outException);
				}
			}

			@Override
			public void onFailure(int responseCode, HttpResponse response) {
				logWallet("postUpdateOrder failed:" + response.responseCode);
				outException.responseCode = response.responseCode;
				if (responseCode == -10) {
					outException.statusNo = -5;
				} else if (responseCode == -4) {
					outException.statusNo = -1;
				} else if (NetworkMonitor.isConnected()) {
					outException.statusNo = -2;
				} else {
					outException.statusNo = -1;
				}

				outException.setDetailMessage(response.responseMessage);

			}
		};

		// The hash is computed inline and formatted with %s. The fields go out in the order token,
		// premium, minCurrencyAmount, maxCurrencyAmount, password, expectPrice.
		String requestStr = String.format(Locale.ENGLISH, "token=%s&premium=%s&minCurrencyAmount=%s&maxCurrencyAmount=%s&password=%s&expectPrice=%s", token, profit, lower, upper,
				AccountApi.PasswordUtil.hashPassword(pwd, loginEntry.pid), recentPrice);
		logWallet("postUpdateOrder requestBody:" + maskPassword(requestStr));

		DownloadManager.getInstance().post(url, requestStr, cb, 36, 3, 1);

		if (outException.hasFailed()) {
			throw outException;
		}

		return outResult.get();
	}

	/**
	 * Withdraws the maker order named by token, confirmed with the hashed password, and returns
	 * the entry that comes back.
	 */
	public static OTCPendingOrderEntry postDropOrder(final LoginEntry loginEntry, String token, String pwd) throws ApiException {
		final ApiException outException = new ApiException();

		// -3: not logged in
		if (loginEntry == null || !loginEntry.isLoggedIn()) {
			outException.statusNo = -3;
			throw outException;
		}

		// -1: no network
		if (!NetworkMonitor.isConnected()) {
			outException.statusNo = -1;
			throw outException;
		}

		String url = String.format(Locale.ENGLISH, "/wallet/otcmaker/%s/drop", URLEncoder.encode(loginEntry.hid));
		url = YeeWalletApi.buildSignedUrl(url, loginEntry);

		logWallet("postDropOrder url:" + url);

		final ResultHolder<OTCPendingOrderEntry> outResult = new ResultHolder<>();

		final ResponseCallback cb = new ResponseCallback() {
			@Override
			public void onResponse(int responseCode, HttpResponse response) {
				if (responseCode == 0) {
					String json = ResponseDecoder.readLines(response.stream);

					logWallet("postDropOrder response:" + json);

					ApiResponse res = ApiResponse.parse(json);
					outException.setDetailMessage(json);
					if (res != null) {
						outException.responseCode = res.header.statusCode;
						if (res.header.statusCode == 200) {
							outException.statusNo = 0;

							logWallet("postDropOrder success:" + response.responseCode);

							JSONObject jsonObject = (JSONObject) res.getResponse(1);

							OTCPendingOrderEntry entry = OTCPendingOrderEntry.fromJson(jsonObject, 8, null);
							if (null != entry) {
								outResult.getAndSet(entry);
							}
						}
					}
					applyResponse(res, outException);
				}
			}

			@Override
			public void onFailure(int responseCode, HttpResponse response) {
				logWallet("postDropOrder failed:" + response.responseCode);
				outException.responseCode = response.responseCode;
				if (responseCode == -10) {
					outException.statusNo = -5;
				} else if (responseCode == -4) {
					outException.statusNo = -1;
				} else if (NetworkMonitor.isConnected()) {
					outException.statusNo = -2;
				} else {
					outException.statusNo = -1;
				}

				outException.setDetailMessage(response.responseMessage);

			}
		};

		// The body has just two fields, for example token=T1&password= followed by the hash;
		// maskPassword hides the hash in the log.
		String requestStr = String.format(Locale.ENGLISH, "token=%s&password=%s", token, AccountApi.PasswordUtil.hashPassword(pwd, loginEntry.pid));
		logWallet("postDropOrder requestBody:" + maskPassword(requestStr));

		DownloadManager.getInstance().post(url, requestStr, cb, 36, 3, 1);

		if (outException.hasFailed()) {
			throw outException;
		}

		return outResult.get();
	}

	/**
	 * Loads one maker order by token. An empty token throws statusNo -25 before the network is
	 * used, and the token is sent unencoded.
	 */
	public static OTCPendingOrderEntry getPendingOrderDetail(final LoginEntry loginEntry, String token) throws ApiException {
		final ApiException outException = new ApiException();

		// -3: not logged in
		if (loginEntry == null || !loginEntry.isLoggedIn()) {
			outException.statusNo = -3;
			throw outException;
		}

		// -1: no network
		if (!NetworkMonitor.isConnected()) {
			outException.statusNo = -1;
			throw outException;
		}

		// -25: missing argument
		if (TextUtils.isEmpty(token)) {
			outException.statusNo = -25;
			throw outException;
		}

		String url = String.format(Locale.ENGLISH, "/wallet/otcmaker/%s/detail?token=%s", URLEncoder.encode(loginEntry.hid), token);
		url = YeeWalletApi.buildSignedUrl(url, loginEntry);

		if (DebugFlags.enabled) {
			FileLogger.info("[YEE_WALLET] getPendingOrderDetail request url:" + url);
		}

		final ResultHolder<OTCPendingOrderEntry> outResult = new ResultHolder<>();
		final ResponseCallback cb = new ResponseCallback() {
			@Override
			public void onResponse(int responseCode, HttpResponse response) {
				if (responseCode == 0) {
					String json = ResponseDecoder.readLines(response.stream);

					if (DebugFlags.enabled) {
						logWallet("[YEE_WALLET] getPendingOrderDetail response:" + json);
					}

					ApiResponse res = ApiResponse.parse(json);
					if (res != null) {
						outException.responseCode = res.header.statusCode;
						if (res.header.statusCode == 200) {
							outException.statusNo = 0;
							if (DebugFlags.enabled) {
								logWallet("[YEE_WALLET] getPendingOrderDetail success:" + response.responseCode);
							}

							JSONObject jsonObject = (JSONObject) res.getResponse(1);
							// Parsed with 8 and null, matching the publish, update and drop calls,
							// so all four return the same kind of entry.
							OTCPendingOrderEntry entry = OTCPendingOrderEntry.fromJson(jsonObject, 8, null);
							if (entry != null) {
								outResult.getAndSet(entry);
							}
						}
					}
					applyResponse(res, outException);
				}
			}

			@Override
			public void onFailure(int responseCode, HttpResponse response) {
				if (DebugFlags.enabled) {
					logWallet("[YEE_WALLET] getPendingOrderDetail failed:" + response.responseCode + " responseMsg:" + response.responseMessage);
				}
				outException.responseCode = response.responseCode;
				if (responseCode == -10) {
					outException.statusNo = -5;
				} else if (NetworkMonitor.isConnected()) {
					outException.statusNo = -2;
				} else {
					outException.statusNo = -1;
				}
			}
		};

		DownloadManager.getInstance()
				.get(url, cb, 0L, -1L, 36, 3, 1);

		if (outException.hasFailed()) {
			throw outException;
		}

		return outResult.get();
	}

	/**
	 * Pages through the current user's maker orders: sort is sent as order, coinType as symbol,
	 * length as currency, start and limit as start and size, and filter as status.
	 */
	public static OTCPendingOrderListEntry getMyPendingOrders(final LoginEntry loginEntry, String sort, String type, String coinType, String length, String start, int limit,
			String filter) throws ApiException {
		final ApiException outException = new ApiException();

		// -3: not logged in
		if (loginEntry == null || !loginEntry.isLoggedIn()) {
			outException.statusNo = -3;
			throw outException;
		}

		// -1: no network
		if (!NetworkMonitor.isConnected()) {
			outException.statusNo = -1;
			throw outException;
		}

		String url = String.format(Locale.ENGLISH, "/wallet/otcmaker/%s/makerview?order=%s&type=%s&symbol=%s&currency=%s&start=%s&size=%s&status=%s",
				URLEncoder.encode(loginEntry.hid), sort, type, coinType, length, start, String.valueOf(limit), filter);
		url = YeeWalletApi.buildSignedUrl(url, loginEntry);

		if (DebugFlags.enabled) {
			FileLogger.info("[YEE_WALLET] getMyPendingOrder request url:" + url);
		}

		final ResultHolder<OTCPendingOrderListEntry> outResult = new ResultHolder<>();
		final ResponseCallback cb = new ResponseCallback() {
			@Override
			public void onResponse(int responseCode, HttpResponse response) {
				if (responseCode == 0) {
					String json = ResponseDecoder.readLines(response.stream);

					if (DebugFlags.enabled) {
						logWallet("[YEE_WALLET] getMyPendingOrder response:" + json);
					}

					ApiResponse res = ApiResponse.parse(json);
					if (res != null) {
						outException.responseCode = res.header.statusCode;
						if (res.header.statusCode == 200) {
							outException.statusNo = 0;
							if (DebugFlags.enabled) {
								logWallet("[YEE_WALLET] getMyPendingOrder success:" + response.responseCode);
							}

							JSONObject jsonObject = (JSONObject) res.getResponse(1);
							// The whole slot 1 object is handed to
							// OTCPendingOrderListEntry.fromJson.
							OTCPendingOrderListEntry entry = OTCPendingOrderListEntry.fromJson(jsonObject);
							if (entry != null) {
								outResult.getAndSet(entry);
							}
						}
					}
					applyResponse(res, outException);
				}
			}

			@Override
			public void onFailure(int responseCode, HttpResponse response) {
				if (DebugFlags.enabled) {
					logWallet("[YEE_WALLET] getMyPendingOrder failed:" + response.responseCode + " responseMsg:" + response.responseMessage);
				}
				outException.responseCode = response.responseCode;
				if (responseCode == -10) {
					outException.statusNo = -5;
				} else if (NetworkMonitor.isConnected()) {
					outException.statusNo = -2;
				} else {
					outException.statusNo = -1;
				}
			}
		};

		DownloadManager.getInstance()
				.get(url, cb, 0L, -1L, 36, 3, 1);

		if (outException.hasFailed()) {
			throw outException;
		}

		return outResult.get();
	}

	/**
	 * Fetches the taker order history with the same sort, type, symbol, currency and paging
	 * parameters as the maker view, but with no status filter, and returns the history array as an
	 * OTCOrderListEntry.
	 */
	public static OTCOrderListEntry getOrderHistory(final LoginEntry loginEntry, String sort, String type, String coinType, String length, String start, int limit)
			throws ApiException {
		final ApiException outException = new ApiException();

		// -3: not logged in
		if (loginEntry == null || !loginEntry.isLoggedIn()) {
			outException.statusNo = -3;
			throw outException;
		}

		// -1: no network
		if (!NetworkMonitor.isConnected()) {
			outException.statusNo = -1;
			throw outException;
		}

		String url = String.format(Locale.ENGLISH, "/wallet/otctaker/%s/history?order=%s&type=%s&symbol=%s&currency=%s&start=%s&size=%s",
				URLEncoder.encode(loginEntry.hid), sort, type, coinType, length, start, limit);
		url = YeeWalletApi.buildSignedUrl(url, loginEntry);

		if (DebugFlags.enabled) {
			FileLogger.info("[YEE_WALLET] getOrderHistory request url:" + url);
		}

		final ResultHolder<OTCOrderListEntry> outResult = new ResultHolder<>();
		final ResponseCallback cb = new ResponseCallback() {
			@Override
			public void onResponse(int responseCode, HttpResponse response) {
				if (responseCode == 0) {
					String json = ResponseDecoder.readLines(response.stream);

					if (DebugFlags.enabled) {
						logWallet("[YEE_WALLET] getMyPendingOrder response:" + json);
					}

					ApiResponse res = ApiResponse.parse(json);
					if (res != null) {
						outException.responseCode = res.header.statusCode;
						if (res.header.statusCode == 200) {
							outException.statusNo = 0;
							if (DebugFlags.enabled) {
								logWallet("[YEE_WALLET] getOrderHistory success:" + response.responseCode);
							}

							JSONObject jsonObject = (JSONObject) res.getResponse(1);
							// Only the history array is parsed. fromJsonArray receives null when
							// that key is absent or is not an array.
							OTCOrderListEntry entry = OTCOrderListEntry.fromJsonArray(jsonObject.optJSONArray("history"));
							if (entry != null) {
								outResult.getAndSet(entry);
							}
						}
					}
					applyResponse(res, outException);
				}
			}

			@Override
			public void onFailure(int responseCode, HttpResponse response) {
				if (DebugFlags.enabled) {
					logWallet("[YEE_WALLET] getOrderHistory failed:" + response.responseCode + " responseMsg:" + response.responseMessage);
				}
				outException.responseCode = response.responseCode;
				if (responseCode == -10) {
					outException.statusNo = -5;
				} else if (NetworkMonitor.isConnected()) {
					outException.statusNo = -2;
				} else {
					outException.statusNo = -1;
				}
			}
		};

		DownloadManager.getInstance()
				.get(url, cb, 0L, -1L, 36, 3, 1);

		if (outException.hasFailed()) {
			throw outException;
		}

		return outResult.get();
	}

	/**
	 * Turns the maker account's order switch on or off through the freeze endpoint and returns the
	 * account status from the reply. The body carries no password or nonce.
	 */
	public static OTCAccountStatusEntry postOrderSwitch(final LoginEntry loginEntry, boolean status) throws ApiException {
		final ApiException outException = new ApiException();

		// -3: not logged in
		if (loginEntry == null || !loginEntry.isLoggedIn()) {
			outException.statusNo = -3;
			throw outException;
		}

		// -1: no network
		if (!NetworkMonitor.isConnected()) {
			outException.statusNo = -1;
			throw outException;
		}

		String url = String.format(Locale.ENGLISH, "/wallet/otcmaker/%s/freeze", URLEncoder.encode(loginEntry.hid));
		url = YeeWalletApi.buildSignedUrl(url, loginEntry);

		logWallet("postOrderSwitch url:" + url);

		final ResultHolder<OTCAccountStatusEntry> outResult = new ResultHolder<>();

		final ResponseCallback cb = new ResponseCallback() {
			@Override
			public void onResponse(int responseCode, HttpResponse response) {
				if (responseCode == 0) {
					String json = ResponseDecoder.readLines(response.stream);

					logWallet("postOrderSwitch response:" + json);

					ApiResponse res = ApiResponse.parse(json);
					outException.setDetailMessage(json);
					if (res != null) {
						outException.responseCode = res.header.statusCode;
						if (res.header.statusCode == 200) {
							outException.statusNo = 0;

							logWallet("postOrderSwitch success:" + response.responseCode);

							JSONObject jsonObject = (JSONObject) res.getResponse(1);
							OTCAccountStatusEntry entry = OTCAccountStatusEntry.fromJson(jsonObject);
							if (null != entry) {
								outResult.getAndSet(entry);
							}
						}
					}
					applyResponse(res, outException);
				}
			}

			@Override
			public void onFailure(int responseCode, HttpResponse response) {
				logWallet("postOrderSwitch failed:" + response.responseCode);
				outException.responseCode = response.responseCode;
				if (responseCode == -10) {
					outException.statusNo = -5;
				} else if (responseCode == -4) {
					outException.statusNo = -1;
				} else if (NetworkMonitor.isConnected()) {
					outException.statusNo = -2;
				} else {
					outException.statusNo = -1;
				}

				outException.setDetailMessage(response.responseMessage);

			}
		};

		// Formatting the boolean with %s gives switch=true or switch=false. No Locale is passed,
		// and these two words do not change with it.
		String requestStr = String.format("switch=%s", status);
		// Logged unmasked, since the body has no password field.
		logWallet("postOrderSwitch requestBody:" + requestStr);

		DownloadManager.getInstance().post(url, requestStr, cb, 36, 3, 1);

		if (outException.hasFailed()) {
			throw outException;
		}

		return outResult.get();
	}

	/**
	 * Plain holder for one taker contract, filled by fromJson from the nested OTCContract object
	 * of a create reply. Every value is kept as a string.
	 */
	public static class OtcContract {
		public String otcToken;
		public String token;
		public String price;
		public String type;
		public String symbol;
		public String currency;
		public String currencyAmount;
		public String message;
		public String status;
		public String amount;
		public String fromHid;
		public String toHid;
		/**
		 * Read from the same currencyAmount key as currencyAmount, so both start out equal;
		 * changing one leaves the other as received.
		 */
		public String currencyAmountCopy;
		public String modifiedTime;
		public String createTime;

		/**
		 * Returns null only for a null argument. When the OTCContract key is missing or is not an
		 * object, it returns an OtcContract with every field null, so nullness alone cannot tell
		 * an empty reply from a missing one.
		 */
		public static OtcContract fromJson(JSONObject jsonObject) {
			if (jsonObject == null) {
				return null;
			}
			OtcContract out = new OtcContract();

			JSONObject object = jsonObject.optJSONObject("OTCContract");
			if (null != object) {
				// optString returns an empty string for an absent key, so inside this branch no
				// field ends up null.
				out.otcToken = object.optString("OTCToken");
				out.token = object.optString("token");
				out.price = object.optString("price");
				out.type = object.optString("type");
				out.symbol = object.optString("symbol");
				out.currency = object.optString("currency");
				out.currencyAmount = object.optString("currencyAmount");
				out.message = object.optString("message");
				out.status = object.optString("status");
				out.amount = object.optString("amount");
				out.fromHid = object.optString("fromHid");
				out.toHid = object.optString("toHid");
				out.currencyAmountCopy = object.optString("currencyAmount");
				// mTime and cTime are stored as the text received, not parsed into times.
				out.modifiedTime = object.optString("mTime");
				out.createTime = object.optString("cTime");
			}

			return out;
		}
	}

}
