/*
 * Static client for wallet, envelope, invite, check-in, treasure-box, mail and password endpoints,
 * plus small parsers that copy reply JSON into public fields. Most public methods first throw
 * ApiException for a missing login (-3), no connectivity (-1) or bad arguments (-25). They then
 * build a URL through buildSignedUrl or buildSignedUrlWithDevice and hand DownloadManager a
 * ResponseCallback. That callback parses a JsonResponse, puts the parsed value into a
 * ResultHolder, and writes statusNo, responseCode and detail text into the same ApiException. Once
 * the request call returns, the method throws that exception if hasFailed reports failure, and
 * otherwise returns the held value.
 */
package ai.evroza.videochat;

import android.os.Build;
import android.text.TextUtils;

import com.dalveno.library.entry.CoinTrendListEntry;
import com.dalveno.library.entry.GasHistoryListEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.RechargeListEntry;
import com.dalveno.library.entry.RedPackageCoinSummaryListEntry;
import com.dalveno.library.entry.RedpackageListEntry;
import com.dalveno.library.entry.TreasureBoxEntranceEntry;
import com.dalveno.library.entry.WalletBalanceEntry;
import com.dalveno.library.entry.WalletCoinAddressEntry;
import com.dalveno.library.entry.WalletCoinsEntry;
import com.dalveno.library.entry.WalletRechargeDetailEntry;
import com.dalveno.library.entry.WalletSupportCurrencyEntry;
import com.dalveno.library.entry.WalletSymbolConfigEntry;
import com.dalveno.library.entry.WalletTransactionDetailEntry;
import com.dalveno.library.entry.WalletWithdrawEntry;
import com.dalveno.library.entry.YeeWalletAuthEntry;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YeeWalletApi {

    /**
     * Result type of applyRedPacket. currencies starts as an empty ArrayList, so a reply without a
     * currency array still gives an empty list that can be looped over without a null check. faq,
     * by contrast, stays null unless the reply carries a general object, so callers must check it
     * before use.
     */
    public static class CurrencyList {
        public String faq;
        public List<CoinInfo> currencies = new ArrayList<>(8);

        /**
         * Returns null only for a null input. Each array element goes through CoinInfo.fromJson,
         * and optJSONObject gives null for elements that are JSON null or not objects, so those
         * elements are dropped. Example:
         * {"general":{"faq":"f"},"currency":[{"symbol":"A"},null,3]} yields faq "f" and a single
         * CoinInfo, because the null and the number both map to null and are skipped.
         */
        public static CurrencyList fromJson(JSONObject obj) {
            if (obj == null)
                return null;
            CurrencyList currencyList = new CurrencyList();
            JSONObject generalJson = obj.optJSONObject("general");
            if (generalJson != null) {
                currencyList.faq = generalJson.optString("faq");
            }
            JSONArray currencySet = obj.optJSONArray("currency");
            if (currencySet != null && currencySet.length() > 0) {
                for (int i = 0; i < currencySet.length(); i++) {
                    JSONObject coinInfoJson = currencySet.optJSONObject(i);
                    CoinInfo coinInfo = CoinInfo.fromJson(coinInfoJson);
                    if (coinInfo != null) {
                        currencyList.currencies.add(coinInfo);
                    }
                }
            }
            return currencyList;
        }
    }

    /**
     * One coin of the envelope currency list. The amount limits, balance and fee rate stay as the
     * strings the server sent, with no numeric parsing here. minUnit and the per-day and slice
     * counters are read as numbers and become 0 when their keys are missing.
     */
    public static class CoinInfo {
        public String name;
        public String symbol;
        public String icon;
        public long minUnit;
        public String balance;
        public String minAmountPerEnvelope;
        public String maxAmountPerEnvelope;
        public int maxRedEnvelopePerDay;
        public int leftRedEnvelopePerDay;
        public int maxSliceCount;
        public String feeRate;
        public String feeDescLink;

        /**
         * All reads use opt getters, so a missing key never throws: strings become empty and
         * numbers become 0. The fee rate is looked up under a key equal to this coin's own symbol,
         * which is why symbol must be read before feeRate. Example: symbol "A" with
         * {"feeRate":{"desc_link":"L","rate":{"A":"0.01","B":"0.02"}}} gives feeDescLink "L" and
         * feeRate "0.01".
         */
        public static CoinInfo fromJson(JSONObject obj) {
            if (obj == null)
                return null;
            CoinInfo coinInfo = new CoinInfo();
            coinInfo.name = obj.optString("name");
            coinInfo.symbol = obj.optString("symbol");
            coinInfo.icon = obj.optString("icon");
            coinInfo.minUnit = obj.optLong("minUnit");
            coinInfo.balance = obj.optString("balance");
            coinInfo.minAmountPerEnvelope = obj.optString("minAmountPerEnvelope");
            coinInfo.maxAmountPerEnvelope = obj.optString("maxAmountPerEnvelope");
            coinInfo.maxRedEnvelopePerDay = obj.optInt("maxRedEnvelopePerDay");
            coinInfo.leftRedEnvelopePerDay = obj.optInt("leftRedEnvelopePerDay");
            coinInfo.maxSliceCount = obj.optInt("maxSliceCount");
            JSONObject feerateObj = obj.optJSONObject("feeRate");
            // Without a feeRate object, feeDescLink and feeRate both stay null. With a feeRate
            // object that lacks desc_link, feeDescLink becomes an empty string instead, so callers
            // must test for both null and empty.
            coinInfo.feeDescLink = feerateObj == null ? null : feerateObj.optString("desc_link");
            JSONObject fee = feerateObj == null ? null : feerateObj.optJSONObject("rate");
            if (fee != null) {
                // A rate map without this symbol's key yields an empty string, not null. feeRate
                // is null only when the rate map itself is missing.
                coinInfo.feeRate = fee.optString(coinInfo.symbol);
            }
            return coinInfo;
        }
    }

    /**
     * Flat reply of createRedPacket. Every field is a string, empty when its key is absent, and
     * fromJson returns null only for a null input.
     */
    public static class RedPacketToken {
        public String token;
        public String currency;
        public String amount;
        public String message;

        public static RedPacketToken fromJson(JSONObject obj) {
            if (obj == null)
                return null;
            RedPacketToken token = new RedPacketToken();
            token.token = obj.optString("token");
            token.currency = obj.optString("currency");
            token.amount = obj.optString("amount");
            token.message = obj.optString("message");
            return token;
        }
    }

    /**
     * Envelope detail shared by grabRedPacket and getRedPacketDetail. The header fields come from
     * the nested redEnvelope object, while the share list comes from the top-level slices array. A
     * reply can therefore fill either part without the other.
     */
    public static class RedPacket {
        public String currency;
        public String amount;
        public String message;
        public int count;
        public String state;
        public String type;
        public long finishTime;
        public String fromHid;
        public List<RedPacketSlice> slices = new ArrayList<>();

        /**
         * The header and the slices are parsed independently. Without redEnvelope, the string
         * fields stay null and count and finishTime stay 0; without slices, the list stays empty.
         * Example: {"slices":[{"hid":"h","amount":"1","bestLuck":true}]} gives a null currency,
         * count 0 and one slice with bestLuck true and time 0.
         */
        public static RedPacket fromJson(JSONObject obj) {
            if (obj == null)
                return null;
            RedPacket info = new RedPacket();
            JSONObject redPacketObj = obj.optJSONObject("redEnvelope");
            if (redPacketObj != null) {
                info.currency = redPacketObj.optString("currency");
                info.amount = redPacketObj.optString("amount");
                info.message = redPacketObj.optString("message");
                info.count = redPacketObj.optInt("count");
                info.state = redPacketObj.optString("state");
                info.type = redPacketObj.optString("type");
                info.finishTime = redPacketObj.optLong("finishTime");
                info.fromHid = redPacketObj.optString("fromHid");
            }
            JSONArray array = obj.optJSONArray("slices");
            if (array != null && array.length() > 0) {
                // jsonObject and slice are declared outside the loop, but a new RedPacketSlice is
                // created on each pass, so every list entry is a separate object.
                JSONObject jsonObject;
                RedPacketSlice slice;
                for (int i = 0; i < array.length(); i++) {
                    jsonObject = array.optJSONObject(i);
                    // Null or non-object elements are skipped, so slices can end up with fewer
                    // entries than the array length.
                    if (jsonObject == null)
                        continue;
                    slice = new RedPacketSlice();
                    slice.hid = jsonObject.optString("hid");
                    slice.amount = jsonObject.optString("amount");
                    slice.time = jsonObject.optLong("time");
                    slice.bestLuck = jsonObject.optBoolean("bestLuck");
                    slice.currency = jsonObject.optString("currency");
                    info.slices.add(slice);
                }
            }
            return info;
        }
    }

    /**
     * One share of an envelope, filled only by RedPacket.fromJson. bestLuck is false and time is 0
     * when those keys are missing, and the strings are empty.
     */
    public static class RedPacketSlice {
        public String hid;
        public String currency;
        public String amount;
        public long time;
        public boolean bestLuck;
    }

    /**
     * Wraps the single state string of getRedPacketState's reply. An absent key gives an empty
     * string, and a null input gives a null object.
     */
    public static class RedPacketState {
        public String state;

        public static RedPacketState fromJson(JSONObject obj) {
            if (obj == null)
                return null;
            RedPacketState redPacketState = new RedPacketState();
            redPacketState.state = obj.optString("state");
            return redPacketState;
        }
    }

    /**
     * Filled by parseNotification rather than by a fromJson of its own. date is read as a long,
     * and the three texts come from desc, reason_desc and reason_link.
     */
    public static class WalletNotification {
        public long date;
        public String reasonDesc;
        public String reasonLink;
        public String desc;
    }

    /**
     * Reply of sendTransferMessage, parsed field by field like RedPacketToken but with remarks in
     * place of message.
     */
    public static class TransferMessage {
        public String token;
        public String currency;
        public String amount;
        public String remarks;

        public static TransferMessage fromJson(JSONObject obj) {
            if (obj == null)
                return null;
            TransferMessage t = new TransferMessage();
            t.token = obj.optString("token");
            t.currency = obj.optString("currency");
            t.amount = obj.optString("amount");
            t.remarks = obj.optString("remarks");
            return t;
        }
    }

    /**
     * Three public strings with no parser in this class; whoever creates an instance fills the
     * fields.
     */
    public static class PendingRecord {
        public String url;
        public String label;
        public String text;
    }

    /**
     * Per-currency transfer limits, fee rate and balance read by getRateBalance. once, onceDown,
     * day and month keep the server's strings as they are. currency records which entry of the
     * keyed maps was picked.
     */
    public static class RateInfo {
        public String onceDown;
        public String once;
        public String day;
        public String month;
        /**
         * Starts at "0", so a reply without a balance object still leaves a numeric string.
         * fromJsonWithCurrency uses the same "0" as its fallback when the currency key is missing.
         */
        public String balance = "0";
        public String rateDescLink;
        public String rate;
        public String currency;

        /**
         * The caller's currency is the key into both the nested rate map and the balance map.
         * Example: currency "A" with
         * {"rate":{"desc_link":"L","rate":{"A":"0.5"}},"balance":{"B":"3"}} gives rateDescLink
         * "L", rate "0.5" and balance "0", because the balance map has no A key and optString
         * falls back to "0".
         */
        public static RateInfo fromJsonWithCurrency(JSONObject obj, String currency) {
            if (obj == null)
                return null;
            try {
                RateInfo rateInfo = new RateInfo();
                rateInfo.onceDown = obj.optString("once_down");
                rateInfo.once = obj.optString("once");
                rateInfo.day = obj.optString("day");
                rateInfo.month = obj.optString("month");
                // rate is nested twice: the outer object carries desc_link, and an inner rate map
                // holds one value per currency key.
                JSONObject rateJs_ = obj.optJSONObject("rate");
                if (rateJs_ != null) {
                    rateInfo.rateDescLink = rateJs_.optString("desc_link");
                    JSONObject rate_ = rateJs_.optJSONObject("rate");
                    if (rate_ != null) {
                        rateInfo.rate = rate_.optString(currency);
                    }
                }
                JSONObject balance_ = obj.optJSONObject("balance");
                if (balance_ != null) {
                    rateInfo.balance = balance_.optString(currency, "0");
                }
                rateInfo.currency = currency;
                return rateInfo;
            } catch (Exception ignore) {
            }
            // Reached only if something in the try block threw. getRateBalance then stores
            // nothing, because it checks the result for null.
            return null;
        }
    }

    /**
     * String values for the graphsType query parameter of getCoinTrendLine, which substitutes
     * weekUnit when it receives an empty or null type.
     */
    public static class Period {
        public static String dayUnit = "day";
        public static String weekUnit = "week";
        public static String monthUnit = "month";
        public static String yearUnit = "year";
    }

    /**
     * Flat reply of signupGrabRedPacket. time is a long that is 0 when missing, and the other
     * fields are empty strings when missing.
     */
    public static class RedPacketRecord {
        public String currency;
        public String fromHid;
        public String amount;
        public String state;
        public String type;
        public long time;

        public static RedPacketRecord fromJson(JSONObject obj) {
            if (obj == null) {
                return null;
            }
            RedPacketRecord record = new RedPacketRecord();
            record.currency = obj.optString("currency");
            record.fromHid = obj.optString("fromHid");
            record.amount = obj.optString("amount");
            record.state = obj.optString("state");
            record.type = obj.optString("type");
            record.time = obj.optLong("time");
            return record;
        }
    }

    /**
     * Reply of checkIn and getCheckInInfo: a count and left pair, a checked-in flag and, through
     * the nested object, one envelope's details.
     */
    public static class CheckInInfo {
        public int count;
        public int left;
        public boolean checkedIn;
        public String fromHid;
        public String state;
        public String currency;
        public String amount;

        /**
         * count and left default to 0 and checkedIn to false. The JSON key for the flag is the
         * all-lowercase checkedin, so a camel-case key would not be read.
         */
        public static CheckInInfo fromJson(JSONObject obj) {
            if (obj == null) {
                return null;
            }
            CheckInInfo checkInInfo = new CheckInInfo();
            checkInInfo.count = obj.optInt("count");
            checkInInfo.left = obj.optInt("left");
            checkInInfo.checkedIn = obj.optBoolean("checkedin");
            // fromHid, state, currency and amount come from the nested redpacket object and stay
            // null when it is absent.
            JSONObject redPacket = obj.optJSONObject("redpacket");
            if (redPacket != null) {
                checkInInfo.fromHid = redPacket.optString("fromHid");
                checkInInfo.state = redPacket.optString("state");
                checkInInfo.currency = redPacket.optString("currency");
                checkInInfo.amount = redPacket.optString("amount");
            }
            return checkInInfo;
        }
    }

    /**
     * Combines three sibling objects of getOrderInfo's reply: order (id, state, amount, symbol,
     * payToVuid, payToHid), item (id, groupId, subject, body) and payToInfo (nickname and
     * longname).
     */
    public static class OrderInfo {
        public String orderId;
        public String state;
        public String amount;
        public String symbol;
        public long payToVuid;
        public String payToHid;
        public String itemId;
        public String groupId;
        public String subject;
        public String body;
        public String nickname;
        public String longName;

        /**
         * There is no null check on jsonObj, so it must receive a non-null object; getOrderInfo
         * calls it only after checking. Each of order, item and payToInfo is optional, and a
         * missing one leaves its fields null or 0. Example:
         * {"order":{"orderid":"7","payToVuid":9}} gives orderId "7", payToVuid 9, state "" and
         * subject null.
         */
        public static OrderInfo fromJson(JSONObject jsonObj) {
            OrderInfo info = new OrderInfo();
            JSONObject order = jsonObj.optJSONObject("order");
            if (order != null) {
                info.orderId = order.optString("orderid");
                info.state = order.optString("state");
                info.amount = order.optString("amount");
                info.symbol = order.optString("symbol");
                info.payToVuid = order.optLong("payToVuid");
                // payToHid passes through PhoneNumberHelper.formatHid before it is stored, so the
                // field holds the formatted form rather than the raw string from the reply.
                info.payToHid = PhoneNumberHelper.formatHid(order.optString("payToHid"));
            }
            JSONObject item = jsonObj.optJSONObject("item");
            if (item != null) {
                info.itemId = item.optString("id");
                info.groupId = item.optString("groupId");
                info.subject = item.optString("subject");
                info.body = item.optString("body");
            }
            JSONObject payToInfo = jsonObj.optJSONObject("payToInfo");
            if (payToInfo != null) {
                info.nickname = payToInfo.optString("nickname");
                info.longName = payToInfo.optString("longname");
            }
            return info;
        }

        /**
         * Includes only orderId, state, amount, symbol and nickname, and null fields print as
         * null. Example: orderId "7", state "paid" and the rest null give OrderInfo [orderId=7
         * state=paid amount=null symbol=null nickname=null].
         */
        @Override
        public String toString() {
            StringBuilder sbuild = new StringBuilder();
            sbuild.append("OrderInfo [orderId=").append(orderId).append(" state=").append(state).append(" amount=").append(amount).append(" symbol=").append(symbol).append(" nickname=").append(nickname).append("]");
            return sbuild.toString();
        }
    }

    /**
     * Gratuity settings for one symbol, read by getGratuityConf. The balance and the day and month
     * limits are parsed into BigInteger, while feeRate is a double and the remaining fields are
     * strings.
     */
    public static class CoinConfig {
        public String symbol;
        public String symbolName;
        public String symbolIcon;
        /**
         * 18 is the default both when the object is created and when fromJson finds no decimal
         * key.
         */
        public int decimal = 18;
        public BigInteger balance;
        public BigInteger maxAmountPerDay;
        public BigInteger leftAmountPerDay;
        public BigInteger maxAmountPerMonth;
        public BigInteger leftAmountPerMonth;
        public String feeDescLink;
        public double feeRate;
        public String faq;

        /**
         * Each of the five amount strings is converted only when it is non-empty, so a missing key
         * leaves its BigInteger null rather than zero. new BigInteger accepts only an optional
         * sign followed by digits, so a value like "1.5" or "1e3" throws NumberFormatException,
         * which this method does not catch. Example: "balance":"1000000" gives a BigInteger of
         * 1000000.
         */
        public static CoinConfig fromJson(JSONObject json) {
            if (json == null)
                return null;
            CoinConfig out = new CoinConfig();
            out.symbol = json.optString("symbol");
            out.symbolName = json.optString("symbol_name");
            out.symbolIcon = json.optString("symbol_icon");
            out.decimal = json.optInt("decimal", 18);
            // optBalance is reused as scratch space for the balance and for each of the four day
            // and month limits in turn.
            String optBalance = json.optString("balance");
            if (!TextUtils.isEmpty(optBalance)) {
                out.balance = new BigInteger(optBalance);
            }
            optBalance = json.optString("max_amount_per_day");
            if (!TextUtils.isEmpty(optBalance)) {
                out.maxAmountPerDay = new BigInteger(optBalance);
            }
            optBalance = json.optString("left_amount_per_day");
            if (!TextUtils.isEmpty(optBalance)) {
                out.leftAmountPerDay = new BigInteger(optBalance);
            }
            optBalance = json.optString("max_amount_per_month");
            if (!TextUtils.isEmpty(optBalance)) {
                out.maxAmountPerMonth = new BigInteger(optBalance);
            }
            optBalance = json.optString("left_amount_per_month");
            if (!TextUtils.isEmpty(optBalance)) {
                out.leftAmountPerMonth = new BigInteger(optBalance);
            }
            out.faq = json.optString("faq");
            JSONObject feeObj = json.optJSONObject("fee_rate");
            if (feeObj != null) {
                out.feeDescLink = feeObj.optString("desc_link");
                // rate falls back to 0.0 when it is missing or not numeric, and feeRate stays at
                // 0.0 when there is no fee_rate object at all.
                out.feeRate = feeObj.optDouble("rate", 0.0);
            }
            return out;
        }
    }

    /**
     * Two strings from getAlipayAuthData's reply object; both are empty when absent, and fromJson
     * returns null only for a null input.
     */
    public static class AlipayAuthData {
        public String param;
        public String appId;

        public static AlipayAuthData fromJson(JSONObject json) {
            if (json == null)
                return null;
            AlipayAuthData out = new AlipayAuthData();
            out.param = json.optString("param");
            out.appId = json.optString("appId");
            return out;
        }
    }

    /**
     * Reply of getTreasureBoxInfo and openTreasureBox: price, amount, unit and currency strings, a
     * bonus flag and an optional auth block.
     */
    public static class TreasureBoxInfo {
        public String unit;
        public String price;
        public String amount;
        public String currency;
        /**
         * -1 means no auth level was read. fromJson overwrites it only from auth.level, and that
         * read also falls back to -1.
         */
        public int authLevel = -1;
        public boolean bonus;
        public String authAction;
        public String authType;

        /**
         * bonus is false when missing. authAction and authType stay null without an auth object,
         * but become empty strings when auth exists without those keys.
         */
        public static TreasureBoxInfo fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            TreasureBoxInfo out = new TreasureBoxInfo();
            out.unit = json.optString("unit");
            out.price = json.optString("price");
            out.amount = json.optString("amount");
            out.currency = json.optString("currency");
            out.bonus = json.optBoolean("bonus", false);
            JSONObject authJson = json.optJSONObject("auth");
            if (authJson != null) {
                out.authLevel = authJson.optInt("level", -1);
                out.authAction = authJson.optString("action");
                out.authType = authJson.optString("type");
            }
            return out;
        }
    }

    /**
     * Relative path for order creation under the _inner prefix, without any host or query part.
     */
    private static String orderCreatePath = "/wallet/_inner/order/create";
    /**
     * Ten %s slots filled in this order: user, bacc_orderid, symbol, amount, bizFee, subject,
     * body, specifiedbuyer, to, nonce. Values are substituted as given, so any value that needs
     * escaping must be URL-encoded before formatting.
     */
    private static String orderCreateBodyFormat = "user=%s&bacc_orderid=%s&symbol=%s&amount=%s&bizFee=%s&subject=%s&body=%s&specifiedbuyer=%s&to=%s&nonce=%s";


    /**
     * Sends text to FileLogger with the [YEE_WALLET] prefix, but only while DebugFlags.debug is
     * true. The many callers below rely on this guard instead of checking the flag themselves.
     */
    private static void logWallet(String text) {
        if (DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] " + text);
        }
    }

    /**
     * Posts aType and switch to the wallet init endpoint and returns a YeeWalletAuthEntry built
     * from the reply object. Unlike most methods here, every non-success outcome inside
     * onComplete, including a non-zero statusCode, is funnelled into onError, so failures always
     * end with a statusNo set.
     */
    public static YeeWalletAuthEntry initYeeWalletAuth(final LoginEntry loginEntry, final String atype, final boolean defaultOpen) {
        // One ApiException per call. The anonymous callback below captures it, so it must be
        // created before the callback and never reassigned.
        ApiException exception = new ApiException();

        // Login is checked before the network, so an offline, logged-out user gets statusNo -3
        // rather than -1.
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        // The hid is URL-encoded because it becomes a path segment. The one-argument
        // URLEncoder.encode uses the platform default charset.
        String path = String.format(Locale.ENGLISH, "/wallet/open/%s/init",
                URLEncoder.encode(loginEntry.hid));
        // buildSignedUrl joins the push host with this path and appends n, c and the device
        // values. It returns an empty string if the path, the host or the join is empty.
        String requestUrl = buildSignedUrl(path, loginEntry);
        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] request url:" + requestUrl);
        }

        // No preset value is stored here, unlike the Boolean methods below that seed ret with
        // false. When nothing is parsed, the method returns whatever the ResultHolder holds before
        // any set.
        final ResultHolder<YeeWalletAuthEntry> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                // 0 is the only statusCode treated as a delivered reply. Any other value skips
                // parsing and goes to onError(-2) at the end of this method.
                if(statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if(DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }
                    JsonResponse jsonResp = JsonResponse.parse(responseJson);

                    if(jsonResp != null){
                        // responseCode is taken from the header before the code is tested, so even
                        // a failed reply records the server's code, until onError overwrites it.
                        exception.responseCode = jsonResp.header.code;
                        // Only a header code of 200 with a non-null object slot stores a result
                        // and returns early. Any other header code, a null object slot or a null
                        // JsonResponse falls through to onError(-2).
                        if(jsonResp.header.code == 200){
                            exception.statusNo = 0;
                            if(DebugFlags.debug){
                                FileLogger.info("[YEE_WALLET] initAuthenticator success:" + request.responseCode + " message:" + request.responseMessage);
                            }

                            // Slot 1 of the response is used as the object payload throughout this
                            // class. The cast means that anything other than a JSONObject or null
                            // in that slot throws ClassCastException inside the callback.
                            JSONObject jsonObj = (JSONObject) jsonResp.getResponse(1);
                            if (jsonObj != null) {
                                YeeWalletAuthEntry accessEntry = new YeeWalletAuthEntry();
                                accessEntry.id = jsonObj.optInt("id");
                                accessEntry.token = jsonObj.optString("authKey");
                                accessEntry.authType = jsonObj.optString("authType");
                                // isExistWallet and isWalletOpen are integer flags where only 1
                                // maps to true, so 0, 2 or a missing key gives false. walletSwitch
                                // is read with optBoolean instead, which also accepts the strings
                                // true and false.
                                accessEntry.existWallet = jsonObj.optInt("isExistWallet") == 1;
                                accessEntry.authStatus = jsonObj.optString("authStatus");
                                accessEntry.enabled = jsonObj.optBoolean("walletSwitch");
                                accessEntry.email = jsonObj.optString("email");
                                accessEntry.verifyType = jsonObj.optString("searchPasswordType");
                                accessEntry.authorized = jsonObj.optInt("isWalletOpen") == 1;
                                ret.getAndSet(accessEntry);
                                return;
                            }
                        }
                    }
                }
                // Sends parse and server failures through the same mapping as transport failures.
                // Because -2 is not -10, statusNo ends as -2 while connected or -1 while offline.
                // responseCode is also overwritten with the transport's responseCode, replacing
                // the header code set above.
                onError(-2, request);
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if(DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] initAuthenticator failed:" + request.responseCode);
                }
                exception.responseCode = request.responseCode;
                // The download layer's -10 maps to statusNo -5. Every other failure code is split
                // only by current connectivity: -2 if NetworkMonitor reports a connection, -1
                // otherwise. The same mapping recurs in most callbacks below.
                if (statusCode == -10) {
                    exception.statusNo = -5;
                }else{
                    if(NetworkMonitor.isConnected()){
                        exception.statusNo = -2;
                    }else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        // atype is inserted as given, so it must not contain & or =. defaultOpen becomes the
        // literal text true or false.
        String requestBody = String.format(Locale.ENGLISH,"aType=%s&switch=%s",atype,defaultOpen?"true":"false");
        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] requestBody:" + requestBody);
        }
        // exception and ret are read immediately after this call returns, so the method depends on
        // the callback having finished by then. A callback that ran later would write into objects
        // the method no longer reads.
        DownloadManager.getInstance().requestWithBody(requestUrl, requestBody, respCallback, 36, 3, 1);
        // Throws the very instance the callback filled, so the caller sees the statusNo,
        // responseCode and detail message written there.
        if(exception.hasFailed()) {
            throw exception;
        }
        return ret.get();


    }

    /**
     * Posts currency to the mecoin endpoint and returns the coin list from the reply's array slot.
     * An empty or null currency throws -25 before login or network are checked.
     */
    public static WalletCoinsEntry fetchCoinAssets(final LoginEntry loginEntry, final String currency) {
        ApiException exception = new ApiException();

        if (TextUtils.isEmpty(currency)) {
            exception.statusNo = -25;
            throw exception;
        }
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        // The path already holds ?dver=2, so buildSignedUrlWithDevice appends & rather than a
        // second ?. The result looks like .../mecoin?dver=2&n=...&c=....
        String path = String.format(Locale.ENGLISH, "/wallet/coin/%s/mecoin?dver=2",
                URLEncoder.encode(loginEntry.hid));
        String requestUrl = buildSignedUrl(path, loginEntry);
        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] request url:" + requestUrl);
        }

        final ResultHolder<WalletCoinsEntry> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                // A statusCode other than 0 does nothing here, leaving exception and ret
                // untouched. Only onError assigns failure codes for transport problems in this
                // method.
                if(statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if(DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }
                    JsonResponse jsonResp = JsonResponse.parse(responseJson);

                    if(jsonResp != null){
                        exception.responseCode = jsonResp.header.code;
                        if(jsonResp.header.code == 200){
                            exception.statusNo = 0;
                            if(DebugFlags.debug){
                                FileLogger.info("[YEE_WALLET] requestCoinAssetsList success:" + request.responseCode);
                            }
                            // Slot 5 is cast to JSONArray and turned into a WalletCoinsEntry. A
                            // null entry is simply not stored.
                            WalletCoinsEntry assetsEntry = WalletCoinsEntry.fromJsonArray((JSONArray) jsonResp.getResponse(5));
                            if (assetsEntry != null) {
                                ret.getAndSet(assetsEntry);
                            }
                        }
                        // Runs for every parsed reply, 200 included. On success a non-empty
                        // message from the String slot therefore still becomes the detail message,
                        // and responseCode is set again to the header code.
                        applyResponseStatus(jsonResp, exception);
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if(DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] requestCoinAssetsList failed:" + request.responseCode + " responseMsg:" + request.responseMessage);
                }
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                }else{
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        // currency is appended without URL encoding, so a value containing & would add extra form
        // fields to the body.
        String requestBody = "currency=" + currency;
        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] requestBody:" + requestBody);
        }
        DownloadManager.getInstance().requestWithBody(requestUrl, requestBody, respCallback, 36, 3, 1);
        if(exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Same reply handling as fetchCoinAssets, but against cclist, with the bodiless request
     * variant and without any currency argument.
     */
    public static WalletCoinsEntry fetchOriginalCoinAssets(final LoginEntry loginEntry) {
        ApiException exception = new ApiException();

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String path = String.format(Locale.ENGLISH, "/wallet/open/%s/cclist",
                URLEncoder.encode(loginEntry.hid));
        String requestUrl = buildSignedUrl(path, loginEntry);
        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] request url:" + requestUrl);
        }

        final ResultHolder<WalletCoinsEntry> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if(statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if(DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }
                    JsonResponse jsonResp = JsonResponse.parse(responseJson);

                    if(jsonResp != null){
                        exception.responseCode = jsonResp.header.code;
                        if(jsonResp.header.code == 200){
                            exception.statusNo = 0;
                            if(DebugFlags.debug){
                                FileLogger.info("[YEE_WALLET] requestOriginalCoinAssetsList success:" + request.responseCode);
                            }
                            WalletCoinsEntry assetsEntry = WalletCoinsEntry.fromJsonArray((JSONArray) jsonResp.getResponse(5));
                            if (assetsEntry != null) {
                                ret.getAndSet(assetsEntry);
                            }
                        }
                        applyResponseStatus(jsonResp, exception);
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if(DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] requestOriginalCoinAssetsList failed:" + request.responseCode + " responseMsg:" + request.responseMessage);
                }
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                }else{
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        // Bodiless request variant. exception is inspected right after it returns, just as with
        // the body variant.
        DownloadManager.getInstance().request(requestUrl, respCallback, 0L, -1L, 36, 3, 1);
        if(exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Fetches one page of transactions. ps must be positive, otherwise -25 is thrown, and a pt
     * below 1 is treated as 0. Example: ps 20 and pt -5 produce .../transactions?ps=20&pt=0, while
     * ps 0 throws before any login check.
     */
    public static GasHistoryListEntry fetchTransactions(final LoginEntry loginEntry, final int ps, final long pt, final String currency) {
        ApiException exception = new ApiException();

        if (ps <= 0) {
            exception.statusNo = -25;
            throw exception;
        }
        // startCursor is computed before the login check but used only in the path. A pt of 0 and
        // a negative pt produce the same request.
        final long startCursor = pt > 0 ? pt : 0;
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String parameter = "ps=%s&pt=%s";
        String pathPAttern = "/wallet/coin/%s/transactions?" + parameter;
        String path = String.format(Locale.ENGLISH, pathPAttern,
                URLEncoder.encode(loginEntry.hid),
                String.valueOf(ps), String.valueOf(startCursor));
        String requestUrl = buildSignedUrl(path, loginEntry);
        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] request url:" + requestUrl);
        }

        final ResultHolder<GasHistoryListEntry> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if(statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if(DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }
                    JsonResponse jsonResp = JsonResponse.parse(responseJson);

                    if(jsonResp != null){
                        exception.responseCode = jsonResp.header.code;
                        if(jsonResp.header.code == 200){
                            exception.statusNo = 0;
                            if(DebugFlags.debug){
                                FileLogger.info("[YEE_WALLET] requestTransactions success:" + request.responseCode);
                            }
                            // Only a non-null object slot yields a GasHistoryListEntry. This
                            // callback does not call applyResponseStatus, so a non-200 reply
                            // records only its header code in responseCode, without a detail
                            // message.
                            JSONObject jsonObject = (JSONObject) jsonResp.getResponse(1);
                            if (jsonObject != null) {
                                GasHistoryListEntry gasHistoryListEntry = GasHistoryListEntry.fromJson(jsonObject);
                                ret.getAndSet(gasHistoryListEntry);
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if(DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] requestTransactions failed:" + request.responseCode);
                }
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                }else{
                    if(NetworkMonitor.isConnected()){
                        exception.statusNo = -2;
                    }else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        // currency travels in the body, not in the query, and is not encoded. A null currency is
        // concatenated as the text null.
        String requestBody = "currency=" + currency;
        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] requestBody:" + requestBody);
        }
        DownloadManager.getInstance().requestWithBody(requestUrl, requestBody, respCallback, 36, 3, 1);
        if(exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * The invite calls use the API host from HostConfig instead of the push host that the
     * wallet calls use.
     */
    public static String requestInviteUrl(final LoginEntry loginEntry, String[] tos, String position, String title, String desc, String imgUrl) {
        ApiException exception = new ApiException();

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String pathParentPAttern = "/uc/yee/activity/%s/invite";
        String path = String.format(Locale.ENGLISH, pathParentPAttern, URLEncoder.encode(loginEntry.hid));
        String requestUrl = buildSignedUrlWithDevice(path, loginEntry, HostConfig.getApiUrl());
        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] request url:" + requestUrl);
        }

        final ResultHolder<String> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if(statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if(DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }
                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if(jsonResp != null){
                        exception.responseCode = jsonResp.header.code;
                        if(jsonResp.header.code == 200){
                            exception.statusNo = 0;
                            if(DebugFlags.debug){
                                FileLogger.info("[YEE_WALLET] requestShareInviteURL success:" + request.responseCode);
                            }
                            // Slot 2 is cast to String and stored only when non-empty, so an empty
                            // invite URL leaves ret without a value. No applyResponseStatus call
                            // is made, so server messages are not copied into the exception.
                            String inviteUrl = (String) jsonResp.getResponse(2);
                            if (!TextUtils.isEmpty(inviteUrl)) {
                                ret.getAndSet(inviteUrl);
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if(DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] requestShareInviteURL failed:" + request.responseCode);
                }
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                }else{
                    if(NetworkMonitor.isConnected()){
                        exception.statusNo = -2;
                    }else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        // buildInviteBody never throws. On a failure it logs, and whatever part of the body was
        // already built is still sent.
        String requestBody = buildInviteBody(tos, position, title, desc, imgUrl);
        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] requestBody:" + requestBody);
        }
        DownloadManager.getInstance().requestWithBody(requestUrl, requestBody, respCallback, 36, 3, 1);
        if(exception.hasFailed()) {
            throw exception;
        }

        return ret.get();
    }

    /**
     * Joins form fields by plain concatenation without URL encoding, so JSON text and recipient
     * ids go out raw. Example: tos {"a","b"}, position "p", title "T", and empty desc and imgUrl
     * give position=p&by={"type":"YeeActivity"}&tos=a,b&desc={"title":"T"}. A null position is
     * appended as the text null.
     */
    private static String buildInviteBody(String[] tos, String position, String title, String desc, String imgUrl) {
        StringBuilder body = new StringBuilder();
        try {
            // position
            body.append("position=").append(position);
            // by
            body.append("&");
            JSONObject by = new JSONObject();
            by.put("type", "YeeActivity");
            body.append("by=").append(by.toString());
            // to
            if (tos != null && tos.length > 0) {
                body.append("&");
                body.append("tos=");
                StringBuilder t = new StringBuilder();
                // Commas go between ids but not after the last one. A null or empty tos omits the
                // tos field completely.
                for (int i = 0; i < tos.length; i++) {
                    t.append(tos[i]);
                    if (i != tos.length - 1) {
                        t.append(",");
                    }
                }
                body.append(t.toString());
            }
            // desc
            if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(desc) || !TextUtils.isEmpty(imgUrl)) {
                JSONObject descJs = new JSONObject();
                if (!TextUtils.isEmpty(title)) {
                    descJs.put("title", title);
                }
                if (!TextUtils.isEmpty(desc)) {
                    descJs.put("desc", desc);
                }
                if (!TextUtils.isEmpty(imgUrl)) {
                    descJs.put("image_url", imgUrl);
                }
                body.append("&");
                body.append("desc=").append(descJs.toString());
            }
        } catch (Throwable e) {
            // Any Throwable, including a JSONException from put, is logged only in debug mode. The
            // partial body built so far is still returned.
            if (DebugFlags.debug) {
                FileLogger.info("[MIRA] e:" + e.getMessage());
            }
        }
        return body.toString();
    }

    /**
     * Posts k and cc to the invite answer endpoint on the API host. Returns true only when the
     * String slot is exactly Answered.
     */
    public static boolean answerInvite(final LoginEntry loginEntry, String k, String cc) {
        ApiException exception = new ApiException();

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String pathParentPAttern = "/uc/yee/activity/%s/answer";
        String path = String.format(Locale.ENGLISH, pathParentPAttern, URLEncoder.encode(loginEntry.hid));
        String requestUrl = buildSignedUrlWithDevice(path, loginEntry, HostConfig.getApiUrl());
        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] request url:" + requestUrl);
        }

        final ResultHolder<Boolean> ret = new ResultHolder<>();
        // The preset false is what callers receive for a 200 carrying another string, for an
        // unparseable body, and for a non-zero statusCode that does not reach onError.
        ret.getAndSet(false);

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if(statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if(DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            if (DebugFlags.debug) {
                                FileLogger.info("[YEE_WALLET] answerInvite success:" + request.responseCode);
                            }

                            String result = (String) jsonResp.getResponse(2);
                            // equals is called on the literal, so a null slot is allowed, and the
                            // comparison is case-sensitive; a null slot or answered in lower case
                            // both leave false.
                            if ("Answered".equals(result)) {
                                ret.getAndSet(true);
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if(DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] answerInvite failed:" + request.responseCode);
                }
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                }else{
                    if(NetworkMonitor.isConnected()){
                        exception.statusNo = -2;
                    }else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        String requestBody = buildAnswerBody(k, cc);
        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] requestBody:" + requestBody);
        }
        DownloadManager.getInstance().requestWithBody(requestUrl, requestBody, respCallback, 36, 3, 1);
        if(exception.hasFailed()) {
            throw exception;
        }

        return ret.get();
    }

    /**
     * Same concatenation approach as buildInviteBody: k and cc are not encoded, and a null one
     * appears as the text null. Example: k "x" and cc "y" give k=x&by={"type":"YeeActivity"}&cc=y.
     */
    private static String buildAnswerBody(String k, String cc) {
        StringBuilder body = new StringBuilder();
        try {
            // k
            body.append("k=").append(k);
            // by
            body.append("&");
            JSONObject by = new JSONObject();
            by.put("type", "YeeActivity");
            body.append("by=").append(by.toString());
            // cc
            body.append("&");
            body.append("cc=").append(cc);
        } catch (JSONException e) {
            // Only the by object's put can raise JSONException here. It is logged in debug mode,
            // and the body built so far is returned.
            if (DebugFlags.debug) {
                FileLogger.info("[MIRA] e:" + e.getMessage());
            }
        }
        return body.toString();
    }

    /**
     * Posts an empty body to the invite check endpoint on the API host. Returns true only when the
     * String slot is exactly true, otherwise the preset false.
     */
    public static boolean checkInvite(final LoginEntry loginEntry) {
        ApiException exception = new ApiException();

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String pathParentPAttern = "/uc/yee/activity/%s/check";
        String path = String.format(Locale.ENGLISH, pathParentPAttern, URLEncoder.encode(loginEntry.hid));
        String requestUrl = buildSignedUrlWithDevice(path, loginEntry, HostConfig.getApiUrl());
        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] request url:" + requestUrl);
        }

        final ResultHolder<Boolean> ret = new ResultHolder<>();
        ret.getAndSet(false);

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if(statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if(DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            if (DebugFlags.debug) {
                                FileLogger.info("[YEE_WALLET] checkInvite success:" + request.responseCode);
                            }

                            String result = (String) jsonResp.getResponse(2);
                            if ("true".equals(result)) {
                                ret.getAndSet(true);
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if(DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] checkInvite failed:" + request.responseCode);
                }
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                }else{
                    if(NetworkMonitor.isConnected()){
                        exception.statusNo = -2;
                    }else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        // The empty body still goes through requestWithBody, so the body variant is used rather
        // than the bodiless one.
        String requestBody = "";
        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] requestBody:" + requestBody);
        }
        DownloadManager.getInstance().requestWithBody(requestUrl, requestBody, respCallback, 36, 3, 1);
        if(exception.hasFailed()) {
            throw exception;
        }

        return ret.get();
    }

    /**
     * Sets the wallet password. password goes through PasswordUtil.hashPassword with the user's pid
     * rather than URL encoding, and aType is inserted raw.
     */
    public static boolean setPassword(final LoginEntry loginEntry, final String aType, final String password, final String phoneAddr, final String googleVersion) {
        ApiException exception = new ApiException();

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String pathPAttern = "/wallet/user/%s/setpasswd";
        String path = String.format(Locale.ENGLISH, pathPAttern, URLEncoder.encode(loginEntry.hid));
        String requestUrl = buildSignedUrl(path, loginEntry);
        // logWallet applies the DebugFlags.debug guard itself, so the URL is logged only while
        // debug is on.
        logWallet("set password url:" + requestUrl);

        final ResultHolder<Boolean> ret = new ResultHolder<>();
        // Preset false: only a 200 whose String slot equals true replaces it.
        ret.getAndSet(false);

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if(statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if(DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);

                    if(jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            logWallet("request set password success:" + request.responseCode);
                            String result = (String) jsonResp.getResponse(2);
                            if ("true".equals(result)) {
                                ret.getAndSet(true);
                            }
                        }
                        // Called after the 200 branch for every parsed reply. responseCode is set
                        // again to the header code, and a non-empty server message becomes the
                        // detail message.
                        applyResponseStatus(jsonResp, exception);
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                logWallet("request set password failed:" + request.responseCode);
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                }else{
                    if(NetworkMonitor.isConnected()){
                        exception.statusNo = -2;
                    }else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        // phoneAddr and googleVersion are URL-encoded, so a null in either throws
        // NullPointerException before any request is sent. The version goes under v and the
        // address under phoneaddr, after aType and password.
        String requestBody = String.format(Locale.ENGLISH,"aType=%s&password=%s&phoneaddr=%s&v=%s",
                aType, AccountApi.PasswordUtil.hashPassword(password, loginEntry.pid), URLEncoder.encode(phoneAddr), URLEncoder.encode(googleVersion));
        DownloadManager.getInstance().requestWithBody(requestUrl, requestBody, respCallback, 36, 3, 1);
        if(exception.hasFailed()) {
            throw exception;
        }

        return ret.get();
    }

    /**
     * Same flow as setPassword against resetpass, but the body carries v, password and phoneaddr
     * with no aType. The new password is hashed with the login's pid.
     */
    public static boolean resetPassword(final LoginEntry loginEntry, String newPassWord, String googleVersion, String phoneAddr) {
        ApiException exception = new ApiException();

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String pathPAttern = "/wallet/user/%s/resetpass";
        String path = String.format(Locale.ENGLISH, pathPAttern, URLEncoder.encode(loginEntry.hid));
        String requestUrl = buildSignedUrl(path, loginEntry);
        logWallet("reset password url:" + requestUrl);

        final ResultHolder<Boolean> ret = new ResultHolder<>();
        ret.getAndSet(false);

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if(statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if(DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);

                    if(jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            logWallet("request reset password success:" + request.responseCode);
                            String result = (String) jsonResp.getResponse(2);
                            if ("true".equals(result)) {
                                ret.getAndSet(true);
                            }
                        }
                        applyResponseStatus(jsonResp, exception);
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                logWallet("request reset password failed:" + request.responseCode);
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                }else{
                    if(NetworkMonitor.isConnected()){
                        exception.statusNo = -2;
                    }else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        // googleVersion and phoneAddr are URL-encoded and must be non-null. The hashed password is
        // inserted exactly as hashPassword returns it.
        String requestBody = String.format(Locale.ENGLISH,"v=%s&password=%s&phoneaddr=%s",
                URLEncoder.encode(googleVersion), AccountApi.PasswordUtil.hashPassword(newPassWord, loginEntry.pid), URLEncoder.encode(phoneAddr));
        DownloadManager.getInstance().requestWithBody(requestUrl, requestBody, respCallback, 36, 3, 1);
        if(exception.hasFailed()) {
            throw exception;
        }

        return ret.get();
    }

    /**
     * Returns a VerifyResult in three cases. A 200 whose String slot is true gives enabled true.
     * Header codes 621, 622 and 602 give a parsed result. For any other code nothing is stored,
     * and the status and message go into the exception.
     */
    public static VerifyResult verifyPassword(final LoginEntry loginEntry, String password) {
        ApiException exception = new ApiException();

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String pathParentPAttern = "/wallet/user/%s/verifypasswd";
        String path = String.format(Locale.ENGLISH, pathParentPAttern, URLEncoder.encode(loginEntry.hid));
        String requestUrl = buildSignedUrl(path, loginEntry);
        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] verify password url:" + requestUrl);
        }

        final ResultHolder<VerifyResult> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if(statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if(DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.responseCode = 200;
                            if (DebugFlags.debug) {
                                FileLogger.info("[YEE_WALLET] request verify password success:" + request.responseCode);
                            }
                            String result = (String) jsonResp.getResponse(2);
                            if ("true".equals(result)) {
                                VerifyResult vResult = new VerifyResult();
                                vResult.enabled = true;
                                ret.getAndSet(vResult);
                            }
                        } else if (jsonResp.header.code == 621 || jsonResp.header.code == 622 || jsonResp.header.code == 602) {
                            exception.responseCode = 200;
                            JSONObject jsonObject = (JSONObject) jsonResp.getResponse(1);
                            if (jsonObject != null) {
                                VerifyResult vResult = VerifyResult.fromJson(jsonObject, false);
                                ret.getAndSet(vResult);
                            }
                        } else {
                            // Only replies whose header code is outside 200, 621, 622 and 602 copy
                            // their status and message into the exception.
                            applyResponseStatus(jsonResp, exception);
                        }
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if (DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] request verify password failed:" + request.responseCode);
                }
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        // The body holds only the hashed password. hashPassword receives the raw password and the
        // login's pid.
        String requestBody = String.format(Locale.ENGLISH, "password=%s", AccountApi.PasswordUtil.hashPassword(password, loginEntry.pid));
        DownloadManager.getInstance().requestWithBody(requestUrl, requestBody, respCallback, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }

        return ret.get();
    }

    /**
     * Same branching as verifyPassword, against changepassword. In addition, for 621, 622 and 602
     * the header code is kept on the returned VerifyResult.
     */
    public static VerifyResult changePassword(final LoginEntry loginEntry, String oldPassword, String newPassword) {
        ApiException exception = new ApiException();

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String pathParentPAttern = "/wallet/user/%s/changepassword";
        String path = String.format(Locale.ENGLISH, pathParentPAttern, URLEncoder.encode(loginEntry.hid));
        String requestUrl = buildSignedUrl(path, loginEntry);
        logWallet("change password url:" + requestUrl);

        final ResultHolder<VerifyResult> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if(statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if(DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.responseCode = 200;
                            logWallet("request change password success:" + request.responseCode);

                            String result = (String) jsonResp.getResponse(2);
                            if ("true".equals(result)) {
                                VerifyResult vResult = new VerifyResult();
                                vResult.enabled = true;
                                ret.getAndSet(vResult);
                            }
                        } else if (jsonResp.header.code == 621 || jsonResp.header.code == 622 || jsonResp.header.code == 602) {
                            exception.responseCode = 200;
                            JSONObject jsonObject = (JSONObject) jsonResp.getResponse(1);
                            if (jsonObject != null) {
                                VerifyResult vResult = VerifyResult.fromJson(jsonObject, false);
                                // extra keeps the header code because responseCode was just
                                // overwritten with 200. The result is therefore the only place
                                // where the three codes can still be told apart.
                                vResult.extra = jsonResp.header.code;
                                ret.getAndSet(vResult);
                            }
                        } else {
                            applyResponseStatus(jsonResp, exception);
                        }
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                logWallet("request change password failed:" + request.responseCode);
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        // The old and new passwords are hashed with the same pid and sent as password and newpass.
        String requestBody = String.format(Locale.ENGLISH, "password=%s&newpass=%s",
                AccountApi.PasswordUtil.hashPassword(oldPassword, loginEntry.pid), AccountApi.PasswordUtil.hashPassword(newPassword, loginEntry.pid));
        DownloadManager.getInstance().requestWithBody(requestUrl, requestBody, respCallback, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }

        return ret.get();
    }

    /**
     * Requests an SMS code. optType 1 selects resetpassreq and any other value selects setpassreq,
     * both with resenttime in the query. Example: optType 1 and resendTime 2 give
     * /wallet/user/<encoded hid>/resetpassreq?resenttime=2. Returns the String slot when it is
     * non-empty.
     */
    public static String requestSmsVerifyCode(final LoginEntry loginEntry, String phoneAddr, String googleVersion, int optType, int resendTime) {
        ApiException exception = new ApiException();

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        // Both patterns take the encoded hid through %s and resendTime through %d. Locale.ENGLISH
        // keeps the number in ASCII digits.
        String pathParentPAttern = optType == 1 ? "/wallet/user/%s/resetpassreq?resenttime=%d" : "/wallet/user/%s/setpassreq?resenttime=%d";
        String path = String.format(Locale.ENGLISH, pathParentPAttern, URLEncoder.encode(loginEntry.hid), resendTime);
        String requestUrl = buildSignedUrl(path, loginEntry);
        logWallet("request get sms verify code url:" + requestUrl);

        final ResultHolder<String> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if(statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if(DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if(jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            logWallet("request get sms verify code success:" + request.responseCode);
                            String result = (String) jsonResp.getResponse(2);
                            // An empty String slot counts as no result, so ret keeps no value even
                            // on a 200.
                            if (!TextUtils.isEmpty(result)) {
                                ret.getAndSet(result);
                            }
                        }
                        applyResponseStatus(jsonResp, exception);
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                logWallet("request get sms verify code failed:" + request.responseCode);
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                }else{
                    if(NetworkMonitor.isConnected()){
                        exception.statusNo = -2;
                    }else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        // Both values are URL-encoded and must be non-null. Here googleVersion is sent under
        // googleversion, whereas setPassword sends it as v.
        String requestBody = String.format(Locale.ENGLISH,"phoneaddr=%s&googleversion=%s",
                URLEncoder.encode(phoneAddr), URLEncoder.encode(googleVersion));
        logWallet("[zk] get sms verify code requestBody:" + requestBody);
        DownloadManager.getInstance().requestWithBody(requestUrl, requestBody, respCallback, 36, 3, 1);
        if(exception.hasFailed()) {
            throw exception;
        }

        return ret.get();
    }

    /**
     * Posts phoneaddr, v and key to verifysmscode. Returns true only for a 200 whose String slot
     * equals true, otherwise the preset false.
     */
    public static boolean verifySmsCode(final LoginEntry loginEntry, String phoneAddr, String googleVersion, String code) {
        ApiException exception = new ApiException();

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String pathParentPAttern = "/wallet/user/%s/verifysmscode";
        String path = String.format(Locale.ENGLISH, pathParentPAttern, URLEncoder.encode(loginEntry.hid));
        String requestUrl = buildSignedUrl(path, loginEntry);
        logWallet("verify sms code url:" + requestUrl);

        final ResultHolder<Boolean> ret = new ResultHolder<>();
        ret.getAndSet(false);

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if(statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    logWallet(responseJson);

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if(jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            logWallet("verify sms code success:" + request.responseCode);
                            String result = (String) jsonResp.getResponse(2);
                            if ("true".equals(result)) {
                                ret.getAndSet(true);
                            }
                        }
                        applyResponseStatus(jsonResp, exception);
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                logWallet("verify sms code failed:" + request.responseCode);
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                }else{
                    if(NetworkMonitor.isConnected()){
                        exception.statusNo = -2;
                    }else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        // All three values are URL-encoded, with code placed under key and googleVersion under v.
        String requestBody = String.format(Locale.ENGLISH, "phoneaddr=%s&v=%s&key=%s",
                URLEncoder.encode(phoneAddr), URLEncoder.encode(googleVersion), URLEncoder.encode(code));
        logWallet("verify sms code requestBody:" + requestBody);
        DownloadManager.getInstance().requestWithBody(requestUrl, requestBody, respCallback, 36, 3, 1);
        if(exception.hasFailed()) {
            throw exception;
        }

        return ret.get();
    }


    /**
     * Reads the fee balance for one currency through the bodiless request. An empty currency
     * throws -25 first. currency is then inserted into the query unencoded after the encoded hid,
     * so it must not contain & or #.
     */
    public static WalletBalanceEntry getFeeBalance(final LoginEntry loginEntry, final String currency) {
        ApiException exception = new ApiException();

        if (TextUtils.isEmpty(currency)) {
            exception.statusNo = -25;
            throw exception;
        }
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String pathParentPAttern = "/wallet/chain/%s/feebalance?currency=%s";
        String path = String.format(Locale.ENGLISH, pathParentPAttern, URLEncoder.encode(loginEntry.hid), currency);
        String requestUrl = buildSignedUrl(path, loginEntry);
        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] request url:" + requestUrl);
        }

        final ResultHolder<WalletBalanceEntry> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if(statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if(DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }
                    JsonResponse jsonResp = JsonResponse.parse(responseJson);

                    if(jsonResp != null){
                        exception.responseCode = jsonResp.header.code;
                        if(jsonResp.header.code == 200){
                            exception.statusNo = 0;
                            if(DebugFlags.debug){
                                FileLogger.info("[YEE_WALLET] requestFeeBalance success:" + request.responseCode);
                            }
                            // The object slot goes to WalletBalanceEntry.fromJson as is, possibly
                            // null. Only a non-null result is stored.
                            WalletBalanceEntry balanceEntry = WalletBalanceEntry.fromJson((JSONObject) jsonResp.getResponse(1));
                            if (balanceEntry != null) {
                                ret.getAndSet(balanceEntry);
                            }
                        }
                        applyResponseStatus(jsonResp, exception);
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if(DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] requestFeeBalance failed:" + request.responseCode + " responseMsg:" + request.responseMessage);
                }
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                }else{
                    if(NetworkMonitor.isConnected()){
                        exception.statusNo = -2;
                    }else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        DownloadManager.getInstance().request(requestUrl, respCallback, 0L, -1L, 36, 3, 1);
        if(exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Returns the WalletCoinAddressEntry for currency from rechargeaddr. Validation runs in order:
     * empty currency (-25), then login (-3), then network (-1).
     */
    public static WalletCoinAddressEntry getRechargeAddress(final LoginEntry loginEntry, final String currency) {
        ApiException exception = new ApiException();

        if (TextUtils.isEmpty(currency)) {
            exception.statusNo = -25;
            throw exception;
        }
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String path = String.format(Locale.ENGLISH, "/wallet/chain/%s/rechargeaddr?currency=%s",
                URLEncoder.encode(loginEntry.hid), currency);
        String requestUrl = buildSignedUrl(path, loginEntry);
        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] request url:" + requestUrl);
        }

        final ResultHolder<WalletCoinAddressEntry> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if(statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if(DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }
                    JsonResponse jsonResp = JsonResponse.parse(responseJson);

                    if(jsonResp != null){
                        exception.responseCode = jsonResp.header.code;
                        if(jsonResp.header.code == 200){
                            exception.statusNo = 0;
                            if(DebugFlags.debug){
                                FileLogger.info("[YEE_WALLET] requestRechargeAddress success:" + request.responseCode);
                            }
                            WalletCoinAddressEntry addressEntry = WalletCoinAddressEntry.fromJson((JSONObject) jsonResp.getResponse(1));
                            if (addressEntry != null) {
                                ret.getAndSet(addressEntry);
                            }
                        }
                        applyResponseStatus(jsonResp, exception);
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if(DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] requestRechargeAddress failed:" + request.responseCode + " responseMsg:" + request.responseMessage);
                }
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                }else{
                    if(NetworkMonitor.isConnected()){
                        exception.statusNo = -2;
                    }else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        DownloadManager.getInstance().request(requestUrl, respCallback, 0L, -1L, 36, 3, 1);
        if(exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Fetches a CurrencyList from the envelope apply endpoint with a bodiless request. An empty
     * currency argument throws -25 before login and network are checked.
     */
    public static CurrencyList applyRedPacket(final LoginEntry loginEntry, final String currency) {
        ApiException exception = new ApiException();

        if (TextUtils.isEmpty(currency)) {
            exception.statusNo = -25;
            throw exception;
        }
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String path = String.format(Locale.ENGLISH, "/wallet/redenvelope/%s/apply",
                URLEncoder.encode(loginEntry.hid));
        String requestUrl = buildSignedUrl(path, loginEntry);
        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] request url:" + requestUrl);
        }

        final ResultHolder<CurrencyList> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if(statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if(DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }
                    JsonResponse jsonResp = JsonResponse.parse(responseJson);

                    if(jsonResp != null){
                        exception.responseCode = jsonResp.header.code;
                        if(jsonResp.header.code == 200){
                            exception.statusNo = 0;
                            if(DebugFlags.debug){
                                FileLogger.info("[YEE_WALLET] requestRechargeAddress success:" + request.responseCode);
                            }
                            CurrencyList result = CurrencyList.fromJson((JSONObject) jsonResp.getResponse(1));
                            if (result != null) {
                                ret.getAndSet(result);
                            }
                        }
                    }
                    // This call sits outside the null check, but applyResponseStatus returns at
                    // once for a null JsonResponse, so an unparseable reply changes nothing here.
                    applyResponseStatus(jsonResp, exception);
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if(DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] requestRechargeAddress failed:" + request.responseCode + " responseMsg:" + request.responseMessage);
                }
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                }else{
                    if(NetworkMonitor.isConnected()){
                        exception.statusNo = -2;
                    }else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        DownloadManager.getInstance().request(requestUrl, respCallback, 0L, -1L, 36, 3, 1);
        if(exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Creates an envelope from type, currency, amount, count, message, the hashed password, to and
     * nonce. Returns the RedPacketToken parsed from the object slot.
     */
    public static RedPacketToken createRedPacket(final LoginEntry loginEntry, String type, String currency,
                                                 String amount, int count, String message, String password, String to, String nonce) {
        ApiException exception = new ApiException();

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String path = String.format(Locale.ENGLISH, "/wallet/redenvelope/%s/create",
                URLEncoder.encode(loginEntry.hid));
        String requestUrl = buildSignedUrl(path, loginEntry);
        logWallet("createRedPackage url:" + requestUrl);

        final ResultHolder<RedPacketToken> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    logWallet(responseJson);

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    // The raw reply becomes the detail message first, before parsing.
                    // applyResponseStatus later replaces it when the String slot holds a non-empty
                    // message, so the raw text survives only when the reply carries no message.
                    exception.setDetailMessage(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            logWallet("create red package success:" + request.responseCode);
                            RedPacketToken packet = RedPacketToken.fromJson((JSONObject) jsonResp.getResponse(1));
                            if (packet != null) {
                                ret.getAndSet(packet);
                            }
                        }
                    }
                    applyResponseStatus(jsonResp, exception);
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                logWallet("create red package failed:" + request.responseCode);
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                }else if (statusCode == -4){
                    exception.statusNo = -1;
                }
                else{
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
                // On failure the detail message becomes the transport's responseMessage, replacing
                // any earlier text.
                exception.setDetailMessage(request.responseMessage);
            }
        };

        // type, currency, amount and nonce are encoded only when non-null, and %s prints a null
        // one as null. message and to always go through URLEncoder.encode, so either being null
        // throws NullPointerException before sending. count is printed by %d, so 3 becomes
        // count=3.
        String requestBody = String.format(Locale.ENGLISH,
                "type=%s&currency=%s&amount=%s&count=%d&message=%s&password=%s&to=%s&nonce=%s",
                type == null ? null : URLEncoder.encode(type), currency == null ? null : URLEncoder.encode(currency),
                amount == null ? null : URLEncoder.encode(amount), count, URLEncoder.encode(message),
                AccountApi.PasswordUtil.hashPassword(password, loginEntry.pid), URLEncoder.encode(to),
                nonce == null ? null : URLEncoder.encode(nonce));
        DownloadManager.getInstance().requestWithBody(requestUrl, requestBody, respCallback, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Claims an envelope by token and returns its RedPacket, or null when nothing was parsed.
     */
    public static RedPacket grabRedPacket(final LoginEntry loginEntry, String token) {
        ApiException exception = new ApiException();

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String path = String.format(Locale.ENGLISH, "/wallet/redenvelope/%s/grab",
                URLEncoder.encode(loginEntry.hid));
        String requestUrl = buildSignedUrl(path, loginEntry);
        logWallet("grabRedPackage url:" + requestUrl);

        // ret is typed Object and preset to false, so the final instanceof check separates a
        // parsed RedPacket from the untouched preset.
        final ResultHolder<Object> ret = new ResultHolder<>();
        ret.getAndSet(false);

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    logWallet(responseJson);
                    JsonResponse jsonResp = JsonResponse.parse(responseJson);

                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            logWallet("grab red package success:" + request.responseCode);
                            RedPacket packet = RedPacket.fromJson((JSONObject) jsonResp.getResponse(1));
                            if (packet != null) {
                                ret.getAndSet(packet);
                            }
                        }
                    }
                    applyResponseStatus(jsonResp, exception);
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                logWallet("create red package failed:" + request.responseCode);
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                }else{
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        // token is inserted without encoding. The nonce is a fresh random UUID for each call,
        // printed in its 36-character hyphenated form.
        String requestBody = String.format(Locale.ENGLISH, "token=%s&nonce=%s", token, UUID.randomUUID());
        logWallet("grab red package requestBody:" + requestBody);
        DownloadManager.getInstance().requestWithBody(requestUrl, requestBody, respCallback, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        // Returns null whenever ret still holds false, which includes a 200 without an object
        // slot.
        return ret.get() instanceof RedPacket ? (RedPacket) ret.get() : null;
    }

    /**
     * Fetches an envelope's detail by token with a bodiless request. token must be non-empty and
     * goes into the query unencoded.
     */
    public static RedPacket getRedPacketDetail(final LoginEntry loginEntry, String token) {
        ApiException exception = new ApiException();

        if (TextUtils.isEmpty(token)) {
            exception.statusNo = -25;
            throw exception;
        }
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String path = String.format(Locale.ENGLISH, "/wallet/redenvelope/%s/detail?token=%s",
                URLEncoder.encode(loginEntry.hid), token);
        String requestUrl = buildSignedUrl(path, loginEntry);
        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] request url:" + requestUrl);
        }

        final ResultHolder<RedPacket> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if (DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }
                    JsonResponse jsonResp = JsonResponse.parse(responseJson);

                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            if (DebugFlags.debug) {
                                FileLogger.info("[YEE_WALLET] requestRechargeAddress success:" + request.responseCode);
                            }
                            RedPacket packet = RedPacket.fromJson((JSONObject) jsonResp.getResponse(1));
                            if (packet != null) {
                                ret.getAndSet(packet);
                            }
                        }
                    }
                    applyResponseStatus(jsonResp, exception);
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if (DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] requestRechargeAddress failed:" + request.responseCode + " responseMsg:" + request.responseMessage);
                }
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        DownloadManager.getInstance().request(requestUrl, respCallback, 0L, -1L, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Same shape as getRedPacketDetail, against the state endpoint, returning a RedPacketState
     * that holds only the state string.
     */
    public static RedPacketState getRedPacketState(final LoginEntry loginEntry, String token) {
        ApiException exception = new ApiException();

        if (TextUtils.isEmpty(token)) {
            exception.statusNo = -25;
            throw exception;
        }
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String path = String.format(Locale.ENGLISH, "/wallet/redenvelope/%s/state?token=%s",
                URLEncoder.encode(loginEntry.hid), token);
        String requestUrl = buildSignedUrl(path, loginEntry);
        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] request url:" + requestUrl);
        }

        final ResultHolder<RedPacketState> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if (DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }
                    JsonResponse jsonResp = JsonResponse.parse(responseJson);

                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            if (DebugFlags.debug) {
                                FileLogger.info("[YEE_WALLET] requestRechargeAddress success:" + request.responseCode);
                            }
                            RedPacketState packet = RedPacketState.fromJson((JSONObject) jsonResp.getResponse(1));
                            if (packet != null) {
                                ret.getAndSet(packet);
                            }
                        }
                    }
                    applyResponseStatus(jsonResp, exception);
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if (DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] requestRechargeAddress failed:" + request.responseCode + " responseMsg:" + request.responseMessage);
                }
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        DownloadManager.getInstance().request(requestUrl, respCallback, 0L, -1L, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Lists envelope history with order fixed to desc. Example: type "x", start 0, size 20 and
     * currency "A" give .../history?type=x&start=&order=desc&size=20&currency=A, because a start
     * of 0 or less is sent as an empty value.
     */
    public static RedpackageListEntry getRedPacketHistory(final LoginEntry loginEntry, final String type, final long start, final int size, String currency) {
        ApiException exception = new ApiException();

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String order = "desc";
        String startPram = start > 0 ? String.valueOf(start) : "";
        // type and currency are not encoded, so a null one appears as the text null. size is
        // printed with %d.
        String path = String.format(Locale.ENGLISH, "/wallet/redenvelope/%s/history?type=%s&start=%s&order=%s&size=%d&currency=%s",
                URLEncoder.encode(loginEntry.hid), type, startPram, order, size, currency);
        String requestUrl = buildSignedUrl(path, loginEntry);
        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] request url:" + requestUrl);
        }

        final ResultHolder<RedpackageListEntry> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if (DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }
                    JsonResponse jsonResp = JsonResponse.parse(responseJson);

                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            if (DebugFlags.debug) {
                                FileLogger.info("[YEE_WALLET] send red package history success:" + request.responseCode);
                            }
                            RedpackageListEntry entry = RedpackageListEntry.fromJson((JSONObject) jsonResp.getResponse(1));
                            if (entry != null) {
                                ret.getAndSet(entry);
                            }
                        }
                        applyResponseStatus(jsonResp, exception);
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if (DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] request send red package history failed:" + request.responseCode + " responseMsg:" + request.responseMessage);
                }
                exception.responseCode = request.responseCode;

                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        DownloadManager.getInstance().request(requestUrl, respCallback, 0L, -1L, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Fetches per-coin summary rows. start is printed with %d even when it is 0 or negative,
     * unlike getRedPacketHistory. The array slot feeds
     * RedPackageCoinSummaryListEntry.fromJsonArray, and no server message is copied because
     * applyResponseStatus is not called.
     */
    public static RedPackageCoinSummaryListEntry getRedPacketCoinSummary(final LoginEntry loginEntry, final String type, final long start, String currency) {
        ApiException exception = new ApiException();

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String path = String.format(Locale.ENGLISH,
                "/wallet/redenvelope/%s/summary?type=%s&currency=%s&start=%d",
                URLEncoder.encode(loginEntry.hid), type, currency, start);
        String requestUrl = buildSignedUrl(path, loginEntry);
        if (DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] request url:" + requestUrl);
        }

        final ResultHolder<RedPackageCoinSummaryListEntry> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if (DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }
                    JsonResponse jsonResp = JsonResponse.parse(responseJson);

                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            RedPackageCoinSummaryListEntry entry = RedPackageCoinSummaryListEntry.fromJsonArray((JSONArray) jsonResp.getResponse(5));
                            if (entry != null) {
                                ret.getAndSet(entry);
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if (DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] receive redpackage history failed:" + request.responseCode + " responseMsg:" + request.responseMessage);
                }
                exception.responseCode = request.responseCode;

                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        DownloadManager.getInstance().request(requestUrl, respCallback, 0L, -1L, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Submits a withdrawal. Every string argument except nonce must be non-empty, or -25 is thrown
     * before login and network are checked.
     */
    public static WalletWithdrawEntry withdraw(final LoginEntry loginEntry, String currency, String verifyType, String password, String amount,
                                               String feeSymbol, String address, String speed, String nonce) {
        ApiException exception = new ApiException();

        if (TextUtils.isEmpty(currency)|| TextUtils.isEmpty(verifyType) || TextUtils.isEmpty(password)||
                TextUtils.isEmpty(amount)|| TextUtils.isEmpty(feeSymbol)|| TextUtils.isEmpty(address)|| TextUtils.isEmpty(speed)) {
            exception.statusNo = -25;
            throw exception;
        }
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        // currency is URL-encoded in the query here, while most endpoints in this class insert it
        // raw.
        String path = String.format(Locale.ENGLISH, "/wallet/chain/%s/withdraw?currency=%s",
                URLEncoder.encode(loginEntry.hid), URLEncoder.encode(currency));
        String requestUrl = buildSignedUrl(path, loginEntry);

        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] request url:" + requestUrl);
        }

        final ResultHolder<WalletWithdrawEntry> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if(statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if(DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }
                    JsonResponse jsonResp = JsonResponse.parse(responseJson);

                    if(jsonResp != null){
                        exception.responseCode = jsonResp.header.code;
                        if(jsonResp.header.code == 200){
                            exception.statusNo = 0;
                            if(DebugFlags.debug){
                                FileLogger.info("[YEE_WALLET] requestWithDraw success:" + request.responseCode);
                            }
                            WalletWithdrawEntry result = WalletWithdrawEntry.fromJson((JSONObject) jsonResp.getResponse(1));
                            if (result != null) {
                                ret.getAndSet(result);
                                // A parsed entry returns early and skips applyResponseStatus. Only
                                // a 200 without an entry, or any other header code, records the
                                // server status and message.
                                return;
                            }
                        }
                        applyResponseStatus(jsonResp, exception);
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if(DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] requestWithDraw failed:" + request.responseCode + " responseMsg:" + request.responseMessage);
                }
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                }else if (statusCode == -4){
                    exception.statusNo = -1;
                }
                else{
                    if(NetworkMonitor.isConnected()){
                        exception.statusNo = -2;
                    }else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        // nonce comes first and is printed as null when null. The password is hashed with the pid,
        // and every other value is URL-encoded.
        StringBuilder requestBody = new StringBuilder();
        requestBody.append("nonce=").append(nonce == null ? null : URLEncoder.encode(nonce));
        requestBody.append("&verifyType=").append(URLEncoder.encode(verifyType));
        requestBody.append("&password=").append(AccountApi.PasswordUtil.hashPassword(password, loginEntry.pid));
        requestBody.append("&amount=").append(URLEncoder.encode(amount));
        requestBody.append("&feeSymbol=").append(URLEncoder.encode(feeSymbol));
        requestBody.append("&address=").append(URLEncoder.encode(address));
        requestBody.append("&speed=").append(URLEncoder.encode(speed));

        DownloadManager.getInstance().requestWithBody(requestUrl, requestBody.toString(), respCallback, 36, 3, 1);
        if(exception.hasFailed()) {
            throw exception;
        }

        return ret.get();
    }

    // Copies the server's status code and message into the exception.
    private static void applyResponseStatus(JsonResponse jsonResponse, ApiException exception) {
        // If either argument is null this does nothing, so callbacks can call it without first
        // checking that parsing succeeded.
        if(jsonResponse == null || exception == null) return;
        exception.responseCode = jsonResponse.header.code;
        // Slot 2 is taken as the message. A null or empty one leaves any earlier detail message
        // untouched, but responseCode has already been overwritten with the header code.
        String msg = (String) jsonResponse.getResponse(2);
        if (!TextUtils.isEmpty(msg)) {
            exception.setDetailMessage(msg);
        }
    }

    /**
     * Posts token, type and currency to the transaction endpoint. All three must be non-empty, and
     * they are appended to the body unencoded.
     */
    public static WalletTransactionDetailEntry getTransactionDetail(final LoginEntry loginEntry, String currency, String token, String type) {
        ApiException exception = new ApiException();

        if (TextUtils.isEmpty(currency) || TextUtils.isEmpty(token) || TextUtils.isEmpty(type)) {
            exception.statusNo = -25;
            throw exception;
        }
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String path = String.format(Locale.ENGLISH, "/wallet/coin/%s/transaction",
                URLEncoder.encode(loginEntry.hid));
        String requestUrl = buildSignedUrl(path, loginEntry);

        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] request url:" + requestUrl);
        }

        final ResultHolder<WalletTransactionDetailEntry> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if(statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if(DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }
                    JsonResponse jsonResp = JsonResponse.parse(responseJson);

                    if(jsonResp != null){
                        exception.responseCode = jsonResp.header.code;
                        if(jsonResp.header.code == 200){
                            exception.statusNo = 0;
                            JSONObject jsonObject = (JSONObject) jsonResp.getResponse(1);
                            if(DebugFlags.debug){
                                FileLogger.info("[YEE_WALLET] requestTransactionDetail success:" + jsonObject);
                            }
                            WalletTransactionDetailEntry result = WalletTransactionDetailEntry.fromJson(jsonObject);
                            if (result != null) {
                                ret.getAndSet(result);
                                // Returns early once an entry is parsed, as withdraw does, so
                                // applyResponseStatus runs only for failed or empty replies.
                                return;
                            }
                        }
                        applyResponseStatus(jsonResp, exception);
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if(DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] requestTransactionDetail failed:" + request.responseCode + " responseMsg:" + request.responseMessage);
                }
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                }else{
                    if(NetworkMonitor.isConnected()){
                        exception.statusNo = -2;
                    }else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        StringBuilder requestBody = new StringBuilder();
        requestBody.append("token=").append(token);
        requestBody.append("&type=").append(type);
        requestBody.append("&currency=").append(currency);

        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] requestBody:" + requestBody);
        }
        DownloadManager.getInstance().requestWithBody(requestUrl, requestBody.toString(), respCallback, 36, 3, 1);
        if(exception.hasFailed()) {
            throw exception;
        }

        return ret.get();
    }

    /**
     * Fetches one WalletNotification through a bodiless request and parseNotification.
     */
    public static WalletNotification getWalletNotification(final LoginEntry loginEntry) {
        ApiException exception = new ApiException();

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String path = String.format(Locale.ENGLISH, "/wallet/sys/%s/notification",
                URLEncoder.encode(loginEntry.hid));
        String requestUrl = buildSignedUrl(path, loginEntry);

        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] request url:" + requestUrl);
        }

        final ResultHolder<WalletNotification> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if(statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if(DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }
                    JsonResponse jsonResp = JsonResponse.parse(responseJson);

                    if(jsonResp != null){
                        exception.responseCode = jsonResp.header.code;
                        if(jsonResp.header.code == 200){
                            exception.statusNo = 0;
                            JSONObject jsonObject = (JSONObject) jsonResp.getResponse(1);
                            WalletNotification result = parseNotification(jsonObject);
                            if (result != null) {
                                ret.getAndSet(result);
                            }
                        }
                        applyResponseStatus(jsonResp, exception);
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if(DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] requestWalletNotification:" + request.responseCode + " responseMsg:" + request.responseMessage);
                }
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                }else{
                    if(NetworkMonitor.isConnected()){
                        exception.statusNo = -2;
                    }else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        DownloadManager.getInstance().request(requestUrl, respCallback, 0L, -1L, 36, 3, 1);
        if(exception.hasFailed()) {
            throw exception;
        }

        return ret.get();
    }

    /**
     * Returns null for a null object. Otherwise missing keys become 0 for date and empty strings
     * for the three texts.
     */
    private static WalletNotification parseNotification(JSONObject jsonObject) {
        if(jsonObject == null)
            return null;

        WalletNotification instance = new WalletNotification();
        instance.date = jsonObject.optLong("date");
        instance.desc = jsonObject.optString("desc");
        instance.reasonDesc = jsonObject.optString("reason_desc");
        instance.reasonLink = jsonObject.optString("reason_link");
        return instance;
    }


    /**
     * Posts user=<encoded hid> to the _inner restore path and returns true only for a String slot
     * equal to true.
     */
    public static boolean restoreWallet(final LoginEntry loginEntry) {
        ApiException exception = new ApiException();

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String pathParentPAttern = "/wallet/_inner/user/restore";
        // The pattern has no placeholders, so String.format returns it unchanged. The hid is
        // carried in the body instead of the path.
        String path = String.format(Locale.ENGLISH, pathParentPAttern);
        String requestUrl = buildSignedUrl(path, loginEntry);
        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] request url:" + requestUrl);
        }

        final ResultHolder<Boolean> ret = new ResultHolder<>();
        ret.getAndSet(false);

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if(statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if(DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            if (DebugFlags.debug) {
                                FileLogger.info("[YEE_WALLET] answerInvite success:" + request.responseCode);
                            }

                            String result = (String) jsonResp.getResponse(2);
                            if ("true".equals(result)) {
                                ret.getAndSet(true);
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if(DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] answerInvite failed:" + request.responseCode);
                }
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                }else{
                    if(NetworkMonitor.isConnected()){
                        exception.statusNo = -2;
                    }else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        StringBuilder requestBody = new StringBuilder();
        requestBody.append("user=").append(URLEncoder.encode(loginEntry.hid));


        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] requestBody:" + requestBody);
        }
        DownloadManager.getInstance().requestWithBody(requestUrl, requestBody.toString(), respCallback, 36, 3, 1);
        if(exception.hasFailed()) {
            throw exception;
        }

        return ret.get();
    }

    /**
     * Returns RateInfo for currency. The same currency is sent in the query and is used by
     * RateInfo.fromJsonWithCurrency to pick entries from the keyed rate and balance maps.
     */
    public static RateInfo getRateBalance(final LoginEntry loginEntry, final String currency) {
        ApiException exception = new ApiException();

        if (TextUtils.isEmpty(currency)) {
            exception.statusNo = -25;
            throw exception;
        }
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String path = String.format(Locale.ENGLISH, "/wallet/transfer/%s/ratebalance?&currency=%s",
                URLEncoder.encode(loginEntry.hid), currency);
        String requestUrl = buildSignedUrl(path, loginEntry);
        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] request url:" + requestUrl);
        }

        final ResultHolder<RateInfo> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if(statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if(DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }
                    JsonResponse jsonResp = JsonResponse.parse(responseJson);

                    if(jsonResp != null){
                        exception.responseCode = jsonResp.header.code;
                        if(jsonResp.header.code == 200){
                            exception.statusNo = 0;
                            if(DebugFlags.debug){
                                FileLogger.info("[YEE_WALLET] requestRechargeAddress success:" + request.responseCode);
                            }
                            RateInfo result = RateInfo.fromJsonWithCurrency((JSONObject) jsonResp.getResponse(1), currency);
                            if (result != null) {
                                ret.getAndSet(result);
                            }
                        }
                    }
                    // As in applyRedPacket, this call sits outside the null check but does nothing
                    // for a null JsonResponse.
                    applyResponseStatus(jsonResp, exception);
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if(DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] requestRechargeAddress failed:" + request.responseCode + " responseMsg:" + request.responseMessage);
                }
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                }else{
                    if(NetworkMonitor.isConnected()){
                        exception.statusNo = -2;
                    }else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        DownloadManager.getInstance().request(requestUrl, respCallback, 0L, -1L, 36, 3, 1);
        if(exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Posts a transfer with verifyType fixed to PASSWORD. The raw reply first becomes the detail
     * message, and a non-empty server message then replaces it.
     */
    public static TransferMessage sendTransferMessage(final LoginEntry loginEntry, String currency,
                                                      String amount, String remarks, String password, String to, String nonce) {
        ApiException exception = new ApiException();

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String path = String.format(Locale.ENGLISH, "/wallet/transfer/%s/transfer",
                URLEncoder.encode(loginEntry.hid));
        String requestUrl = buildSignedUrl(path, loginEntry);
        logWallet("sendTransferMessage url:" + requestUrl);

        final ResultHolder<TransferMessage> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    logWallet(responseJson);

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    exception.setDetailMessage(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            logWallet("create red package success:" + request.responseCode);
                            TransferMessage r = TransferMessage.fromJson((JSONObject) jsonResp.getResponse(1));
                            if (r != null) {
                                ret.getAndSet(r);
                            }
                        }
                    }
                    applyResponseStatus(jsonResp, exception);
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                logWallet("send transfer message failed:" + request.responseCode);
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else if (statusCode == -4) {
                    exception.statusNo = -1;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
                exception.setDetailMessage(request.responseMessage);
            }
        };

        // currency, amount and nonce may be null and are then printed as null. remarks and to are
        // always URL-encoded, so they must be non-null. The password is hashed with the pid.
        String requestBody = String.format(Locale.ENGLISH,
                "currency=%s&amount=%s&remarks=%s&password=%s&to=%s&nonce=%s&verifyType=PASSWORD",
                currency == null ? null : URLEncoder.encode(currency), amount == null ? null : URLEncoder.encode(amount),
                URLEncoder.encode(remarks), AccountApi.PasswordUtil.hashPassword(password, loginEntry.pid), URLEncoder.encode(to),
                nonce == null ? null : URLEncoder.encode(nonce));
        DownloadManager.getInstance().requestWithBody(requestUrl, requestBody, respCallback, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Asks whether user supports a wallet and returns the Boolean slot as is.
     */
    public static Boolean checkSupportWallet(final LoginEntry loginEntry, String user) {
        ApiException exception = new ApiException();

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String pathParentPAttern = "/wallet/user/%s/iswallet";
        String path = String.format(Locale.ENGLISH, pathParentPAttern, URLEncoder.encode(loginEntry.hid));
        String requestUrl = buildSignedUrl(path, loginEntry);
        logWallet("checkSupportWallet url:" + requestUrl);

        final ResultHolder<Boolean> ret = new ResultHolder<>();
        ret.getAndSet(false);

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    logWallet(responseJson);

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    exception.setDetailMessage(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            logWallet("checkSupportWallet success:" + request.responseCode);
                            // Slot 6 is cast to Boolean and stored without any comparison, so
                            // whatever that slot holds replaces the preset false.
                            Boolean support = (Boolean) jsonResp.getResponse(6);
                            ret.getAndSet(support);
                        }
                    }
                    applyResponseStatus(jsonResp, exception);
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                logWallet("checkSupportWallet failed:" + request.responseCode);
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else if (statusCode == -4) {
                    exception.statusNo = -1;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
                exception.setDetailMessage(request.responseMessage);
            }
        };

        // user is URL-encoded, so a null user throws NullPointerException before the request.
        String requestBody = "user=" + URLEncoder.encode(user);
        logWallet("checkSupportWallet requestBody:" + requestBody);
        DownloadManager.getInstance().requestWithBody(requestUrl, requestBody, respCallback, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Shorthand for buildSignedUrlWithDevice with HostConfig.getPushUrl() as prefix; most wallet
     * endpoints here go through it.
     */
    static String buildSignedUrl(String path, LoginEntry loginEntry) {
        return buildSignedUrlWithDevice(path, loginEntry,
                HostConfig.getPushUrl());
    }

    // Joins prefix and path, then appends the session signature and device parameters.
    private static String buildSignedUrlWithDevice(String path,
                                                   LoginEntry loginEntry, String prefix) {
        // Returns an empty string, without throwing, when path or prefix is empty or when the join
        // gives nothing.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(prefix)) {
            return "";
        }

        String apiUrl = UrlBuilder.joinUrl(prefix, path);
        if (TextUtils.isEmpty(apiUrl)) {
            return "";
        }

        ApiException exception = new ApiException();
        // Login is checked only after those early returns, so an empty prefix yields "" even for a
        // logged-out user.
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }

        // n comes from the server time and serverKey, and c from the server time, pid and
        // serverKey, both through UrlBuilder.codec. getServerTime is read afresh on every call.
        long curServerTime = loginEntry.getServerTime();
        String nParam = UrlBuilder.codec.encodeXor(curServerTime,
                loginEntry.serverKey);
        String cParam = UrlBuilder.codec.encodeXorPair(curServerTime,
                loginEntry.pid, loginEntry.serverKey);

        StringBuilder sbUrl = new StringBuilder(apiUrl);
        // Puts exactly one separator before n. Examples: /a becomes /a?n=...; /a?x=1 becomes
        // /a?x=1&n=...; /a? gets nothing added and becomes /a?n=....
        if (!apiUrl.contains("?")) {
            sbUrl.append("?");
        }

        if (!sbUrl.toString().endsWith("?")) {
            sbUrl.append("&");
        }

        sbUrl.append("n=").append(nParam).append("&c=").append(cParam);
        // Build.DEVICE and the app version are URL-encoded. The system language and device id are
        // appended as returned, and os is always android.
        sbUrl.append("&model=").append(URLEncoder.encode(Build.DEVICE));
        sbUrl.append("&loc=").append(LocaleUtils.getSystemLanguage());
        sbUrl.append("&did=").append(DeviceId.getDeviceId());
        sbUrl.append("&clientver=").append(URLEncoder.encode(AppInfo.getVersionName()));
        sbUrl.append("&os=").append("android");
        return sbUrl.toString();
    }

    /**
     * Claims a signup envelope on the activity API. n and c are built inline and placed in the
     * path, and the URL is joined without buildSignedUrl, so no model, loc, did, clientver or os
     * query values are added.
     */
    public static RedPacketRecord signupGrabRedPacket(final LoginEntry login, String deviceId) {
        ApiException exception = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }

        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        long curServerTime = login.getServerTime();
        String nParam = UrlBuilder.codec.encodeXor(curServerTime, login.serverKey);
        String cParam = UrlBuilder.codec.encodeXorPair(curServerTime, login.pid, login.serverKey);

        String path = String.format(Locale.ENGLISH, "/yactivityapi/redpacket/%s/open?n=%s&c=%s", URLEncoder.encode(login.hid), nParam, cParam);
        String url = UrlBuilder.joinUrl(HostConfig.getPushUrl(), path);
        logWallet("signupGrabRedPackage url:" + url);

        final ResultHolder<RedPacketRecord> ret = new ResultHolder<>();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    logWallet(responseJson);

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            logWallet("grab red package success:" + request.responseCode);
                            RedPacketRecord packet = RedPacketRecord.fromJson((JSONObject) jsonResp.getResponse(1));
                            if (packet != null) {
                                ret.getAndSet(packet);
                            }
                        }
                    }

                    applyResponseStatus(jsonResp, exception);
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                logWallet("sign up grab red package failed:" + request.responseCode);
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else if (statusCode == -4) {
                    exception.statusNo = -1;
                } else {
                    // Other failure codes copy the transport's responseCode into statusNo, instead
                    // of the connectivity split used by the wallet calls.
                    exception.statusNo = request.responseCode;
                }
            }
        };

        // smid is a JSON object with protocol 2, the given deviceId, the package name and the
        // version name. Its text is placed in the body without URL encoding.
        JSONObject smidJson = new JSONObject();
        try {
            smidJson.put("protocol", 2);
            smidJson.put("did", deviceId);
            smidJson.put("pkg", AppInfo.getPackageName2());
            smidJson.put("ver", AppInfo.getVersionName());
        } catch (JSONException e) {
            FileLogger.info("construct smid error = " + e.toString());
            // A JSONException while building smid returns null before any request is sent.
            return null;
        }

        // Only tz is URL-encoded. nonce is a random UUID, cc is the login's countryCode as text,
        // and loc is the system language.
        String requestBody = String.format(Locale.ENGLISH, "tz=%s&nonce=%s&cc=%s&loc=%s&smid=%s",
                URLEncoder.encode(TimeZoneInfo.getTimeZoneOffsetColon()), UUID.randomUUID(),
                String.valueOf(login.countryCode), LocaleUtils.getSystemLanguage(), smidJson.toString());
        logWallet("sign up grab red package requestBody:" + requestBody);
        DownloadManager.getInstance().requestWithBody(url, requestBody, callback, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Same shape as signupGrabRedPacket, against checkin, but the nonce comes from the caller and
     * the body adds ts with the device's current time in milliseconds.
     */
    public static CheckInInfo checkIn(final LoginEntry login, UUID nonce, String deviceId) {
        ApiException exception = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }

        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        long curServerTime = login.getServerTime();
        String nParam = UrlBuilder.codec.encodeXor(curServerTime, login.serverKey);
        String cParam = UrlBuilder.codec.encodeXorPair(curServerTime, login.pid, login.serverKey);

        String path = String.format(Locale.ENGLISH, "/yactivityapi/checkin/%s/checkin?n=%s&c=%s", URLEncoder.encode(login.hid), nParam, cParam);
        String url = UrlBuilder.joinUrl(HostConfig.getPushUrl(), path);
        logWallet("sign up check in  url:" + url);

        final ResultHolder<CheckInInfo> ret = new ResultHolder<>();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    logWallet(responseJson);

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            logWallet("check in success:" + request.responseCode);
                            CheckInInfo packet = CheckInInfo.fromJson((JSONObject) jsonResp.getResponse(1));
                            if (packet != null) {
                                ret.getAndSet(packet);
                            }
                        }
                    }

                    applyResponseStatus(jsonResp, exception);
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                logWallet("sign up grab red package failed:" + request.responseCode);
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else if (statusCode == -4) {
                    exception.statusNo = -1;
                } else {
                    exception.statusNo = request.responseCode;
                }
            }
        };

        JSONObject smidJson = new JSONObject();
        try {
            smidJson.put("protocol", 2);
            smidJson.put("did", deviceId);
            smidJson.put("pkg", AppInfo.getPackageName2());
            smidJson.put("ver", AppInfo.getVersionName());
        } catch (JSONException e) {
            FileLogger.info("construct smid error = " + e.toString());
            return null;
        }

        // ts uses System.currentTimeMillis(), while n and c used login.getServerTime(), so the two
        // times can differ.
        String requestBody = String.format(Locale.ENGLISH, "tz=%s&nonce=%s&cc=%s&loc=%s&ts=%s&smid=%s",
                URLEncoder.encode(TimeZoneInfo.getTimeZoneOffsetColon()), nonce,
                String.valueOf(login.countryCode), LocaleUtils.getSystemLanguage(), URLEncoder.encode(String.valueOf(System.currentTimeMillis())), smidJson.toString());
        logWallet("sign up check in requestBody:" + requestBody);
        DownloadManager.getInstance().requestWithBody(url, requestBody, callback, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Reads check-in state through the bodiless request. All values, including a random UUID nonce
     * and ts, go into the query beside n and c.
     */
    public static CheckInInfo getCheckInInfo(final LoginEntry login) {
        ApiException exception = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }

        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        long curServerTime = login.getServerTime();
        String nParam = UrlBuilder.codec.encodeXor(curServerTime, login.serverKey);
        String cParam = UrlBuilder.codec.encodeXorPair(curServerTime, login.pid, login.serverKey);

        // Eight slots, filled in order with hid, n, c, tz, nonce, loc, cc and ts. Only hid, tz and
        // ts are URL-encoded.
        String path = String.format(Locale.ENGLISH, "/yactivityapi/checkin/%s/getinfo?n=%s&c=%s&tz=%s&nonce=%s&loc=%s&cc=%s&ts=%s"
                , URLEncoder.encode(login.hid), nParam, cParam,
                URLEncoder.encode(TimeZoneInfo.getTimeZoneOffsetColon()), UUID.randomUUID(),
                LocaleUtils.getSystemLanguage(), String.valueOf(login.countryCode), URLEncoder.encode(String.valueOf(System.currentTimeMillis())));
        String url = UrlBuilder.joinUrl(HostConfig.getPushUrl(), path);
        logWallet("sign up check in get info url:" + url);

        final ResultHolder<CheckInInfo> ret = new ResultHolder<>();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    logWallet(responseJson);

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            logWallet("check in get info success:" + request.responseCode);
                            CheckInInfo packet = CheckInInfo.fromJson((JSONObject) jsonResp.getResponse(1));
                            if (packet != null) {
                                ret.getAndSet(packet);
                            }
                        }
                    }
                    applyResponseStatus(jsonResp, exception);
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                logWallet("sign up grab red package failed:" + request.responseCode);
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else if (statusCode == -4) {
                    exception.statusNo = -1;
                } else {
                    exception.statusNo = request.responseCode;
                }
            }
        };
        DownloadManager.getInstance().request(url, callback, 0L, -1L, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Calls the createrp activity endpoint without a body and returns true on header code 200. No
     * payload is read.
     */
    public static boolean createRp(final LoginEntry login) {
        ApiException exception = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        long curServerTime = login.getServerTime();
        String nParam = UrlBuilder.codec.encodeXor(curServerTime, login.serverKey);
        String cParam = UrlBuilder.codec.encodeXorPair(curServerTime, login.pid, login.serverKey);
        String path = String.format(Locale.ENGLISH, "/yactivityapi/createrp/%s/createrp?n=%s&c=%s",
                URLEncoder.encode(login.hid), nParam, cParam);
        String url = UrlBuilder.joinUrl(HostConfig.getPushUrl(), path);

        final ResultHolder<Boolean> ret = new ResultHolder<>();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if (DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            ret.getAndSet(true);

                            if (DebugFlags.debug) {
                                FileLogger.info("[YEE_WALLET] requestRechargeAddress success:" + request.responseCode);
                            }
                        }
                        applyResponseStatus(jsonResp, exception);
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
            }
        };
        DownloadManager.getInstance().request(url, callback, 0L, -1L, 32, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        // ret has no preset here, so the instanceof check turns an unset or null value into false.
        return ret.get() instanceof Boolean ? (boolean) ret.get() : false;
    }

    /**
     * Fetches trend data for symbol in currency. An empty or null graphsType is replaced with
     * Period.weekUnit, which is week.
     */
    public static CoinTrendListEntry getCoinTrendLine(final LoginEntry login, final String symbol, final String currency, String grahpsType) {
        ApiException exception = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        if (TextUtils.isEmpty(grahpsType)) {
            grahpsType = Period.weekUnit;
        }
        String pathPAttern = "/wallet/coinmarket/%s/graphs?symbol=%s&currency=%s&graphsType=%s";
        // symbol, currency and graphsType are inserted unencoded. Calling toString on the String
        // returns the same text.
        String path = String.format(Locale.ENGLISH, pathPAttern, URLEncoder.encode(login.hid), symbol, currency, grahpsType.toString());
        String url = buildSignedUrlWithDevice(path, login, HostConfig.getPushUrl());
        logWallet("trend line url:" + url);

        final ResultHolder<CoinTrendListEntry> ret = new ResultHolder<>();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    logWallet(responseJson);

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            CoinTrendListEntry listEntry = CoinTrendListEntry.fromJson((JSONObject) jsonResp.getResponse(1));
                            if (listEntry != null) {
                                ret.getAndSet(listEntry);
                            }
                        }
                    }
                    applyResponseStatus(jsonResp, exception);
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                logWallet("trend line  failed:" + request.responseCode);
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else if (statusCode == -4) {
                    exception.statusNo = -1;
                } else {
                    exception.statusNo = request.responseCode;
                }
            }
        };
        DownloadManager.getInstance().request(url, callback, 0L, -1L, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Posts an email address and the hashed password and returns the String slot unfiltered, which
     * may be empty or null. Unlike the wallet calls, login and network are checked before the
     * empty-argument check here.
     */
    public static String preVerifyMail(final LoginEntry login, final String addr, final String password) {
        ApiException exception = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }
        if (TextUtils.isEmpty(addr) || TextUtils.isEmpty(password)) {
            exception.statusNo = -25;
            throw exception;
        }

        String path = String.format(Locale.ENGLISH, "/wallet/user/%s/preverifymail", URLEncoder.encode(login.hid));
        String url = buildSignedUrl(path, login);
        logWallet("preVerifyMail:" + url);

        final ResultHolder<String> ret = new ResultHolder<>();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    logWallet(responseJson);

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            logWallet("preVerifyMail success:" + request.responseCode);
                            String result = (String) jsonResp.getResponse(2);
                            ret.getAndSet(result);
                        }
                    }
                    applyResponseStatus(jsonResp, exception);
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                logWallet("[YEE_WALLET] preVerifyMail failed:" + request.responseCode);
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        String requestBody = String.format(Locale.ENGLISH, "addr=%s&password=%s", URLEncoder.encode(addr), AccountApi.PasswordUtil.hashPassword(password, login.pid));
        DownloadManager.getInstance().requestWithBody(url, requestBody, callback, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Posts addr and v to the bingmail endpoint. Both arguments must be non-empty, and the method
     * returns true only for a 200 whose String slot equals true.
     */
    public static boolean bindMail(final LoginEntry login, final String addr, final String googleVersion) {
        ApiException exception = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }
        if (TextUtils.isEmpty(addr) || TextUtils.isEmpty(googleVersion)) {
            exception.statusNo = -25;
            throw exception;
        }

        String path = String.format(Locale.ENGLISH, "/wallet/user/%s/bingmail", URLEncoder.encode(login.hid));
        String url = buildSignedUrl(path, login);
        logWallet("bindMail:" + url);

        final ResultHolder<Boolean> ret = new ResultHolder<>();
        ret.getAndSet(false);

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    logWallet(responseJson);

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            logWallet("bindMail success:" + request.responseCode);
                            String result = (String) jsonResp.getResponse(2);
                            if ("true".equals(result)) {
                                ret.getAndSet(true);
                            }
                        }
                        applyResponseStatus(jsonResp, exception);
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                logWallet("[YEE_WALLET] bindMail failed:" + request.responseCode);
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        String requestBody = String.format(Locale.ENGLISH, "addr=%s&v=%s", URLEncoder.encode(addr), URLEncoder.encode(googleVersion));
        logWallet("bindMail requestBody:" + requestBody);
        DownloadManager.getInstance().requestWithBody(url, requestBody, callback, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Posts an empty body to resetmail and returns true only when the String slot equals true.
     */
    public static boolean removeMail(final LoginEntry login) {
        ApiException exception = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String path = String.format(Locale.ENGLISH, "/wallet/user/%s/resetmail", URLEncoder.encode(login.hid));
        String url = buildSignedUrl(path, login);
        logWallet("removeMail:" + url);

        final ResultHolder<Boolean> ret = new ResultHolder<>();
        ret.getAndSet(false);

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    logWallet(responseJson);

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            logWallet("removeMail success:" + request.responseCode);
                            String result = (String) jsonResp.getResponse(2);
                            if ("true".equals(result)) {
                                ret.getAndSet(true);
                            }
                        }
                        applyResponseStatus(jsonResp, exception);
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                logWallet("[YEE_WALLET] removeMail failed:" + request.responseCode);
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        DownloadManager.getInstance().requestWithBody(url, "", callback, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * enable true sends verifyType EMAIL and false sends PHONE, together with the hashed password,
     * which must be non-empty.
     */
    public static boolean switchEmailVerify(final LoginEntry login, boolean enable, String password) {
        ApiException exception = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }
        if (TextUtils.isEmpty(password)) {
            exception.statusNo = -25;
            throw exception;
        }

        String path = String.format(Locale.ENGLISH, "/wallet/user/%s/cutover", URLEncoder.encode(login.hid));
        String url = buildSignedUrl(path, login);
        logWallet("emailVerifySwitch:" + url);

        final ResultHolder<Boolean> ret = new ResultHolder<>();
        ret.getAndSet(false);

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    logWallet(responseJson);

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            logWallet("emailVerifySwitch success:" + request.responseCode);
                            String result = (String) jsonResp.getResponse(2);
                            if ("true".equals(result)) {
                                ret.getAndSet(true);
                            }
                        }
                        applyResponseStatus(jsonResp, exception);
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                logWallet("[YEE_WALLET] emailVerifySwitch failed:" + request.responseCode);
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        String requestBody = String.format(Locale.ENGLISH, "verifyType=%s&password=%s",
                URLEncoder.encode(enable ? "EMAIL" : "PHONE"), AccountApi.PasswordUtil.hashPassword(password, login.pid));
        DownloadManager.getInstance().requestWithBody(url, requestBody, callback, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Requests a reset code by mail for addr and returns the String slot unfiltered, even when it
     * is empty.
     */
    public static String requestResetPwdMailCode(final LoginEntry login, final String addr) {
        ApiException exception = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }
        if (TextUtils.isEmpty(addr)) {
            exception.statusNo = -25;
            throw exception;
        }

        String path = String.format(Locale.ENGLISH, "/wallet/user/%s/resetpassbymailreq", URLEncoder.encode(login.hid));
        String url = buildSignedUrl(path, login);
        logWallet("resetPwdByMailReqCode:" + url);

        final ResultHolder<String> ret = new ResultHolder<>();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    logWallet(responseJson);

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            logWallet("resetPwdByMailReqCode success:" + request.responseCode);
                            String result = (String) jsonResp.getResponse(2);
                            ret.getAndSet(result);
                        }
                        applyResponseStatus(jsonResp, exception);
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                logWallet("[YEE_WALLET] resetPwdByMailReqCode failed:" + request.responseCode);
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        String requestBody = String.format(Locale.ENGLISH, "addr=%s", URLEncoder.encode(addr));
        logWallet("resetPwdByMailReqCode requestBody:" + requestBody);
        DownloadManager.getInstance().requestWithBody(url, requestBody, callback, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Posts randomValue as v and code as key, both URL-encoded. Returns true only when the String
     * slot equals true.
     */
    public static boolean verifyMailCode(final LoginEntry login, final String randomValue, final String code) {
        ApiException exception = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }
        if (TextUtils.isEmpty(randomValue) || TextUtils.isEmpty(code)) {
            exception.statusNo = -25;
            throw exception;
        }

        String path = String.format(Locale.ENGLISH, "/wallet/user/%s/verifymailcode", URLEncoder.encode(login.hid));
        String url = buildSignedUrl(path, login);
        logWallet("verifyMailCode:" + url);

        final ResultHolder<Boolean> ret = new ResultHolder<>();
        ret.getAndSet(false);

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    logWallet(responseJson);

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            logWallet("verifyMailCode success:" + request.responseCode);
                            String result = (String) jsonResp.getResponse(2);
                            if ("true".equals(result)) {
                                ret.getAndSet(true);
                            }
                        }
                        applyResponseStatus(jsonResp, exception);
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                logWallet("[YEE_WALLET] verifyMailCode failed:" + request.responseCode);
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        String requestBody = String.format(Locale.ENGLISH, "v=%s&key=%s", URLEncoder.encode(randomValue), URLEncoder.encode(code));
        logWallet("verifyMailCode requestBody:" + requestBody);
        DownloadManager.getInstance().requestWithBody(url, requestBody, callback, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Sends v, addr and the hashed new password to resetpasswdbymail. All three arguments must be
     * non-empty.
     */
    public static boolean resetPwdByMail(final LoginEntry login, final String addr, final String randomValue, final String password) {
        ApiException exception = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }
        if (TextUtils.isEmpty(addr) || TextUtils.isEmpty(randomValue) || TextUtils.isEmpty(password)) {
            exception.statusNo = -25;
            throw exception;
        }

        String path = String.format(Locale.ENGLISH, "/wallet/user/%s/resetpasswdbymail", URLEncoder.encode(login.hid));
        String url = buildSignedUrl(path, login);
        logWallet("resetPwdByMail:" + url);

        final ResultHolder<Boolean> ret = new ResultHolder<>();
        ret.getAndSet(false);

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    logWallet(responseJson);

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            logWallet("resetPwdByMail success:" + request.responseCode);
                            String result = (String) jsonResp.getResponse(2);
                            if ("true".equals(result)) {
                                ret.getAndSet(true);
                            }
                        }
                        applyResponseStatus(jsonResp, exception);
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                logWallet("[YEE_WALLET] resetPwdByMail failed:" + request.responseCode);
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        String requestBody = String.format(Locale.ENGLISH, "v=%s&addr=%s&password=%s",
                URLEncoder.encode(randomValue), URLEncoder.encode(addr), AccountApi.PasswordUtil.hashPassword(password, login.pid));
        DownloadManager.getInstance().requestWithBody(url, requestBody, callback, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Fetches the TreasureBoxEntranceEntry from the newuser getfwconfig path on the push host.
     */
    public static TreasureBoxEntranceEntry getTreasureBoxEntrance(final LoginEntry login) {
        ApiException exception = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }

        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String path = String.format(Locale.ENGLISH, "/yactivityapi/newuser/%s/getfwconfig", URLEncoder.encode(login.hid));
        String url = buildSignedUrl(path, login);
        logWallet("getTreasureBoxEntrance url:" + url);

        final ResultHolder<TreasureBoxEntranceEntry> ret = new ResultHolder<>();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    logWallet("getTreasureBoxEntrance" + responseJson);

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            TreasureBoxEntranceEntry packet = TreasureBoxEntranceEntry.fromJson((JSONObject) jsonResp.getResponse(1));
                            if (packet != null) {
                                ret.getAndSet(packet);
                            }
                        }
                    }

                    applyResponseStatus(jsonResp, exception);
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                logWallet("getTreasureBoxEntrance failed:" + request.responseCode);
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else if (statusCode == -4) {
                    exception.statusNo = -1;
                } else {
                    exception.statusNo = request.responseCode;
                }
            }
        };

        DownloadManager.getInstance().request(url, callback, 0L, -1L, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Posts hide and actid to hidefw. Any header 200 counts as success, and no payload is read.
     */
    public static boolean deleteTreasureBox(final LoginEntry login, boolean hide, String actId) {
        ApiException exception = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String prefix = HostConfig.getPushUrl();
        String path = String.format(Locale.ENGLISH, "/yactivityapi/newuser/%s/hidefw", URLEncoder.encode(login.hid));
        String url = buildSignedUrlWithDevice(path, login, prefix);
        logWallet("deleteTreasureBox:" + url);

        final ResultHolder<Boolean> ret = new ResultHolder<>();
        ret.getAndSet(false);

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    logWallet(responseJson);

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            logWallet("deleteTreasureBox success:" + request.responseCode);
                            ret.getAndSet(true);
                        }
                        applyResponseStatus(jsonResp, exception);
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                logWallet("[YEE_WALLET] deleteTreasureBox failed:" + request.responseCode);
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
            }
        };
        // String.valueOf(hide) gives true or false. actId is URL-encoded and must be non-null.
        String requestBody = String.format(Locale.ENGLISH, "hide=%s&actid=%s",
                URLEncoder.encode(String.valueOf(hide)), URLEncoder.encode(actId));
        logWallet("deleteTreasureBox requestBody:" + requestBody);
        DownloadManager.getInstance().requestWithBody(url, requestBody, callback, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Fetches TreasureBoxInfo for priceUnit and actId, both placed in the query unencoded.
     */
    public static TreasureBoxInfo getTreasureBoxInfo(final LoginEntry login, String priceUnit, String actId) {
        ApiException exception = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String prefix = HostConfig.getPushUrl();
        String path = String.format(Locale.ENGLISH,
                "/yactivityapi/newuser/%s/getinfo?priceunit=%s&actid=%s", URLEncoder.encode(login.hid), priceUnit, actId);
        String url = buildSignedUrlWithDevice(path, login, prefix);
        logWallet("getInfoTreasureBox url:" + url);

        final ResultHolder<TreasureBoxInfo> ret = new ResultHolder<>();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    logWallet("getInfoTreasureBox" + responseJson);

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            TreasureBoxInfo packet = TreasureBoxInfo.fromJson((JSONObject) jsonResp.getResponse(1));
                            if (packet != null) {
                                ret.getAndSet(packet);
                            }
                        }
                    }
                    applyResponseStatus(jsonResp, exception);
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                logWallet("getInfoTreasureBox failed:" + request.responseCode);
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else if (statusCode == -4) {
                    exception.statusNo = -1;
                } else {
                    exception.statusNo = request.responseCode;
                }
            }
        };

        DownloadManager.getInstance().request(url, callback, 0L, -1L, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Posts actid and smid to getbonus. Unlike in the signup and check-in calls, the smid JSON
     * text is URL-encoded here.
     */
    public static TreasureBoxInfo openTreasureBox(final LoginEntry login, String priceUnit, String actId, String deviceId) {
        ApiException exception = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String prefix = HostConfig.getPushUrl();
        String path = String.format(Locale.ENGLISH,
                "/yactivityapi/newuser/%s/getbonus?priceunit=%s", URLEncoder.encode(login.hid), priceUnit);
        String url = buildSignedUrlWithDevice(path, login, prefix);
        logWallet("openTreasureBox:" + url);

        final ResultHolder<TreasureBoxInfo> ret = new ResultHolder<>();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    logWallet("openTreasureBox" + responseJson);

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            logWallet("openTreasureBox success:" + request.responseCode);
                            TreasureBoxInfo packet = TreasureBoxInfo.fromJson((JSONObject) jsonResp.getResponse(1));
                            if (packet != null) {
                                ret.getAndSet(packet);
                            }
                        }
                        applyResponseStatus(jsonResp, exception);
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                logWallet("[YEE_WALLET] openTreasureBox failed:" + request.responseCode);
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        JSONObject uid = new JSONObject();
        try {
            uid.put("protocol", 2);
            uid.put("did", deviceId);
            uid.put("pkg", AppInfo.getPackageName2());
            uid.put("ver", AppInfo.getVersionName());
        } catch (JSONException e) {
            FileLogger.info("construct smid error = " + e.toString());
            // Returns null before any request if the JSON cannot be built.
            return null;
        }

        String param = uid.toString();
        String requestBody = String.format(Locale.ENGLISH, "actid=%s&smid=%s", URLEncoder.encode(actId), URLEncoder.encode(param));
        DownloadManager.getInstance().requestWithBody(url, requestBody, callback, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Posts type and authToken (as data) to the auth endpoint. The String slot is itself JSON
     * text, and its result flag becomes the return value.
     */
    public static boolean postAuthResult(final LoginEntry login, String type, String authToken) {
        ApiException exception = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String prefix = HostConfig.getPushUrl();
        String path = String.format(Locale.ENGLISH,
                "/wallet/auth/%s/auth", URLEncoder.encode(login.hid));
        String url = buildSignedUrlWithDevice(path, login, prefix);
        logWallet("authResultPost:" + url);

        final ResultHolder<Boolean> ret = new ResultHolder<>();
        ret.getAndSet(false);

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    logWallet("authResultPost" + responseJson);

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            logWallet("authResultPost success:" + request.responseCode);
                            String data = (String) jsonResp.getResponse(2);
                            try {
                                // A malformed string makes the constructor throw JSONException,
                                // which stores false. optBoolean gives false when result is
                                // absent.
                                JSONObject dataObj = new JSONObject(data);
                                boolean result = dataObj != null ? dataObj.optBoolean("result") : false;
                                ret.getAndSet(result);
                            } catch (JSONException e) {
                                ret.getAndSet(false);
                                FileLogger.info("authResultPost parse json error = " + e.toString());
                            }
                        }
                        applyResponseStatus(jsonResp, exception);
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                logWallet("[YEE_WALLET] authResultPost failed:" + request.responseCode);
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
            }
        };
        String requestBody = String.format(Locale.ENGLISH,
                "type=%s&data=%s", URLEncoder.encode(type), URLEncoder.encode(authToken));
        DownloadManager.getInstance().requestWithBody(url, requestBody, callback, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Fetches an AlipayAuthData (param and appId) from getAlipayData with a bodiless request.
     */
    public static AlipayAuthData getAlipayAuthData(final LoginEntry login) {
        ApiException exception = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String prefix = HostConfig.getPushUrl();
        String path = String.format(Locale.ENGLISH,
                "/wallet/auth/%s/getAlipayData", URLEncoder.encode(login.hid));
        String url = buildSignedUrlWithDevice(path, login, prefix);
        logWallet("getAlipayAuthData url:" + url);

        final ResultHolder<AlipayAuthData> ret = new ResultHolder<>();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    logWallet("getAlipayAuthData" + responseJson);

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            AlipayAuthData packet = AlipayAuthData.fromJson((JSONObject) jsonResp.getResponse(1));
                            if (packet != null) {
                                ret.getAndSet(packet);
                            }
                        }
                    }
                    applyResponseStatus(jsonResp, exception);
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                logWallet("getAlipayAuthData failed:" + request.responseCode);
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else if (statusCode == -4) {
                    exception.statusNo = -1;
                } else {
                    exception.statusNo = request.responseCode;
                }
            }
        };

        DownloadManager.getInstance().request(url, callback, 0L, -1L, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Posts uid and type to the _inner resetWalletAuth path. Returns true only for a String slot
     * equal to true.
     */
    public static boolean resetWalletAuth(final LoginEntry loginEntry, String optType) {
        ApiException exception = new ApiException();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }

        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String pathParentPAttern = "/wallet/_inner/auth/resetWalletAuth";
        String path = String.format(Locale.ENGLISH, pathParentPAttern);
        String requestUrl = buildSignedUrl(path, loginEntry);
        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] initAuth request url:" + requestUrl);
        }

        final ResultHolder<Boolean> ret = new ResultHolder<>();
        ret.getAndSet(false);

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if(statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if(DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            if (DebugFlags.debug) {
                                FileLogger.info("[YEE_WALLET] initAuth success:" + request.responseCode);
                            }

                            String result = (String) jsonResp.getResponse(2);
                            if ("true".equals(result)) {
                                ret.getAndSet(true);
                                return;
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if(DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] initAuth failed:" + request.responseCode);
                }
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                }else{
                    if(NetworkMonitor.isConnected()){
                        exception.statusNo = -2;
                    }else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        StringBuilder requestBody = new StringBuilder();
        // pid is turned into text and encoded as uid. optType is appended without encoding.
        requestBody.append("uid=").append(URLEncoder.encode(String.valueOf(loginEntry.pid)));
        requestBody.append("&type=").append(optType);

        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] initAuth requestBody:" + requestBody);
        }
        DownloadManager.getInstance().requestWithBody(requestUrl, requestBody.toString(), respCallback, 36, 3, 1);
        if(exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Bodiless request whose String slot is parsed as JSON for isCertified. A parse failure or a
     * missing key gives false.
     */
    public static boolean refreshAlipayAuth(LoginEntry profile) {
        ApiException exception = new ApiException();
        if (profile == null || !profile.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }

        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String prefix = HostConfig.getPushUrl();
        String path = String.format(Locale.ENGLISH,
                "/wallet/auth/%s/requestAlipayAuth", URLEncoder.encode(profile.hid));
        String requestUrl = buildSignedUrlWithDevice(path, profile, prefix);
        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] refreshAlipayAuth request url:" + requestUrl);
        }

        final ResultHolder<Boolean> ret = new ResultHolder<>();
        ret.getAndSet(false);

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if(statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if(DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            if (DebugFlags.debug) {
                                FileLogger.info("[YEE_WALLET] refreshAlipayAuth success:" + request.responseCode);
                            }

                            String data = (String) jsonResp.getResponse(2);
                            try {
                                JSONObject dataObj = new JSONObject(data);
                                boolean isCertified = dataObj != null ? dataObj.optBoolean("isCertified") : false;
                                ret.getAndSet(isCertified);
                            } catch (JSONException e) {
                                ret.getAndSet(false);
                                FileLogger.info("refreshAlipayAuth parse json error = " + e.toString());
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if(DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] refreshAlipayAuth failed:" + request.responseCode);
                }
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                }else{
                    if(NetworkMonitor.isConnected()){
                        exception.statusNo = -2;
                    }else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        DownloadManager.getInstance().request(requestUrl, respCallback, 0L, -1L, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }

        return ret.get();
    }

    /**
     * Sets the open flag for user and returns the result boolean from the object slot. Only
     * connectivity is checked up front, and loginEntry must be non-null because its server time
     * and hid are read when the URL is built.
     */
    public static Boolean openWallet(final LoginEntry loginEntry, String user, boolean open) {
        ApiException exception = new ApiException();

        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        final ResultHolder<Boolean> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    JsonResponse jsonResp = JsonResponse.parse(responseJson);

                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            JSONObject jsonObj = (JSONObject) jsonResp.getResponse(1);
                            if (jsonObj != null) {
                                boolean result = jsonObj.optBoolean("result");
                                ret.getAndSet(result);
                                return;
                            }
                        }
                        // Any parsed reply that did not return a result sets statusNo -2 directly,
                        // without the connectivity split.
                        exception.statusNo = -2;
                    } else {
                        // An unparseable body goes through onError(-2), which checks login first
                        // (-3) and then maps by -10 and connectivity.
                        onError(-2, request);
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if (loginEntry == null || !loginEntry.isLoggedIn()) {
                    exception.statusNo = -3;
                }else {
                    if (statusCode == -10) {
                        exception.statusNo = -5;
                    } else {
                        if (NetworkMonitor.isConnected()) {
                            exception.statusNo = -2;
                        } else {
                            exception.statusNo = -1;
                        }
                    }
                }
            }
        };

        long curServerTime = loginEntry.getServerTime();
        UrlBuilder.codec.encodeXor(curServerTime, loginEntry.serverKey);
        UrlBuilder.codec.encodeXorPair(curServerTime, loginEntry.pid, loginEntry.serverKey);
        LocaleUtils.getPreferredLanguage();

        String urlFormat = "/wallet/user/%s/openWallet?";
        String path = String.format(Locale.ENGLISH, urlFormat, URLEncoder.encode(loginEntry.hid));
        String requestUrl = buildSignedUrl(path, loginEntry);
        StringBuilder requestBody = new StringBuilder();
        // user is URL-encoded, and open is printed as true or false.
        requestBody.append(String.format("user=%s&open=%s", URLEncoder.encode(user), open));
        DownloadManager.getInstance().requestWithBody(requestUrl, requestBody.toString(), respCallback, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Pages through deposits. ps must be positive and is sent as pagesize, and a pt below 1
     * becomes 0 as start. currency passes through String.valueOf, so a null currency becomes the
     * text null.
     */
    public static RechargeListEntry getRechargeList(final LoginEntry loginEntry, final int ps, final long pt, final String currency) {
        ApiException exception = new ApiException();

        if (ps <= 0) {
            exception.statusNo = -25;
            throw exception;
        }
        final long startCursor = pt > 0 ? pt : 0;
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String parameter = "currency=%s&start=%s&pagesize=%s";
        String pathPAttern = "/wallet/chain/%s/depositList?" + parameter;
        String path = String.format(Locale.ENGLISH, pathPAttern,
                URLEncoder.encode(loginEntry.hid), String.valueOf(currency),
                String.valueOf(startCursor), String.valueOf(ps));
        String requestUrl = buildSignedUrl(path, loginEntry);
        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] request url:" + requestUrl);
        }

        final ResultHolder<RechargeListEntry> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if(statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    JsonResponse jsonResp = JsonResponse.parse(responseJson);

                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            JSONObject jsonObject = (JSONObject) jsonResp.getResponse(1);
                            if (jsonObject != null) {
                                if (DebugFlags.debug) {
                                    FileLogger.info("[YEE_WALLET] requestRechargeStore success:" + jsonObject.toString());
                                }
                                RechargeListEntry rechargeListEntry = RechargeListEntry.fromJson(jsonObject);
                                // The entry from fromJson is stored without a null check.
                                ret.getAndSet(rechargeListEntry);
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if(DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] requestRechargeStore failed:" + request.responseCode);
                }
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        DownloadManager.getInstance().request(requestUrl, respCallback, 0L, -1L, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }

        return ret.get();
    }


    /**
     * Fetches one deposit by currency and logicId, both in the query unencoded, and parses it
     * through WalletRechargeDetailEntry.parse.
     */
    public static WalletRechargeDetailEntry getRechargeDetail(final LoginEntry loginEntry, final String currency, final String logicId) {
        ApiException exception = new ApiException();

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String path = String.format(Locale.ENGLISH, "/wallet/chain/%s/depositDetail?currency=%s&logicId=%s", URLEncoder.encode(loginEntry.hid), currency, logicId);
        String requestUrl = buildSignedUrl(path, loginEntry);
        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] requestRechargeStoreDetail request url:" + requestUrl);
        }

        final ResultHolder<WalletRechargeDetailEntry> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if(statusCode == 0) {

                    String responseJson = ResponseDecoder.readLines(request.stream);
                    JsonResponse jsonResp = JsonResponse.parse(responseJson);

                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            JSONObject jsonObject = (JSONObject) jsonResp.getResponse(1);
                            if (DebugFlags.debug) {
                                FileLogger.info("[YEE_WALLET] requestRechargeStoreDetail success:" + jsonObject);
                            }
                            if (jsonObject != null) {
                                WalletRechargeDetailEntry rechargeListEntry = WalletRechargeDetailEntry.parse(jsonObject);
                                ret.getAndSet(rechargeListEntry);
                            }


                        }
                    }

                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if (DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] requestRechargeStoreDetail failed:" + request.responseCode);
                }
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        DownloadManager.getInstance().request(requestUrl, respCallback, 0L, -1L, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }

        return ret.get();
    }


    /**
     * Fetches WalletSymbolConfigEntry for currency with a bodiless request. No server message is
     * copied into the exception.
     */
    public static WalletSymbolConfigEntry getSymbolConfig(final LoginEntry loginEntry, final String currency) {
        ApiException exception = new ApiException();

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String path = String.format(Locale.ENGLISH, "/wallet/chain/%s/symbolConfig?currency=%s", URLEncoder.encode(loginEntry.hid), currency);
        String requestUrl = buildSignedUrl(path, loginEntry);
        if (DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] requestSymbolConfig request url:" + requestUrl);
        }

        final ResultHolder<WalletSymbolConfigEntry> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {

                    String responseJson = ResponseDecoder.readLines(request.stream);
                    JsonResponse jsonResp = JsonResponse.parse(responseJson);

                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            JSONObject jsonObject = (JSONObject) jsonResp.getResponse(1);
                            if (jsonObject != null) {
                                if (DebugFlags.debug) {
                                    FileLogger.info("[YEE_WALLET] requestSymbolConfig success:" + jsonObject.toString());
                                }
                                WalletSymbolConfigEntry entry = WalletSymbolConfigEntry.fromJson(jsonObject);
                                ret.getAndSet(entry);
                            }


                        }
                    }

                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if (DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] requestSymbolConfig failed:" + request.responseCode);
                }
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        DownloadManager.getInstance().request(requestUrl, respCallback, 0L, -1L, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }

        return ret.get();
    }

    /**
     * Fetches order info by orderId, which is URL-encoded. A 200 with an object returns early; any
     * other parsed reply sets statusNo -2 directly, and an unparseable body goes through
     * onError(-2).
     */
    public static OrderInfo getOrderInfo(final LoginEntry loginEntry, final String orderId) {
        ApiException exception = new ApiException();

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String path = String.format(Locale.ENGLISH, "/wallet/order/%s/info?orderid=%s", URLEncoder.encode(loginEntry.hid),
                URLEncoder.encode(orderId));
        String requestUrl = buildSignedUrl(path, loginEntry);
        if (DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] getOrderInfo request url:" + requestUrl);
        }

        final ResultHolder<OrderInfo> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {

                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if (DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }
                    JsonResponse jsonResp = JsonResponse.parse(responseJson);

                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            JSONObject jsonObject = (JSONObject) jsonResp.getResponse(1);
                            if (DebugFlags.debug) {
                                FileLogger.info("[YEE_WALLET] getOrderInfo success:" + jsonObject);
                            }
                            if (jsonObject != null) {
                                OrderInfo entry = OrderInfo.fromJson(jsonObject);
                                ret.getAndSet(entry);
                                return;
                            }
                        }
                        exception.statusNo = -2;
                    } else {
                        onError(-2, request);
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if (DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] getOrderInfo failed:" + request.responseCode);
                }
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        DownloadManager.getInstance().request(requestUrl, respCallback, 0L, -1L, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }

        return ret.get();
    }

    /**
     * Pays an order and returns the non-empty status string from the object slot. Only
     * connectivity is checked before sending, and loginEntry must be non-null because its fields
     * are read while the request is built.
     */
    public static String payOrder(final LoginEntry loginEntry, final String orderId, String verifyType, String password, String nonce) {
        ApiException exception = new ApiException();

        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        final ResultHolder<String> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    JsonResponse jsonResp = JsonResponse.parse(responseJson);

                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        JSONObject jsonObject = (JSONObject) jsonResp.getResponse(1);
                        if (DebugFlags.debug) {
                            FileLogger.info("orderPayment success:" + jsonObject);
                        }
                        // A 200 with an empty status also falls through to statusNo -2.
                        if (jsonResp.header.code == 200 && jsonObject != null) {
                            String status = jsonObject.optString("status");
                            if (!TextUtils.isEmpty(status)) {
                                ret.getAndSet(status);
                                return;
                            }
                        } else if ((jsonResp.header.code == 621 || jsonResp.header.code == 622) && jsonObject != null) {
                            // For 621 or 622 with an object, that object's JSON text becomes the
                            // detail message before statusNo -2 is set.
                            String detailMsg = jsonObject.toString();
                            exception.setDetailMessage(detailMsg);
                        }
                        exception.statusNo = -2;
                    } else {
                        onError(-2, request);
                    }
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if (DebugFlags.debug) {
                    FileLogger.info("orderPayment suconFailcess:" + request.responseCode + " " + request.responseMessage);
                }
                if (loginEntry == null || !loginEntry.isLoggedIn()) {
                    exception.statusNo = -3;
                }else {
                    if (statusCode == -10) {
                        exception.statusNo = -5;
                    } else {
                        if (NetworkMonitor.isConnected()) {
                            exception.statusNo = -2;
                        } else {
                            exception.statusNo = -1;
                        }
                    }
                }
            }
        };

        long curServerTime = loginEntry.getServerTime();
        UrlBuilder.codec.encodeXor(curServerTime, loginEntry.serverKey);
        UrlBuilder.codec.encodeXorPair(curServerTime, loginEntry.pid, loginEntry.serverKey);
        LocaleUtils.getPreferredLanguage();

        String urlFormat = "/wallet/order/%s/pay";
        String path = String.format(Locale.ENGLISH, urlFormat, URLEncoder.encode(loginEntry.hid));
        // String.format uses the default locale here. orderId, verifyType and nonce are each
        // URL-encoded and must be non-null.
        String requestBody = String.format("orderid=%s&verifyType=%s&password=%s&nonce=%s",
                URLEncoder.encode(orderId),URLEncoder.encode(verifyType),AccountApi.PasswordUtil.hashPassword(password, loginEntry.pid),URLEncoder.encode(nonce));
        String requestUrl = buildSignedUrl(path, loginEntry);
        if (DebugFlags.debug) {
            FileLogger.info("orderPayment request url:" + requestUrl);
        }
        DownloadManager.getInstance().requestWithBody(requestUrl, requestBody, respCallback, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Fetches the supported currency list from currencylist with a bodiless request.
     */
    public static WalletSupportCurrencyEntry getSupportCurrencies(final LoginEntry login) {
        ApiException exception = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String path = String.format(Locale.ENGLISH,
                "/wallet/setting/%s/currencylist", URLEncoder.encode(login.hid));
        String url = buildSignedUrl(path, login);
        logWallet("loadWalletCurrencyConfig url:" + url);

        final ResultHolder<WalletSupportCurrencyEntry> ret = new ResultHolder<>();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    logWallet("loadWalletCurrencyConfig" + responseJson);

                    JsonResponse jsonResp = JsonResponse.parse(responseJson);
                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            WalletSupportCurrencyEntry packet = WalletSupportCurrencyEntry.fromJson((JSONObject) jsonResp.getResponse(1));
                            if (packet != null) {
                                ret.getAndSet(packet);
                            }
                        }
                    }

                    applyResponseStatus(jsonResp, exception);
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                logWallet("loadWalletCurrencyConfig failed:" + request.responseCode);
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else if (statusCode == -4) {
                    exception.statusNo = -1;
                } else {
                    exception.statusNo = request.responseCode;
                }
            }
        };

        DownloadManager.getInstance().request(url, callback, 0L, -1L, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Fetches a CoinConfig for symbol, which goes into the query unencoded. CoinConfig.fromJson
     * can throw for amount strings that are not integers.
     */
    public static CoinConfig getGratuityConf(final LoginEntry loginEntry, final String symbol) {
        ApiException exception = new ApiException();

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String path = String.format(Locale.ENGLISH, "/wallet/gratuity/%s/conf?symbol=%s", URLEncoder.encode(loginEntry.hid), symbol);
        String requestUrl = buildSignedUrl(path, loginEntry);
        if(DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] requestGratuityConf request url:" + requestUrl);
        }

        final ResultHolder<CoinConfig> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if(statusCode == 0) {

                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if(DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }
                    JsonResponse jsonResp = JsonResponse.parse(responseJson);

                    if(jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            JSONObject jsonObject = (JSONObject) jsonResp.getResponse(1);
                            if (jsonObject != null) {
                                if(DebugFlags.debug) {
                                    FileLogger.info("[YEE_WALLET] requestGratuityConf success:" + jsonObject.toString());
                                }
                                CoinConfig coinConfig = CoinConfig.fromJson(jsonObject);
                                ret.getAndSet(coinConfig);
                            }


                        }
                    }
                    applyResponseStatus(jsonResp,exception);
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if(DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] requestGratuityConf failed:" + request.responseCode);
                }
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        DownloadManager.getInstance().request(requestUrl, respCallback, 0L, -1L, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }

        return ret.get();
    }

    /**
     * Pays a gratuity and returns the status string from the object slot. Unlike payOrder, an
     * empty status is still stored and returned.
     */
    public static String payGratuity(final LoginEntry loginEntry, final String symbol, final String amount, String verifyType, String password, String nonce, String thread,String to,String uuid) {
        ApiException exception = new ApiException();

        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        final ResultHolder<String> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    JsonResponse jsonResp = JsonResponse.parse(responseJson);

                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        JSONObject jsonObject = (JSONObject) jsonResp.getResponse(1);
                        if (DebugFlags.debug) {
                            FileLogger.info("requestGratuityPay Success:" + jsonObject);
                        }
                        if (jsonResp.header.code == 200 && jsonObject != null) {
                            String status = jsonObject.optString("status");
                            ret.getAndSet(status);
                            return;
                        }
                    }
                    // Non-200 or object-less replies copy the server status through
                    // applyResponseStatus but leave statusNo unchanged.
                    applyResponseStatus(jsonResp,exception);

                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if (DebugFlags.debug) {
                    FileLogger.info("requestGratuityPay suconFailcess:" + request.responseCode + " " + request.responseMessage);
                }
                exception.responseCode = request.responseCode;
                if (loginEntry == null || !loginEntry.isLoggedIn()) {
                    exception.statusNo = -3;
                }else {
                    if (statusCode == -10) {
                        exception.statusNo = -5;
                    } else {
                        if (NetworkMonitor.isConnected()) {
                            exception.statusNo = -2;
                        } else {
                            exception.statusNo = -1;
                        }
                    }
                }
            }
        };

        String path = String.format(Locale.ENGLISH, "/wallet/gratuity/%s/pay?symbol=%s", URLEncoder.encode(loginEntry.hid), URLEncoder.encode(symbol));
        // Every value except the hashed password is URL-encoded, so none of amount, verifyType,
        // nonce, thread, to and uuid may be null.
        String requestBody = String.format("amount=%s&verifyType=%s&password=%s&nonce=%s&thread=%s&to=%s&uuid=%s",
                URLEncoder.encode(amount), URLEncoder.encode(verifyType), AccountApi.PasswordUtil.hashPassword(password, loginEntry.pid), URLEncoder.encode(nonce),URLEncoder.encode(thread),URLEncoder.encode(to),URLEncoder.encode(uuid));
        String requestUrl = buildSignedUrl(path, loginEntry);
        DownloadManager.getInstance().requestWithBody(requestUrl, requestBody, respCallback, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }

    /**
     * Sends switcher=sType for symbol. sType must lie in -2..1 inclusive, so -3 or 2 throws -25.
     * Returns the server's switcher value from the object slot.
     */
    public static Integer switchCoin(final LoginEntry loginEntry, final String symbol, int sType) {
        ApiException exception = new ApiException();

        if (sType < -2 || sType > 1) {
            exception.statusNo = -25;
            throw exception;
        }
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        String path = String.format(Locale.ENGLISH, "/wallet/coin/%s/swcoin?symbol=%s",
                URLEncoder.encode(loginEntry.hid), String.valueOf(symbol));
        String requestUrl = buildSignedUrl(path, loginEntry);
        String requestBody = String.format(Locale.ENGLISH, "switcher=%s",
                String.valueOf(sType));
        if (DebugFlags.debug) {
            FileLogger.info("[YEE_WALLET] requestSwitchCoin url:" + requestUrl);
            FileLogger.info("[YEE_WALLET] requestSwitchCoin postData:" + requestBody);
        }

        final ResultHolder<Integer> ret = new ResultHolder<>();

        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onComplete(int statusCode, DownloadRequest request) {
                if (statusCode == 0) {
                    String responseJson = ResponseDecoder.readLines(request.stream);
                    if (DebugFlags.debug) {
                        FileLogger.info("[YEE_WALLET] " + responseJson);
                    }
                    JsonResponse jsonResp = JsonResponse.parse(responseJson);

                    if (jsonResp != null) {
                        exception.responseCode = jsonResp.header.code;
                        if (jsonResp.header.code == 200) {
                            exception.statusNo = 0;
                            if (DebugFlags.debug) {
                                FileLogger.info("[YEE_WALLET] requestSwitchCoin success:" + request.responseCode);
                            }

                            JSONObject jsonObject = (JSONObject) jsonResp.getResponse(1);
                            if (jsonObject != null) {
                                // optInt falls back to -2 when switcher is missing or not numeric,
                                // which is the same value as the lowest accepted input.
                                Integer switcher = jsonObject.optInt("switcher", -2);
                                ret.getAndSet(switcher);
                            }
                        }
                    }
                    applyResponseStatus(jsonResp, exception);
                }
            }

            @Override
            public void onError(int statusCode, DownloadRequest request) {
                if (DebugFlags.debug) {
                    FileLogger.info("[YEE_WALLET] requestSwitchCoin failed:" + request.responseCode);
                }
                exception.responseCode = request.responseCode;
                if (statusCode == -10) {
                    exception.statusNo = -5;
                } else {
                    if (NetworkMonitor.isConnected()) {
                        exception.statusNo = -2;
                    } else {
                        exception.statusNo = -1;
                    }
                }
            }
        };

        DownloadManager.getInstance().requestWithBody(requestUrl, requestBody, respCallback, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return ret.get();
    }
}
