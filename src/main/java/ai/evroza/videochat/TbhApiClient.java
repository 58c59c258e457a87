/*
 * Wraps the TBH endpoints of the server as static calls that each check their input, build a
 * signed URL and hand it to the shared HttpClient singleton. Every public method follows the same
 * path: it fails fast with a negative statusNo on bad input, a missing login or no network, then
 * reads the server time once to derive the n and c query tokens, then issues the call through
 * request (no body) or send (JSON body). An anonymous ResponseCallback writes into two locals it
 * shares with the enclosing method, the ApiException and a ResultHolder, and the method reads both
 * right after the HTTP call, so the callback must have run by then. Replies that are missing,
 * unparsable or not header code 200 are routed through onFailure, which maps them to -5, -2 or -1.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.TBHTopicEntry;
import com.dalveno.library.entry.TBHTopicsEntry;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields; each call builds its own ApiException and ResultHolder, so separate calls share
 * nothing but HttpClient's singleton and the static helpers they use.
 */
public class TbhApiClient {
    /**
     * Puts true in the holder only on the path where the reply header code is 200; every other
     * path sets a negative statusNo, and hasFailed decides whether that is thrown.
     */
    public static boolean activateTbh(final LoginEntry loginEntry) throws ApiException {
        final ApiException apiException = new ApiException();
        // Login is checked before connectivity, so a logged-out user who is also offline gets -3,
        // not -1.
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            apiException.statusNo = -3;
            throw apiException;
        }
        // Connectivity is tested up front to avoid building a URL and calling HttpClient when the
        // request cannot go out.
        if (!NetworkChecker.isConnected()) {
            apiException.statusNo = -1;
            throw apiException;
        }
        // The server time is read once and fed to both encoders, so n and c are derived from the
        // same instant.
        final long currentTimeMillis = loginEntry.getServerTime();
        final String encodeXor = UrlBuilder.UrlCodec.encodeXor(currentTimeMillis, loginEntry.serverKey);
        final String encodeXorPair = UrlBuilder.UrlCodec.encodeXorPair(currentTimeMillis, loginEntry.pid, loginEntry.serverKey);
        final String preferredLanguage = LocaleUtils.getPreferredLanguage();
        // hid goes into the path and the locale into the query, both URL-encoded; n and c are
        // inserted exactly as the encoders return them.
        final String apiUrl = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/tbh/user/%s/activation?loc=%s&n=%s&c=%s", URLEncoder.encode(loginEntry.hid), URLEncoder.encode(preferredLanguage), encodeXor, encodeXorPair));
        if (DebugFlags.enabled) Logger.info("[TBH_J] request url:" + apiUrl);
        // Seeded with false so the return can unbox a Boolean; without it, a path that neither
        // stores true nor throws would unbox null and raise NullPointerException.
        final ResultHolder result = new ResultHolder<Boolean>();
        result.getAndSet(false);
        final ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onResponse(final int status, final HttpResponse response) {
                // A callback status of 0 is the only case treated as a reply; success is then
                // decided by the header code in the parsed body, not by the HTTP response fields.
                if (status == 0) {
                    final String lines = ResponseDecoder.readLines(response.stream);
                    if (DebugFlags.enabled)
                    Logger.info(lines);
                    final JsonResponse jsonResponse = JsonResponse.parse(lines);
                    if (jsonResponse != null) {
                        // responseCode is recorded before the 200 test, so a caller catching the
                        // exception can still read what the server sent, for example 500.
                        apiException.responseCode = jsonResponse.header.responseCode;
                        if (jsonResponse.header.responseCode == 200) {
                            apiException.statusNo = 0;
                            if (DebugFlags.enabled)
                            Logger.info("[TBH_J] init TBH success:" + response.responseCode);
                            result.getAndSet(true);
                            return;
                        }
                    }
                }
                // Every non-success branch lands here with -2, which never equals -10, so statusNo
                // ends as -2 while the device is still connected and -1 if the link dropped.
                onFailure(-2, response);
            }

            @Override
            public void onFailure(final int status, final HttpResponse response) {
                if (DebugFlags.enabled)
                Logger.info("[TBH_J] init TBH failed:" + response.responseCode);
                // Connectivity is checked again at failure time, so a request that started online
                // but failed after the network went away is reported as -1 rather than -2.
                if (status == -10) {
                    apiException.statusNo = -5;
                } else if (NetworkChecker.isConnected()) {
                    apiException.statusNo = -2;
                } else {
                    apiException.statusNo = -1;
                }
            }
        };
        // The checks below read apiException and result straight after this call, which assumes
        // the callback has already run by the time request returns.
        HttpClient.getInstance().request(apiUrl, responseCallback, 0L, -1L, 36, 3, 1);
        if (apiException.hasFailed()) {
            throw apiException;
        }
        return (Boolean) result.get();
    }

    /**
     * 分页获取话题下的回答
     * @param loginEntry loginEntry
     * @param ps ps
     * @param lastAnswerId lastAnswerId
     * @return topics entry
     * @throws ApiException apiException
     */
    public static TBHTopicsEntry getTopicAnswers(final LoginEntry loginEntry, final int ps, String lastAnswerId) throws ApiException {
        final ApiException apiException = new ApiException();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            apiException.statusNo = -3;
            throw apiException;
        }
        if (!NetworkChecker.isConnected()) {
            apiException.statusNo = -1;
            throw apiException;
        }
        // A null lastAnswerId becomes empty so String.format writes lastAnswerId= instead of the
        // text null.
        if (lastAnswerId == null) {
            lastAnswerId = "";
        }
        final long currentTimeMillis = loginEntry.getServerTime();
        final String encodeXor = UrlBuilder.UrlCodec.encodeXor(currentTimeMillis, loginEntry.serverKey);
        final String encodeXorPair = UrlBuilder.UrlCodec.encodeXorPair(currentTimeMillis, loginEntry.pid, loginEntry.serverKey);
        final String preferredLanguage = LocaleUtils.getPreferredLanguage();
        // ps is written as decimal text, so a page size of 20 appears as ps=20.
        final String apiUrl = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/tbh/topic/%s/answers?ps=%s&lastAnswerId=%s&loc=%s&n=%s&c=%s", URLEncoder.encode(loginEntry.hid), String.valueOf(ps), lastAnswerId, URLEncoder.encode(preferredLanguage), encodeXor, encodeXorPair));
        if (DebugFlags.enabled)
        Logger.info("[TBH_J]  request url:" + apiUrl);
        // Unlike the boolean endpoints this holder is not seeded, so the cast on return yields
        // whatever an untouched holder holds when no 200 reply stored an entry.
        final ResultHolder result = new ResultHolder<TBHTopicsEntry>();
        final ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onResponse(final int status, final HttpResponse response) {
                // Same flow as activateTbh, but a 200 reply also produces a parsed TBHTopicsEntry
                // instead of a flag.
                if (status == 0) {
                    final String lines = ResponseDecoder.readLines(response.stream);
                    if (DebugFlags.enabled)
                    Logger.info("[TBH_J] :" + lines);
                    final JsonResponse jsonResponse = JsonResponse.parse(lines);
                    if (jsonResponse != null) {
                        apiException.responseCode = jsonResponse.header.responseCode;
                        if (jsonResponse.header.responseCode == 200) {
                            apiException.statusNo = 0;
                            if (DebugFlags.enabled)
                            Logger.info("[TBH_J]  request TBH answers success:" + response.responseMessage);
                            // Slot 2 of the parsed reply is cast to String and passed to
                            // parseTopicsEntry, which returns an entry object even when that JSON
                            // cannot be parsed.
                            final TBHTopicsEntry topicsEntry = parseTopicsEntry((String) jsonResponse.getResponse(2));
                            result.getAndSet(topicsEntry);
                            return;
                        }
                    }
                }
                onFailure(-2, response);
            }

            @Override
            public void onFailure(final int status, final HttpResponse response) {
                if (DebugFlags.enabled)
                Logger.info("[TBH_J]  request TBH answers failed:" + response.responseCode);
                if (status == -10) {
                    apiException.statusNo = -5;
                } else if (NetworkChecker.isConnected()) {
                    apiException.statusNo = -2;
                } else {
                    apiException.statusNo = -1;
                }
            }
        };
        // As in the other methods, the holder and exception are inspected immediately after the
        // request call.
        HttpClient.getInstance().request(apiUrl, responseCallback, 0L, -1L, 36, 3, 1);
        if (apiException.hasFailed()) {
            throw apiException;
        }
        return (TBHTopicsEntry) result.get();
    }

    /**
     * Builds a TBHTopicsEntry from the answers JSON; a JSONException is logged and the entry is
     * returned with whatever fields were filled before the error.
     */
    private static TBHTopicsEntry parseTopicsEntry(final String json) {
        TBHTopicsEntry topicsEntry = new TBHTopicsEntry();

        try {
            // 解析JSON字符串为JSONObject
            JSONObject rootObject = new JSONObject(json);

            // 提取基本字段
            topicsEntry.offset = rootObject.optInt("total");
            topicsEntry.total = rootObject.optInt("ps");

            // 解析answerResults数组
            JSONArray resultsArray = rootObject.optJSONArray("answerResults");
            // topics is assigned only for a non-empty array; when answerResults is missing or
            // empty it keeps the value TBHTopicsEntry starts with.
            if (resultsArray != null && resultsArray.length() > 0) {
                List<TBHTopicEntry> answerList = new ArrayList<>();

                // 遍历JSON数组元素
                for (int i = 0; i < resultsArray.length(); i++) {
                    JSONObject answerJson = resultsArray.optJSONObject(i);
                    // Elements that are not objects come back null from optJSONObject and are
                    // skipped, so an array of five items with one string among them yields four
                    // answers.
                    if (answerJson != null) {
                        // 解析JSON对象为TBHTopicEntry
                        TBHTopicEntry answerEntry = TBHTopicEntry.fromJson(answerJson);
                        // 添加到列表中
                        answerList.add(answerEntry);
                    }
                }

                // 设置解析后的回答列表到topicsEntry
                topicsEntry.topics = answerList;
            }

        } catch (JSONException e) {
            Logger.info("[TBH_J] parse answer topic failed " + e.getMessage());
        }
        return topicsEntry;
    }

    /**
     * 获取所有的备选话题
     * @param loginEntry login
     * @return topics
     * @throws ApiException apiException
     */
    public static JSONArray getTopics(final LoginEntry loginEntry) throws ApiException {
        // Returns the server's response array; a no_topic reply or header code 204 returns early
        // without filling bodyRet and without reaching onFailure.
        final ApiException apiException = new ApiException();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            apiException.statusNo = -3;
            throw apiException;
        }
        if (!NetworkChecker.isConnected()) {
            apiException.statusNo = -1;
            throw apiException;
        }
        final long currentTimeMillis = loginEntry.getServerTime();
        final String encodeXor = UrlBuilder.UrlCodec.encodeXor(currentTimeMillis, loginEntry.serverKey);
        final String encodeXorPair = UrlBuilder.UrlCodec.encodeXorPair(currentTimeMillis, loginEntry.pid, loginEntry.serverKey);
        final String preferredLanguage = LocaleUtils.getPreferredLanguage();
        final String apiUrl = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/tbh/topic/%s/topics?loc=%s&n=%s&c=%s", URLEncoder.encode(loginEntry.hid), URLEncoder.encode(preferredLanguage), encodeXor, encodeXorPair));
        if (DebugFlags.enabled)
        Logger.info("[TBH_J]  request url:" + apiUrl);
        // Not seeded, so the early-return cases below leave the value that an untouched holder
        // yields for the final cast.
        final ResultHolder bodyRet = new ResultHolder<JSONArray>();
        final ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onResponse(final int status, final HttpResponse response) {
                if (status == 0) {
                    final String lines = ResponseDecoder.readLines(response.stream);
                    if (DebugFlags.enabled)
                    Logger.info("[TBH_J] :" + lines);
                    final JsonResponse jsonResponse = JsonResponse.parse(lines);
                    if (jsonResponse != null) {
                        apiException.responseCode = jsonResponse.header.responseCode;
                        if (jsonResponse.header.responseCode == 200) {
                            apiException.statusNo = 0;
                            if (DebugFlags.enabled)
                            Logger.info("[TBH_J]  request TBH list success:" + response.responseMessage);
                            // 检查是否是"no_topic"情况
                            final Object content = jsonResponse.getResponse(2);
                            if ("no_topic".equals(content)) {
                                // 没有topic，直接返回
                                return;
                            }
                            try {
                                // The raw body is parsed again instead of using jsonResponse;
                                // optJSONArray stores null when the response key is missing or not
                                // an array.
                                final JSONObject jsonObject = new JSONObject(lines);
                                final JSONArray jsonArray = jsonObject.optJSONArray("response");
                                bodyRet.getAndSet(jsonArray);
                                return;
                            } catch (JSONException e) {
                                if (DebugFlags.enabled)
                                Logger.info("[TBH_J] parse answer topic failed " + e.getMessage());
                            }
                        } else if (jsonResponse.header.responseCode == 204) {
                            return;
                        }
                    }
                }
                onFailure(-2, response);
            }

            @Override
            public void onFailure(final int status, final HttpResponse response) {
                if (DebugFlags.enabled)
                Logger.info("[TBH_J]  request TBH list failed:" + response.responseCode);
                if (status == -10) {
                    apiException.statusNo = -5;
                } else if (NetworkChecker.isConnected()) {
                    apiException.statusNo = -2;
                } else {
                    apiException.statusNo = -1;
                }
            }
        };
        HttpClient.getInstance().request(apiUrl, responseCallback, 0L, -1L, 36, 3, 1);
        if (apiException.hasFailed()) {
            throw apiException;
        }
        return (JSONArray) bodyRet.get();
    }

    /**
     * 提交自己的TBH问题
     * @param loginEntry login
     * @param topicEntry topicEntry
     * @return 是否提交成功
     * @throws ApiException apiException
     */
    public static boolean submitTopic(final LoginEntry loginEntry, final TBHTopicEntry topicEntry) throws ApiException {
        final ApiException apiException = new ApiException();
        // The null check comes before the login check, so a null topic reports -25 even when the
        // user is logged out.
        if (topicEntry == null) {
            apiException.statusNo = -25;
            throw apiException;
        }
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            apiException.statusNo = -3;
            throw apiException;
        }
        if (!NetworkChecker.isConnected()) {
            apiException.statusNo = -1;
            throw apiException;
        }
        final long currentTimeMillis = loginEntry.getServerTime();
        final String encodeXor = UrlBuilder.UrlCodec.encodeXor(currentTimeMillis, loginEntry.serverKey);
        final String encodeXorPair = UrlBuilder.UrlCodec.encodeXorPair(currentTimeMillis, loginEntry.pid, loginEntry.serverKey);
        final String preferredLanguage = LocaleUtils.getPreferredLanguage();
        // topicId is formatted with %s without URL encoding, so it appears in the query exactly as
        // its text form.
        final String apiUrl = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/tbh/topic/%s/submit?topicId=%s&loc=%s&n=%s&c=%s", URLEncoder.encode(loginEntry.hid), topicEntry.topicId, URLEncoder.encode(preferredLanguage), encodeXor, encodeXorPair));
        if (DebugFlags.enabled)
        Logger.info("[TBH_J]  request url:" + apiUrl);
        // Seeded with false for the same unboxing reason as in activateTbh.
        final ResultHolder result = new ResultHolder<Boolean>();
        result.getAndSet(false);
        final ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onResponse(final int status, final HttpResponse response) {
                if (status == 0) {
                    final String lines = ResponseDecoder.readLines(response.stream);
                    if (DebugFlags.enabled)
                    Logger.info("[TBH_J] :" + lines);
                    final JsonResponse jsonResponse = JsonResponse.parse(lines);
                    if (jsonResponse != null) {
                        apiException.responseCode = jsonResponse.header.responseCode;
                        if (jsonResponse.header.responseCode == 200) {
                            apiException.statusNo = 0;
                            if (DebugFlags.enabled)
                            Logger.info("[TBH_J]  submit tbh success:" + response.responseMessage);
                            result.getAndSet(true);
                            return;
                        }
                    }
                }
                onFailure(-2, response);
            }

            @Override
            public void onFailure(final int status, final HttpResponse response) {
                if (DebugFlags.enabled)
                Logger.info("[TBH_J]  submit TBH failed:" + response.responseCode + " msg:" + response.responseMessage);
                if (status == -10) {
                    apiException.statusNo = -5;
                } else if (NetworkChecker.isConnected()) {
                    apiException.statusNo = -2;
                } else {
                    apiException.statusNo = -1;
                }
            }
        };
        // The body is built after the callback but before any request; an empty or null JSON
        // string aborts with -25 and nothing is sent.
        final String requestBody = TBHTopicEntry.toJsonString(topicEntry);
        if (TextUtils.isEmpty(requestBody)) {
            apiException.statusNo = -25;
            throw apiException;
        }
        if (DebugFlags.enabled)
        Logger.info("[TBH_J] requestBody:" + requestBody);
        // send carries the JSON body to the signed URL; the outcome is read immediately afterward,
        // as with request.
        HttpClient.getInstance().send(apiUrl, requestBody, responseCallback, 36, 3, 1);
        if (apiException.hasFailed()) {
            throw apiException;
        }
        return (Boolean) result.get();
    }

    /**
     * 举报提交的问题
     * @param loginEntry loginEntry
     * @param topicId topicId
     * @return 是否成功
     * @throws ApiException apiException
     */
    public static boolean reportContributor(final LoginEntry loginEntry, final String topicId) throws ApiException {
        final ApiException apiException = new ApiException();
        // TextUtils.isEmpty rejects both null and an empty topicId with -25 before any login or
        // network check.
        if (TextUtils.isEmpty(topicId)) {
            apiException.statusNo = -25;
            throw apiException;
        }
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            apiException.statusNo = -3;
            throw apiException;
        }
        if (!NetworkChecker.isConnected()) {
            apiException.statusNo = -1;
            throw apiException;
        }
        final long currentTimeMillis = loginEntry.getServerTime();
        final String encodeXor = UrlBuilder.UrlCodec.encodeXor(currentTimeMillis, loginEntry.serverKey);
        final String encodeXorPair = UrlBuilder.UrlCodec.encodeXorPair(currentTimeMillis, loginEntry.pid, loginEntry.serverKey);
        final String preferredLanguage = LocaleUtils.getPreferredLanguage();
        // The reported topic id goes only in the body, not in this URL.
        final String apiUrl = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/tbh/report/%s/contributor?loc=%s&n=%s&c=%s", URLEncoder.encode(loginEntry.hid), URLEncoder.encode(preferredLanguage), encodeXor, encodeXorPair));
        if (DebugFlags.enabled)
        Logger.info("[TBH_J]  request url:" + apiUrl);
        final ResultHolder result = new ResultHolder<Boolean>();
        result.getAndSet(false);
        final ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onResponse(final int status, final HttpResponse response) {
                if (status == 0) {
                    final String lines = ResponseDecoder.readLines(response.stream);
                    if (DebugFlags.enabled)
                    Logger.info("[TBH_J] :" + lines);
                    final JsonResponse jsonResponse = JsonResponse.parse(lines);
                    if (jsonResponse != null) {
                        apiException.responseCode = jsonResponse.header.responseCode;
                        if (jsonResponse.header.responseCode == 200) {
                            apiException.statusNo = 0;
                            if (DebugFlags.enabled)
                            Logger.info("[TBH_J]  contributor topic success:" + response.responseMessage);
                            result.getAndSet(true);
                            return;
                        }
                    }
                }
                onFailure(-2, response);
            }

            @Override
            public void onFailure(final int status, final HttpResponse response) {
                if (DebugFlags.enabled)
                Logger.info("[TBH_J]  contributor topic failed:" + response.responseCode);
                if (status == -10) {
                    apiException.statusNo = -5;
                } else if (NetworkChecker.isConnected()) {
                    apiException.statusNo = -2;
                } else {
                    apiException.statusNo = -1;
                }
            }
        };
        // The topic id is wrapped as {"title": id}, so an id of 42 gives the body {"title":"42"}.
        final String requestBody = buildContributorBody(topicId);
        if (DebugFlags.enabled)
        Logger.info("[TBH_J] requestBody:" + requestBody);
        HttpClient.getInstance().send(apiUrl, requestBody, responseCallback, 36, 3, 1);
        if (apiException.hasFailed()) {
            throw apiException;
        }
        return (Boolean) result.get();
    }

    /**
     * Whatever happens in put, a JSON string is returned; if put fails, the catch only logs and
     * the result is the empty object {}.
     */
    private static String buildContributorBody(final String topicId) {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", topicId);
        } catch (JSONException exception) {
            if (DebugFlags.enabled)
            Logger.info("[TBH_J] parseContributorBody failed error:" + exception.getMessage());
        }
        return jsonObject.toString();
    }

    /**
     * 详询某个问题的所有选项答案
     * @param loginEntry loginEntry
     * @param topicId topicId
     * @param hids hids
     * @return options
     * @throws ApiException apiException
     */
    public static JSONArray getTopicOptions(final LoginEntry loginEntry, final String topicId, final String hids) throws ApiException {
        // Looks up the options for one topic; topicId travels in the query while hids is sent in
        // the JSON body.
        final ApiException apiException = new ApiException();
        if (TextUtils.isEmpty(topicId)) {
            apiException.statusNo = -25;
            throw apiException;
        }
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            apiException.statusNo = -3;
            throw apiException;
        }
        if (!NetworkChecker.isConnected()) {
            apiException.statusNo = -1;
            throw apiException;
        }
        final long currentTimeMillis = loginEntry.getServerTime();
        final String encodeXor = UrlBuilder.UrlCodec.encodeXor(currentTimeMillis, loginEntry.serverKey);
        final String encodeXorPair = UrlBuilder.UrlCodec.encodeXorPair(currentTimeMillis, loginEntry.pid, loginEntry.serverKey);
        final String preferredLanguage = LocaleUtils.getPreferredLanguage();
        final String apiUrl = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/tbh/topic/%s/options?topicId=%s&loc=%s&n=%s&c=%s", URLEncoder.encode(loginEntry.hid), topicId, URLEncoder.encode(preferredLanguage), encodeXor, encodeXorPair));
        if (DebugFlags.enabled)
        Logger.info("[TBH_J]  request url:" + apiUrl);
        final ResultHolder result = new ResultHolder<JSONArray>();
        final ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onResponse(final int status, final HttpResponse response) {
                if (status == 0) {
                    final String lines = ResponseDecoder.readLines(response.stream);
                    if (DebugFlags.enabled)
                    Logger.info("[TBH_J] :" + lines);
                    final JsonResponse jsonResponse = JsonResponse.parse(lines);
                    if (jsonResponse != null) {
                        apiException.responseCode = jsonResponse.header.responseCode;
                        if (jsonResponse.header.responseCode == 200) {
                            apiException.statusNo = 0;
                            if (DebugFlags.enabled)
                            Logger.info("[TBH_J]  request options success:" + response.responseMessage);
                            // Slot 5 of the parsed reply is cast to JSONArray and stored as the
                            // result.
                            final JSONArray options = (JSONArray) jsonResponse.getResponse(5);
                            result.getAndSet(options);
                            return;
                        }
                    }
                }
                onFailure(-2, response);
            }

            @Override
            public void onFailure(final int status, final HttpResponse response) {
                if (DebugFlags.enabled)
                Logger.info("[TBH_J]  request options failed:" + response.responseCode);
                if (status == -10) {
                    apiException.statusNo = -5;
                } else if (NetworkChecker.isConnected()) {
                    apiException.statusNo = -2;
                } else {
                    apiException.statusNo = -1;
                }
            }
        };
        // hids is passed through without a null or empty check, unlike topicId above.
        final String requestBody = buildOptionsBody(hids);
        if (DebugFlags.enabled)
        Logger.info("[TBH_J] requestBody:" + requestBody);
        HttpClient.getInstance().send(apiUrl, requestBody, responseCallback, 36, 3, 1);
        if (apiException.hasFailed()) {
            throw apiException;
        }
        return (JSONArray) result.get();
    }

    /**
     * org.json drops a key whose value is null, so a null hids gives the body {}; a value such as
     * a,b gives {"hids":"a,b"}.
     */
    private static String buildOptionsBody(final String hids) {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("hids", hids);
        } catch (JSONException exception) {
            if (DebugFlags.enabled)
            Logger.info("[TBH_J] parseOptionsString failed error:" + exception.getMessage());
        }
        return jsonObject.toString();
    }
}
