/*
 * A lazily created singleton that binds to the Play in-app billing service (API version 3, item
 * type inapp), records whether billing is supported, and drives purchases through confirm,
 * progress and retry dialogs. Binding starts in the constructor; connecting stays true until
 * onServiceConnected finishes or binding is skipped, and queryInventory polls that flag before it
 * reads anything. A lock guards the service, the flags and the single purchase in flight.
 * launchPurchase sends the buy intent with request code 11112, and the host activity must pass its
 * results to onActivityResult here, where the returned data is checked against the embedded public
 * key and reported to the one BillingListener.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class BillingManager {
    private static BillingManager sInstance;
    /**
     * Guards billingService, the support and purchase flags, and pendingProductId across the
     * service callbacks, the purchase calls and the result handler.
     */
    private final Object lock = new Object();
    /**
     * True from creation until the first connection attempt ends, and set back to true when the
     * service disconnects.
     */
    private boolean connecting = true;
    private boolean billingSupported = false;
    private BillingListener callback;
    private IInAppBillingService billingService;
    private ServiceConnection serviceConnection;
    private Context context;
    /**
     * Allows one buy flow at a time; it is set when a buy intent is requested and cleared only in
     * onActivityResult for request 11112.
     */
    private boolean purchasing = false;
    /**
     * The product of the latest launchPurchase. It is reported on every outcome of
     * onActivityResult except a verified success, which reports the SKU read from the returned
     * data.
     */
    private String pendingProductId = "";
    /**
     * The one tracked progress dialog; each show dismisses the previous one, and every notify
     * method dismisses it.
     */
    private Dialog progressDialog = null;

    private BillingManager() {
        this.context = AppContext.get();
        // Binding begins here, so the first getInstance call starts the connection.
        this.bindService();
    }

    /**
     * Creates the instance on the first call, checking again under the class lock so that only one
     * thread constructs it.
     */
    public static BillingManager getInstance() {
        if (sInstance == null) {
            synchronized (BillingManager.class) {
                if (sInstance == null) {
                    sInstance = new BillingManager();
                }
            }
        }
        return sInstance;
    }

    public void dispose() {

    }

    private void bindService() {
        this.serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Returns to the not-yet-connected state, so queryInventory waits again and
                // purchases are refused until the service reconnects.
                synchronized (lock) {
                    billingService = null;
                    connecting = true;
                    billingSupported = false;
                }
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                synchronized (lock) {
                    try {
                        billingService = IInAppBillingService.Stub.asInterface(service);
                        // Checks support for inapp items at API version 3; only response 0 marks
                        // billing as supported.
                        int response = billingService.isBillingSupported(3, context.getPackageName(), "inapp");
                        if (response == 0) {
                            billingSupported = true;
                        } else {
                            billingSupported = false;
                        }
                    } catch (Throwable th) {
                        if (DebugFlags.DEBUG) {
                            FileLogger.info("Connecting billing in app error.", th);
                        }
                    } finally {
                        // Cleared in finally so that waiting callers stop polling even when the
                        // support check throws; billingSupported then keeps its earlier value.
                        connecting = false;
                    }
                }
            }
        };
        synchronized (lock) {
            try {
                Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                intent.setPackage("com.android.vending");
                // Binding is tried only when the Play Store package offers the billing service;
                // otherwise the manager settles at once as unsupported, so waiting callers do not
                // poll until their timeout.
                List<ResolveInfo> intentServices = context.getPackageManager().queryIntentServices(intent, 0);
                if (intentServices != null && !intentServices.isEmpty()) {
                    context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    billingSupported = false;
                    connecting = false;
                }
            } catch (Throwable e) {
                if (DebugFlags.DEBUG) {
                    FileLogger.info("Connecting billing in app error.", e);
                }
                billingSupported = false;
                connecting = false;
            }
        }
    }

    public boolean isBillingSupported() {
        return billingSupported;
    }

    public void setCallback(BillingListener listener) {
        this.callback = listener;
    }

    /**
     * Returns 0 once the buy flow has started, or the service response code when it is nonzero. It
     * returns -1 when billing is unsupported, when a purchase is already in progress, or when the
     * request throws.
     */
    public int launchPurchase(Activity activity, String productId, String developerPayload) {
        synchronized (lock) {
            if (billingSupported && !purchasing) {
                purchasing = true;
                try {
                    pendingProductId = productId;
                    Bundle response = billingService.getBuyIntent(3, context.getPackageName(), productId, "inapp", developerPayload);
                    int responseCode = getResponseCode(response);
                    if (DebugFlags.DEBUG) {
                        FileLogger.info("buy response : "+responseCode);
                    }
                    if (responseCode == 0) {
                        // The intent is launched through the caller's activity, so its result
                        // arrives in that activity's onActivityResult, which must pass it on to
                        // this class.
                        PendingIntent pendingIntent = response.getParcelable("BUY_INTENT");
                        // 11112 is the request code checked in onActivityResult
                        activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                11112, new Intent(), 0, 0, 0);
                        return 0;
                    } else {
                        return responseCode;
                    }
                } catch (Throwable e) {
                    if (DebugFlags.DEBUG) {
                        FileLogger.info("buy error : ", e);
                    }
                    return -1;
                }
            } else {
                return -1;
            }
        }
    }

    // Polls until the service has connected or the timeout has elapsed
    private void waitForConnection(long timeout) {
        // The loop blocks the calling thread, so it must not run on the UI thread.
        ThreadUtils.ensureNonUiThread();
        long beginTime = System.currentTimeMillis();
        while (connecting) {
            // With a timeout of 1000, the loop gives up after thirteen 80 ms sleeps (1040 ms). It
            // returns without an error either way, and the caller then reads billingSupported.
            SystemClock.sleep(20 * 4);
            long currentTime = System.currentTimeMillis();
            if (currentTime - beginTime >= timeout) {
                break;
            }
        }
    }

    /**
     * Fills an Inventory with owned inapp purchases, then with details for those SKUs plus
     * skuList. It returns null if billing is still unsupported after the wait, if either step
     * reports a nonzero code (including -1003 for a bad signature), or if anything throws.
     */
    public Inventory queryInventory(List<String> skuList, long timeout) {
        this.waitForConnection(timeout);
        synchronized (lock) {
            if (billingSupported) {
                try {
                    Inventory inventory = new Inventory();
                    int response = queryPurchases(inventory, "inapp");
                    if (response != 0) {
                        return null;
                    }
                    response = querySkuDetails("inapp", inventory, skuList);
                    if (response != 0) {
                        return null;
                    }
                    return inventory;

                } catch (Throwable e) {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Pages through getPurchases, passing the continuation token, until the token comes back
     * empty. Only entries whose signature verifies against the embedded key are added; a failed
     * entry is skipped, but it makes the call return -1003 after all pages are read. The service
     * code is returned on a nonzero response, and -1002 when any of the three list keys is
     * missing.
     */
    private int queryPurchases(Inventory inventory, String itemType)
            throws RemoteException, JSONException {
        String continueToken = null;
        boolean validSignature = true;
        do {
            // The token is null for the first page.
            Bundle ownedItems = billingService.getPurchases(3, context.getPackageName(), itemType, continueToken);
            // Debug builds write every key and value of the response bundle to the log.
            if (DebugFlags.DEBUG) {
                String debugInfo = "null";
                if (ownedItems != null) {
                    debugInfo = "Bundle{";
                    for (String key : ownedItems.keySet()) {
                        debugInfo += " "+key+" => "+ownedItems.get(key)+";";
                    }
                    debugInfo += " }Bundle";
                }
                FileLogger.info("queryPurchases : "+debugInfo);
            }
            int response = getResponseCode(ownedItems);
            if (response != 0) {
                return response;
            }
            if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") ||
                    !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") ||
                    !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                return -1002;
            }
            ArrayList<String> ownedSkuList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The item and signature lists must be at least as long as the data list, since each
            // index is read from all three.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                String sku = ownedSkuList.get(i);
                if (Security.verifyPurchase(
                        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyOIdPi3Z4aQ9k296tp6+zXvU2whwCnbbBreFaRJHSRb8EXywYpic0QfG8cwsyzmDMCgAvei1x2YwKH7vDx8hiyUffbILR9GcOFbH+EC51zZpVdN5y3brjcX2HqozsSLmuqZN61QMam4LxyI36EUJXTj5gZfBQPexrXa8fJvXdxS5oblA60sw/IFHmCiOf8BuW5+/SVzdM7jZ5+OgfRrE5KSJj+hHp9M3+oqjEgGY4tt1QjK/7ULKiZt7XVkfDPOSqsFKK4qXusLTCMSHonMkHufF5pwGqt0gMyMhrSWhjVS+o4pAqafSCkyMdhWH6SJstChVaDHjY2LuXiXo/DZKewIDAQAB",
                        purchaseData, signature)) {
                    Purchase purchase = new Purchase(itemType, purchaseData, signature);
                    inventory.addPurchase(purchase);
                } else {
                    validSignature = false;
                }
            }
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return validSignature ? 0 : -1003;
    }

    /**
     * Asks for details on this type's owned SKUs, followed by any SKUs from moreSkus not already
     * listed, and returns 0 without a service call when the combined list is empty. For example,
     * 45 SKUs give dividend 2 and remain 5, so batches of 20, 20 and 5 are sent. A response
     * without DETAILS_LIST returns its code, or -1002 if that code is 0.
     */
    private int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus)
            throws RemoteException, JSONException {
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.addAll(inv.getAllOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }
        if (skuList.size() == 0) {
            return 0;
        }
        // Details are requested in batches of 20 items
        ArrayList<ArrayList<String>> skuListList = new ArrayList<ArrayList<String>>();
        int dividend = skuList.size() / 20;
        int remain = skuList.size() % 20;
        for (int i = 0; i < dividend; ++i) {
            int beginIdx = i * 20;
            ArrayList<String> smallSkuList = new ArrayList<String>();
            for (String sku : skuList.subList(beginIdx, beginIdx + 20)) {
                smallSkuList.add(sku);
            }
            skuListList.add(smallSkuList);
        }
        if (remain != 0) {
            ArrayList<String> smallSkuList = new ArrayList<String>();
            int beginIdx = dividend * 20;
            for (String sku : skuList.subList(beginIdx, beginIdx + remain)) {
                smallSkuList.add(sku);
            }
            skuListList.add(smallSkuList);
        }
        for (ArrayList<String> skuItemList : skuListList) {
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuItemList);
            // Each batch is a separate service call; details added from earlier batches stay in
            // inv if a later batch fails.
            Bundle skuResponse = billingService.getSkuDetails(3, context.getPackageName(), itemType, querySkus);
            if (DebugFlags.DEBUG) {
                String debugInfo = "null";
                if (skuResponse != null) {
                    debugInfo = "Bundle{";
                    for (String key : skuResponse.keySet()) {
                        debugInfo += " "+key+" => "+skuResponse.get(key)+";";
                    }
                    debugInfo += " }Bundle";
                }
                FileLogger.info("querySkuDetails : "+debugInfo);
            }
            if (!skuResponse.containsKey("DETAILS_LIST")) {
                int responseCode = getResponseCode(skuResponse);
                if (responseCode != 0) {
                    return responseCode;
                } else {
                    return -1002;
                }
            }
            ArrayList<String> responseList = skuResponse.getStringArrayList("DETAILS_LIST");
            for (String resItem : responseList) {
                SkuDetails sDetails = new SkuDetails(itemType, resItem);
                inv.addSkuDetails(sDetails);
            }
        }
        return 0;
    }

    /**
     * A missing RESPONSE_CODE counts as 0, meaning success. A null bundle, or a value that is
     * neither an Integer nor a Long, gives -1; a Long is narrowed to an int.
     */
    private int getResponseCode(Bundle bundle) {
        if (bundle == null) {
            return -1;
        }
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            return 0;
        }
        if (code instanceof Integer) {
            return (Integer) code;
        }
        if (code instanceof Long) {
            return (int) (((Long) code).longValue());
        }
        return -1;
    }

    /**
     * Same mapping as the Bundle version, read from the intent's extras.
     */
    private int getResponseCode(Intent data) {
        Object code = data.getExtras().get("RESPONSE_CODE");
        if (code == null) {
            return 0;
        } else if (code instanceof Integer) {
            return (Integer) code;
        } else if (code instanceof Long) {
            return (int) ((Long) code).longValue();
        } else {
            return -1;
        }
    }

    /**
     * Returns false only for other request codes, leaving those to the caller; for 11112 it clears
     * purchasing and returns true. An OK result with code 0 and a valid signature calls
     * notifySuccess with the returned SKU, and RESULT_CANCELED calls notifyError. Every other path
     * calls notifyCancelled with pendingProductId, including null data, missing fields, a bad
     * signature and a JSON parse error.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 11112) {
            return false;
        }
        synchronized (lock) {
            purchasing = false;
            if (data == null) {
                notifyCancelled(pendingProductId);
                return true;
            }
            int responseCode = getResponseCode(data);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (resultCode == Activity.RESULT_OK && responseCode == 0) {
                if (purchaseData == null || signature == null) {
                    notifyCancelled(pendingProductId);
                    return true;
                }
                try {
                    Purchase purchase = new Purchase("inapp", purchaseData, signature);
                    String productId = purchase.getSku();
                    String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyOIdPi3Z4aQ9k296tp6+zXvU2whwCnbbBreFaRJHSRb8EXywYpic0QfG8cwsyzmDMCgAvei1x2YwKH7vDx8hiyUffbILR9GcOFbH+EC51zZpVdN5y3brjcX2HqozsSLmuqZN61QMam4LxyI36EUJXTj5gZfBQPexrXa8fJvXdxS5oblA60sw/IFHmCiOf8BuW5+/SVzdM7jZ5+OgfRrE5KSJj+hHp9M3+oqjEgGY4tt1QjK/7ULKiZt7XVkfDPOSqsFKK4qXusLTCMSHonMkHufF5pwGqt0gMyMhrSWhjVS+o4pAqafSCkyMdhWH6SJstChVaDHjY2LuXiXo/DZKewIDAQAB";
                    boolean validSignature = Security.verifyPurchase(
                            base64EncodedPublicKey, purchaseData, signature);
                    if (validSignature) {
                        notifySuccess(productId);
                        return true;
                    } else {
                        notifyCancelled(pendingProductId);
                        return true;
                    }
                } catch (JSONException e) {

                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                notifyError(pendingProductId);
                return true;
            }
            notifyCancelled(pendingProductId);
            return true;
        }
    }

    /**
     * Rereads owned purchases and looks for productId. The result code from queryPurchases is
     * ignored, so verified entries read before a failure still count. Returns false when billing
     * is not connected or the query throws.
     */
    private boolean hasVerifiedPurchase(String productId) {
        synchronized (lock) {
            if (!billingSupported || billingService == null) {
                return false;
            }
            try {
                Inventory inventory = new Inventory();
                queryPurchases(inventory, "inapp");
                return inventory.getPurchase(productId) != null;
            } catch (Throwable e) {
                if (DebugFlags.DEBUG) {
                    FileLogger.info("query owned purchase error : ", e);
                }
                return false;
            }
        }
    }

    /**
     * Each notify method first closes the progress dialog; this one reports through
     * onPurchaseFailed.
     */
    private void notifyCancelled(String productId) {
        DialogUtils.dismissDialog(progressDialog);
        if (callback != null) {
            callback.onPurchaseFailed(productId);
        }
    }

    private void notifySuccess(String productId) {
        DialogUtils.dismissDialog(progressDialog);
        if (callback != null) {
            callback.onPurchaseSuccess(productId);
        }
    }

    /**
     * Reports through the listener's onPurchaseCancelled; onActivityResult uses it for
     * RESULT_CANCELED, and the dialogs use it for launch code 1.
     */
    private void notifyError(String productId) {
        DialogUtils.dismissDialog(progressDialog);
        if (callback != null) {
            callback.onPurchaseCancelled(productId);
        }
    }

    /**
     * On confirm, code 0 shows the progress dialog until onActivityResult reports. Code 7 asks for
     * confirmation and then reports success if a verified purchase is already owned, or failure if
     * not. Code 1 goes to notifyError, and any other code, including -1, opens the retry dialog.
     * Without billing support, only an information dialog with a single button is shown.
     */
    public void showPurchaseDialog(final Activity activity, final String productId,
                                   String productTitle, String productDesc) {
        ConfirmDialog purchaseDialog = new ConfirmDialog(activity);
        if (isBillingSupported()) {
            purchaseDialog.setMessage(activity.getString(R.string.a7x, productTitle, productDesc));
            purchaseDialog.setPositiveButton(R.string.a7w, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int code = launchPurchase(activity,
                            productId, "");
                    if (code == 0) {
                        showProgressDialog(activity);
                    } else if (code == 7) {
                        if (hasVerifiedPurchase(productId)) {
                            showConfirmDialog(activity, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    notifySuccess(productId);
                                }
                            });
                        } else {
                            notifyCancelled(productId);
                        }
                    } else if (code == 1) {
                        notifyError(productId);
                    } else {
                        showRetryDialog(activity, productId);
                    }
                }
            });
            purchaseDialog.setNegativeButton(R.string.bb, null);
            purchaseDialog.show();
        } else {
            purchaseDialog.setMessage(activity.getString(R.string.a7y));
            purchaseDialog.setMessageStyle(3, 3);
            purchaseDialog.setSingleButton(R.string.nl, null);
            purchaseDialog.show();
        }
    }

    /** Shown while the purchase of productId is pending. */
    public void showProgressDialog(final Activity activity, String productId) {
        showProgressDialog(activity);
    }

    /**
     * Dismisses the previous dialog so that only one is tracked. This one cannot be cancelled, so
     * it stays until a notify method dismisses it.
     */
    private void showProgressDialog(final Activity activity) {
        DialogUtils.dismissDialog(progressDialog);
        progressDialog = DialogHelper.createProgressDialog(activity, activity.getString(R.string.b8e));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Handles launch codes like the purchase dialog, except that code 7 with a verified purchase
     * reports success at once, without a confirm step. Any other failure opens this dialog again,
     * so the user can keep retrying until they press the negative button.
     */
    public void showRetryDialog(final Activity activity, final String productId) {
        ConfirmDialog retryDialog = new ConfirmDialog(activity);
        retryDialog.setMessage(R.string.a7u);
        retryDialog.setPositiveButton(R.string.a7v, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int code = launchPurchase(activity,
                        productId, "");
                if (code == 0) {
                    showProgressDialog(activity);
                } else if (code == 7) {
                    if (hasVerifiedPurchase(productId)) {
                        notifySuccess(productId);
                    } else {
                        notifyCancelled(productId);
                    }
                } else if (code == 1) {
                    notifyError(productId);
                } else {
                    showRetryDialog(activity, productId);
                }
            }
        });
        retryDialog.setNegativeButton(R.string.bb, null);
        retryDialog.show();
    }

    /**
     * Calls listener only from the positive button; a null listener is allowed.
     */
    public void showConfirmDialog(final Activity activity,
                                          final DialogInterface.OnClickListener listener) {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setMessage(R.string.a_e);
        dialog.setPositiveButton(R.string.a_d, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        });
        dialog.setNegativeButton(R.string.bb, null);
        dialog.show();
    }
}
