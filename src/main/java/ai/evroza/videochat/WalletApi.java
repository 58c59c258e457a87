/*
 * Wraps the wallet server calls for contracts, arbitration appeals and fines, each as a blocking
 * static method that returns a parsed entry, a string or a Boolean. Every method follows the same
 * steps. It checks the login and connectivity, builds a path around the URL-encoded login hid, and
 * passes it to buildSignedUrl. It then submits the result through DownloadManager, either with no
 * body or with a form-style body, and attaches an anonymous ResponseCallback. The callback and the
 * method share two final locals, an ApiException and an ObjectHolder. The method reads both as
 * soon as submit returns, so it relies on the callback having run by then, and it throws the
 * exception whenever hasFailed reports failure. Replies are parsed with JsonResponse, where slot 1
 * is read as the JSON payload and slot 2 as a message string.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.entry.ContractInfoEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.WalletArbitrateEntry;
import com.dalveno.library.entry.WalletArbitrateHistoryEntry;
import com.dalveno.library.entry.WalletContractEntry;
import com.dalveno.library.entry.WalletContractInfosEntry;
import com.dalveno.library.entry.WalletContractsEntry;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

/**
 * All members are static and the class holds no fields, so calls share no state; each call builds
 * its own exception and holder, and concurrent calls do not see each other's results.
 */
public class WalletApi {
    /**
     * Sends a message to FileLogger with a fixed tag in front, and does nothing when
     * DebugFlags.enabled is false. Callers can therefore use it without a check of their own; the
     * methods that still wrap it in a DebugFlags check just repeat the test.
     */
    private static void log(String log) {
        if (DebugFlags.enabled) {
            FileLogger.info("[YEE_WALLET] " + log);
        }
    }

    /**
     * Moves the server-side outcome of a parsed reply onto the exception. It copies the header
     * status code into responseCode and replaces the detail message with slot 2 of the reply when
     * that slot holds text. It returns at once if either argument is null, so a reply that failed
     * to parse changes nothing here.
     */
    private static void copyResponse(JsonResponse jsonResponse, ApiException ex) {
        if (jsonResponse == null || ex == null) {
            return;
        }
        ex.responseCode = jsonResponse.header.statusCode;
        // Slot 2 is cast to String, so it must hold a String or null. TextUtils.isEmpty treats
        // null and "" the same, and either one keeps whatever detail message was already set.
        String msg = (String)jsonResponse.getResponse(2);
        if (!TextUtils.isEmpty(msg)) {
            ex.setDetailMessage(msg);
        }
    }

    /**
     * Asks the server to open a contract for the given amount, which is sent in the symbol query
     * field, and returns the parsed contract info. It throws before any request with statusNo -3
     * for a missing or logged-out login, -1 when offline, and -25 for an empty amount. A 200 reply
     * whose payload does not parse leaves the holder empty, and the method then returns null.
     */
    public static WalletContractInfosEntry applyContract(final LoginEntry login, String amount) {
        // The exception is created before the checks so that the precondition failures and the
        // callback fill the same object. It is final because the anonymous callback below captures
        // it.
        final ApiException ex = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            ex.statusNo = -3;
            throw ex;
        }

        // Connectivity is checked once up front; the failure callback checks it again, because the
        // network can drop during the request.
        if (!NetworkMonitor.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }

        if(TextUtils.isEmpty(amount)){
            ex.statusNo = -25;
            throw ex;
        }

        // Only the hid is URL-encoded; amount goes into the query exactly as given. Locale.ENGLISH
        // keeps the formatting independent of the device locale.
        String urlStr = String.format(Locale.ENGLISH, "/wallet/yeecontract/%s/apply?symbol=%s", URLEncoder.encode(login.hid),amount);
        // buildSignedUrl gets the finished path and query together with the login, and its return
        // value is what gets logged and submitted.
        urlStr = YeeWalletApi.buildSignedUrl(urlStr, login);
        if (DebugFlags.enabled) {
            FileLogger.info("[YEE_WALLET] applyContract request url:" + urlStr);
        }

        ResponseCallback callback;
        // The holder carries the parsed result out of the callback, since a captured local cannot
        // be reassigned inside the anonymous class. It stays empty unless a 200 reply produces a
        // non-null entry.
        final ObjectHolder<WalletContractInfosEntry> holder = new ObjectHolder<WalletContractInfosEntry>();
        callback = new ResponseCallback() {
            // onSuccess runs for any delivered reply, including those whose JSON header reports a
            // non-200 status. For those it records the code but leaves statusNo untouched.
            @Override
            public void onSuccess(int tid, HttpResponse response) {
                // Replies with a tid other than 0 return at once and leave both the exception and
                // the holder exactly as they were.
                if (tid != 0) {
                    return;
                }

                // The whole stream is read into one string before parsing, so the debug log shows
                // the raw body even when parsing fails.
                String line = StreamUtils.readLines(response.stream);
                if (DebugFlags.enabled) {
                    log("[YEE_WALLET] " + line);
                }
                // A null result from parse means the body was not usable; the block below is then
                // skipped, and neither responseCode nor statusNo is set from this reply.
                JsonResponse jsonResponse = JsonResponse.parse(line);
                if (jsonResponse != null) {
                    ex.responseCode = jsonResponse.header.statusCode;
                    // Only an in-body status of 200 sets statusNo to 0. For example, a body header
                    // of 403 sets responseCode to 403 and leaves statusNo at its initial value.
                    if (jsonResponse.header.statusCode == 200) {
                        ex.statusNo = 0;

                        if (DebugFlags.enabled) {
                            log("[YEE_WALLET] applyContract success:" + response.responseCode);
                        }

                        // Slot 1 is cast to JSONObject and handed to fromJson. A null entry is
                        // simply not stored, so parse problems in the payload show up as a null
                        // return, not an exception.
                        WalletContractInfosEntry results = WalletContractInfosEntry.fromJson((JSONObject) jsonResponse.getResponse(1));
                        if (results != null) {
                            holder.getAndSet(results);
                        }
                    }
                    // Here copyResponse runs only for parsed replies, for 200 and other codes
                    // alike, so a server message in slot 2 becomes the text of the thrown
                    // exception.
                    copyResponse(jsonResponse, ex);
                }

            }

            // onFailure never writes to the holder; it only fills the exception's responseCode and
            // statusNo from the failed response.
            @Override
            public void onFailure(int tid, HttpResponse response) {
                if (DebugFlags.enabled) {
                    log("[YEE_WALLET] applyContract failed:" + response.responseCode
                            + " responseMsg:" + response.responseMessage);
                }
                // The HTTP code is stored first; statusNo is then picked from the tid and the
                // current connectivity, not from that code.
                ex.responseCode = response.responseCode;
                // tid -10 maps to statusNo -5. Any other tid re-checks the network, so a failure
                // with tid 7 while NetworkMonitor.isConnected() is true gives -2, and the same
                // failure while offline gives -1.
                if (tid == -10) {
                    ex.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        ex.statusNo = -2;
                    } else {
                        ex.statusNo = -1;
                    }
                }
            }
        };

        // Submits with no body. ex and holder are read on the very next lines, so the outcome only
        // reflects the reply if the callback has already run when submit returns.
        DownloadManager.getInstance().submit(urlStr, callback, 0, -1L,
                36, 3, 1);

        // Throws the same exception the callback filled in. A 200 reply whose payload did not
        // parse passes this check and returns null.
        if (ex.hasFailed()) {
            throw ex;
        } else {
            return holder.get();
        }
    }

    /**
     * Creates a contract from type, symbol, amount, message, recipient and nonce, and returns the
     * created contract entry. The password is never sent in clear; only hashPassword(p2pPassword,
     * login.pid) goes into the body. There is no empty-field check, so blank values reach the
     * server as empty form fields.
     */
    public static WalletContractEntry createContract(final LoginEntry login, String nonce, String type, String realWorldMethod, String amount, String realWorldAccount, String p2pPassword, String p2pHid) {
        final ApiException ex = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            ex.statusNo = -3;
            throw ex;
        }

        if (!NetworkMonitor.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }

        String urlStr = String.format(Locale.ENGLISH,
                "/wallet/yeecontract/%s/create",
                URLEncoder.encode(login.hid));
        // The body parameters are not part of the string given to buildSignedUrl; only the path
        // with the encoded hid is passed in.
        urlStr = YeeWalletApi.buildSignedUrl(urlStr, login);
        // log is called without a DebugFlags check because log performs that check itself.
        log("createContract url:" + urlStr);

        ResponseCallback callback;
        final ObjectHolder<WalletContractEntry> holder = new ObjectHolder<WalletContractEntry>();
        callback = new ResponseCallback() {
            // Unlike the GET callbacks, this one stores the raw body as the detail message and
            // calls copyResponse even when parsing fails.
            @Override
            public void onSuccess(int tid, HttpResponse response) {
                if (tid != 0) {
                    return;
                }

                String line = StreamUtils.readLines(response.stream);
                log(line);
                JsonResponse jsonResponse = JsonResponse.parse(line);
                // The raw body becomes the detail message before its status is known. A reply that
                // fails to parse still leaves its text on the exception, and a later server
                // message from slot 2 replaces it.
                ex.setDetailMessage(line);
                if (jsonResponse != null) {
                    ex.responseCode = jsonResponse.header.statusCode;
                    if (jsonResponse.header.statusCode == 200) {
                        ex.statusNo = 0;

                        log("createContract success:" + response.responseCode);

                        // Uses WalletContractEntry.fromJson, while handleContract and
                        // contractDetails parse their replies with fromYeeContractJson.
                        WalletContractEntry results = WalletContractEntry.fromJson((JSONObject) jsonResponse.getResponse(1));
                        if (results != null) {
                            holder.getAndSet(results);
                        }
                    }
                }
                // copyResponse is outside the null check but returns at once for a null reply, so
                // in that case the raw body stays as the detail message.
                copyResponse(jsonResponse, ex);
            }

            @Override
            public void onFailure(int tid, HttpResponse response) {
                log("createContract failed:" + response.responseCode);
                ex.responseCode = response.responseCode;
                // tid -4 is mapped straight to statusNo -1 without asking NetworkMonitor; -10 and
                // all other tids follow the same rules as the GET calls.
                if (tid == -10) {
                    ex.statusNo = -5;
                } else if (tid == -4) {
                    ex.statusNo = -1;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        ex.statusNo = -2;
                    } else {
                        ex.statusNo = -1;
                    }
                }
                // The transport message overwrites any earlier detail, so the caller sees the
                // connection error text instead of a partial body.
                ex.setDetailMessage(response.responseMessage);
            }
        };


        // message and to are URL-encoded. type, symbol, amount, nonce and the password hash are
        // inserted as passed in, so their values must already be form-safe.
        String requestBody = String.format(Locale.ENGLISH,
                "type=%s&symbol=%s&amount=%s&message=%s&password=%s&to=%s&nonce=%s", type, realWorldMethod, amount,
                URLEncoder.encode(realWorldAccount), AccountApi.PasswordUtil.hashPassword(p2pPassword, login.pid), URLEncoder.encode(p2pHid), nonce);
        // The regex masks the password value up to the next ampersand before logging. For example,
        // "password=ab&to=x" is logged as "password=***&to=x", and the other fields appear
        // unchanged.
        log("createContract requestBody:" + requestBody.replaceAll("password=[^&]*", "password=***"));
        // This submit overload takes the form body as a separate argument alongside the signed URL
        // and the callback.
        DownloadManager.getInstance().submit(urlStr, requestBody, callback, 36,
                3, 1);

        if (ex.hasFailed()) {
            throw ex;
        } else {
            return holder.get();
        }
    }

    /**
     * Applies an action to an existing contract identified by token and returns the updated
     * contract. Both token and action must be non-empty, or the method throws statusNo -25 before
     * any request is sent.
     */
    public static WalletContractEntry handleContract(final LoginEntry login,String token, String action) {
        final ApiException ex = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            ex.statusNo = -3;
            throw ex;
        }

        if (!NetworkMonitor.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }

        // Both arguments are checked together, so an empty value in either one gives the same -25
        // status, with no hint of which was empty.
        if(TextUtils.isEmpty(token) || TextUtils.isEmpty(action)){
            ex.statusNo = -25;
            throw ex;
        }

        // The path carries no query values of its own; token and action travel in the body below.
        String urlStr = String.format(Locale.ENGLISH, "/wallet/yeecontract/%s/process?", URLEncoder.encode(login.hid));
        urlStr = YeeWalletApi.buildSignedUrl(urlStr, login);
        log("handleContract url:" + urlStr);

        ResponseCallback callback;
        final ObjectHolder<WalletContractEntry> holder = new ObjectHolder<WalletContractEntry>();
        callback = new ResponseCallback() {
            @Override
            public void onSuccess(int tid, HttpResponse response) {
                if (tid != 0) {
                    return;
                }

                String line = StreamUtils.readLines(response.stream);
                log(line);
                JsonResponse jsonResponse = JsonResponse.parse(line);
                if (jsonResponse != null) {
                    ex.responseCode = jsonResponse.header.statusCode;
                    // On 200 the payload goes to fromYeeContractJson, the same parser
                    // contractDetails uses. Other codes leave the holder empty.
                    if (jsonResponse.header.statusCode == 200) {
                        ex.statusNo = 0;

                        log("handleContract success:" + response.responseCode);

                        WalletContractEntry results = WalletContractEntry.fromYeeContractJson((JSONObject) jsonResponse.getResponse(1));
                        if (results != null) {
                            holder.getAndSet(results);
                        }
                    }
                }
                copyResponse(jsonResponse, ex);
            }

            @Override
            public void onFailure(int tid, HttpResponse response) {
                log("handleContract failed:" + response.responseCode);
                ex.responseCode = response.responseCode;
                // The failure mapping matches createContract: -10 gives -5, -4 gives -1, and any
                // other tid gives -2 or -1 depending on current connectivity.
                if (tid == -10) {
                    ex.statusNo = -5;
                } else if (tid == -4) {
                    ex.statusNo = -1;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        ex.statusNo = -2;
                    } else {
                        ex.statusNo = -1;
                    }
                }
                ex.setDetailMessage(response.responseMessage);
            }
        };


        // Neither token nor action is URL-encoded, so both are expected in a form that needs no
        // escaping.
        String requestBody = String.format(Locale.ENGLISH,
                "token=%s&action=%s", token, action);
        // The body is logged in full, since it holds no password field.
        log("handleContract requestBody:" + requestBody);
        DownloadManager.getInstance().submit(urlStr, requestBody, callback, 36,
                3, 1);

        if (ex.hasFailed()) {
            throw ex;
        } else {
            return holder.get();
        }
    }

    /**
     * Fetches one contract by token with a GET and returns it through the same parser as
     * handleContract. An empty token throws statusNo -25 before the request.
     */
    public static WalletContractEntry contractDetails(final LoginEntry login,String token){
        final ApiException ex = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            ex.statusNo = -3;
            throw ex;
        }

        if (!NetworkMonitor.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }

        if(TextUtils.isEmpty(token)){
            ex.statusNo = -25;
            throw ex;
        }

        // The token is appended to the query unencoded, while the hid in the path is encoded.
        String urlStr = String.format(Locale.ENGLISH, "/wallet/yeecontract/%s/detail?token=%s", URLEncoder.encode(login.hid),token);
        urlStr = YeeWalletApi.buildSignedUrl(urlStr, login);
        if (DebugFlags.enabled) {
            FileLogger.info("[YEE_WALLET] contractDetails request url:" + urlStr);
        }

        ResponseCallback callback;
        final ObjectHolder<WalletContractEntry> holder = new ObjectHolder<WalletContractEntry>();
        // This callback follows the applyContract pattern: it sets no detail message from the raw
        // body, and copyResponse runs only for parsed replies.
        callback = new ResponseCallback() {
            @Override
            public void onSuccess(int tid, HttpResponse response) {
                if (tid != 0) {
                    return;
                }

                String line = StreamUtils.readLines(response.stream);
                if (DebugFlags.enabled) {
                    log("[YEE_WALLET] " + line);
                }
                JsonResponse jsonResponse = JsonResponse.parse(line);
                if (jsonResponse != null) {
                    ex.responseCode = jsonResponse.header.statusCode;
                    if (jsonResponse.header.statusCode == 200) {
                        ex.statusNo = 0;

                        if (DebugFlags.enabled) {
                            log("[YEE_WALLET] contractDetails success:" + response.responseCode);
                        }

                        // A 200 reply with a payload that does not parse leaves the holder empty,
                        // so the caller gets null, not an exception.
                        WalletContractEntry results = WalletContractEntry.fromYeeContractJson((JSONObject) jsonResponse.getResponse(1));
                        if (results != null) {
                            holder.getAndSet(results);
                        }
                    }
                    copyResponse(jsonResponse, ex);
                }
            }

            @Override
            public void onFailure(int tid, HttpResponse response) {
                if (DebugFlags.enabled) {
                    log("[YEE_WALLET] contractDetails failed:" + response.responseCode
                            + " responseMsg:" + response.responseMessage);
                }
                ex.responseCode = response.responseCode;
                // The failure mapping has no -4 branch here, so tid -4 falls through to the
                // connectivity check like any other tid.
                if (tid == -10) {
                    ex.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        ex.statusNo = -2;
                    } else {
                        ex.statusNo = -1;
                    }
                }
            }
        };

        DownloadManager.getInstance().submit(urlStr, callback, 0, -1L,
                36, 3, 1);

        if (ex.hasFailed()) {
            throw ex;
        } else {
            return holder.get();
        }
    }

    /**
     * Fetches a page of contracts starting at cur with pageCount entries, filtered by symbol and
     * isDeficit. Only isDeficit must be non-empty (else statusNo -25); a null symbol is formatted
     * into the query as the text null.
     */
    public static WalletContractsEntry requestContractList(final LoginEntry login, long cur,int pageCount,String symbol, String isDeficit) {
        final ApiException ex = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            ex.statusNo = -3;
            throw ex;
        }

        if (!NetworkMonitor.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }

        if(TextUtils.isEmpty(isDeficit)){
            ex.statusNo = -25;
            throw ex;
        }

        // %s on the long cur and %d on the int pageCount give plain decimal digits under
        // Locale.ENGLISH. For cur 0 and pageCount 20 the query begins "start=0&size=20"; symbol
        // and isDeficit are not encoded.
        String urlStr = String.format(Locale.ENGLISH, "/wallet/yeecontract/%s/history?start=%s&size=%d&symbol=%s&isDeficit=%s", URLEncoder.encode(login.hid),cur,pageCount,symbol,isDeficit);
        urlStr = YeeWalletApi.buildSignedUrl(urlStr, login);
        if (DebugFlags.enabled) {
            FileLogger.info("[YEE_WALLET] requestContractList request url:" + urlStr);
        }

        ResponseCallback callback;
        final ObjectHolder<WalletContractsEntry> holder = new ObjectHolder<WalletContractsEntry>();
        // Success and failure handling is the same as in contractDetails; only the parser and log
        // labels differ.
        callback = new ResponseCallback() {
            @Override
            public void onSuccess(int tid, HttpResponse response) {
                if (tid != 0) {
                    return;
                }

                String line = StreamUtils.readLines(response.stream);
                if (DebugFlags.enabled) {
                    log("[YEE_WALLET] " + line);
                }
                JsonResponse jsonResponse = JsonResponse.parse(line);
                if (jsonResponse != null) {
                    ex.responseCode = jsonResponse.header.statusCode;
                    if (jsonResponse.header.statusCode == 200) {
                        ex.statusNo = 0;

                        if (DebugFlags.enabled) {
                            log("[YEE_WALLET] requestContractList success:" + response.responseCode);
                        }

                        // parseContracts builds the whole page from the payload object in slot 1.
                        // A null page leaves the holder empty, and the method returns null.
                        WalletContractsEntry results = WalletContractsEntry.parseContracts((JSONObject) jsonResponse.getResponse(1));
                        if (results != null) {
                            holder.getAndSet(results);
                        }
                    }
                    copyResponse(jsonResponse, ex);
                }
            }

            @Override
            public void onFailure(int tid, HttpResponse response) {
                if (DebugFlags.enabled) {
                    log("[YEE_WALLET] requestContractList failed:" + response.responseCode
                            + " responseMsg:" + response.responseMessage);
                }
                ex.responseCode = response.responseCode;
                // tid -10 gives -5; every other failure is classified by the connectivity check
                // made at callback time.
                if (tid == -10) {
                    ex.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        ex.statusNo = -2;
                    } else {
                        ex.statusNo = -1;
                    }
                }
            }
        };

        DownloadManager.getInstance().submit(urlStr, callback, 0, -1L,
                36, 3, 1);

        if (ex.hasFailed()) {
            throw ex;
        } else {
            return holder.get();
        }
    }

    /**
     * Fetches a contract profile for a contract type and another user's hid. contractType is sent
     * in the token query field and oppositeHid in the queryhid field. The two separate emptiness
     * checks both throw statusNo -25.
     */
    public static ContractInfoEntry requestContractProfile(final LoginEntry login,String contractType,String oppositeHid) {
        final ApiException ex = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            ex.statusNo = -3;
            throw ex;
        }

        if (!NetworkMonitor.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }

        if(TextUtils.isEmpty(contractType)){
            ex.statusNo = -25;
            throw ex;
        }

        if(TextUtils.isEmpty(oppositeHid)){
            ex.statusNo = -25;
            throw ex;
        }

        // Neither contractType nor oppositeHid is URL-encoded before signing.
        String urlStr = String.format(Locale.ENGLISH, "/wallet/yeecontract/%s/profile?token=%s&queryhid=%s", URLEncoder.encode(login.hid),contractType,oppositeHid);
        urlStr = YeeWalletApi.buildSignedUrl(urlStr, login);
        if (DebugFlags.enabled) {
            FileLogger.info("[YEE_WALLET] requestprofile request url:" + urlStr);
        }

        ResponseCallback callback;
        final ObjectHolder<ContractInfoEntry> holder = new ObjectHolder<ContractInfoEntry>();
        // The callback's log lines carry the label requestContractList, so log searches for this
        // call need that name.
        callback = new ResponseCallback() {
            @Override
            public void onSuccess(int tid, HttpResponse response) {
                if (tid != 0) {
                    return;
                }

                String line = StreamUtils.readLines(response.stream);
                if (DebugFlags.enabled) {
                    log("[YEE_WALLET] " + line);
                }
                JsonResponse jsonResponse = JsonResponse.parse(line);
                if (jsonResponse != null) {
                    ex.responseCode = jsonResponse.header.statusCode;
                    if (jsonResponse.header.statusCode == 200) {
                        ex.statusNo = 0;

                        if (DebugFlags.enabled) {
                            log("[YEE_WALLET] requestContractList success:" + response.responseCode);
                        }

                        // ContractInfoEntry.fromJson gets slot 1; a null result is not stored, and
                        // the method returns null.
                        ContractInfoEntry results = ContractInfoEntry.fromJson((JSONObject) jsonResponse.getResponse(1));
                        if (results != null) {
                            holder.getAndSet(results);
                        }
                    }
                    copyResponse(jsonResponse, ex);
                }
            }

            @Override
            public void onFailure(int tid, HttpResponse response) {
                if (DebugFlags.enabled) {
                    log("[YEE_WALLET] requestContractList failed:" + response.responseCode
                            + " responseMsg:" + response.responseMessage);
                }
                ex.responseCode = response.responseCode;
                // Same failure mapping as the other GET calls: -10 gives -5, otherwise -2 while
                // connected or -1 while offline.
                if (tid == -10) {
                    ex.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        ex.statusNo = -2;
                    } else {
                        ex.statusNo = -1;
                    }
                }
            }
        };

        DownloadManager.getInstance().submit(urlStr, callback, 0, -1L,
                36, 3, 1);

        if (ex.hasFailed()) {
            throw ex;
        } else {
            return holder.get();
        }
    }

    /**
     * Fetches a link held in the reply and returns it as a string. The value is read from the
     * yeecontract.faq key inside the items object of the payload. Returns null when that object or
     * key is absent or empty, because the holder is only filled with a non-empty string.
     */
    public static String requestUserAgreement(final LoginEntry login) {
        final ApiException ex = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            ex.statusNo = -3;
            throw ex;
        }

        if (!NetworkMonitor.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }

        String urlStr = String.format(Locale.ENGLISH, "/wallet/yeecontract/%s/items", URLEncoder.encode(login.hid));
        urlStr = YeeWalletApi.buildSignedUrl(urlStr, login);
        if (DebugFlags.enabled) {
            FileLogger.info("[YEE_WALLET] requestUserAgreement request url:" + urlStr);
        }

        ResponseCallback callback;
        final ObjectHolder<String> holder = new ObjectHolder<String>();
        // Same success and failure pattern as the other GET calls, with the payload reduced to a
        // single string.
        callback = new ResponseCallback() {
            @Override
            public void onSuccess(int tid, HttpResponse response) {
                if (tid != 0) {
                    return;
                }

                String line = StreamUtils.readLines(response.stream);
                if (DebugFlags.enabled) {
                    log("[YEE_WALLET] " + line);
                }
                JsonResponse jsonResponse = JsonResponse.parse(line);
                if (jsonResponse != null) {
                    ex.responseCode = jsonResponse.header.statusCode;
                    if (jsonResponse.header.statusCode == 200) {
                        ex.statusNo = 0;

                        if (DebugFlags.enabled) {
                            log("[YEE_WALLET] requestUserAgreement success:" + response.responseCode);
                        }

                        // Slot 1 is used directly as the payload; the items lookup below uses
                        // optJSONObject, so a missing or non-object items yields null, not a
                        // JSONException.
                        JSONObject jsonObject = (JSONObject)jsonResponse.getResponse(1);
                        JSONObject items = jsonObject.optJSONObject("items");
                        // url starts as empty so a missing items object falls through to the
                        // isEmpty test and leaves the holder unset.
                        String url = "";
                        if(items != null){
                            // optString returns an empty string for an absent key, which the next
                            // check treats the same as no link.
                            url = items.optString("yeecontract.faq");
                        }
                        if (!TextUtils.isEmpty(url)) {
                            holder.getAndSet(url);
                        }
                    }
                    copyResponse(jsonResponse, ex);
                }
            }

            @Override
            public void onFailure(int tid, HttpResponse response) {
                if (DebugFlags.enabled) {
                    log("[YEE_WALLET] requestUserAgreement failed:" + response.responseCode
                            + " responseMsg:" + response.responseMessage);
                }
                ex.responseCode = response.responseCode;
                // tid -10 gives -5; for any other failure the current connectivity decides between
                // -2 and -1.
                if (tid == -10) {
                    ex.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        ex.statusNo = -2;
                    } else {
                        ex.statusNo = -1;
                    }
                }
            }
        };

        DownloadManager.getInstance().submit(urlStr, callback, 0, -1L,
                36, 3, 1);

        if (ex.hasFailed()) {
            throw ex;
        } else {
            return holder.get();
        }
    }


    /**
     * Asks whether the account is currently marked as forfeit and returns the forfeit flag from
     * the reply. The holder starts empty and is filled only on a 200 reply, so the return is null
     * whenever no 200 reply was parsed and the call did not throw.
     */
    public static Boolean requestIsForfeit(final LoginEntry login) {
        final ApiException ex = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            ex.statusNo = -3;
            throw ex;
        }

        if (!NetworkMonitor.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }


        // This call uses the forfeit path rather than the contract or arbitration paths, but
        // signing and submission are the same.
        String urlStr = String.format(Locale.ENGLISH, "/wallet/forfeit/%s/isforfeit", URLEncoder.encode(login.hid));
        urlStr = YeeWalletApi.buildSignedUrl(urlStr, login);
        if (DebugFlags.enabled) {
            FileLogger.info("[YEE_WALLET] requestIsForfeit request url:" + urlStr);
        }

        ResponseCallback callback;
        final ObjectHolder<Boolean> holder = new ObjectHolder<Boolean>();
        callback = new ResponseCallback() {
            @Override
            public void onSuccess(int tid, HttpResponse response) {
                if (tid != 0) {
                    return;
                }

                String line = StreamUtils.readLines(response.stream);
                if (DebugFlags.enabled) {
                    log("[YEE_WALLET] " + line);
                }
                JsonResponse jsonResponse = JsonResponse.parse(line);
                if (jsonResponse != null) {
                    ex.responseCode = jsonResponse.header.statusCode;
                    if (jsonResponse.header.statusCode == 200) {
                        ex.statusNo = 0;

                        if (DebugFlags.enabled) {
                            log("[YEE_WALLET] requestIsForfeit success:" + response.responseCode);
                        }

                        // Slot 1 is used as the payload object for the forfeit lookup.
                        JSONObject jsonObject = (JSONObject)jsonResponse.getResponse(1);
                        // optBoolean with default false means a missing forfeit field reads as
                        // false, so every parsed 200 reply stores a non-null Boolean.
                        boolean isForfeit = jsonObject.optBoolean("forfeit",false);
                        holder.getAndSet(isForfeit);
                    }
                    copyResponse(jsonResponse, ex);
                }
            }

            @Override
            public void onFailure(int tid, HttpResponse response) {
                if (DebugFlags.enabled) {
                    log("[YEE_WALLET] requestIsForfeit failed:" + response.responseCode
                            + " responseMsg:" + response.responseMessage);
                }
                ex.responseCode = response.responseCode;
                // Failure handling is the same as requestUserAgreement: -10 gives -5, and any
                // other tid depends on connectivity at callback time.
                if (tid == -10) {
                    ex.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        ex.statusNo = -2;
                    } else {
                        ex.statusNo = -1;
                    }
                }
            }
        };

        DownloadManager.getInstance().submit(urlStr, callback, 0, -1L,
                36, 3, 1);

        if (ex.hasFailed()) {
            throw ex;
        } else {
            return holder.get();
        }
    }

    /**
     * Opens an arbitration appeal for a contract token and returns the resulting arbitration
     * entry. There is no emptiness check on the token, so an empty value is still sent.
     */
    public static WalletArbitrateEntry applyAppeal(final LoginEntry login, String contractToken) {
        final ApiException ex = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            ex.statusNo = -3;
            throw ex;
        }

        if (!NetworkMonitor.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }

        String urlStr = String.format(Locale.ENGLISH,
                "/wallet/yeearbitration/%s/apply",
                URLEncoder.encode(login.hid));
        urlStr = YeeWalletApi.buildSignedUrl(urlStr, login);
        log("applyAppeal url:" + urlStr);

        ResponseCallback callback;
        final ObjectHolder<WalletArbitrateEntry> holder = new ObjectHolder<WalletArbitrateEntry>();
        // Uses the detailed callback pattern: the raw body and transport messages become the
        // detail message, and tid -4 counts as offline.
        callback = new ResponseCallback() {
            @Override
            public void onSuccess(int tid, HttpResponse response) {
                if (tid != 0) {
                    return;
                }

                String line = StreamUtils.readLines(response.stream);
                log(line);
                JsonResponse jsonResponse = JsonResponse.parse(line);
                ex.setDetailMessage(line);
                if (jsonResponse != null) {
                    ex.responseCode = jsonResponse.header.statusCode;
                    if (jsonResponse.header.statusCode == 200) {
                        ex.statusNo = 0;

                        log("applyAppeal success:" + response.responseCode);

                        // The second argument to parseEntry varies between calls: 2 here and in
                        // reapplyAppeal, 4 in createAppeal, and 8 in requestArbitrationDetail and
                        // processArbitrate.
                        WalletArbitrateEntry results = WalletArbitrateEntry.parseEntry((JSONObject) jsonResponse.getResponse(1), 2);
                        if (results != null) {
                            holder.getAndSet(results);
                        }
                    }
                }
                copyResponse(jsonResponse, ex);
            }

            @Override
            public void onFailure(int tid, HttpResponse response) {
                log("applyAppeal failed:" + response.responseCode);
                ex.responseCode = response.responseCode;
                // Same failure mapping as createContract, including the direct -4 to -1 case that
                // skips the connectivity check.
                if (tid == -10) {
                    ex.statusNo = -5;
                } else if (tid == -4) {
                    ex.statusNo = -1;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        ex.statusNo = -2;
                    } else {
                        ex.statusNo = -1;
                    }
                }
                ex.setDetailMessage(response.responseMessage);
            }
        };


        // The token is URL-encoded into a body with a single field.
        String requestBody = String.format(Locale.ENGLISH,
                "token=%s", URLEncoder.encode(contractToken));
        log("applyAppeal requestBody:" + requestBody);
        DownloadManager.getInstance().submit(urlStr, requestBody, callback, 36,
                3, 1);

        if (ex.hasFailed()) {
            throw ex;
        } else {
            return holder.get();
        }
    }

    /**
     * Creates an appeal from notes, password, contract type, token and nonce, and returns the
     * entry parsed with mode 4. The password is sent only as hashPassword(password, login.pid),
     * and no argument is checked for emptiness.
     */
    public static WalletArbitrateEntry createAppeal(final LoginEntry login, String nonce,String notes, String password, String contractType, String contractToken) {
        final ApiException ex = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            ex.statusNo = -3;
            throw ex;
        }

        if (!NetworkMonitor.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }

        String urlStr = String.format(Locale.ENGLISH,
                "/wallet/yeearbitration/%s/create",
                URLEncoder.encode(login.hid));
        urlStr = YeeWalletApi.buildSignedUrl(urlStr, login);
        log("createAppeal url:" + urlStr);

        ResponseCallback callback;
        final ObjectHolder<WalletArbitrateEntry> holder = new ObjectHolder<WalletArbitrateEntry>();
        // Same detailed callback as applyAppeal; only the parseEntry mode and the log labels
        // differ.
        callback = new ResponseCallback() {
            @Override
            public void onSuccess(int tid, HttpResponse response) {
                if (tid != 0) {
                    return;
                }

                String line = StreamUtils.readLines(response.stream);
                log(line);
                JsonResponse jsonResponse = JsonResponse.parse(line);
                ex.setDetailMessage(line);
                if (jsonResponse != null) {
                    ex.responseCode = jsonResponse.header.statusCode;
                    if (jsonResponse.header.statusCode == 200) {
                        ex.statusNo = 0;

                        log("createAppeal success:" + response.responseCode);

                        // Mode 4 is used only here; the other arbitration calls pass 2 or 8.
                        WalletArbitrateEntry results = WalletArbitrateEntry.parseEntry((JSONObject) jsonResponse.getResponse(1), 4);
                        if (results != null) {
                            holder.getAndSet(results);
                        }
                    }
                }
                copyResponse(jsonResponse, ex);
            }

            @Override
            public void onFailure(int tid, HttpResponse response) {
                log("createAppeal failed:" + response.responseCode);
                ex.responseCode = response.responseCode;
                // -10 gives -5, -4 gives -1, and any other tid is classified by connectivity; the
                // transport message then replaces the detail.
                if (tid == -10) {
                    ex.statusNo = -5;
                } else if (tid == -4) {
                    ex.statusNo = -1;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        ex.statusNo = -2;
                    } else {
                        ex.statusNo = -1;
                    }
                }
                ex.setDetailMessage(response.responseMessage);
            }
        };

        // The hash is computed once and null-checked below, so a null hash becomes an empty
        // password field and never reaches URLEncoder.encode.
        String hashedPassword = AccountApi.PasswordUtil.hashPassword(password, login.pid);
        // notes and the hashed password are URL-encoded; nonce, type and token are inserted as
        // given.
        String requestBody = String.format(Locale.ENGLISH,
                "nonce=%s&notes=%s&password=%s&type=%s&token=%s", nonce,URLEncoder.encode(notes),URLEncoder.encode(hashedPassword != null ? hashedPassword: ""),contractType,contractToken);
        // The password field is masked before logging, as in createContract, so only the other
        // fields appear in the log.
        log("createAppeal requestBody:" + requestBody.replaceAll("password=[^&]*", "password=***"));
        DownloadManager.getInstance().submit(urlStr, requestBody, callback, 36,
                3, 1);

        if (ex.hasFailed()) {
            throw ex;
        } else {
            return holder.get();
        }
    }

    /**
     * Fetches one arbitration by contract token with a GET and returns it parsed with mode 8.
     * Unlike the other GET calls, it uses the detailed callback, which stores the raw body or
     * transport message as the detail message and treats tid -4 as offline.
     */
    public static WalletArbitrateEntry requestArbitrationDetail(final LoginEntry login, String contractToken) {
        final ApiException ex = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            ex.statusNo = -3;
            throw ex;
        }

        if (!NetworkMonitor.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }

        // Both the hid and the token are URL-encoded before signing, so buildSignedUrl sees the
        // escaped token.
        String urlStr = String.format(Locale.ENGLISH,
                "/wallet/yeearbitration/%s/detail?token=%s",
                URLEncoder.encode(login.hid),
                URLEncoder.encode(contractToken));
        urlStr = YeeWalletApi.buildSignedUrl(urlStr, login);
        log("requestArbitrationDetail url:" + urlStr);

        ResponseCallback callback;
        final ObjectHolder<WalletArbitrateEntry> holder = new ObjectHolder<WalletArbitrateEntry>();
        callback = new ResponseCallback() {
            @Override
            public void onSuccess(int tid, HttpResponse response) {
                if (tid != 0) {
                    return;
                }

                String line = StreamUtils.readLines(response.stream);
                log(line);
                JsonResponse jsonResponse = JsonResponse.parse(line);
                // The raw body is set as the detail message before the status check; copyResponse
                // may replace it with the server's slot 2 message.
                ex.setDetailMessage(line);
                if (jsonResponse != null) {
                    ex.responseCode = jsonResponse.header.statusCode;
                    if (jsonResponse.header.statusCode == 200) {
                        ex.statusNo = 0;

                        log("requestArbitrationDetail success:" + response.responseCode);

                        // Mode 8 is shared with processArbitrate, so both return entries parsed
                        // the same way.
                        WalletArbitrateEntry results = WalletArbitrateEntry.parseEntry((JSONObject) jsonResponse.getResponse(1), 8);
                        if (results != null) {
                            holder.getAndSet(results);
                        }
                    }
                }
                copyResponse(jsonResponse, ex);
            }

            @Override
            public void onFailure(int tid, HttpResponse response) {
                log("requestArbitrationDetail failed:" + response.responseCode);
                ex.responseCode = response.responseCode;
                // Same failure mapping as the POST calls, with -4 mapped straight to -1.
                if (tid == -10) {
                    ex.statusNo = -5;
                } else if (tid == -4) {
                    ex.statusNo = -1;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        ex.statusNo = -2;
                    } else {
                        ex.statusNo = -1;
                    }
                }
                ex.setDetailMessage(response.responseMessage);
            }
        };

        DownloadManager.getInstance().submit(urlStr, callback, 0, -1L,
                36, 3, 1);

        if (ex.hasFailed()) {
            throw ex;
        } else {
            return holder.get();
        }
    }

    /**
     * Pays a fine by posting nonce, hashed password and token, and returns the result flag from
     * the reply. The holder is seeded with false, so any outcome that does not throw and does not
     * yield a parsed 200 payload returns false, not null.
     */
    public static Boolean payByDefendant(final LoginEntry login, String nonce, String password, String token) {
        final ApiException ex = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            ex.statusNo = -3;
            throw ex;
        }

        if (!NetworkMonitor.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }

        String urlStr = String.format(Locale.ENGLISH,
                "/wallet/forfeit/%s/payfine",
                URLEncoder.encode(login.hid));
        urlStr = YeeWalletApi.buildSignedUrl(urlStr, login);
        log("payByDefendant url:" + urlStr);

        ResponseCallback callback;
        final ObjectHolder<Boolean> holder = new ObjectHolder<Boolean>();
        // Seeding with false is what keeps the return non-null when the 200 payload in slot 1 is
        // null.
        holder.getAndSet(false);
        callback = new ResponseCallback() {
            @Override
            public void onSuccess(int tid, HttpResponse response) {
                if (tid != 0) {
                    return;
                }

                String line = StreamUtils.readLines(response.stream);
                log(line);
                JsonResponse jsonResponse = JsonResponse.parse(line);
                ex.setDetailMessage(line);
                if (jsonResponse != null) {
                    ex.responseCode = jsonResponse.header.statusCode;
                    if (jsonResponse.header.statusCode == 200) {
                        ex.statusNo = 0;

                        log("payByDefendant success:" + response.responseCode);

                        // The null check on slot 1 means a 200 reply with no payload keeps the
                        // seeded false.
                        JSONObject jsonObject = (JSONObject)jsonResponse.getResponse(1);
                        if(jsonObject != null) {
                            // optBoolean with no default also yields false for a missing result
                            // field, so only an explicit true returns true.
                            boolean result = jsonObject.optBoolean("result");
                            holder.getAndSet(result);
                        }
                    }
                }
                copyResponse(jsonResponse, ex);
            }

            @Override
            public void onFailure(int tid, HttpResponse response) {
                log("payByDefendant failed:" + response.responseCode);
                ex.responseCode = response.responseCode;
                // Same failure mapping as the other POST calls; onFailure never changes the seeded
                // false.
                if (tid == -10) {
                    ex.statusNo = -5;
                } else if (tid == -4) {
                    ex.statusNo = -1;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        ex.statusNo = -2;
                    } else {
                        ex.statusNo = -1;
                    }
                }
                ex.setDetailMessage(response.responseMessage);
            }
        };


        // The hashed password and the token are URL-encoded; the nonce is inserted as given.
        String requestBody = String.format(Locale.ENGLISH,
                "nonce=%s&password=%s&token=%s", nonce,
                URLEncoder.encode(AccountApi.PasswordUtil.hashPassword(password, login.pid)), URLEncoder.encode(token));
        // The password is masked in the log line, so only nonce and token appear in clear.
        log("payByDefendant requestBody:" + requestBody.replaceAll("password=[^&]*", "password=***"));
        DownloadManager.getInstance().submit(urlStr, requestBody, callback, 36,
                3, 1);

        if (ex.hasFailed()) {
            throw ex;
        } else {
            return holder.get();
        }
    }

    /**
     * Applies an action to an arbitration token with a nonce, and returns the updated entry parsed
     * with mode 8, the same mode as requestArbitrationDetail. There is no emptiness check on token
     * or action.
     */
    public static WalletArbitrateEntry processArbitrate(LoginEntry login, String nonce, String token, String action) {
        final ApiException ex = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            ex.statusNo = -3;
            throw ex;
        }

        if (!NetworkMonitor.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }

        String urlStr = String.format(Locale.ENGLISH,
                "/wallet/yeearbitration/%s/process",
                URLEncoder.encode(login.hid));
        urlStr = YeeWalletApi.buildSignedUrl(urlStr, login);
        log("processArbitrate url:" + urlStr);

        ResponseCallback callback;
        final ObjectHolder<WalletArbitrateEntry> holder = new ObjectHolder<WalletArbitrateEntry>();
        // Same detailed callback as the other arbitration POST calls; only the labels and parse
        // mode differ.
        callback = new ResponseCallback() {
            @Override
            public void onSuccess(int tid, HttpResponse response) {
                if (tid != 0) {
                    return;
                }

                String line = StreamUtils.readLines(response.stream);
                log(line);
                JsonResponse jsonResponse = JsonResponse.parse(line);
                ex.setDetailMessage(line);
                if (jsonResponse != null) {
                    ex.responseCode = jsonResponse.header.statusCode;
                    if (jsonResponse.header.statusCode == 200) {
                        ex.statusNo = 0;

                        log("processArbitrate success:" + response.responseCode);

                        // A payload that does not parse leaves the holder empty, and a
                        // non-throwing call then returns null.
                        WalletArbitrateEntry results = WalletArbitrateEntry.parseEntry((JSONObject) jsonResponse.getResponse(1), 8);
                        if (results != null) {
                            holder.getAndSet(results);
                        }
                    }
                }
                copyResponse(jsonResponse, ex);
            }

            @Override
            public void onFailure(int tid, HttpResponse response) {
                log("processArbitrate failed:" + response.responseCode);
                ex.responseCode = response.responseCode;
                // -10 gives -5, -4 gives -1, and other tids are classified by connectivity at
                // callback time.
                if (tid == -10) {
                    ex.statusNo = -5;
                } else if (tid == -4) {
                    ex.statusNo = -1;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        ex.statusNo = -2;
                    } else {
                        ex.statusNo = -1;
                    }
                }
                ex.setDetailMessage(response.responseMessage);
            }
        };


        // The token is URL-encoded; nonce and action are inserted as given.
        String requestBody = String.format(Locale.ENGLISH,
                "nonce=%s&token=%s&action=%s", nonce,
                URLEncoder.encode(token), action);
        // Logged in full because the body carries no password.
        log("processArbitrate requestBody:" + requestBody);
        DownloadManager.getInstance().submit(urlStr, requestBody, callback, 36,
                3, 1);

        if (ex.hasFailed()) {
            throw ex;
        } else {
            return holder.get();
        }
    }

    /**
     * Posts a token to the reprocess path and returns the entry parsed with mode 2, the same mode
     * as applyAppeal, so both return the same kind of entry.
     */
    public static WalletArbitrateEntry reapplyAppeal(LoginEntry login, String token) {
        final ApiException ex = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            ex.statusNo = -3;
            throw ex;
        }

        if (!NetworkMonitor.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }

        String urlStr = String.format(Locale.ENGLISH,
                "/wallet/yeearbitration/%s/reprocess",
                URLEncoder.encode(login.hid));
        urlStr = YeeWalletApi.buildSignedUrl(urlStr, login);
        log("reapplyAppeal url:" + urlStr);

        ResponseCallback callback;
        final ObjectHolder<WalletArbitrateEntry> holder = new ObjectHolder<WalletArbitrateEntry>();
        // Follows the same detailed callback as applyAppeal.
        callback = new ResponseCallback() {
            @Override
            public void onSuccess(int tid, HttpResponse response) {
                if (tid != 0) {
                    return;
                }

                String line = StreamUtils.readLines(response.stream);
                log(line);
                JsonResponse jsonResponse = JsonResponse.parse(line);
                ex.setDetailMessage(line);
                if (jsonResponse != null) {
                    ex.responseCode = jsonResponse.header.statusCode;
                    if (jsonResponse.header.statusCode == 200) {
                        ex.statusNo = 0;

                        log("reapplyAppeal success:" + response.responseCode);

                        // Mode 2 is shared with applyAppeal.
                        WalletArbitrateEntry results = WalletArbitrateEntry.parseEntry((JSONObject) jsonResponse.getResponse(1), 2);
                        if (results != null) {
                            holder.getAndSet(results);
                        }
                    }
                }
                copyResponse(jsonResponse, ex);
            }

            @Override
            public void onFailure(int tid, HttpResponse response) {
                log("reapplyAppeal failed:" + response.responseCode);
                ex.responseCode = response.responseCode;
                // Failure handling is the same as applyAppeal: -10 gives -5, -4 gives -1, and
                // connectivity decides the rest.
                if (tid == -10) {
                    ex.statusNo = -5;
                } else if (tid == -4) {
                    ex.statusNo = -1;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        ex.statusNo = -2;
                    } else {
                        ex.statusNo = -1;
                    }
                }
                ex.setDetailMessage(response.responseMessage);
            }
        };


        // Body with a single field holding the encoded token.
        String requestBody = String.format(Locale.ENGLISH,
                "token=%s", URLEncoder.encode(token));
        log("reapplyAppeal requestBody:" + requestBody);
        DownloadManager.getInstance().submit(urlStr, requestBody, callback, 36,
                3, 1);

        if (ex.hasFailed()) {
            throw ex;
        } else {
            return holder.get();
        }
    }

    /**
     * Fetches a page of arbitration history. It sends order, start, size and isarbitrate as query
     * values and fills in defaults for a missing order or a non-positive start. pageCount is
     * passed on unchecked, so zero or negative sizes reach the server as they are.
     */
    public static WalletArbitrateHistoryEntry requestArbitrationHistory(final LoginEntry login,String order,long start,int pageCount,boolean isArbitrate) {
        final ApiException ex = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            ex.statusNo = -3;
            throw ex;
        }

        if (!NetworkMonitor.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }

        // An empty or null order becomes desc; any other text is sent unchanged and unencoded.
        if(TextUtils.isEmpty(order)){
            order = "desc";
        }

        // A start of zero or below is replaced by the current time in milliseconds, so a first
        // call with start 0 sends the timestamp of the moment of the call.
        if(start <= 0){
            start = System.currentTimeMillis();
        }
        // The flag is sent as the literal text true or false.
        String isArbitrateStr = isArbitrate ? "true" : "false";
        // String.valueOf turns the numbers into plain digits; for start 1500, pageCount 10 and
        // isArbitrate true the query ends "start=1500&size=10&isarbitrate=true".
        String urlStr = String.format(Locale.ENGLISH,
                "/wallet/yeearbitration/%s/history?order=%s&start=%s&size=%s&isarbitrate=%s",
                URLEncoder.encode(login.hid), order,String.valueOf(start),String.valueOf(pageCount), isArbitrateStr);

        urlStr = YeeWalletApi.buildSignedUrl(urlStr, login);
        log("arbitrationHistory url:" + urlStr);

        ResponseCallback callback;
        final ObjectHolder<WalletArbitrateHistoryEntry> holder = new ObjectHolder<WalletArbitrateHistoryEntry>();
        // Uses the detailed callback even though this is a GET, so the raw body and transport
        // messages end up as the detail message.
        callback = new ResponseCallback() {
            @Override
            public void onSuccess(int tid, HttpResponse response) {
                if (tid != 0) {
                    return;
                }

                String line = StreamUtils.readLines(response.stream);
                log(line);
                JsonResponse jsonResponse = JsonResponse.parse(line);
                ex.setDetailMessage(line);
                if (jsonResponse != null) {
                    ex.responseCode = jsonResponse.header.statusCode;
                    if (jsonResponse.header.statusCode == 200) {
                        ex.statusNo = 0;

                        log("arbitrationHistory success:" + response.responseCode);

                        // WalletArbitrateHistoryEntry.fromJson parses the whole payload object,
                        // while the list calls below use fromJsonArray on its list array.
                        WalletArbitrateHistoryEntry results = WalletArbitrateHistoryEntry.fromJson((JSONObject) jsonResponse.getResponse(1));
                        if (results != null) {
                            holder.getAndSet(results);
                        }
                    }
                }
                copyResponse(jsonResponse, ex);
            }

            @Override
            public void onFailure(int tid, HttpResponse response) {
                log("arbitrationHistory failed:" + response.responseCode);
                ex.responseCode = response.responseCode;
                // Same mapping as the other detailed callbacks, including -4 to -1.
                if (tid == -10) {
                    ex.statusNo = -5;
                } else if (tid == -4) {
                    ex.statusNo = -1;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        ex.statusNo = -2;
                    } else {
                        ex.statusNo = -1;
                    }
                }
                ex.setDetailMessage(response.responseMessage);
            }
        };

        DownloadManager.getInstance().submit(urlStr, callback, 0, -1L,
                36, 3, 1);

        if (ex.hasFailed()) {
            throw ex;
        } else {
            return holder.get();
        }
    }

    /**
     * Posts a report for an arbitration and returns true only when the reply's report field equals
     * success. The holder is seeded with false for every other non-throwing outcome, and an empty
     * contractToken throws statusNo -25 before the request.
     */
    public static Boolean reportArbitration(LoginEntry login, String contractToken, String nonce) {
        final ApiException ex = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            ex.statusNo = -3;
            throw ex;
        }

        if (!NetworkMonitor.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }


        // This emptiness check comes after the login and network checks, so a logged-out call
        // reports -3 even with an empty token.
        if(TextUtils.isEmpty(contractToken)){
            ex.statusNo = -25;
            throw ex;
        }

        String urlStr = String.format(Locale.ENGLISH,
                "/wallet/yeearbitration/%s/report",
                URLEncoder.encode(login.hid));
        urlStr = YeeWalletApi.buildSignedUrl(urlStr, login);
        log("arbitrationReport url:" + urlStr);

        ResponseCallback callback;
        final ObjectHolder<Boolean> holder = new ObjectHolder<Boolean>();
        // Seeding false means a 200 reply with any other report value returns false rather than
        // null.
        holder.getAndSet(false);
        callback = new ResponseCallback() {
            @Override
            public void onSuccess(int tid, HttpResponse response) {
                if (tid != 0) {
                    return;
                }

                String line = StreamUtils.readLines(response.stream);
                log(line);
                JsonResponse jsonResponse = JsonResponse.parse(line);
                ex.setDetailMessage(line);
                if (jsonResponse != null) {
                    ex.responseCode = jsonResponse.header.statusCode;
                    if (jsonResponse.header.statusCode == 200) {
                        ex.statusNo = 0;

                        log("arbitrationReport success:" + response.responseCode);

                        JSONObject jsonObject = (JSONObject)jsonResponse.getResponse(1);
                        // optString returns an empty string for a missing report field, which
                        // fails the comparison below and keeps false.
                        String report = jsonObject.optString("report");
                        // The constant comes first in equals, so the test is false for any value
                        // other than the exact lowercase success.
                        if("success".equals(report)) {
                            holder.getAndSet(true);
                        }
                    }
                }
                copyResponse(jsonResponse, ex);
            }

            @Override
            public void onFailure(int tid, HttpResponse response) {
                log("arbitrationReport failed:" + response.responseCode);
                ex.responseCode = response.responseCode;
                // onFailure leaves the seeded false in place and only fills the exception.
                if (tid == -10) {
                    ex.statusNo = -5;
                } else if (tid == -4) {
                    ex.statusNo = -1;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        ex.statusNo = -2;
                    } else {
                        ex.statusNo = -1;
                    }
                }
                ex.setDetailMessage(response.responseMessage);
            }
        };

        // The body is a single reporthid field holding the URL-encoded contractToken.
        String requestBody = String.format(Locale.ENGLISH,
                "reporthid=%s", URLEncoder.encode(contractToken),nonce);
        log("arbitrationReport requestBody:" + requestBody);

        DownloadManager.getInstance().submit(urlStr, requestBody, callback, 36,
                3, 1);

        if (ex.hasFailed()) {
            throw ex;
        } else {
            return holder.get();
        }
    }

    /**
     * Fetches an arbitration list for the account with a GET and returns it built by fromJsonArray
     * from the list array in the payload.
     */
    public static WalletArbitrateHistoryEntry requestArbitrateList(final LoginEntry login) {
        final ApiException ex = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            ex.statusNo = -3;
            throw ex;
        }

        if (!NetworkMonitor.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }

        String urlStr = String.format(Locale.ENGLISH, "/wallet/yeearbitration/%s/list", URLEncoder.encode(login.hid));
        urlStr = YeeWalletApi.buildSignedUrl(urlStr, login);
        if (DebugFlags.enabled) {
            FileLogger.info("[YEE_WALLET] arbitrateList request url:" + urlStr);
        }

        ResponseCallback callback;
        final ObjectHolder<WalletArbitrateHistoryEntry> holder = new ObjectHolder<WalletArbitrateHistoryEntry>();
        // Uses the simpler GET callback: no raw-body detail message, and copyResponse runs only
        // for parsed replies.
        callback = new ResponseCallback() {
            @Override
            public void onSuccess(int tid, HttpResponse response) {
                if (tid != 0) {
                    return;
                }

                String line = StreamUtils.readLines(response.stream);
                if (DebugFlags.enabled) {
                    log("[YEE_WALLET] " + line);
                }
                JsonResponse jsonResponse = JsonResponse.parse(line);
                if (jsonResponse != null) {
                    ex.responseCode = jsonResponse.header.statusCode;
                    if (jsonResponse.header.statusCode == 200) {
                        ex.statusNo = 0;

                        if (DebugFlags.enabled) {
                            log("[YEE_WALLET] arbitrateList success:" + response.responseCode);
                        }

                        // optJSONArray yields null when list is missing or not an array, and that
                        // null is what fromJsonArray receives; a null result leaves the holder
                        // empty.
                        WalletArbitrateHistoryEntry results = WalletArbitrateHistoryEntry.fromJsonArray(((JSONObject) jsonResponse.getResponse(1)).optJSONArray("list"));
                        if (results != null) {
                            holder.getAndSet(results);
                        }

                    }
                    copyResponse(jsonResponse, ex);
                }
            }

            @Override
            public void onFailure(int tid, HttpResponse response) {
                if (DebugFlags.enabled) {
                    log("[YEE_WALLET] arbitrateList failed:" + response.responseCode
                            + " responseMsg:" + response.responseMessage);
                }
                ex.responseCode = response.responseCode;
                // -10 gives -5; any other tid, including -4, is classified by connectivity.
                if (tid == -10) {
                    ex.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        ex.statusNo = -2;
                    } else {
                        ex.statusNo = -1;
                    }
                }
            }
        };

        DownloadManager.getInstance().submit(urlStr, callback, 0, -1L,
                36, 3, 1);

        if (ex.hasFailed()) {
            throw ex;
        } else {
            return holder.get();
        }
    }

    /**
     * Posts a list of tokens and returns the resulting arbitration list, parsed the same way as
     * requestArbitrateList from the list array of the payload.
     */
    public static WalletArbitrateHistoryEntry grabArbitrate(LoginEntry login, String[] list) {
        final ApiException ex = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            ex.statusNo = -3;
            throw ex;
        }

        if (!NetworkMonitor.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }

        String urlStr = String.format(Locale.ENGLISH,
                "/wallet/yeearbitration/%s/grab",
                URLEncoder.encode(login.hid));
        urlStr = YeeWalletApi.buildSignedUrl(urlStr, login);
        log("grabArbitrate url:" + urlStr);

        ResponseCallback callback;
        final ObjectHolder<WalletArbitrateHistoryEntry> holder = new ObjectHolder<WalletArbitrateHistoryEntry>();
        // Same detailed callback as the other arbitration POST calls.
        callback = new ResponseCallback() {
            @Override
            public void onSuccess(int tid, HttpResponse response) {
                if (tid != 0) {
                    return;
                }

                String line = StreamUtils.readLines(response.stream);
                log(line);
                JsonResponse jsonResponse = JsonResponse.parse(line);
                ex.setDetailMessage(line);
                if (jsonResponse != null) {
                    ex.responseCode = jsonResponse.header.statusCode;
                    if (jsonResponse.header.statusCode == 200) {
                        ex.statusNo = 0;

                        log("grabArbitrate success:" + response.responseCode);

                        // Slot 1 is cast and its list array goes to fromJsonArray, the same as in
                        // requestArbitrateList.
                        WalletArbitrateHistoryEntry results = WalletArbitrateHistoryEntry.fromJsonArray(((JSONObject) jsonResponse.getResponse(1)).optJSONArray("list"));
                        if (results != null) {
                            holder.getAndSet(results);
                        }
                    }
                }
                copyResponse(jsonResponse, ex);
            }

            @Override
            public void onFailure(int tid, HttpResponse response) {
                log("grabArbitrate failed:" + response.responseCode);
                ex.responseCode = response.responseCode;
                // -10 gives -5, -4 gives -1, and connectivity decides the rest.
                if (tid == -10) {
                    ex.statusNo = -5;
                } else if (tid == -4) {
                    ex.statusNo = -1;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        ex.statusNo = -2;
                    } else {
                        ex.statusNo = -1;
                    }
                }
                ex.setDetailMessage(response.responseMessage);
            }
        };

        // Joins the tokens with commas and no trailing comma: {"a","b","c"} becomes a,b,c. A null
        // or empty array gives an empty tokenlist value.
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                sb.append(list[i]);
                if (i != list.length - 1) {
                    sb.append(",");
                }
            }
        }
        // The joined tokens are inserted without URL encoding, commas included.
        String requestBody = String.format(Locale.ENGLISH,
                "tokenlist=%s", sb.toString());
        log("grabArbitrate requestBody:" + requestBody);
        DownloadManager.getInstance().submit(urlStr, requestBody, callback, 36,
                3, 1);

        if (ex.hasFailed()) {
            throw ex;
        } else {
            return holder.get();
        }
    }

    /**
     * Requests the clean action on the account's fine and returns true when the reply's result
     * field equals success. Unlike reportArbitration, the holder is not seeded, so any other
     * non-throwing outcome returns null rather than false.
     */
    public static Boolean cleanOwnFine(LoginEntry login) {
        final ApiException ex = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            ex.statusNo = -3;
            throw ex;
        }

        if (!NetworkMonitor.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }

        String urlStr = String.format(Locale.ENGLISH, "/wallet/forfeit/%s/clean", URLEncoder.encode(login.hid));
        urlStr = YeeWalletApi.buildSignedUrl(urlStr, login);
        if (DebugFlags.enabled) {
            FileLogger.info("[YEE_WALLET] cleanOwnFine request url:" + urlStr);
        }

        ResponseCallback callback;
        final ObjectHolder<Boolean> holder = new ObjectHolder<Boolean>();
        // Uses the simpler GET callback, with copyResponse only for parsed replies.
        callback = new ResponseCallback() {
            @Override
            public void onSuccess(int tid, HttpResponse response) {
                if (tid != 0) {
                    return;
                }

                String line = StreamUtils.readLines(response.stream);
                if (DebugFlags.enabled) {
                    log("[YEE_WALLET] " + line);
                }
                JsonResponse jsonResponse = JsonResponse.parse(line);
                if (jsonResponse != null) {
                    ex.responseCode = jsonResponse.header.statusCode;
                    if (jsonResponse.header.statusCode == 200) {
                        ex.statusNo = 0;

                        if (DebugFlags.enabled) {
                            log("[YEE_WALLET] cleanOwnFine success:" + response.responseCode);
                        }

                        JSONObject jsonObject = (JSONObject)jsonResponse.getResponse(1);
                        // optString gives an empty string for a missing result field, which leaves
                        // the holder empty.
                        String cleanResult = jsonObject.optString("result");
                        // Only the exact text success stores true; nothing ever stores false, so
                        // callers see true or null.
                        if("success".equals(cleanResult)) {
                            holder.getAndSet(true);
                        }
                    }
                    copyResponse(jsonResponse, ex);
                }
            }

            @Override
            public void onFailure(int tid, HttpResponse response) {
                if (DebugFlags.enabled) {
                    log("[YEE_WALLET] cleanOwnFine failed:" + response.responseCode
                            + " responseMsg:" + response.responseMessage);
                }
                ex.responseCode = response.responseCode;
                // -10 gives -5; every other failure, including -4, is classified by the
                // connectivity check.
                if (tid == -10) {
                    ex.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        ex.statusNo = -2;
                    } else {
                        ex.statusNo = -1;
                    }
                }
            }
        };

        // Submitted with no body, like the other lookup calls, and read back as soon as submit
        // returns.
        DownloadManager.getInstance().submit(urlStr, callback, 0, -1L,
                36, 3, 1);

        if (ex.hasFailed()) {
            throw ex;
        } else {
            return holder.get();
        }
    }

}
