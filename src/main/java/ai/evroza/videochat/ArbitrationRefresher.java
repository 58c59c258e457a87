/*
 * Runs the wallet reward and treasure-box popups: wallet calls run on a worker through
 * ThreadHelper.execute, and dialogs are built in ThreadHelper.postToMain callbacks. Each wallet
 * step first fetches the manager from ServiceLocator.getWalletManager and stops quietly when it is
 * null. openNewComerRedPackage loads the new-user box, waits for an auth-status callback and then
 * calls showRewardDialog, whose OK button opens the box and may end in showWalletEntryDialog. API
 * failures become snackbars or dialogs through showRewardError. The
 * EVENT_TREASURE_BOX_REMOVE_ENTRANCE broadcast, sent with or without a remove-request extra, tells
 * listeners to remove the entrance.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.library.entry.TreasureBoxEntranceEntry;
import com.dalveno.library.entry.YeeWalletAuthEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.webview.WebViewActivity;

import java.math.BigDecimal;

public class ArbitrationRefresher {
    /**
     * Set to true when the reward dialog's open button is tapped; nothing in this class resets it,
     * so it stays true for the rest of the process once set.
     */
    public static boolean activateClicked = false;

    /**
     * Builds the spinner shown during wallet calls: the back key can cancel it, but a touch
     * outside cannot.
     */
    private static Dialog createLoadingDialog(Activity activity) {
        Dialog dlg = ProgressDialogs.createProgressDialog(activity, activity.getString(R.string.b8e));
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);
        return dlg;
    }

    /**
     * Loads the image in the background, trying the wallet cache first and falling back to
     * getSignUpNotifyAlarmIdFor, then sets it on the main thread. The view is tagged with the url,
     * so a view that was re-bound to another url during the load keeps its newer image. An empty
     * url or missing wallet data leaves the view untouched.
     */
    public static void setWalletImage(final String url,  final ImageView imageView) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final DonateConfig walletdata = ServiceLocator.getWalletManager();
                if (walletdata == null) {
                    Logger.info("yee wallet get wallet data is null");
                    return;
                }
                // The tag holds the latest url requested for this view; both checks below compare
                // against it.
                imageView.setTag(R.id.a3m, url);
                Bitmap bitmap = walletdata == null ? null : walletdata.getBitmapFromCache(url);
                if (bitmap == null) {
                    // the view may have been bound to another url in the meantime
                    if (!TextUtils.equals((String) imageView.getTag(R.id.a3m), url)) {
                        return;
                    }
                    // Cache miss: the fallback loader is called here, off the main thread.
                    bitmap = walletdata.getSignUpNotifyAlarmIdFor(url);
                }
                if (bitmap != null) {
                    final Bitmap finalBitmap = bitmap;
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the main thread, because another setWalletImage
                            // call may have re-tagged the view while this bitmap was loading.
                            if (!TextUtils.equals((String) imageView.getTag(R.id.a3m), url)) {
                                return;
                            }
                            imageView.setImageBitmap(finalBitmap);
                        }
                    });
                }
            }
        });
    }

    /**
     * Entry point for the new-user reward. It shows a spinner, fetches the new-user box entry and
     * its info in the background, and registers an auth-status listener whose callback shows the
     * reward dialog. A null or finishing activity returns at once. Response code 740 becomes a
     * synthetic "all_taken" info so the dialog shows its taken state; other API errors go to
     * showRewardError.
     */
    public static void openNewComerRedPackage(final Activity activity) {

        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The spinner is shown before the background work starts, and every normal exit path below
        // dismisses it.
        final Dialog dialog = createLoadingDialog(activity);
        dialog.show();
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final DonateConfig walletdata = ServiceLocator.getWalletManager();
                if (walletdata != null) {
                    try {
                        final TreasureBoxEntranceEntry treasureBoxEntranceEntry = walletdata.getNewUserTreasureBoxEntry();

                        if (treasureBoxEntranceEntry == null) {
                            DialogUtil.dismissDialog(dialog);
                            return;
                        }

                        // Loaded by the entry's id; when this returns null the spinner just closes
                        // and nothing else appears.
                        final YeeWalletApi.TreasureBoxInfo treasureBoxInfo = walletdata.getTreasureBoxInfo(treasureBoxEntranceEntry.id);
                        DialogUtil.dismissDialog(dialog);
                        if (treasureBoxInfo != null) {
                            // The reward dialog appears only from this callback, so its timing
                            // depends on when the wallet reports auth status.
                            walletdata.setAuthStatusListener(new DonateConfig.OnAuthStatusListener() {
                                @Override
                                public void onAuthStatus(boolean isAuth, boolean auhting) {
                                    // A pending authorization counts as authorized: isAuth false
                                    // with auhting true gives true.
                                    isAuth |= auhting;
                                    // Decimal places for this currency; showRewardDialog uses them
                                    // to format the amount.
                                    Integer preLimit = walletdata.getCoinPrecision(treasureBoxInfo.currency);
                                    showRewardDialog(activity, treasureBoxInfo, isAuth , preLimit);
                                }
                            });
                            // Reported right after the listener is registered, before the dialog
                            // itself has appeared.
                            WalletReporter.reportToChannel("NewUserReward", "RewardDialogShow", "HasReward");
                        }
                    } catch (ApiException e) {
                        Logger.info("openNewComerRedPackage error = " + e.toString());
                        // Code 740 is handled as nothing left to claim: a bare info whose amount
                        // is the "all_taken" marker makes showRewardDialog render its taken state.
                        if (e.responseCode == 740) {
                            final YeeWalletApi.TreasureBoxInfo treasureBoxInfo = new YeeWalletApi.TreasureBoxInfo();
                            treasureBoxInfo.amount = "all_taken";
                            walletdata.setAuthStatusListener(new DonateConfig.OnAuthStatusListener() {
                                @Override
                                public void onAuthStatus(boolean isAuth, boolean auhting) {
                                    isAuth |= auhting;
                                    // Precision 8 is passed because there is no currency here; the
                                    // taken state formats no amount.
                                    showRewardDialog(activity, treasureBoxInfo, isAuth , 8);
                                }
                            });
                            WalletReporter.reportToChannel("NewUserReward", "RewardDialogShow", "NoReward");
                        } else {
                            // Runs on the background thread; of showRewardError's branches, only
                            // the 730 case posts to the main thread itself.
                            showRewardError(e, activity);
                        }
                    }
                }
                // Reached after success, after a caught ApiException and when walletdata is null;
                // on the success path the spinner was already dismissed above, so this is a second
                // call.
                DialogUtil.dismissDialog(dialog);
                }
        });
    }

    /**
     * Turns an ApiException into user feedback. statusNo -1 is checked first, so it takes
     * precedence over any response code. 900 and 901 show the label parsed from the error detail.
     * 723 and every code from 500 to 599 share one message, so 503 shows R.string.ari. 741 shows a
     * message dialog and broadcasts the removal event. 742 and 730 each have their own handling,
     * and any other code falls through to the generic snackbar.
     */
    private static void showRewardError(ApiException e, Activity activity) {
        if (e.statusNo == -1) {
            ToastUtil.showSnackbar(activity, R.string.aqz, -1);
        } else if (e.responseCode == 900 || e.responseCode == 901) {
            final YeeWalletApi.PendingRecord errorInfo = DonateConfig.parseErrorDetail(e.getDetailMessage());
            // When the detail cannot be parsed or has no label, nothing is shown.
            if (errorInfo == null || TextUtils.isEmpty(errorInfo.label) || activity == null) {
                return;
            }
            // Shown on the activity's content view with the server-provided label instead of a
            // resource string.
            ToastUtil.showSnackbar(activity.findViewById(android.R.id.content), errorInfo.label, -1);
        } else if(e.responseCode == 723 || (500 <= e.responseCode && e.responseCode <= 599)) {
            ToastUtil.showSnackbar(activity, R.string.ari, -1);
        } else if (e.responseCode == 741) {
            ProgressDialogs.showDialogWithMessage(activity, R.string.arj);
            // Sends only the action string, so unlike sendRemoveEntranceEvent no remove-request
            // extra is set here.
            Broadcasts.send("EVENT_TREASURE_BOX_REMOVE_ENTRANCE");
        } else if (e.responseCode == 742) {
            ToastUtil.showSnackbar(activity, R.string.arg, -1);
        } else if (e.responseCode == 730) {
            // This is the only branch that posts to the main thread before acting.
            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    TransactionUiHelper.showDownloadDialog(activity);
                }
            });
        } else {
            ToastUtil.showSnackbar(activity, R.string.n8, -1);
        }
    }

    /**
     * Non-forced variant: the popup is shown at most once for each entry id.
     */
    public static void showTreasureBox(final Activity activity, final TreasureBoxEntranceEntry treasureBoxEntranceEntry) {
        showTreasureBoxDialog(activity, treasureBoxEntranceEntry, false);
    }

    /**
     * Shows the promotional popup for an entry that has shouldPopup set and a non-empty action.
     * The shown-once flag is read and set in the background, and the dialog is then built on the
     * main thread. force skips the shown-once check. Tapping the button dispatches the action
     * through DeepLinkRouter, or opens a web-like action in the web view.
     */
    public static void showTreasureBoxDialog(final Activity activity, final TreasureBoxEntranceEntry treasureBoxEntranceEntry, final boolean force) {
        if (activity == null || activity.isFinishing() || treasureBoxEntranceEntry == null) {
            return;
        }

        // Entries that should not pop up, or that have no action to run, are ignored without
        // touching the shown-once flag.
        if (treasureBoxEntranceEntry.shouldPopup && !TextUtils.isEmpty(treasureBoxEntranceEntry.action)) {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    final DonateConfig walletdata = ServiceLocator.getWalletManager();
                    if (walletdata == null) {
                        return;
                    }

                    // only show the popup once per entry unless forced
                    Boolean isDialogShowed = walletdata.isFirstShowTreasureBox(treasureBoxEntranceEntry.id);
                    if (isDialogShowed && !force) {
                        return;
                    }

                    WalletReporter.reportToChannel("OTC_invite", "window_pg_show", "window_pg_show");
                    // The flag is set before the dialog is built, so a popup that later returns
                    // early on the main thread (finishing activity or unusable action) still
                    // counts as shown.
                    walletdata.setFirstShowTreasureBox(treasureBoxEntranceEntry.id, true);

                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Parsed before the activity check; a non-null router is kept for the
                            // button's click handler.
                            final DeepLinkRouter router = DeepLinkRouter.parse(treasureBoxEntranceEntry.action);

                            // Checked again because the activity may have finished while the
                            // background step ran.
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }

                            if (router == null) {
                                // When no router parses the action, only actions starting with
                                // "http" or "evbenex" go on to the web view. Any other action
                                // shows nothing.
                                if (!treasureBoxEntranceEntry.action.startsWith("http")
                                        && !treasureBoxEntranceEntry.action.startsWith("https")
                                        && !treasureBoxEntranceEntry.action.startsWith("evbenex")) {
                                    return;
                                }
                            }


                            final CustomDialog dialog = new CustomDialog(activity);
                            final LinearLayout contentView = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.pn, null);
                            int width = DisplayUtils.getScreenWidth();
                            dialog.setContentView(contentView);
                            final View bg = dialog.findViewById(R.id.age);
                            // popupBgColor is stored without the '#', so "FF8800" becomes
                            // "#FF8800"; a malformed value is logged and the layout's own
                            // background stays.
                            if (!TextUtils.isEmpty(treasureBoxEntranceEntry.popupBgColor)) {
                                try {
                                    bg.setBackgroundColor(Color.parseColor("#" + treasureBoxEntranceEntry.popupBgColor));
                                } catch (IllegalArgumentException e) {
                                    Logger.info("parse color error = " + e.toString());
                                }
                            }
                            final ImageView backGroundImage = (ImageView) dialog.findViewById(R.id.a25);
                            final TextView titleText = (TextView) dialog.findViewById(R.id.uj);
                            final TextView subTitleText = (TextView) dialog.findViewById(R.id.ahm);
                            final TextView buttonText = (TextView) dialog.findViewById(R.id.ap0);
                            final View buttonLayout = dialog.findViewById(R.id.a6_);
                            final ImageView closeButton = (ImageView) dialog.findViewById(R.id.ox);
                            // The dialog is 80% of the screen width: a 1080 px screen gives 864.
                            int dialogWidth = (int) (width * 0.8);
                            Window window = dialog.getWindow();
                            if (window!= null){
                                // A drawable with no bitmap replaces the window's default
                                // background.
                                window.setBackgroundDrawable(new BitmapDrawable());
                                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                                params.width = dialogWidth;
                                window.setAttributes(params);
                                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) backGroundImage.getLayoutParams();
                                // The banner is two thirds of the dialog width, with integer
                                // division done first: 864 / 3 * 2 = 576.
                                lp.height = dialogWidth / 3 * 2;
                                backGroundImage.setLayoutParams(lp);
                            }

                            closeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    WalletReporter.reportToChannel("OTC_invite", "window_btn_close", "window_btn_close");
                                    DialogUtil.dismissDialog(dialog);
                                }
                            });

                            // With an empty popupTitle, the layout's default title and subtitle
                            // stay as they are.
                            if (!TextUtils.isEmpty(treasureBoxEntranceEntry.popupTitle)) {
                                // "title***subtitle" splits into two lines
                                String[] split = treasureBoxEntranceEntry.popupTitle.split("\\*\\*\\*");
                                // Any other piece count shows the whole popupTitle on one line and
                                // hides the subtitle; "A***B***C" splits into three pieces, so it
                                // is shown unsplit.
                                if (split.length == 2) {
                                    titleText.setText(split[0]);
                                    subTitleText.setText(split[1]);
                                    subTitleText.setVisibility(View.VISIBLE);
                                } else {
                                    titleText.setText(treasureBoxEntranceEntry.popupTitle);
                                    subTitleText.setVisibility(View.GONE);
                                }

                            }
                            // Without popupBtnTitle, the layout's default button text stays.
                            if (!TextUtils.isEmpty(treasureBoxEntranceEntry.popupBtnTitle)) {
                                buttonText.setText(treasureBoxEntranceEntry.popupBtnTitle);
                            }
                            buttonLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The popup closes before navigating, whichever target is
                                    // chosen.
                                    DialogUtil.dismissDialog(dialog);
                                    if (router != null) {
                                        router.dispatch(activity);
                                    } else {
                                        Bundle args = new Bundle();
                                        args.putString("web_url", treasureBoxEntranceEntry.action);
                                        args.putBoolean("web_enable_title", true);
                                        args.putBoolean("web_enable_nav_bar", false);
                                        WebViewActivity.startFragmentActivity(activity, WebViewActivity.class, CommonWebFragment.class, "", args);
                                    }
                                    WalletReporter.reportToChannel("OTC_invite", "window_btn_enter", "window_btn_enter");
                                    WalletReporter.reportToChannel("MainFloatWindow", "MainFloatWindowDialogClick", treasureBoxEntranceEntry.id);
                                }
                            });
                            // The banner loads asynchronously, so the dialog can appear before its
                            // image.
                            setWalletImage(treasureBoxEntranceEntry.popupBgUrl, backGroundImage);
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                    });

                    // Reported from the background thread once the main-thread step is posted,
                    // even if that step later returns without showing the dialog.
                    WalletReporter.reportToChannel("MainFloatWindow", "MainFloatWindowDialogShow", treasureBoxEntranceEntry.id);
                }
            });
        }
    }

    /**
     * Builds and shows the reward dialog on the main thread. The "all_taken" amount marker shows
     * the taken title and, for an unauthorized user, an activate prompt. Any other non-empty
     * amount shows the formatted amount, an optional value estimate and one button chosen by
     * auhting and bonus. The OK button opens the box in the background and then updates this same
     * dialog or replaces it with the wallet entry dialog.
     */
    private static void showRewardDialog(final Activity activity,
                                   final YeeWalletApi.TreasureBoxInfo treasureBoxInfo, final boolean auhting , final Integer presion) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                final CustomDialog dialog = new CustomDialog(activity);
                final LinearLayout contentView = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.po, null);
                dialog.setContentView(contentView);

                final ViewGroup rootView = (ViewGroup)dialog.findViewById(R.id.anb);
                final ImageView backGroundImage = (ImageView) dialog.findViewById(R.id.an7);
                final ImageView closeButton = (ImageView) dialog.findViewById(R.id.ox);
                final TextView titleText = (TextView) dialog.findViewById(R.id.uj);
                final TextView numberText = (TextView) dialog.findViewById(R.id.p6);
                final TextView amountText = (TextView) dialog.findViewById(R.id.a_o);
                final TextView okButton = (TextView)dialog.findViewById(R.id.b4);
                final TextView openButton = (TextView)dialog.findViewById(R.id.b9);
                final TextView checkingStatusText = (TextView)dialog.findViewById(R.id.ue);
                final TextView walletDescText = (TextView)dialog.findViewById(R.id.abz);
                final TextView walletButton = (TextView)dialog.findViewById(R.id.agq);
                int width = DisplayUtils.getScreenWidth();
                int dialogWidth = (int) (width * 0.8);
                // The height is 6/11 of the width, computed in int arithmetic before Math.round
                // sees it: 6 * 864 / 11 = 471.
                int dialogHeight = Math.round(6 * dialogWidth / 11);
                Window window = dialog.getWindow();
                if (window!= null){
                    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                    params.width = dialogWidth;
                    window.setAttributes(params);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rootView.getLayoutParams();
                    lp.height = dialogHeight;
                    rootView.setLayoutParams(lp);
                }

                // Tapping outside the dialog does not close it; the close button and the other
                // buttons do.
                dialog.setCanceledOnTouchOutside(false);
                if (treasureBoxInfo != null) {
                    // The marker is compared by value, so it matches the synthetic info built for
                    // code 740.
                    if ("all_taken".equals(treasureBoxInfo.amount)) {
                        titleText.setText(activity.getResources().getString(R.string.are));
                        if(!auhting) {
                            walletDescText.setVisibility(View.VISIBLE);
                            openButton.setVisibility(View.VISIBLE);
                            openButton.setText(activity.getResources().getString(R.string.ail));
                            WalletReporter.reportToChannel("NewUserReward", "RewardDialogButtonShow", "ActiviateWallet");
                        }
                    } else {
                        // An empty amount outside the taken state leaves only the layout's default
                        // title and buttons.
                        if (!TextUtils.isEmpty(treasureBoxInfo.amount)) {
                            numberText.setVisibility(View.VISIBLE);
                            amountText.setVisibility(View.VISIBLE);
                            titleText.setText(activity.getResources().getString(R.string.ar3));

                            // Formatted with the coin precision from getCoinPrecision; the value
                            // estimate below uses this formatted string, not the raw amount.
                            String formated = DecimalUtils.formatScaledWithPattern(treasureBoxInfo.amount, presion, 8, "##0.");
                            numberText.setText(formatRewardAmount(formated, treasureBoxInfo.currency));

                            if (!TextUtils.isEmpty(treasureBoxInfo.price)) {
                                // The estimate is the formatted amount times the price, e.g. 0.5 ×
                                // 3.2 = 1.60 as a BigDecimal, passed to formatDecimal with 2 and
                                // followed by the unit.
                                amountText.setText("\u2248" + DecimalUtils.formatDecimal( new BigDecimal(formated).multiply(new BigDecimal(treasureBoxInfo.price)).toString(), 2) + " " + treasureBoxInfo.unit);
                            }
                            // Unauthorized users get the open button. Authorized users get the
                            // wallet button when bonus is set, and otherwise the OK button that
                            // claims the reward.
                            if (!auhting) {
                                openButton.setVisibility(View.VISIBLE);
                                openButton.setText(activity.getResources().getString(R.string.ar0));
                            } else {
                                if (treasureBoxInfo.bonus) {
                                    walletButton.setVisibility(View.VISIBLE);
                                    checkingStatusText.setVisibility(View.GONE);
                                } else  {
                                    okButton.setVisibility(View.VISIBLE);
                                }
                            }
                            WalletReporter.reportToChannel("NewUserReward", "RewardDialogButtonShow", "Awards");
                        }
                    }
                }

                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.dismissDialog(dialog);
                    }
                });
                // Routes through the fixed wallet deep link; the dialog closes even when the link
                // does not parse.
                walletButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeepLinkRouter router = DeepLinkRouter.parse("evbenex://ui/YEEWallet");
                        if (router != null) {
                            router.dispatch(activity);
                        }
                        DialogUtil.dismissDialog(dialog);
                    }
                });
                // Records activateClicked, closes the reward dialog and asks for confirmation
                // before presenting the wallet-open guide.
                openButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activateClicked = true;
                        DialogUtil.dismissDialog(dialog);

                        // This local name hides the reward dialog, which was dismissed just above.
                        AppDialog dialog = new AppDialog(activity);
                        dialog.setMessage(activity.getString(R.string.arc));
                        dialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Bundle params = new Bundle();
                                params.putInt("present_flags", 2);
                                Class<?> _fragment_class = WalletOpenGuideFragment.class;
                                DalvenoContainerActivity.presentFragmentWithAnim(activity, _fragment_class, params, 1);
                                WalletReporter.reportToChannel("NewUserReward","ActiviateWalletGuideClick","ActiviateWalletGuideClick");
                            }
                        });
                        // The negative button has no listener and only closes the confirmation.
                        dialog.setNegativeButton(R.string.bb, null);
                        dialog.show();
                        // Compares against the text set for the taken state when the dialog was
                        // built; any other text is reported as Awards.
                        if (activity.getResources().getString(R.string.ail).equals(openButton.getText())) {
                            WalletReporter.reportToChannel("NewUserReward", "RewardDialogButtonClick", "ActiviateWallet");
                        } else {
                            WalletReporter.reportToChannel("NewUserReward", "RewardDialogButtonClick", "Awards");
                        }
                        WalletReporter.reportToChannel("NewUserReward","ActiviateWalletGuideShow","ActiviateWalletGuideShow");
                    }
                });
                // Shows a spinner and calls openTreasureBox for the current new-user entry in the
                // background. On the main thread it then follows an auth action, switches this
                // dialog to its taken state, or, for a bonus amount, closes it, broadcasts removal
                // without the remove request and shows the wallet entry dialog.
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Dialog dialog1 = createLoadingDialog(activity);
                        dialog1.show();
                        ThreadHelper.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Build.DEVICE, the device name, is the second argument of
                                // openTreasureBox.
                                String thisDay = Build.DEVICE;
                                final DonateConfig walletdata = ServiceLocator.getWalletManager();
                                if (walletdata != null) {
                                    try {
                                        // Fetched again rather than reused from when the dialog
                                        // was built; a missing entry just closes the spinner.
                                        TreasureBoxEntranceEntry treasureBoxEntranceEntry = walletdata.getNewUserTreasureBoxEntry();

                                        if (treasureBoxEntranceEntry == null) {
                                            DialogUtil.dismissDialog(dialog1);
                                            return;
                                        }
                                        final YeeWalletApi.TreasureBoxInfo treasureBoxInfo = walletdata.openTreasureBox(treasureBoxEntranceEntry.id, thisDay);
                                        DialogUtil.dismissDialog(dialog1);
                                        if (treasureBoxInfo != null) {
                                            ThreadHelper.postToMain(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!treasureBoxInfo.bonus && !TextUtils.isEmpty(treasureBoxInfo.authAction)) {
                                                        DeepLinkRouter router = DeepLinkRouter.parse(treasureBoxInfo.authAction);
                                                        if (router != null) {
                                                            router.dispatch(activity);
                                                        } else if (treasureBoxInfo.authAction.startsWith("evbenex://ui/auth")) {
                                                            TransactionUiHelper.showDownloadDialog(activity);
                                                        } else {
                                                            Bundle args = new Bundle();
                                                            args.putString("web_url", treasureBoxInfo.authAction);
                                                            args.putBoolean("web_enable_title", true);
                                                            args.putBoolean("web_enable_nav_bar", false);
                                                            WebViewActivity.startFragmentActivity(activity, WebViewActivity.class, CommonWebFragment.class, "", args);
                                                        }
                                                        DialogUtil.dismissDialog(dialog);
                                                    } else {
                                                        // This taken state comes from a successful call; the
                                                        // open button is made visible, but its text is not
                                                        // set here.
                                                        if ("all_taken".equals(treasureBoxInfo.amount)) {
                                                            titleText.setText(activity.getResources().getString(R.string.are));
                                                            if (!auhting) {
                                                                walletDescText.setVisibility(View.VISIBLE);
                                                                openButton.setVisibility(View.VISIBLE);
                                                            }
                                                        } else {
                                                            // A non-empty amount without bonus changes nothing
                                                            // and leaves the dialog open as it is.
                                                            if (!TextUtils.isEmpty(treasureBoxInfo.amount) && treasureBoxInfo.bonus) {
                                                                DialogUtil.dismissDialog(dialog);
                                                                Intent broadcast = new Intent("EVENT_TREASURE_BOX_REMOVE_ENTRANCE");
                                                                // false here and true in the 740 branch and in
                                                                // sendRemoveEntranceEvent; the extra tells the
                                                                // claimed-reward path apart from the others.
                                                                broadcast.putExtra("EVENT_TREASURE_BOX_REMOVE_ENTRANCE_REMOVE_REQUEST", false);
                                                                Broadcasts.send(broadcast);
                                                                showWalletEntryDialog(activity);
                                                                WalletReporter.reportToChannel("NewUserReward", "RewardReceived", "RewardReceived");
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    } catch (final ApiException e) {
                                        Logger.info("openNewComerRedPackage error = " + e.toString());
                                        DialogUtil.dismissDialog(dialog1);
                                        // 740 turns the open dialog into its taken state instead
                                        // of opening a new one.
                                        if (e.responseCode == 740) {
                                            ThreadHelper.postToMain(new Runnable() {
                                                @Override
                                                public void run() {
                                                    okButton.setVisibility(View.GONE);
                                                    numberText.setVisibility(View.GONE);
                                                    amountText.setVisibility(View.GONE);
                                                    checkingStatusText.setVisibility(View.GONE);
                                                    titleText.setText(activity.getResources().getString(R.string.are));
                                                    // Unauthorized users see the activate prompt, and
                                                    // the status text hidden just above is shown again.
                                                    if (!auhting) {
                                                        walletDescText.setVisibility(View.VISIBLE);
                                                        openButton.setVisibility(View.VISIBLE);
                                                        checkingStatusText.setVisibility(View.VISIBLE);
                                                    }
                                                    Intent broadcast = new Intent("EVENT_TREASURE_BOX_REMOVE_ENTRANCE");
                                                    broadcast.putExtra("EVENT_TREASURE_BOX_REMOVE_ENTRANCE_REMOVE_REQUEST", true);
                                                    Broadcasts.send(broadcast);
                                                }
                                            });
                                        } else if (e.responseCode == 743) {
                                            // Codes 743 and 744 are handled only here; every other
                                            // code goes through showRewardError.
                                            ToastUtil.showSnackbar(activity, R.string.arh, -1);
                                        } else if (e.responseCode == 744) {
                                            ProgressDialogs.showDialogWithMessage(activity, R.string.arj);
                                        } else {
                                            showRewardError(e, activity);
                                        }
                                    }
                                } else {
                                    // Without wallet data, only the spinner closes.
                                    DialogUtil.dismissDialog(dialog1);
                                }
                            }
                        });
                        // Reported on every tap, before the background call finishes.
                        WalletReporter.reportToChannel("NewUserReward", "RewardDialogButtonClick", "Awards");
                    }
                });

                dialog.show();
            }
        });


    }

    /**
     * Appends the currency after a space and styles only the currency part at 13 dip in normal
     * weight; a null amount shows "----". For "0.5" and "ABC" the text is "0.5 ABC" and the spans
     * cover indices 4 to 7.
     */
    public static SpannableString formatRewardAmount(String amount, String currency) {
        if (amount == null) {
            amount = "----";
        }
        String text = amount + " " + currency;
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new AbsoluteSizeSpan(13, true), ss.length() - currency.length(),
                ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new StyleSpan(Typeface.NORMAL), ss.length() - currency.length(),
                ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Shows a centered dialog 4/5 of the screen width (864 px on a 1080 px screen) with a close
     * button and a button that opens the wallet through a fixed deep link. A null or finishing
     * activity shows nothing.
     */
    public static void showWalletEntryDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        final CustomDialog dialog = new CustomDialog(activity);
        final LinearLayout contentView = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.pp, null);
        int width = DisplayUtils.getScreenWidth();
        dialog.setContentView(contentView);
        Window window = dialog.getWindow();
        if(window != null) {
            window.setBackgroundDrawable(new BitmapDrawable());
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = width * 4 / 5;
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
        }
        final ImageView closeButton = (ImageView) dialog.findViewById(R.id.ox);
        final TextView goWallet = (TextView) dialog.findViewById(R.id.agq);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.dismissDialog(dialog);
            }
        });

        goWallet.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // If the fixed link does not parse, the dialog still closes.
                DeepLinkRouter router = DeepLinkRouter.parse("evbenex://ui/YEEWallet");
                if (router != null) {
                    router.dispatch(activity);
                }
                DialogUtil.dismissDialog(dialog);
            }
        });

        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }

    /**
     * Must be called off the main thread. It returns false when wallet data is missing or the user
     * is not authorized. For an authorized user with groupId "NewUserBonusAct", it is false when
     * no wallet exists and isOpenedAfterTreasureBox is false; otherwise a non-empty cells list
     * must contain "asset", while null or empty cells give true. Any other groupId gives true.
     */
    public static boolean checkRewardEligible(CellAdapter<String> cells, String groupId) {
        ThreadUtils.ensureNonUiThread();
        final DonateConfig walletdata = ServiceLocator.getWalletManager();
        if (walletdata == null) {
            Logger.info("yee wallet get wallet data is null");
            return false;
        }

        final YeeWalletAuthEntry auth = walletdata.getAuthEntry();
        // A null auth entry counts as not authorized.
        boolean auhting = auth != null && auth.authorized;
        if (auhting) {
            if ("NewUserBonusAct".equals(groupId)) {
                if (!auth.existWallet) {
                    if (!walletdata.isOpenedAfterTreasureBox()) {
                        return false;
                    }
                }

                // eligible only when the cells contain an "asset" entry
                if (cells != null && cells.size() > 0) {
                    boolean hasAsset = false;
                    for (int i = 0; i < cells.size(); i++) {
                        String cellId = cells.get(i);
                        if ("asset".equals(cellId)) {
                            hasAsset = true;
                            break;
                        }
                    }
                    return hasAsset;
                }

            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Broadcasts removal with the remove-request extra set to true, the same as the OK button's
     * 740 path.
     */
    public static void sendRemoveEntranceEvent() {
        Intent broadcast = new Intent("EVENT_TREASURE_BOX_REMOVE_ENTRANCE");
        broadcast.putExtra("EVENT_TREASURE_BOX_REMOVE_ENTRANCE_REMOVE_REQUEST", true);
        Broadcasts.send(broadcast);
    }
}
