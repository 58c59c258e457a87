/*
 * Static helpers for the transaction screens. They turn server type and status strings into string
 * or drawable resource ids, returning -1 when nothing matches, build the labelled detail rows for
 * one transaction, and style amounts and blockchain addresses in TextViews. The wallet-opening
 * methods show a loading dialog, read the donate config on a worker thread and wait for its auth
 * status callback. Then, on the main thread, they either report success or present a guide page.
 * Callbacks waiting on those guide pages sit in static single-slot fields, so setting one replaces
 * the last. Banner and mark lookups parse one server config entry and must run off the UI thread,
 * and notifyDepositChange posts a notification for incoming deposits.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.library.entry.WalletDepositChangeEntry;
import com.dalveno.library.entry.WalletTransactionDetailEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.DalvenoMainActivity;
import com.dalveno.webview.WebViewActivity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the callback slots and the resource-id map below are shared by every
 * screen in the process. They are not guarded by any lock, so they should be touched from one
 * thread at a time.
 */
public class TransactionUiHelper {

    /**
     * Single pending unlock callback. openPasswordGuidePage parks the caller's callback here
     * before presenting the guide page, and getWalletCallback hands it back. A second set replaces
     * the first, and the replaced one is never called.
     */
    private static WalletUnlockCallback walletCallback;
    
    /**
     * Maps a key to a resource id. Each key holds at most one id, and a later putResId under the
     * same key overwrites it.
     */
    private static HashMap<String, Integer> resIdMap = new HashMap<>();
    /**
     * Key that putResId writes under and that getResId requires. Callers must assign it before
     * putResId, and change it to make older entries unreadable.
     */
    public static String currentKey = "";

    /**
     * Title resource for a transaction row. TRANSFER and GRATUITY also need transferType to be
     * exactly "receive" or "sent" (case-sensitive), otherwise they give -1, as does any unknown
     * type. A null type throws NullPointerException from the string switch.
     */
    public static int getTransactionTitleRes(String type, String transferType) {
        switch (type) {
            case "REDENVELOPE":
                return R.string.apv;
            case "REDENVELOPEREFUND":
                return R.string.zq;
            case "REDENVELOPESLICE":
                return R.string.apt;
            case "TRANSFER":
                if ("receive".equals(transferType)) {
                    return R.string.atx;
                } else if ("sent".equals(transferType)) {
                    return R.string.apz;
                }
                // A TRANSFER with any other direction string falls through to -1 here rather than
                // to a default title.
                return -1;
            case "WITHDRAW":
            case "CHAINWITHDRAW":
                return R.string.apz;
            case "CHAINDEPOSIT":
                return R.string.apu;
            case "FEE":
                return R.string.ati;
            case "REFUND":
                return R.string.zf;
            case "PAYMENT":
                return R.string.atw;
            case "REWARD":
                return R.string.zt;
            case "FORFEIT":
                return R.string.zp;
            case "CONTRACT":
                return R.string.at4;
            case "CONTRACTREFUND":
                return R.string.at3;
            case "CONTRACTDELIVERY":
                return R.string.at2;
            case "CONTRACT_FEE":
            case "OTCCONTRACT_FEE":
                return R.string.zm;
            case "CONTRACT_FEE_REFUND":
                return R.string.zb;
            case "GRATUITY":
                if ("receive".equals(transferType)) {
                    return R.string.alp;
                } else if ("sent".equals(transferType)) {
                    return R.string.alq;
                }
                // Same rule as TRANSFER: only the two exact direction strings produce a title.
                return -1;
            case "GRATUITY_FEE":
                return R.string.atl;
            case "LOTTERY_FEE":
                return R.string.atm;
            case "LOTTERY_PRIZE":
                return R.string.atn;
            case "GAS":
                return R.string.atj;
            case "OTC":
                return R.string.ahp;
            case "OTC_REFUND":
                return R.string.ahs;
            case "OTCCONTRACT":
            case "OTCCONTRACT_DELIVERY":
                return R.string.ahq;
            case "OTCCONTRACT_REFUND":
                return R.string.ahr;
            case "OTCCONTRACT_FEE_REFUND":
                return R.string.zn;
        }
        // Reached for every type not listed above, including the plain WITHDRAW-like types not
        // covered by a case; callers must treat -1 as "no title".
        return -1;
    }

    /**
     * Builds the one-line type description. PAYMENT is special-cased; every other type goes
     * through getTypeTitleRes and yields an empty string when that returns -1. recChatId is not
     * read.
     */
    public static String buildTypeDescription(Activity activity, DonateConfig walletData, String type, String recChatId, String rechargeRecChatId,
                                                 BigInteger amount, String currency) {
        String description = "";
        if ("PAYMENT".equals(type)) {
            // A refund payment is detected by comparing rechargeRecChatId with "REFUND", ignoring
            // case, not by the type argument.
            if ("REFUND".equalsIgnoreCase(rechargeRecChatId)) {
                // walletData is dereferenced without a null check, so callers must pass a config
                // when type is PAYMENT with a refund marker.
                Integer precision = walletData.getCoinPrecision(currency);
                String scaleAmount = DecimalUtils.formatScaledDecimal(amount, 0, precision);

                // The result embeds a font tag with color #00bf6c around the refund amount and
                // currency, so the string carries markup. For example, a scaled amount "1.5" and
                // currency "ETH" end as "...1.5 ETH)</font>".
                description = activity.getString(R.string.ato)
                        + " <font color=\"#00bf6c\">("
                        + activity.getString(R.string.zj)
                        + scaleAmount + " "
                        + currency + ")</font>"
                ;
            } else {
                description = activity.getString(R.string.ato);
            }
        } else {
            // Non-payment types use the direction-free table, so TRANSFER here always maps to the
            // same resource whatever the direction.
            final int resId = getTypeTitleRes(type);
            if (resId != -1) {
                description = activity.getString(resId);
            }
        }

        return description;
    }

    /**
     * Direction-free variant of the type table. It differs from getTransactionTitleRes in several
     * resources, for example TRANSFER, PAYMENT and the red-envelope types. Unknown types give -1,
     * and a null type throws NullPointerException.
     */
    public static int getTypeTitleRes(String type) {
        int resId = -1;
        switch (type) {
            case "TRANSFER":
                resId = R.string.att;
                break;
            case "PAYMENT":
                resId = R.string.ato;
                break;
            case "REDENVELOPE":
                resId = R.string.atp;
                break;
            case "REDENVELOPEREFUND":
                resId = R.string.atq;
                break;
            case "REDENVELOPESLICE":
                resId = R.string.atr;
                break;
            case "WITHDRAW":
            case "CHAINWITHDRAW":
                resId = R.string.att;
                break;
            case "CHAINDEPOSIT":
                resId = R.string.ath;
                break;
            case "FEE":
                resId = R.string.ati;
                break;
            case "REFUND":
                resId = R.string.ats;
                break;
            case "REWARD":
            case "GRATUITY":
                resId = R.string.atk;
                break;
            case "FORFEIT":
                resId = R.string.zp;
                break;
            case "CONTRACT":
                resId = R.string.zk;
                break;
            case "CONTRACTREFUND":
                resId = R.string.zo;
                break;
            case "CONTRACTDELIVERY":
                resId = R.string.zl;
                break;
            case "CONTRACT_FEE":
            case "OTCCONTRACT_FEE":
                resId = R.string.zm;
                break;
            case "CONTRACT_FEE_REFUND":
            case "OTCCONTRACT_FEE_REFUND":
                resId = R.string.zn;
                break;
            case "GRATUITY_FEE":
                resId = R.string.atl;
                break;
            case "LOTTERY_FEE":
                resId = R.string.atm;
                break;
            case "LOTTERY_PRIZE":
                resId = R.string.atn;
                break;
            case "GAS":
                resId = R.string.atj;
                break;
            case "OTC":
                resId = R.string.ahp;
                break;
            case "OTC_REFUND":
                resId = R.string.ahs;
                break;
            case "OTCCONTRACT":
            case "OTCCONTRACT_DELIVERY":
                resId = R.string.ahq;
                break;
            case "OTCCONTRACT_REFUND":
                resId = R.string.ahr;
                break;
        }

        return resId;
    }

    /**
     * Maps an arbitration or execution status to a label resource. The flag only matters for
     * EXECUTED_TRANSFERRED, and unknown statuses give -1.
     */
    public static int getStatusRes(String type, boolean rechargeFreezeStatuss) {
        int resId = -1;
        switch (type) {
            case "INIT":
            case "ARBITERREADY":
                resId = R.string.w2;
                break;
            case "CANCELLED":
                resId = R.string.w0;
                break;
            case "DECIDED":
            case "EXECUTED":
                resId = R.string.w1;
                break;
            case "EXECUTED_TRANSFERRED":
                // With the flag set, EXECUTED_TRANSFERRED shares the AUTO_EXECUTED label; without
                // it, it shares the MANUAL_EXECUTED label.
                if (rechargeFreezeStatuss) {
                    resId = R.string.w4;
                } else {
                    resId = R.string.w3;
                }
                break;
            case "MANUAL_EXECUTED":
                resId = R.string.w3;
                break;
            case "AUTO_EXECUTED":
                resId = R.string.w4;
                break;
        }
        return resId;
    }

    /**
     * Label for a proof submission state. Statuses other than ACK, GOING and FAILED give an empty
     * string.
     */
    public static String getGoingStatusText(Activity activity, String proofSubmitStatus, int progress, int total) {
        String statusText = "";
        if ("ACK".equals(proofSubmitStatus)) {
            statusText = activity.getString(R.string.atb);
        } else if ("GOING".equals(proofSubmitStatus)) {
            // A known total shows progress as a fraction; for example, progress 3 and total 12
            // become "3/12" inside the formatted string. A total of 0 or below falls back to a
            // label without numbers.
            if (total > 0) {
                final String txt = "" + progress + "/" + total;
                statusText = activity.getString(R.string.aqi, txt);
            } else {
                statusText = activity.getString(R.string.ata);
            }
        } else if ("FAILED".equals(proofSubmitStatus)) {
            statusText = activity.getString(R.string.at_);
        }
        return statusText;
    }

    /**
     * Same shape as getGoingStatusText but for deposit confirmations, and GOING uses a different
     * format string.
     */
    public static String getConfirmStatusText(Activity activity, String depositConfirmStatus, int progress, int total) {
        String statusText = "";
        if ("ACK".equals(depositConfirmStatus)) {
            statusText = activity.getString(R.string.atb);
        } else if ("GOING".equals(depositConfirmStatus)) {
            // No check on total here, so progress 2 with total 0 renders as "2/0".
            final String txt = "" + progress + "/" + total;
            statusText = activity.getString(R.string.aqh, txt);

        } else if ("FAILED".equals(depositConfirmStatus)) {
            statusText = activity.getString(R.string.at_);
        }
        return statusText;
    }

    /**
     * Title for a transaction detail header. A refund payment shows the refunded amount; other
     * types use getTransactionTitleRes with detail.action as the direction, so detail.type must be
     * non-null. A GOING status with required acknowledgements replaces either title.
     */
    public static String getDetailTypeText(Activity activity, WalletTransactionDetailEntry detail) {
        String title = "";
        // paymentDetail is read only for PAYMENT and must be non-null then.
        if ("PAYMENT".equalsIgnoreCase(detail.type) && "REFUND".equalsIgnoreCase(detail.paymentDetail.type)) {
            DonateConfig walletData = ServiceLocator.getDonateConfig();
            // Falls back to 18 decimal places when no donate config is available. Otherwise the
            // coin precision of detail.symbol is used.
            Integer precision = walletData == null ? 18 : walletData.getCoinPrecision(detail.symbol);
            String amountStr = DecimalUtils.formatScaledDecimal(detail.refundAmount, 0, precision);
            title = activity.getString(R.string.zj) + amountStr + " " + detail.symbol;
        } else {
            // When this gives -1 the title stays empty unless the GOING rule below overwrites it.
            final int resId = getTransactionTitleRes(detail.type, detail.action);
            if (resId != -1) {
                title = activity.getString(resId);
            }
        }

        // Applied last, so it overrides the type title. For example, ackCount 2 and needAckCount 6
        // produce "2/6" in the formatted text.
        if ("GOING".equals(detail.status)
                && detail.needAckCount > 0) {
            final String txt = "" + detail.ackCount + "/" + detail.needAckCount;
            title = activity.getString(R.string.aqi, txt);
        }
        return title;
    }

    /**
     * Icon for a deposit confirmation state. Anything but ACK, GOING or FAILED gives -1, which
     * callers must not pass to an image setter.
     */
    public static int getStatusIconRes(String depositConfirmStatus) {
        if ("ACK".equals(depositConfirmStatus)) {
            return R.drawable.aqq;
        } else if ("GOING".equals(depositConfirmStatus)) {
            return R.drawable.aqo;
        } else if ("FAILED".equals(depositConfirmStatus)) {
            return R.drawable.aqn;
        }
        return -1;
    }

    /**
     * Builds the counterpart and remark rows for one transaction. Each case creates at most one
     * counterpart row and, for REFUND, PAYMENT and REWARD, a remark row. Every row passes through
     * addIfNotEmpty. Types without a case, such as CHAINWITHDRAW, FEE and the OTC types, return an
     * empty list.
     */
    public static List<DetailItem> buildDetailItems(Activity activity, DetailItemBuilder detailParams, DonateConfig walletData) {
        List<DetailItem> items = new ArrayList<>();
        DetailItem tmpItem;
        DetailLinkRow itemLinkRow;
        // Stays null when no config is given, so address rows then carry no coin limit.
        Integer limit = null;
        if (walletData != null) {
            limit = walletData.getCoinLimit(detailParams.currency);
        }
        // detailParams.type must be non-null or the string switch throws NullPointerException.
        switch (detailParams.type) {
            case "REDENVELOPE":
                tmpItem = new DetailItem(2);
                // Direction is compared ignoring case. A direction that is neither "sent" nor
                // "receive" adds no row.
                if ("sent".equalsIgnoreCase(detailParams.direction)) {
                    tmpItem.title =  activity.getString(R.string.at8);
                    tmpItem.peerId = detailParams.receiverId;
                    addIfNotEmpty(items, tmpItem);
                } else if ("receive".equalsIgnoreCase(detailParams.direction)) {
                    tmpItem.title =  activity.getString(R.string.atz);
                    tmpItem.peerId = detailParams.senderId;
                    addIfNotEmpty(items, tmpItem);
                }
                break;

            case "REDENVELOPEREFUND":
                tmpItem = new DetailItem(2);
                if ("sent".equalsIgnoreCase(detailParams.direction)) {
                    tmpItem.title =  activity.getString(R.string.at8);
                    tmpItem.peerId = detailParams.receiverId;
                    addIfNotEmpty(items, tmpItem);
                } else if ("receive".equalsIgnoreCase(detailParams.direction)) {
                    tmpItem.title =  activity.getString(R.string.atz);
                    tmpItem.peerId = detailParams.senderId;
                    addIfNotEmpty(items, tmpItem);
                }
                break;

            case "REDENVELOPESLICE":
                // A DetailLinkRow can be held in the DetailItem variable, so it is a subtype; only
                // the fields used here are set, with no lines added.
                tmpItem = new DetailLinkRow(2);
                if ("receive".equalsIgnoreCase(detailParams.direction)) {
                    tmpItem.title =  activity.getString(R.string.atz);
                    tmpItem.peerId = detailParams.senderId;
                    addIfNotEmpty(items, tmpItem);
                } else if ("sent".equalsIgnoreCase(detailParams.direction)) {
                    tmpItem.title =  activity.getString(R.string.at8);
                    tmpItem.peerId = detailParams.receiverId;
                    addIfNotEmpty(items, tmpItem);
                }
                break;

            // Deposits only list the receiving address, and only for the "receive" direction.
            case "CHAINDEPOSIT":
                tmpItem = new DetailItem(4);
                if ("receive".equalsIgnoreCase(detailParams.direction)) {
                    tmpItem.title =  activity.getString(R.string.atz);
                    tmpItem.content = detailParams.receiveAddress;
                    // coinLimit travels with the row; it is the value highlightAddress compares
                    // against the ETH and BTC limits.
                    tmpItem.coinLimit = limit;

                    addIfNotEmpty(items, tmpItem);
                }
                break;

            case "WITHDRAW":
                itemLinkRow = new DetailLinkRow(4);
                if ("receive".equalsIgnoreCase(detailParams.direction)) {
                    itemLinkRow.coinType = detailParams.currency;
                    itemLinkRow.title = activity.getString(R.string.atz);
                    itemLinkRow.content = detailParams.receiveAddress;
                    itemLinkRow.coinLimit = limit;

                    // The address and transaction-hash lines are attached only when a hash exists;
                    // without one the row shows just its content.
                    if (!TextUtils.isEmpty(detailParams.txHash)) {
                        itemLinkRow.lines.add(new DetailLinkRow.DetailLine(detailParams.receiveAddress, activity.getString(R.string.as2)));
                        itemLinkRow.lines.add(new DetailLinkRow.DetailLine(detailParams.txHash, activity.getString(R.string.as3)));
                    }
                    addIfNotEmpty(items, itemLinkRow);

                } else if ("sent".equalsIgnoreCase(detailParams.direction)) {
                    itemLinkRow.coinType = detailParams.currency;
                    itemLinkRow.title = activity.getString(R.string.at8);
                    itemLinkRow.content = detailParams.sendAddress;
                    itemLinkRow.coinLimit = limit;

                    if (!TextUtils.isEmpty(detailParams.txHash)) {
                        itemLinkRow.lines.add(new DetailLinkRow.DetailLine(detailParams.sendAddress, activity.getString(R.string.as2)));
                        itemLinkRow.lines.add(new DetailLinkRow.DetailLine(detailParams.txHash, activity.getString(R.string.as3)));
                    }

                    addIfNotEmpty(items, itemLinkRow);
                }
                break;

            case "TRANSFER":
                tmpItem = new DetailItem(2);
                if ("sent".equalsIgnoreCase(detailParams.direction)) {
                    tmpItem.title = activity.getString(R.string.at8);
                    tmpItem.peerId = detailParams.receiverId;
                    addIfNotEmpty(items, tmpItem);
                } else if ("receive".equalsIgnoreCase(detailParams.direction)) {
                    tmpItem.title =  activity.getString(R.string.atz);
                    tmpItem.peerId = detailParams.senderId;
                    addIfNotEmpty(items, tmpItem);
                }
                break;

            // A refund always names the sender as counterpart, with no direction check.
            case "REFUND":
                tmpItem = new DetailItem(2);
                tmpItem.title =  activity.getString(R.string.at9);
                tmpItem.peerId = detailParams.senderId;
                addIfNotEmpty(items, tmpItem);

                tmpItem = new DetailItem(3);
                tmpItem.title = activity.getString(R.string.zc);
                tmpItem.content = detailParams.remark;
                // The remark row is skipped when empty. addIfNotEmpty would also keep it if its
                // row type were 1, so this check makes sure empty remarks never appear.
                if(!TextUtils.isEmpty(tmpItem.content)) {
                    addIfNotEmpty(items, tmpItem);
                }
                break;

            case "PAYMENT":
                tmpItem = new DetailItem(2);
                // For an outgoing payment the row carries both the merchant text and the receiver
                // id, so either one keeps it in the list.
                if ("sent".equalsIgnoreCase(detailParams.direction)) {
                    tmpItem.title =  activity.getString(R.string.at5);
                    tmpItem.content = detailParams.merchant;
                    tmpItem.peerId = detailParams.receiverId;
                } else if ("receive".equalsIgnoreCase(detailParams.direction)) {
                    tmpItem.title =  activity.getString(R.string.atz);
                    tmpItem.peerId = detailParams.senderId;
                }
                // Added after both branches, so an unmatched direction still offers an untitled
                // row to addIfNotEmpty.
                addIfNotEmpty(items, tmpItem);

                tmpItem = new DetailItem(3);
                tmpItem.title = activity.getString(R.string.zc);
                tmpItem.content = detailParams.remark;
                if(!TextUtils.isEmpty(tmpItem.content)) {
                    addIfNotEmpty(items, tmpItem);
                }
                break;

            case "REWARD":
                tmpItem = new DetailItem(2);
                tmpItem.title =  activity.getString(R.string.atz);
                tmpItem.peerId = detailParams.senderId;
                addIfNotEmpty(items, tmpItem);

                tmpItem = new DetailItem(3);
                tmpItem.title = activity.getString(R.string.zs);
                tmpItem.content = detailParams.remark;
                // Unlike REFUND and PAYMENT, the reward remark has no extra empty check and relies
                // on addIfNotEmpty alone.
                addIfNotEmpty(items, tmpItem);
                break;

            // Contract and gratuity types share one counterpart row, picked by direction.
            case "CONTRACT":
            case "CONTRACTREFUND":
            case "CONTRACT_FEE":
            case "CONTRACT_FEE_REFUND":
            case "CONTRACTDELIVERY":
            case "GRATUITY":
            case "GRATUITY_FEE":
                itemLinkRow = new DetailLinkRow(2);
                if ("receive".equalsIgnoreCase(detailParams.direction)) {
                    itemLinkRow.title = activity.getString(R.string.atz);
                    itemLinkRow.peerId = detailParams.senderId;
                    addIfNotEmpty(items, itemLinkRow);
                } else if ("sent".equalsIgnoreCase(detailParams.direction)) {
                    itemLinkRow.title = activity.getString(R.string.at8);
                    itemLinkRow.peerId = detailParams.receiverId;
                    addIfNotEmpty(items, itemLinkRow);
                }
                break;

            // Unlisted types produce no rows.
            default:
                break;
        }
        return items;
    }

    /**
     * Keeps a row when its rowType is 1, or when it has non-empty content or a non-empty peer id.
     * Rows with neither are dropped silently.
     */
    private static void addIfNotEmpty(List<DetailItem> items, DetailItem item) {
        if (item.rowType == 1
                || !TextUtils.isEmpty(item.content)
                || !TextUtils.isEmpty(item.peerId)) {
            items.add(item);
        }
    }

    /**
     * Shrinks the text size from maxTextSize until the measured width fits the view. Nothing
     * happens for a null view, empty text, or a view that has not been laid out yet.
     */
    public static void autoSizeText(TextView textView, String text, float maxTextSize) {
        if (textView != null && !TextUtils.isEmpty(text)) {

            // Get the text view's raw x-axis space. This is the highest number we can go.
            float textViewWidth = textView.getWidth();
            // A width of 0 means the view has no size yet, and measuring against it would never
            // fit.
            if (textViewWidth <= 0) {
                return;
            }

            float textSize = maxTextSize;

            Paint paint = textView.getPaint();

            // Steps of 5 above 20 and of 2 at or below 20. Starting from 35 the sizes tried are
            // 35, 30, 25, 20, 18, 16 and so on.
            while(true) {
                // Apply the text size to the Paint object, and then measure the text size.
                textView.setTextSize(textSize);
                // getPaint returns the view's own paint, which setTextSize has just updated, so
                // this measures at the new size.
                if (paint.measureText(text) <= textViewWidth) {
                    break;
                }

                if (textSize <= 20.0f) {
                    textSize -= 2f;
                } else {
                    textSize -= 5f;
                }
            }
        }
    }

    /**
     * Uses 35 as the largest size before shrinking.
     */
    public static void setTextWithSuffix(TextView textView, String text, String suffix) {
        setTextWithSuffixSize(textView, text, suffix, 35.0f);
    }

    /**
     * Appends the suffix after a space and draws the suffix at a fixed 14dp, then shrinks the
     * whole line to fit. An empty text leaves the view untouched.
     */
    public static void setTextWithSuffixSize(TextView textView, String text, String suffix, float maxTextSize) {
        if (textView != null && !TextUtils.isEmpty(text)) {
            if(!TextUtils.isEmpty(suffix)) {
                String combinedText = text + ' ' + suffix;
                SpannableString spannableString = new SpannableString(combinedText);
                // For example, text "12.5" and suffix "ETH" give "12.5 ETH" of length 8, so the
                // span covers characters 5 to 8.
                int start = combinedText.length() - suffix.length();
                int end = combinedText.length();
                AbsoluteSizeSpan sizeSpan;
                sizeSpan = new AbsoluteSizeSpan(DisplayUtils.dpToPx(14));
                spannableString.setSpan(sizeSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                textView.setText(spannableString);
            } else {
                textView.setText(text);
            }

            // Measurement uses the plain combined string, so the suffix is measured at the view's
            // size even though it is drawn at 14dp.
            autoSizeText(textView, textView.getText().toString(), maxTextSize);
        }
    }

    /**
     * Returns the callback parked by the last setWalletCallback, or null.
     */
    public static WalletUnlockCallback getWalletCallback() {
        return walletCallback;
    }

    /**
     * Replaces any parked callback; the old one is dropped without being called.
     */
    public static void setWalletCallback(WalletUnlockCallback walletCallback) {
        clearWalletCallback();
        TransactionUiHelper.walletCallback = walletCallback;
    }

    public static void clearWalletCallback() {
        if (walletCallback != null) {
            walletCallback = null;
        }
    }

    /**
     * Opens the user wallet using the type string passed on to the password guide page.
     */
    public static void openWallet(Activity activity, WalletUnlockCallback callback) {
        openWalletWithType(activity, callback, "type_user_wallet");
    }

    /**
     * Adapts a listener to WalletUnlockCallback. The listener is dereferenced inside, so it must
     * be non-null if the unlock callback is ever fired.
     */
    public static void openWallet(Activity activity, final OnWalletOpenListener listener) {
        openWallet(activity, new WalletUnlockCallback() {
            @Override
            public void onUnlocked(boolean success) {
                listener.onOpened(success);
            }
        });
    }

    /**
     * Adapts a page-open listener to the WalletResultCallback overload, which always calls back
     * with true or false.
     */
    public static void openWalletAndPage(Activity activity, final OnWalletPageOpenListener listener) {
        openWalletAndPage(activity, new WalletResultCallback() {
            @Override
            public void onResult(boolean success) {
                listener.onOpened(success);
            }
        });
    }

    /**
     * Shows a loading dialog, so it must be called on the main thread. The config is read on a
     * worker thread. Once the auth status arrives, the main thread dismisses the dialog and either
     * calls callback with true or shows the password guide page. If no config exists, the dialog
     * is dismissed and callback is never called.
     */
    public static void openWalletWithType(Activity activity, WalletUnlockCallback callback,String type) {
        final Dialog dialog = createLoadingDialog(activity);
        dialog.show();
        // Copied into a final local so the nested anonymous classes can capture it.
        final String walletType = type;
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                DonateConfig walletData = ServiceLocator.getDonateConfig();
                if (walletData != null) {
                    walletData.setAuthStatusListener(new YeeWalletManager.OnAuthStatusListener() {
                        @Override
                        public void onAuthStatus(final boolean wasLogin, final boolean processed) {
                            // Stays true unless the wallet guide page is opened below, in which
                            // case the success callback is withheld.
                            boolean notFirstPart = true;
                            // processed selects between the unlock path and the password guide
                            // path.
                            if (processed) {
                                // unlockWallet calls ensureNonUiThread, so this path relies on
                                // onAuthStatus arriving off the main thread.
                                if (!wasLogin) {
                                    // unLock
                                    unlockWallet(null);
                                }

                                // A pending guide flag of 1 opens the wallet guide page instead of
                                // reporting success.
                                AccountManager2 accountManager2 = ServiceLocator.getAccountManager();
                                if (accountManager2 != null) {
                                    ContactEntry contact = accountManager2.getSelfContact();
                                    if (contact != null && contact.walletGuidePending == 1) {
                                        notFirstPart = false;
                                        openWalletGuidePage(activity);
                                    }
                                }
                            } else {
                                AccountManager2 accountManager2 = ServiceLocator.getAccountManager();
                                if (accountManager2 != null) {
                                    ContactEntry contact = accountManager2.getSelfContact();
                                    if (contact != null && contact.walletGuidePending == 1) {
                                        contact.walletGuidePending = 0;
                                        accountManager2.updateContact(contact);
                                    }
                                }
                            }

                            // Copied to a final local so the main-thread Runnable can read the
                            // value decided here.
                            final boolean finalNotFirstPart = notFirstPart;
                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtil.dismissDialog(dialog);

                                    // The password guide page receives the callback through the
                                    // static slot, and wasLogin is passed on as the after-login
                                    // flag.
                                    if (!processed) {
                                        openPasswordGuidePage(callback, activity, wasLogin,walletType);
                                    } else {
                                        if (finalNotFirstPart)
                                        callback.onUnlocked(true);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // Called from the worker thread.
                    DialogUtil.dismissDialog(dialog);
                }
            }
        });
    }

    /**
     * Parks the callback before presenting the page so it can be fetched through getWalletCallback
     * once the page is shown. The Bundle keys are read by the presented fragment.
     */
    private static void openPasswordGuidePage(WalletUnlockCallback callback, Activity activity, boolean afterLogin,String walletType) {
        Bundle params = new Bundle();
        TransactionUiHelper.setWalletCallback(callback);
        params.putInt("present_flags", 2);
        params.putBoolean("opened_wallet", afterLogin);
        params.putString("password_guide_type", walletType);
        DalvenoContainerActivity.presentFragmentWithAnim(activity, WalletPasswordGuideFragment2.class, params, 1);
    }

    /**
     * Presents the wallet guide page with no callback, so nothing is reported back to the caller
     * of openWalletWithType.
     */
    private static void openWalletGuidePage(Activity activity) {
        final Bundle args = new Bundle();
        args.putInt("present_flags", 2);
        DalvenoContainerActivity.presentFragmentWithAnim(activity, WalletPasswordGuideFragment.class, args, 1);
    }

    /**
     * The dialog closes on Back but not on a touch outside it. Cancelling does not stop the
     * background work started by the open methods.
     */
    public static Dialog createLoadingDialog(Activity activity) {
        Dialog loadingDlg = ProgressDialogs.createProgressDialog(activity, activity.getString(R.string.b8e));
        loadingDlg.setCancelable(true);
        loadingDlg.setCanceledOnTouchOutside(false);
        return loadingDlg;
    }

    /**
     * Highlights parts of an address already shown in addressText. The style is picked by
     * comparing limit with the ETH and BTC coin limits from donateConfig. Any null argument, or a
     * limit matching neither, leaves the text as it is.
     */
    public static void highlightAddress(Activity activity, TextView addressText, Integer limit, YeeWalletManager donateConfig) {
        if (addressText == null
                || activity == null
                || limit == null
                || donateConfig == null) {
            return;
        }

        Integer ethLimit = donateConfig.getCoinLimit("ETH");
        Integer btcLimit = donateConfig.getCoinLimit("BTC");

        // ETH is checked first; if both coin limits equal limit, the ETH style wins.
        if (ethLimit != null && ethLimit.equals(limit)) {
            String uText = addressText.getText().toString();
            // Needs the "0x" prefix in either case and at least 6 characters, so the span over
            // characters 2 to 6 is in range.
            if (TextUtils.isEmpty(uText) || !uText.toLowerCase().startsWith("0x") || uText.length() < 6) {
                return;
            }

            SpannableString spannableString = new SpannableString(uText);
            // Characters 2 to 5, the first four after "0x", get the highlight color and bold.
            spannableString.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.ls)), 2, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 2, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            addressText.setText(spannableString);

            // The text is set once already, so an address shorter than 42 characters still keeps
            // the leading highlight.
            if (uText.length() < 42) {
                return;
            }

            // For a 42-character address this marks characters 38 to 41, the last four. The same
            // spannable is set again, so both spans show.
            spannableString.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.ls)), 38, 42, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 38, 42, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            addressText.setText(spannableString);
        } else if (btcLimit != null && btcLimit.equals(limit)) {
            String uText = addressText.getText().toString();
            if (!hasText(uText)) {
                return;
            }

            highlightBtcAddress(uText, activity, addressText);
        }
    }

    /**
     * Highlights the first four and last four characters. Texts shorter than 4 are left unchanged.
     */
    private static void highlightBtcAddress(String addressText, Activity activity, TextView addressTextView) {
        if (addressText == null
                || activity == null
                || addressTextView == null) {
            return;
        }

        int len = addressText.length();
        if (len < 4) {
            return;
        }

        SpannableString spannableString = new SpannableString(addressText);
        spannableString.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.ls)), 0, 4 , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        addressTextView.setText(spannableString);

        // Between 4 and 7 characters only the head is marked, so the head and tail spans never
        // overlap.
        if (len < 8) {
            return;
        }

        // For example, a 34-character address gets characters 30 to 33 marked.
        spannableString.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.ls)), len -4 , len , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), len -4, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        addressTextView.setText(spannableString);
    }

    /**
     * Only the exact length of 42 and a case-insensitive "0x" prefix are checked; the other
     * characters are not examined.
     */
    public static boolean isEthAddress(CharSequence text) {
        return !TextUtils.isEmpty(text) && text.length() == 42 && text.toString().toLowerCase().startsWith("0x");
    }

    /**
     * Wrapper kept so callers can test a CharSequence for null or empty in one call.
     */
    public static boolean hasText(CharSequence str) {
        return !TextUtils.isEmpty(str);
    }

    /**
     * Accepts three shapes by length and prefix only. Lengths 26 to 34 need a leading 1, m, n, 3
     * or 2. Lengths 42 or 62 need a leading "bc1" or "tb1". Everything else, including null, is
     * rejected.
     */
    public static boolean isBitcoinAddress(String addr) {
        if (TextUtils.isEmpty(addr)) {
            return false;
        }
        int len = addr.length();

        // For example, a 34-character string starting with "3" passes, while a 35-character one
        // with the same start fails every check.
        if (len >= 26 && len <= 34) {
            if (addr.startsWith("1") || addr.startsWith("m") || addr.startsWith("n") || addr.startsWith("3") || addr.startsWith("2")) {
                return true;
            }
        }

        if (len == 42 && (addr.startsWith("bc1") || addr.startsWith("tb1"))) {
            return true;
        }

        if (len == 62 && (addr.startsWith("bc1") || addr.startsWith("tb1"))) {
            return true;
        }

        return false;
    }

    /**
     * Any string starting with "bitcoincash:" is accepted whatever follows. Otherwise the bitcoin
     * shape rules decide.
     */
    public static boolean isBitcoinCashAddress(String addr) {
        if (TextUtils.isEmpty(addr)){
            return false;
        }

        if (addr.startsWith("bitcoincash:")) {
            return true;
        }

        return isBitcoinAddress(addr);
    }

    /**
     * Clickable span that opens its URL in the in-app web view with the page title shown.
     */
    public static class WebLinkSpan extends ClickableSpan {
        private String mUrl;

        public WebLinkSpan(String url) {
            mUrl = url;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Opaque blue, used both as text color and as link color, with underline on.
            int color = Color.argb(255, 0, 94, 222);
            ds.setColor(color);
            ds.linkColor = color;
            ds.setUnderlineText(true);
            ds.clearShadowLayer();
        }

        @Override
        public void onClick(View widget) {
            // The web view is launched from the tapped widget's context, so no Activity reference
            // is held by the span.
            Bundle args = new Bundle();
            args.putString("web_url", mUrl);
            args.putBoolean("web_enable_title", true);
            WebViewActivity.launch(widget.getContext(), WebViewActivity.class, CommonWebFragment.class, "", args);
        }
    }

    /**
     * Joins the static text and link text with a space and makes only the link part clickable. For
     * example, "Read" and "terms" give "Read terms", with the span over characters 5 to 10.
     */
    public static SpannableString buildLinkText(String staticText, String linkText, String url) {
        String totalTxt = staticText + ' ' + linkText;
        int totalLen = totalTxt.length();
        SpannableString ss = new SpannableString(totalTxt);
        ss.setSpan(new WebLinkSpan(url), totalLen - linkText.length(), totalLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Clickable span that opens the deal operation page for a token. Double taps are suppressed by
     * the time check.
     */
    public static class TokenClickSpan extends ClickableSpan {
        private String token;
        private Activity activity;
        private long preClickTime = 0;

        public TokenClickSpan(String token, Activity activity) {
            this.token = token;
            this.activity = activity;
        }

        /**
         * Returns true for a tap within 500 ms of the last accepted tap. Only accepted taps reset
         * the timer, so a burst of quick taps opens the page once.
         */
        protected boolean isRecentClick() {
            long curMillis = System.currentTimeMillis();
            // The absolute value treats a clock that moved backwards as a small gap when the jump
            // is short.
            long delta = Math.abs(curMillis - preClickTime);
            if (delta < 500) {
                return true;
            }
            preClickTime = curMillis;
            return false;
        }

        /**
         * Sets the color only. Unlike WebLinkSpan, underline is not turned on here.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            int color = Color.argb(255, 0, 94, 222);
            ds.setColor(color);
            ds.clearShadowLayer();
        }

        @Override
        public void onClick(View widget) {
            if (isRecentClick()) {
                return;
            }

            // The span holds the Activity given at construction; a null one makes taps do nothing.
            if (activity == null) {
                return;
            }

            Bundle args = new Bundle();
            args.putInt("present_flags", 34);
            args.putString("extra_token", token);
            DalvenoContainerActivity.presentFragmentWithAnim(activity, OtcDealOperateFragment.class, args, 1);
        }
    }

    /**
     * Clickable span that opens the contract handler page for one party. c2c selects which party
     * type string is sent.
     */
    public static class ContractPartySpan extends ClickableSpan {
        private String token;
        private Activity activity;
        private long preClickTime = 0;
        private boolean c2c;
        private String contractFirstPartyIdStr;

        public ContractPartySpan(String token, Activity activity, boolean c2c, String contractFirstPartyIdStr) {
            this.token = token;
            this.contractFirstPartyIdStr = contractFirstPartyIdStr;
            this.activity = activity;
            this.c2c = c2c;
        }

        /**
         * Same 500 ms debounce as TokenClickSpan, kept separately per span instance.
         */
        protected boolean isRecentClick() {
            long curMillis = System.currentTimeMillis();
            long delta = Math.abs(curMillis - preClickTime);
            if (delta < 500) {
                return true;
            }
            preClickTime = curMillis;
            return false;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            int color = Color.argb(255, 0, 94, 222);
            ds.setColor(color);
            ds.clearShadowLayer();
        }

        @Override
        public void onClick(View widget) {
            if (isRecentClick()) {
                return;
            }

            // Checked after the debounce, so a rejected tap still resets the click timer.
            if (TextUtils.isEmpty(contractFirstPartyIdStr) || activity == null) {
                return;
            }

            Bundle args = new Bundle();
            args.putInt("present_flags", 34);
            args.putString("extra_token", token);
            args.putString("extra.peer.id", contractFirstPartyIdStr);
            // c2c true sends "contract.first.party"; otherwise "contract.second.party". The same
            // peer id is passed either way.
            args.putString("extra.party.type", c2c ? "contract.first.party" : "contract.second.party");
            DalvenoContainerActivity.presentFragmentWithAnim(activity, ContractHandlerFragment.class, args, 1);
        }
    }

    /**
     * Must run on the UI thread. The positive button opens the update download URL, and the
     * negative button only closes the dialog because its listener is null.
     */
    public static void showDownloadDialog(final Activity activity) {
        ThreadUtils.ensureUiThread();

        AppDialog dialog = new AppDialog(activity);
        dialog.setMessage(activity.getString(R.string.am2));
        dialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                AppUpdateManager.openUpdateUrl(activity, "", "", "https://m.app.example/download.htm");
            }
        });
        dialog.setNegativeButton(R.string.bb, null);
        dialog.show();
    }

    /**
     * Stores under currentKey, whatever its value at the time, including the initial empty key.
     */
    public static void putResId(int resId) {
        resIdMap.put(currentKey, resId);
    }

    // Only the entry stored under the current key is returned.
    public static int getResId(String key){
        // An empty key returns -1 even when an entry was stored under the empty currentKey.
        if (TextUtils.isEmpty(key)) {
            return -1;
        }
        if (resIdMap != null && resIdMap.containsKey(key)) {
            if (key.equals(currentKey)) {
                return resIdMap.get(key);
            }
        }
        return -1;
    }

    /**
     * Formats a decimal string: values above 1 keep 2 decimal places and all others keep 4. An
     * empty or null input gives "". A non-numeric string throws NumberFormatException from the
     * BigDecimal constructor.
     */
    public static String formatAmount(String txFeeAmount) {
        if (TextUtils.isEmpty(txFeeAmount)) {
            return "";
        }

        BigDecimal bgTxFee = new BigDecimal(txFeeAmount);
        // compareTo gives -1 when the fee exceeds 1. For example, "1.23456" yields upValue -1 and
        // scale 2, while "1" and "0.5" yield 0 and 1 and scale 4.
        int upValue = BigDecimal.ONE.compareTo(bgTxFee);
        int slot = 4;
        // 大于1的统一用2
        if (upValue < 0) {
            // The value chosen here is the scale passed to toScaledString below.
            slot = 2;
        } else {
            slot = 4;
        }

        String amount = DecimalUtils.toScaledString(bgTxFee, slot);
        return amount;
    }

    /**
     * Result of the unlock flow started by openWallet or openWalletWithType; it is only ever
     * called with true from this class.
     */
    public interface WalletUnlockCallback {
        void onUnlocked(boolean success);
    }

    /**
     * Result of openWalletAndPage, called with true on success, false when no config exists, or
     * parked for the open-guide page.
     */
    public interface WalletResultCallback {
        void onResult(boolean success);
    }

    public interface OnWalletOpenListener {
        void onOpened(boolean success);
    }

    public interface OnWalletPageOpenListener {
        void onOpened(boolean success);
    }


    public static void setMaskedText(TextView textView, String content) {
        ThreadUtils.ensureUiThread();
        if (textView == null || TextUtils.isEmpty(content)) {
            return;
        }
        // Text after a second "@" is dropped, so "a@b@c" shows as "a****@b".
        String[] result = content.split("@");
        // Content without "@", or ending in "@" (split drops the trailing empty part), leaves the
        // view's text unchanged.
        if (result.length < 2) {
            return;
        }
        String before = result[0];
        // Local parts shorter than three characters are kept whole, so "ab@host" becomes
        // "ab****@host".
        int preLen = Math.min(before.length(), 3);
        String pre = before.substring(0, preLen);
        StringBuilder builder = new StringBuilder();
        builder.append(pre).append("****").append("@").append(result[1]);
        final String toDisplay = builder.toString();
        textView.setText(toDisplay);
    }

    /**
     * Balance change listener stored in a single static slot.
     */
    public interface AmountChangeCallback {
        void onAmountChanged(int nBalance);
    }
    /**
     * Only one listener at a time; setting another drops the previous one.
     */
    private static AmountChangeCallback amountCallback;

    public static AmountChangeCallback getAmountCallback() {
        return amountCallback;
    }

    public static void setAmountCallback(AmountChangeCallback amountCallback) {
        clearAmountCallback();
        TransactionUiHelper.amountCallback = amountCallback;
    }

    public static void clearAmountCallback() {
        if (amountCallback != null) {
            amountCallback = null;
        }
    }

    /**
     * Callback parked by openWalletAndPage while the wallet open guide page is shown.
     */
    private static WalletResultCallback resultCallback;

    public static WalletResultCallback getResultCallback() {
        return resultCallback;
    }

    /**
     * Replaces any parked result callback without calling it.
     */
    public static void setResultCallback(WalletResultCallback callback) {
        clearResultCallback();
        resultCallback = callback;
    }

    public static void clearResultCallback() {
        if (resultCallback != null) {
            resultCallback = null;
        }
    }
    /**
     * Like openWalletWithType, but reports through WalletResultCallback and shows the wallet open
     * guide page when the wallet is neither processed nor logged in. The dialog is created and
     * shown on the calling thread, so this must start on the main thread.
     */
    public static void openWalletAndPage(Activity activity, WalletResultCallback callback) {
        final Dialog dialog = createLoadingDialog(activity);
        dialog.show();

        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final DonateConfig walletData = ServiceLocator.getDonateConfig();
                if (walletData != null) {
                    walletData.setAuthStatusListener(new YeeWalletManager.OnAuthStatusListener() {
                        @Override
                        public void onAuthStatus(final boolean wasLogin, final boolean processed) {
                            // unlockWallet must run off the main thread, so this relies on the
                            // auth callback arriving on a worker thread.
                            if (processed&&!wasLogin) {
                                unlockWallet(null);
                            }
                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    // Success is reported when either flag is true, so a logged-in
                                    // but unprocessed state does not show the guide page.
                                    if (processed || wasLogin) {
                                        callback.onResult(true);
                                    } else {
                                        // The callback is parked before the page is presented, so
                                        // it is already in place when the page first runs.
                                        setResultCallback(callback);
                                        Bundle args = new Bundle();
                                        args.putInt("present_flags", 2);
                                        DalvenoContainerActivity.presentFragmentWithAnim(activity, WalletOpenGuideFragment.class, args, 1);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // Unlike openWalletWithType, a missing config is reported as false on the main
                    // thread.
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            callback.onResult(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Must run off the UI thread. It reads the "banners" array of one server config entry and
     * returns the banners whose rules pass, whose action parses and whose symbol equals the
     * argument exactly. A missing store, empty symbol, empty config or bad JSON gives an empty
     * list.
     */
    public static ArrayList<CoinBanner> getCoinBanners(String symbol) {
        ThreadUtils.ensureNonUiThread();
        ArrayList<CoinBanner> banners = new ArrayList<>();
        UserSettings configStore = ServiceLocator.getServerConfig();
        if (configStore == null || TextUtils.isEmpty(symbol)) {
            return banners;
        }
        String config = configStore.getConfig("symbol_detail_banner_android");
        JSONObject configJson = null;
        try {
            // An empty config string leaves configJson null, which also ends in an empty list.
            if (!TextUtils.isEmpty(config)) {
                configJson = new JSONObject(config);
            }
        } catch (JSONException e) {
            Logger.info("coinDetailBannerConfig parse error = " + e.toString());
            return banners;
        }
        if (configJson != null) {
            // One evaluator is reused for every entry's rules string.
            RuleEvaluator ruleMatcher = new RuleEvaluator();
            JSONArray bannerArray = configJson.optJSONArray("banners");
            if (bannerArray != null && bannerArray.length() > 0) {
                for (int i = 0; i < bannerArray.length(); i++) {
                    JSONObject bannerJson = bannerArray.optJSONObject(i);
                    if (bannerJson == null) {
                        continue;
                    }
                    String rules = bannerJson.optString("rules");
                    // An entry without rules always qualifies.
                    if (TextUtils.isEmpty(rules) || ruleMatcher.evaluate(rules)) {
                        String actionText = bannerJson.optString("action");
                        String bannerSymbol = bannerJson.optString("symbol");
                        BannerAction action = BannerAction.parse(actionText);
                        // Order in the list follows the order in the config array.
                        if (action != null && !TextUtils.isEmpty(bannerSymbol) && bannerSymbol.equals(symbol)) {
                            CoinBanner banner = new CoinBanner();
                            banner.picUrl = bannerJson.optString("picUrl");
                            banner.action = action;
                            banner.id = bannerJson.optString("id");
                            // optDouble gives NaN when the key is missing, so a banner without a
                            // size has NaN dimensions.
                            banner.picHeight = bannerJson.optDouble("picHeight");
                            banner.picWidth = bannerJson.optDouble("picWidth");
                            banner.symbol = bannerSymbol;
                            banners.add(banner);
                        }
                    }
                }
            }
        }
        return banners;
    }

    /**
     * Must run off the UI thread. It reads the "marks" array of the same config entry as
     * getCoinBanners and maps each symbol to its text in the preferred language. Unlike
     * getCoinBanners, no symbol filter is applied.
     */
    public static HashMap<String, CoinMark> getCoinMarks() {
        ThreadUtils.ensureNonUiThread();
        HashMap<String, CoinMark> marks = new HashMap<>();
        UserSettings configStore = ServiceLocator.getServerConfig();
        if (configStore == null) {
            return marks;
        }
        String config = configStore.getConfig("symbol_detail_banner_android");
        JSONObject configJson = null;
        try {
            if (!TextUtils.isEmpty(config)) {
                configJson = new JSONObject(config);
            }
        } catch (JSONException e) {
            Logger.info("coinDetailBannerConfig parse error = " + e.toString());
            return marks;
        }
        if (configJson != null) {
            RuleEvaluator ruleMatcher = new RuleEvaluator();
            // Parse failures and an empty config give an empty map, as with the banners.
            JSONArray markArray = configJson.optJSONArray("marks");
            if (markArray != null && markArray.length() > 0) {
                for (int i = 0; i < markArray.length(); i++) {
                    JSONObject markJson = markArray.optJSONObject(i);
                    if (markJson == null) {
                        continue;
                    }
                    String rules = markJson.optString("rules");
                    if (TextUtils.isEmpty(rules) || ruleMatcher.evaluate(rules)) {
                        // Looked up for each entry, and an empty language skips all marks.
                        String language = LocaleHelper.getPreferredLanguage();
                        String markSymbol = markJson.optString("symbol");
                        JSONObject markTexts = markJson.optJSONObject("mark");
                        if (markTexts != null && !TextUtils.isEmpty(language) && !TextUtils.isEmpty(markSymbol)) {
                            // the mark text is looked up by the current language
                            String markText = markTexts.optString(language);
                            if (!TextUtils.isEmpty(markText)) {
                                CoinMark mark = new CoinMark();
                                mark.text = markText;
                                mark.symbol = markSymbol;
                                // A later entry for the same symbol replaces an earlier one.
                                marks.put(markSymbol, mark);
                            }
                        }
                    }
                }
            }
        }
        return marks;
    }

    /**
     * Posts a notification for a deposit change from a message. Null entries, entries without
     * deposit data and FAILED deposits are ignored before any thread starts.
     */
    public static void notifyDepositChange(final MessageEntry entry) {
        if (entry == null || entry.walletDepositChange == null || "FAILED".equals(entry.walletDepositChange.status)) {
            return;
        }
        // Runs on its own new thread, since reading the config and formatting the amount are done
        // off the caller's thread.
        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                DonateConfig walletData = ServiceLocator.getDonateConfig();
                if (walletData == null) {
                    Logger.info("depositChangeNotify wallet data = null");
                    return;
                }

                final WalletDepositChangeEntry depositEntry = entry.walletDepositChange;

                Context context = AppContext.get();
                Intent intent = new Intent(context, DalvenoMainActivity.class);
                intent.putExtra("from", "deposit_change_notification");
                // The current time in milliseconds serves as the notification tag, and its hash as
                // the numeric id, so each call posts a separate notification.
                final String tag = String.valueOf(System.currentTimeMillis());

                String title = null;
                // Only ACK and GOING have a title; any other status returns without posting.
                if ("ACK".equals(depositEntry.status)) {
                    title = context.getString(R.string.apu);
                } else if ("GOING".equals(depositEntry.status)) {
                    title = context.getString(R.string.aqg);
                } else {
                    return;
                }

                // Shown when the coin precision is unknown or the conversion throws.
                String amountToShow = "----";
                Integer precision = walletData.getCoinPrecision(depositEntry.symbol);
                // The raw amount is scaled down by the coin precision and then formatted to scale
                // 8.
                if (precision != null) {
                    try {
                        BigDecimal scaleToDecimal = DecimalUtils.scaleDown(depositEntry.amount, precision);
                        amountToShow = DecimalUtils.toScaledString(scaleToDecimal, 8);
                    } catch (Throwable e) {
                        Logger.info("depositChangeNotify convert amount error = " + e.toString());
                    }
                }

                // These extras let the main activity open the recharge detail page for this coin
                // and token when the notification is tapped.
                intent.putExtra("type.detail.page", "type.detail.page.recharge");
                intent.putExtra("extra_currency", depositEntry.symbol);
                intent.putExtra("extra_token", depositEntry.token);
                intent.putExtra("extra_from", "notification");
                // The report is sent only for deposits still in progress, not for acknowledged
                // ones.
                if ("GOING".equals(depositEntry.status)) {
                    WalletReporter.reportToChannel("InternalNotification", "InternalNotificationShow", "DetectDeposit");
                }
                // FLAG_ONE_SHOT lets the PendingIntent be sent only once; the request code comes from the
                // notification's own tag, so each deposit's tap action carries its own token.
                SessionNotifier.postCustomNotification(tag, tag.hashCode(), R.id.ay3, intent, title, "", amountToShow + " " + depositEntry.symbol, PendingIntent.FLAG_ONE_SHOT);
                // Dispatched after posting, so listeners can assume the notification has been
                // posted.
                Broadcasts.dispatch("EVENT_SOURCE_KEY_DEPOSITE_NOTIFYCATION");
            }
        }).start();
    }

    /**
     * Must run off the UI thread. It opens the wallet with the stored login entry; on success it
     * reloads auth, opens the wallet through the donate config and broadcasts success. On failure
     * openRet, when given, gets false. The account manager and its login entry are dereferenced
     * without checks, so both must exist.
     */
    public static void unlockWallet(final YeeWalletManager.OnResultListener openRet) {
        ThreadUtils.ensureNonUiThread();

        AccountManager2 accountManager2 = ServiceLocator.getAccountManager();
        LoginEntry loginEntry = accountManager2.getLoginEntry();
        boolean success = false;
        // success stays false when the API call throws, which sends the flow to the failure
        // branch.
        try {
            success = YeeWalletApi.openWallet(loginEntry, loginEntry.hid, true);
        } catch (ApiException e) {
            // a failed open is reported as not opened
        }
        // On success openRet is not called here; it is passed on to the donate config's openWallet
        // instead.
        if (success) {
            DonateConfig donateData = ServiceLocator.getDonateConfig();
            // the sign-in entry is fetched again, so that it holds the opened wallet
            donateData.initAuth(null);
            // The donate config is dereferenced without a null check on this path.
            donateData.openWallet(openRet, null);
            Broadcasts.dispatch("event.source.open.wallet.success");
        } else {
            if (openRet != null) {
                openRet.onResult(success);
            }
        }
    }

    /**
     * Shows the transfer confirmation only when the activity, peer and transfer info are all
     * non-null; listener is passed through unchecked.
     */
    public static void showTransferConfirm(Activity activity, ChatPeer peer, TransferInfo transferInfo, TransferConfirmHelper.Listener listener) {
        if (activity == null || peer == null || transferInfo == null) {
            return;
        }
        new TransferConfirmHelper(activity, peer, transferInfo, listener).show();
    }

}
