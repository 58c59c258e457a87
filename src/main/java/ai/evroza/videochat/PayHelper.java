/*
 * Static payment helpers around the wallet API. They map a status key to a string resource, look
 * up an order, pay with a password and map error codes to messages, make request ids, find a
 * cached coin balance and open the website. loadOrderInfo and payWithPassword call
 * ThreadUtils.ensureNonUiThread first, so they must run on a background thread. payWithPassword
 * reports failures in a VerifyResult instead of throwing, and PaySafeLoader reads it to choose its
 * dialog.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.WalletCoinEntry;
import com.dalveno.library.entry.WalletCoinsEntry;

import java.math.BigInteger;
import java.util.UUID;

import org.json.JSONObject;

public class PayHelper
{
    public static int getStatusStringRes(Activity activity, String statusKey) {
        // Any key other than the four listed, null included, falls back to R.string.ap5.
        int statusValue = R.string.ap5;
        if("PAID".equals(statusKey)) {
            statusValue = R.string.zi;
        } else if("REFUND".equals(statusKey)) {
            statusValue = R.string.zj;
        } else if("CANCELED".equals(statusKey)) {
            statusValue = R.string.zg;
        } else if("EXPIRED".equals(statusKey)) {
            statusValue = R.string.zh;
        }
        return statusValue;
    }

    public static PayInfoEntry loadOrderInfo(String orderId) {
        ThreadUtils.ensureNonUiThread();
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        // There are three outcomes: a parsed entry on success, an entry carrying the API response
        // code when the API rejects the call, and null after any other exception, which is only
        // logged.
        try {
            YeeWalletApi.OrderInfo orderInfo = YeeWalletApi.getOrderInfo(loginEntry, orderId);
            if(DebugFlags.DEBUG_PAYMENT) {
                FileLogger.info("loadOrderInfo:"+orderInfo);
            }
            return PayInfoEntry.fromProto(orderInfo);
        } catch (ApiException e) {
            return PayInfoEntry.withStatus(e.responseCode);
        } catch (Exception e) {
            FileLogger.infoWithThrowable("loadOrderInfo:", e);
        }
        return null;
    }

    public static VerifyResult payWithPassword(Activity activity, String password, PayInfoEntry payInfo, String requestId) {
        ThreadUtils.ensureNonUiThread();
        VerifyResult result = new VerifyResult();
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        try {
            String status = YeeWalletApi.payOrder(loginEntry, payInfo.orderId, "PASSWORD", password, requestId);
            // enabled becomes true only for the status "PAID"; any other returned status leaves
            // result as it was constructed.
            if("PAID".equals(status)) {
                result.enabled = true;
            }
        } catch (ApiException e) {
            // The response code is kept in extra even when a message is found, because callers
            // branch on it.
            result.extra = e.responseCode;
            result.enabled = false;
            String message = "";
            // Each listed code maps to a fixed string resource. A code outside the list leaves
            // message as the empty string, and PaySafeLoader then shows the code itself.
            if (e.responseCode == 900 || e.responseCode == 901) {
                message = activity.getString(R.string.as7);
            } else if (e.responseCode == -1 || e.statusNo == -1) {
                message = activity.getString(R.string.aqz);
            } else if (e.responseCode == 404) {
                message = activity.getString(R.string.aos);
            } else if (e.responseCode == 801) {
                message = activity.getString(R.string.aum);
            } else if (e.responseCode == 803) {
                message = activity.getString(R.string.aun);
            } else if (e.responseCode == 804) {
                message = activity.getString(R.string.auo);
            } else if (e.responseCode == 805) {
                message = activity.getString(R.string.aup);
            } else if (e.responseCode == 806) {
                message = activity.getString(R.string.auq);
            } else if (e.responseCode == 807) {
                message = activity.getString(R.string.aur);
            } else if (e.responseCode == 810) {
                message = activity.getString(R.string.aus);
            } else if (e.responseCode == 811) {
                message = activity.getString(R.string.aut);
            } else if (e.responseCode == 812) {
                message = activity.getString(R.string.auu);
            } else if (e.responseCode == 813) {
                message = activity.getString(R.string.auv);
            } else if (e.responseCode == 814) {
                message = activity.getString(R.string.auw);
            } else if (e.responseCode == 820) {
                message = activity.getString(R.string.aot);
            } else if (e.responseCode == 821) {
                message = activity.getString(R.string.auy);
            } else if (e.responseCode == 621 || e.responseCode == 622) {
                // error body carries the retry count and the wait time
                String errorBody = e.getDetailMessage();
                // number and time are read with optInt, so a missing key yields 0. An unparseable
                // body is ignored and leaves both fields as they were, and label stays empty for
                // these codes.
                if (!TextUtils.isEmpty(errorBody)) {
                    try {
                        final JSONObject response = new JSONObject(errorBody);
                        result.number = response.optInt("number");
                        result.time = response.optInt("time");
                    } catch (Throwable t) {
                    }
                }
            }
            result.label = message;
        }

        return result;
    }

    public static String newRequestId() {
        // Returns a fresh random UUID on each call; PaySafeLoader makes a new one for each
        // password attempt.
        return UUID.randomUUID().toString();
    }

    public static BigInteger findCoinBalance(LoginEntry loginEntry, String symbol) {
        // Searches the cached coin assets from the wallet manager and returns the amount of the
        // first entry whose symbol matches.
        DonateConfig walletManager = UserDataManager.getWalletManager();
        try {
            WalletCoinsEntry walletCoinsEntry = walletManager.getCachedCoinAssets();
            if (walletCoinsEntry != null && walletCoinsEntry.coins != null) {
                for (WalletCoinEntry coinEntry : walletCoinsEntry.coins) {
                    if (symbol.equals(coinEntry.symbol)) {
                        return coinEntry.amount;
                    }
                }
            }
        } catch (Throwable t) {
        }
        // null means there are no cached assets, no matching symbol, or an exception was thrown; a
        // null symbol throws inside the try once the loop runs.
        return null;
    }

    public static void openWebsite() {
        Intent in = new Intent(Intent.ACTION_VIEW);
        // The context comes from AppContext, not an Activity, so startActivity needs the NEW_TASK
        // flag to launch the view intent from it.
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean google = TextUtils.equals("google", HttpPolicy.getChannel());
        Context context = AppContext.getContext();
        // On the "google" channel a failed start is tried once more. On every channel a failure is
        // swallowed, so nothing opens and the caller is not told.
        if (google) {
            try {
                in.setData(Uri.parse("https://app.example"));
                context.startActivity(in);
            } catch (Throwable t) {
                try {
                    in.setData(Uri.parse("https://app.example"));
                    context.startActivity(in);
                } catch (Throwable e) {
                }
            }
        } else {
            try {
                in.setData(Uri.parse("https://app.example"));
                context.startActivity(in);
            } catch (Throwable e) {
            }
        }
    }
}
