/*
 * Creates, edits or deletes one OTC payment method through a form whose visible fields depend on
 * the payment type string. The type comes from the arguments and is overridden by the passed
 * entry's paymentType. Submitting goes through validateAndSubmit, then a WalletPasswordDialog, and
 * the value entered there drives savePayment, savePaymentRecord or removePayment on the
 * TaskRunner. Results come back on the main thread, send an "action_update_payments" broadcast and
 * leave the page. A QR image picked from camera or gallery is scaled, previewed and uploaded, and
 * the returned URL in qrUrl is later sent with Alipay/WeChat saves.
 */
package ai.evroza.videochat;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.OTCPaymentEntry;
import com.dalveno.ui.otc.widget.OTCEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付详情编辑页
 *
 */
public class OtcPaymentEditFragment extends BaseContainerFragment implements View.OnClickListener, OTCEditText.OnTextChangedListener {

    private ViewGroup rootView;
    private YCTitleBar titleBar9;

    private OTCEditText nameField;
    private OTCEditText accountField;


    private LinearLayout uploadRow;
    private ImageView qrImage;//收款二维码
    private ImageView qrPlaceholder;

    /**
     * For BANK this field's text is sent as the account argument of the save calls.
     */
    private OTCEditText detailField;//卡号
    private OTCEditText branchField;//支行

    /**
     * For BANK its text fills the holder slot, which savePayment sends as bankAddress; it is the
     * only BANK field not required.
     */
    private OTCEditText holderField;//持卡人地址

    /**
     * Used only by WU/SWIFT; its text fills the same holder slot as holderField and is required
     * there.
     */
    private OTCEditText receiverField;//收款人 收款地址

    private TextView submitButton;


    private Bundle arguments;
    /**
     * Compared against the literal type strings in onCreateView, fillFields and validateAndSubmit;
     * an empty value makes onCreate close the page.
     */
    private String paymentMethod;//支付方式
    /**
     * Null means a new record is being created; non-null means editing, which adds the delete
     * action and supplies paymentId to update and delete calls.
     */
    private OTCPaymentEntry paymentInfo;//支付详情
    private Bitmap qrBitmap;
    private boolean qrChanged = false;
    /**
     * Holds either the existing entry's qrCode or the URL returned by uploadQrCode; it is opened
     * when the QR image is tapped and sent only for ALIPAY/WECHAT.
     */
    private String qrUrl;//二维码地址

    private CustomDialog sourcePopup;
    private ConfirmDialog sourceTask;
    private OtcDealOperateFragment.ImageClickCallback imageClickListener;

    private TaskRunner uiHandler;
    private DonateConfig imageLoader; //加载二维码图片
    private UserProfileManager loginSession;
    private LoginEntry loginEntry;

    /**
     * Generated on the first submit and then reused by every later add, update or delete call from
     * this fragment instance, so repeated attempts carry the same id.
     */
    private String requestId;//请求ID

    private WalletPasswordDialog verifyDialog;//验证

    private ListDialog pickerDialog;//相机 相册选择

    private ProgressDialog2 loadingDialog;//进度

    private ConfirmDialog confirmDialog;

    /**
     * Stays true until fillFields has written an existing entry into the fields, so onTextChanged2
     * ignores those programmatic changes and does not enable the submit button.
     */
    private boolean initializing = true;//初始化中

    @Override
    public String getPageName() {
        return "page_otc_order_list_fragment";
    }

    /**
     * Runs before the view exists, so paymentMethod is settled before initTitleBar and the
     * visibility rules read it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onDestroyView releases and nulls this runner, which is why onCreateView creates a new
        // one when it finds null.
        this.uiHandler = new TaskRunner(this);

        arguments = getArguments();
        if (arguments != null) {
            paymentMethod = arguments.getString("key_payment_method");
            paymentInfo = (OTCPaymentEntry) arguments.getSerializable("key_payment_info");
            if (paymentInfo != null) {
                paymentMethod = paymentInfo.paymentType;
            }
        }
        // Every layout, fill and validation branch keys on the type, so with no type the page is
        // closed immediately.
        if (TextUtils.isEmpty(paymentMethod)) {
            presentDefault();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (uiHandler == null) {
            uiHandler = new TaskRunner(this);
        }
        // The title bar is set up right after inflation; initTitleBar reads paymentMethod for the
        // title and paymentInfo to decide whether to offer deletion.
        this.rootView = (ViewGroup) inflater.inflate(R.layout.ek, container, false);
        this.titleBar9 = (YCTitleBar) this.rootView.findViewById(R.id.an2);
        this.appBarLayout = (AppBarLayout) this.rootView.findViewById(R.id.an3);
        this.initTitleBar();

        // init view
        nameField = (OTCEditText) rootView.findViewById(R.id.abh);

        accountField = (OTCEditText) rootView.findViewById(R.id.aba);

        uploadRow = (LinearLayout) rootView.findViewById(R.id.a73);
        uploadRow.setOnClickListener(this);

        qrImage = (ImageView) rootView.findViewById(R.id.a47);
        qrPlaceholder = (ImageView) rootView.findViewById(R.id.a3i);

        detailField = (OTCEditText) rootView.findViewById(R.id.abb);

        branchField = (OTCEditText) rootView.findViewById(R.id.abc);

        holderField = (OTCEditText) rootView.findViewById(R.id.abd);

        receiverField = (OTCEditText) rootView.findViewById(R.id.abj);

        submitButton = (TextView) rootView.findViewById(R.id.ll);
        // A new record can be submitted at once; when editing, the button keeps its layout state
        // until onTextChanged2 or an image pick enables it.
        if (paymentInfo == null) {
            submitButton.setEnabled(true);
        }
        submitButton.setOnClickListener(this);

        // ALIPAY/WECHAT keep name, account and the QR row; BANK keeps name, detail, branch and
        // holder; PAYPAL/PAYNOW keep name and account; WU/SWIFT keep name and receiver. Any other
        // type string leaves every field visible. These groups must stay in step with fillFields
        // and validateAndSubmit.
        if ("ALIPAY".equals(paymentMethod) || "WECHAT".equals(paymentMethod)) {
            detailField.setVisibility(View.GONE);
            branchField.setVisibility(View.GONE);
            holderField.setVisibility(View.GONE);
            receiverField.setVisibility(View.GONE);
        } else if ("BANK".equals(paymentMethod)) {
            accountField.setVisibility(View.GONE);

            uploadRow.setVisibility(View.GONE);

            receiverField.setVisibility(View.GONE);
        } else if ("PAYPAL".equals(paymentMethod) || "PAYNOW".equals(paymentMethod)) {
            uploadRow.setVisibility(View.GONE);
            detailField.setVisibility(View.GONE);
            branchField.setVisibility(View.GONE);
            holderField.setVisibility(View.GONE);
            receiverField.setVisibility(View.GONE);
        } else if ("WU".equals(paymentMethod) || "SWIFT".equals(paymentMethod)) {
            accountField.setVisibility(View.GONE);

            uploadRow.setVisibility(View.GONE);
            detailField.setVisibility(View.GONE);
            branchField.setVisibility(View.GONE);
            holderField.setVisibility(View.GONE);
        }

        //监听文本框变动
        bindTextListeners();
        //填充数据
        fillFields(paymentInfo);
        // Tapping the preview opens the viewer for whatever qrUrl holds at that moment.
        qrImage.setOnClickListener(this);

        return rootView;
    }


    /**
     * Hidden fields are registered as well, so a change in any of the six reaches onTextChanged2.
     */
    private void bindTextListeners() {
        nameField.setOnTextChangedListener(this);
        accountField.setOnTextChangedListener(this);
        detailField.setOnTextChangedListener(this);
        branchField.setOnTextChangedListener(this);
        holderField.setOnTextChangedListener(this);
        receiverField.setOnTextChangedListener(this);
    }

    //填充数据
    private void fillFields(OTCPaymentEntry paymentEntry) {
        // With no entry this returns before initializing is cleared, which leaves the flag true
        // for new records.
        if (paymentEntry == null) return;
        if ("ALIPAY".equals(paymentMethod) || "WECHAT".equals(paymentMethod)) {
            nameField.setEditTextStr(paymentEntry.paymentName);
            accountField.setEditTextStr(paymentEntry.account);
            qrUrl = paymentEntry.qrCode;
            // The QR bitmap is fetched and cropped on the TaskRunner's background thread, then the
            // result is posted back to the UI thread.
            uiHandler.runTask(new TaskCallback() {
                @Override
                public void execute() {
                    imageLoader = UserDataManager.getWalletManager();
                    if (imageLoader != null) {
                        Bitmap bitmap = imageLoader.getBitmapFromCache(paymentEntry.qrCode);//从内存获取
                        if (bitmap == null) {//如果内存没有获取到从缓存获取
                            bitmap = imageLoader.getBitmapFromCache(paymentEntry.qrCode);
                        }
                        // The bitmap is passed through ImageUtils.toCircle with a size of 45dp
                        // converted to pixels, the same size showQrPreview uses.
                        Bitmap circleBitmap = ImageUtils.toCircle(bitmap, ScreenUtils.dpToPx(45));
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The view may be gone by the time the background work finishes,
                                // so the update is skipped when the UI is no longer active.
                                if (!isUiActive()) return;
                                qrImage.setImageBitmap(circleBitmap);
                                // The placeholder stays visible when no bitmap could be produced.
                                if (circleBitmap != null) {
                                    qrPlaceholder.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
            });
        } else if ("BANK".equals(paymentMethod)) {
            nameField.setEditTextStr(paymentEntry.paymentName);
            // BANK maps entry bankAccount to the detail field, bankName to the branch field and
            // bankAddress to the holder field.
            detailField.setEditTextStr(paymentEntry.bankAccount);//银行编号
            branchField.setEditTextStr(paymentEntry.bankName);//开户行
            holderField.setEditTextStr(paymentEntry.bankAddress);//持卡人银行地址
        } else if ("PAYPAL".equals(paymentMethod) || "PAYNOW".equals(paymentMethod)) {
            nameField.setEditTextStr(paymentEntry.paymentName);
            accountField.setEditTextStr(paymentEntry.account);
        } else if ("WU".equals(paymentMethod) || "SWIFT".equals(paymentMethod)) {
            nameField.setEditTextStr(paymentEntry.paymentName);
            receiverField.setEditTextStr(paymentEntry.remittanceAddress);
        }
        // Cleared only after every setEditTextStr call above, so only later edits by the user
        // count as changes; the asynchronous QR load does not touch text fields.
        this.initializing = false;
    }


    protected void initTitleBar() {
        this.titleBar9.setNavigationIcon(R.drawable.ah2);
        this.titleBar9.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow leaves through presentDefault without saving anything.
                presentDefault();
            }
        });
        // An empty state set matches every state, so this animator holds the app bar's elevation
        // at 0 at all times and removes its shadow on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator stateListAnimator = new StateListAnimator();
            Animator animator = ObjectAnimator.ofFloat(OtcPaymentEditFragment.this.appBarLayout, "elevation", 0.0f);
            stateListAnimator.addState(new int[0], animator);
            OtcPaymentEditFragment.this.appBarLayout.setStateListAnimator(stateListAnimator);
        }
        setTitleBarColor(R.color.a3);
        // The title is the display name PaymentMethods returns for the current type string.
        String title = PaymentMethods.getInstance().getDisplayName(paymentMethod);
        this.titleBar9.setTitle(title);
        this.titleBar9.setTitleTextColor(this.getResources().getColor(R.color.lt));
        // The delete action exists only when an existing entry is being edited, so handleType 2 is
        // never reached without paymentInfo.
        if (paymentInfo != null) {
            this.titleBar9.setPositiveText(getString(R.string.jw));
            this.titleBar9.setPositiveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmRemove();
                }
            });
        }
        this.titleBar9.setBackgroundResource(R.color.ep);
    }

    /**
     * handleType is 0 for a new record and 1 for an update; required fields are checked in screen
     * order, and the first empty one shows its message and stops. For example, BANK with name "A",
     * detail "123" and an empty branch shows the branch message and opens no dialog.
     */
    private void validateAndSubmit(int handleType) {
        String name = "";
        String account = "";
        // This local shadows the field and stays empty unless the type is ALIPAY or WECHAT, so
        // other types never send a QR URL.
        String qrUrl = "";
        String branch = "";
        String holder = "";
        if ("ALIPAY".equals(paymentMethod) || "WECHAT".equals(paymentMethod)) {
            name = nameField.getEditTextStr();
            if (TextUtils.isEmpty(name)) {
                showToast(getString(R.string.afv));
                return;
            }

            account = accountField.getEditTextStr();
            if (TextUtils.isEmpty(account)) {
                showToast(getString(R.string.afj));
                return;
            }
            qrUrl = this.qrUrl;
        } else if ("BANK".equals(paymentMethod)) {
            name = nameField.getEditTextStr();
            if (TextUtils.isEmpty(name)) {
                showToast(getString(R.string.afv));
                return;
            }
            account = detailField.getEditTextStr();
            if (TextUtils.isEmpty(account)) {
                showToast(getString(R.string.afo));
                return;
            }

            branch = branchField.getEditTextStr();
            if (TextUtils.isEmpty(branch)) {
                showToast(getString(R.string.afq));
                return;
            }

            // The BANK holder text is taken as typed, even when empty.
            holder = holderField.getEditTextStr();
        } else if ("PAYPAL".equals(paymentMethod) || "PAYNOW".equals(paymentMethod)) {
            name = nameField.getEditTextStr();
            if (TextUtils.isEmpty(name)) {
                showToast(getString(R.string.afv));
                return;
            }
            account = accountField.getEditTextStr();
            if (TextUtils.isEmpty(account)) {
                showToast(getString(R.string.afj));
                return;
            }
        } else if ("WU".equals(paymentMethod) || "SWIFT".equals(paymentMethod)) {
            name = nameField.getEditTextStr();
            if (TextUtils.isEmpty(name)) {
                showToast(getString(R.string.afv));
                return;
            }
            // WU/SWIFT reuse the holder slot for the receiver text, which the save calls send in
            // their bankAddress position.
            holder = receiverField.getEditTextStr();
            if (TextUtils.isEmpty(holder)) {
                showToast(getString(R.string.ag9));
                return;
            }
        }
        // Slots a type does not use are still passed as empty strings.
        this.submitWithVerification(handleType, name, account, qrUrl, branch, holder);
    }

    /**
     * Every save, update and delete passes through this password step; the entered value becomes
     * the authCode argument of the request.
     */
    private void submitWithVerification(int handleType, String name, String account, String qrUrl, String branch, String holder) {
        if (TextUtils.isEmpty(requestId)) {
            requestId = UUID.randomUUID().toString();
        }
        // Any earlier dialog is dismissed before a new one replaces it, so at most one
        // verification dialog is tracked in verifyDialog.
        DialogUtils.dismissDialog(verifyDialog);
        verifyDialog = new WalletPasswordDialog(activity);
        verifyDialog.setAuthHandler(uiHandler);
        verifyDialog.setTextListener(new WalletPasswordDialog.TextListener() {
            @Override
            public void onText(String verificationValue) {
                // When offline the dialog stays open with its input cleared, so the user can retry
                // without starting over.
                if (!NetworkUtils.isConnected()) {
                    verifyDialog.resetInput();
                    SnackbarUtils.showSnackbar(verifyDialog.findViewById(R.id.ag9), getString(R.string.aqz), -1);
                    return;
                }
                showLoading();
                // Types 1 and 2 read paymentInfo.paymentId; onClick and the title bar only produce
                // them when paymentInfo is non-null.
                if (handleType == 0) {
                    savePayment(paymentMethod, name, account, qrUrl, branch, holder, verificationValue);
                } else if (handleType == 1) {
                    savePaymentRecord(paymentInfo.paymentId, name, account, qrUrl, branch, holder, true, verificationValue);
                } else if (handleType == 2) {
                    removePayment(paymentInfo.paymentId, verificationValue);
                }
            }
        });
        verifyDialog.show();
    }

    //删除支付信息
    private void confirmRemove() {
        TransactionUiHelper.openWallet(activity, new TransactionUiHelper.WalletUnlockCallback() {
            @Override
            public void onUnlocked(boolean unlocked) {
                // The unlock callback can arrive after the fragment has left, so nothing is shown
                // once it is no longer alive.
                if (!ActivityState.isFragmentAlive(OtcPaymentEditFragment.this)) {
                    return;
                }
                if (unlocked) {
                    confirmDialog = DialogFactory.showAlert(activity, getString(R.string.ag2), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            submitWithVerification(2, "", "", "", "", "");
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll://提交
                // Creating a record requires a wallet unlock before validation; editing goes
                // straight to validation and the password dialog.
                if (paymentInfo == null) {//新建支付信息
                    TransactionUiHelper.openWallet(activity, new TransactionUiHelper.WalletUnlockCallback() {
                        @Override
                        public void onUnlocked(boolean unlocked) {
                            if (!ActivityState.isFragmentAlive(OtcPaymentEditFragment.this)) {
                                return;
                            }
                            if (unlocked) {
                                validateAndSubmit(0);
                            }
                        }
                    });

                } else {//编辑支付信息
                    this.validateAndSubmit(1);
                }
                break;
            // Tapping the upload row offers the camera/gallery menu; the preview image itself
            // opens the viewer instead.
            case R.id.a73://选择二维码图片
                this.showImageSourceMenu();
                break;
            case R.id.a47://点击二维码
                openQrViewer(qrUrl);
                break;
        }
    }

    //查看二维码图片
    private void openQrViewer(String url) {
        imageClickListener = new OtcDealOperateFragment.ImageClickCallback() {
            @Override
            public void onImageClick(ImageView imageView) {
                if (isUiActive()) {
                    // When this permission check returns true the handler stops here without
                    // saving; request code 4 identifies this request.
                    if (PermissionChecker3.requestWriteExternalStorage(getActivity(), OtcPaymentEditFragment.this, 4, true)) {
                        return;
                    }
                    Drawable drawable = imageView.getDrawable();
                    // Only a BitmapDrawable with a bitmap can be saved; any other drawable falls
                    // through to the snackbar below.
                    if (drawable != null && drawable instanceof BitmapDrawable) {
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                        if (bitmapDrawable.getBitmap() != null) {
                            displayQrInView(bitmapDrawable.getBitmap(), imageView);
                            return;
                        }
                    }
                    SnackbarUtils.showSnackbar(imageView, getString(R.string.ku), -1);
                }
            }
        };
        DonateConfig walletManager = UserDataManager.getWalletManager();
        if (walletManager != null) {
            sourcePopup = DialogFactory.showImageDialog(activity,
                    url,
                    walletManager,
                    imageClickListener);
        }
    }

    /**
     * Despite its name this saves the bitmap through PictureUtils.saveBitmap on a ThreadDispatcher
     * worker rather than on the UI thread.
     */
    private void displayQrInView(Bitmap bitmap, ImageView imageView) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) {
                    PictureUtils.saveBitmap(getContext(), bitmap, imageView);
                } else {
                    SnackbarUtils.showSnackbar(imageView, getString(R.string.ku), -1);
                }
            }
        });
    }

    /**
     * uiHandler is left null here, so onCreateView must create a new TaskRunner if the view is
     * rebuilt; open dialogs are dismissed so they do not outlive the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (uiHandler != null) {
            uiHandler.release();
            uiHandler = null;
        }
        DialogUtils.dismissDialog(confirmDialog);
        confirmDialog = null;
        DialogUtils.dismissDialog(verifyDialog);
        verifyDialog = null;
        DialogUtils.dismissDialog(sourcePopup);
        DialogUtils.dismissDialog(sourceTask);
    }

    //保存支付方式
    private void savePayment(String paymentType, String name, String account, String qrCode, String bankAccount, String bankAddress, String authCode) {
        if (qrCode == null) {
            qrCode = "";
        }
        final String qrUrl = qrCode;
        uiHandler.runTask(new TaskCallback() {
            @Override
            public void execute() {
                // When the user is not logged in, the loading dialog opened by the password step
                // is closed and nothing is sent.
                if (!ensureLogin()) {
                    DialogUtils.dismissDialog(loadingDialog);
                    return;
                }
                try {
                    final Boolean result = OtcApi.postAddPayment(loginEntry, paymentType, name, account, qrUrl, bankAccount, bankAddress, authCode, requestId);
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (!isUiActive()) return;
                            DialogUtils.dismissDialog(loadingDialog);
                            // A null or false result counts as failure and shows the add-failed
                            // message while the page stays open.
                            if (result != null && result) {
                                Intent intent = new Intent();
                                intent.setAction("action_update_payments");
                                // The extra value is 0 for an add; savePaymentRecord sends 1 for
                                // an update and 2 for a delete.
                                intent.putExtra("key_action_payment", 0);
                                Broadcasts.send(intent);
                                presentDefault();
                            } else {
                                showToast(getString(R.string.afl));
                            }

                        }
                    });
                } catch (ApiException e) {
                    // handleApiError only posts UI work to the main thread, so it can be called
                    // from this background task.
                    handleApiError(e);
                    DialogUtils.dismissDialog(loadingDialog);
                }
            }
        });
    }


    //删除支付信息
    private void removePayment(long paymentId, String authCode) {
        savePaymentRecord(paymentId, "", "", "", "", "", false, authCode);
    }

    //更新或删除支付信息
    private void savePaymentRecord(final long paymentId, final String name, final String account, final String qrCode, final String bankAccount, final String bankAddress, final boolean isUpdate, final String authCode) {
        uiHandler.runTask(new TaskCallback() {
            @Override
            public void execute() {
                if (!ensureLogin())
                    return;
                try {
                    final Boolean result = OtcApi.postUpdatePayment(loginEntry, paymentId, name, account, qrCode, bankAccount, bankAddress, isUpdate, authCode, requestId);
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (!isUiActive()) return;
                            DialogUtils.dismissDialog(loadingDialog);
                            if (result != null && result) {
                                Intent intent = new Intent();
                                intent.setAction("action_update_payments");
                                intent.putExtra("key_action_payment", isUpdate ? 1 : 2);
                                Broadcasts.send(intent);
                                presentDefault();
                            } else {
                                if (isUpdate) {
                                    showToast(getString(R.string.ag6));
                                } else {
                                    showToast(getString(R.string.ag3));
                                }
                            }
                        }
                    });
                } catch (ApiException e) {
                    handleApiError(e);
                    DialogUtils.dismissDialog(loadingDialog);
                }
            }
        });
    }


    //检测是否登录了
    private boolean ensureLogin() {
        ThreadUtils.ensureNonUiThread();
        if (loginEntry == null) {
            if (loginSession == null) {
                loginSession = UserDataManager.getAccountManager();
            }
            if (loginSession == null) {
                return false;
            }
        }
        loginEntry = this.loginSession.getLoginEntry();
        return loginEntry != null && loginEntry.isLoggedIn();
    }

    /**
     * Runs on whichever thread the request failed on. statusNo -1 maps to the network message;
     * responseCodes 621, 622 and 602 have their detail message parsed as JSON into a CountTimeInfo
     * for the verification dialog, with no toast and no input reset; any other error shows the
     * generic message.
     */
    private void handleApiError(ApiException e) {
        final String errorMsg;
        if (e.statusNo == -1) {
            errorMsg = activity.getString(R.string.aqz);
        } else if (e.responseCode == 621
                || e.responseCode == 622
                || e.responseCode == 602) {
            try {
                JSONObject jsonObject = new JSONObject(e.getDetailMessage());
                if (jsonObject != null) {
                    final CountTimeInfo verifyResult = CountTimeInfo.fromJson(jsonObject, false);
                    if (verifyResult != null) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (!isUiActive()) return;
                                if (verifyDialog != null) {
                                    verifyDialog.setWalletInfo(verifyResult);
                                }
                            }
                        });
                    }
                }
            } catch (JSONException e1) {
            }
            return;
        } else {
            errorMsg = activity.getString(R.string.as7);
        }
        // Clearing the dialog input lets the user enter the value again before the message is
        // shown.
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (!isUiActive()) return;
                if (verifyDialog != null) {
                    verifyDialog.resetInput();
                }
                showToast(errorMsg);
            }
        });
    }

    /**
     * While the verification dialog is showing, the snackbar is anchored inside it so it appears
     * above the dialog instead of behind it.
     */
    protected void showToast(String msg) {
        if (verifyDialog != null && verifyDialog.isShowing()) {
            SnackbarUtils.showSnackbar(verifyDialog.findViewById(R.id.ag9), msg, -1);
        } else {
            SnackbarUtils.showSnackbar(activity, msg, -1);
        }
    }

    //上传二维码
    private void uploadQrCode(final Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        showLoading();
        uiHandler.runTask(new TaskCallback() {
            @Override
            public void execute() {
                if (!ensureLogin())
                    return;
                try {
                    // qrUrl is assigned from the background thread. On ApiException it keeps its
                    // previous value and the error is shown.
                    qrUrl = OtcApi.uploadQrCode(loginEntry, bitmap);
                    // A null URL is reported through handleApiError in the same way as a failed
                    // request.
                    if (qrUrl == null) {
                        handleApiError(new ApiException());
                    }
                    // The resulting URL is logged only when DebugFlags.enabled is set.
                    if (DebugFlags.enabled) {
                        FileLogger.info("[YEE_WALLET] upload qrcode success:" + qrUrl);
                    }
                } catch (ApiException e) {
                    if (DebugFlags.enabled) {
                        FileLogger.info("[YEE_WALLET] upload qrcode has exception:" + e);
                    }
                    handleApiError(e);
                } finally {
                    DialogUtils.dismissDialog(loadingDialog);
                }
            }
        });
    }


    /**
     * Removes any leftover temporary file first and does nothing until AppContext is ready. The
     * menu is built lazily with camera at position 0 and gallery at position 1, and each choice
     * dismisses and nulls it, so the next call builds it again.
     */
    private void showImageSourceMenu() {
        PictureUtils.deleteTempFile();
        if (!AppContext.isReady()) {
            return;
        }
        if (pickerDialog == null) {
            pickerDialog = new ListDialog(activity);
            String cameraText = getString(R.string.ra);
            String galleryText = getString(R.string.r_);
            List<String> items = new ArrayList();
            items.add(cameraText);
            items.add(galleryText);
            pickerDialog.setItems(items);
            pickerDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        if (!isActivityGone()) {
                            DialogUtils.dismissDialog(pickerDialog);
                            pickerDialog = null;
                        }

                        // The camera path needs camera permission (request code 1) and then
                        // write-storage permission (code 5); when either check returns true this
                        // pick stops without opening the camera.
                        if (PermissionChecker3.requestCameraFragment(OtcPaymentEditFragment.this, 1)) {
                            return;
                        }

                        if (PermissionChecker3.requestWriteExternalStorageFragment(OtcPaymentEditFragment.this, 5)) {
                            return;
                        }

                        openCamera();
                    } else if (position == 1) {
                        if (!isActivityGone()) {
                            DialogUtils.dismissDialog(pickerDialog);
                            pickerDialog = null;
                        }

                        // The gallery path only needs write-storage permission, requested with
                        // code 2.
                        if (PermissionChecker3.requestWriteExternalStorageFragment(OtcPaymentEditFragment.this, 2)) {
                            return;
                        }

                        openGallery();
                    }

                }
            });
        }
        pickerDialog.show();
    }

    /**
     * Request code 1003 is matched in onActivityResult, which reads the photo back from
     * PictureUtils.getTempFilePath(false); a failure to start the camera is printed and otherwise
     * ignored.
     */
    private void openCamera() {
        Intent intent = PictureUtils.createCaptureIntent(contentView);
        if (intent != null) {
            try {
                startActivityForResult(intent, 1003);
                // Starting a picker enables submit even when editing, since a new image counts as
                // a change.
                submitButton.setEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Request code 1000 is matched in onActivityResult; when no pick intent is available a
     * snackbar is shown instead.
     */
    private void openGallery() {
        try {
            Intent intent = PictureUtils.createPickImageIntent();
            if (intent != null) {
                startActivityForResult(intent, 1000);
                submitButton.setEnabled(true);
            } else {
                SnackbarUtils.showSnackbar(contentView, R.string.b8d, -1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed picks change nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        FileLogger.info("[YEE_WALLET] requestCode:" + requestCode);
        if (requestCode == 1000) {

            String path = PictureUtils.getPathFromUri(intent.getData());
            // Gallery picks go straight to upload and preview from a thumbnail, with no EXIF
            // rotation step.
            Bitmap bitmap = PictureUtils.getThumbnailBitmap(intent.getData());
            PictureUtils.deleteTempFile();
            if (bitmap != null) {
                uploadQrCode(bitmap);
                showQrPreview(bitmap);
                qrBitmap = bitmap;
                qrChanged = true;
            }

            return;
        }
        if (requestCode == 1003) {
            if (isActivityGone())
                return;
            Uri uri = null;
            File file;
            // The camera result is read from the temp file path rather than from the returned
            // intent.
            String cameraPath = PictureUtils.getTempFilePath(false);
            if (!TextUtils.isEmpty(cameraPath)) {
                file = new File(cameraPath);
                uri = Uri.fromFile(file);
            }
            if (uri == null)
                return;
            final String path = FilePathResolver.resolvePath(activity, uri);

            // The loading dialog covers decoding, rotation, thumbnailing and the upload, and is
            // closed at the end of whichever branch finishes.
            showLoading();
            this.uiHandler.runTask(new TaskCallback() {
                @Override
                public void execute() {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first decode reads only the image bounds, so the sample size can be
                    // chosen before any pixels are allocated.
                    options.inJustDecodeBounds = true;

                    BitmapFactory.decodeFile(path, options);

                    final int MAX_SIDE_LENGTH = 800;

                    // Only the height is used and the ratio is rounded: 2400 gives 2400/800 + 0.5
                    // = 3.5, cast to 3; 1000 gives 1.75, cast to 1; heights up to 800 use 1.
                    // BitmapFactory treats the value as a hint and rounds it down to a power of
                    // two, so 3 decodes at half size.
                    if (options.outHeight > MAX_SIDE_LENGTH) {
                        options.inSampleSize = (int) ((float) options.outHeight / (float) MAX_SIDE_LENGTH + 0.5D);
                    } else {
                        options.inSampleSize = 1;
                    }

                    options.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeFile(path, options);

                    // When decoding fails, the loading dialog is closed on the UI thread and the
                    // flow stops.
                    if (null == bitmap) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isUiActive()) return;
                                if (loadingDialog != null) {
                                    try {
                                        loadingDialog.dismiss();
                                    } catch (Throwable e) {

                                    }
                                    loadingDialog = null;
                                }
                            }
                        });
                        return;
                    }

                    // Rotating by the EXIF orientation and writing the result back over the same
                    // file as JPEG means the thumbnail read from that path later is already
                    // upright.
                    int orientation = ImageUtils.getExifOrientation(path);
                    Bitmap temp = null;

                    if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                        temp = ImageUtils.rotateByOrientation(bitmap, true, orientation);
                    } else {
                        temp = bitmap;
                    }
                    ImageUtils.saveToFile(temp, new File(path), Bitmap.CompressFormat.JPEG);

                    uiHandler.runTask(new TaskCallback() {
                        @Override
                        public void execute() {
                            // The thumbnail is loaded from the rewritten file with 500 and 500 as
                            // its size arguments.
                            final Bitmap thumb = ImageUtils.loadBitmap(path, 500, 500);
                            if (thumb != null) {
                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isUiActive())
                                            return;
                                        showQrPreview(thumb);
                                        qrBitmap = thumb;
                                        qrChanged = true;
                                    }
                                });
                                // The upload starts from this background thread while the preview
                                // update is posted separately to the main thread.
                                uploadQrCode(thumb);
                            } else {
                                DialogUtils.dismissDialog(loadingDialog);
                            }
                            // The temporary photo file is deleted whether or not a thumbnail was
                            // produced.
                            PictureUtils.deleteTempFile();
                        }
                    });


                }
            });

        }
    }

    /**
     * The circle crop is made off the UI thread, and the image view is updated only when a cropped
     * bitmap comes back.
     */
    private void showQrPreview(final Bitmap bitmap) {
        uiHandler.runTask(new TaskCallback() {
            @Override
            public void execute() {
                final Bitmap thumb = ImageUtils.toCircle(bitmap, ScreenUtils.dpToPx(45));
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (thumb != null) {
                            qrImage.setImageBitmap(thumb);
                            qrPlaceholder.setVisibility(View.GONE);
                        }
                    }
                });

            }
        });
    }

    /**
     * The progress dialog is created once and reused, so repeated calls show the same dialog
     * instead of stacking new ones.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = ProgressDialogs.createProgressDialog(activity,
                    getString(R.string.g_));
        }
        loadingDialog.show();
    }

    /**
     * Only edits made after fillFields count, and only when editing; a new record already has
     * submit enabled from onCreateView.
     */
    @Override
    public void onTextChanged2(OTCEditText editText, String text) {
        if (!initializing && paymentInfo != null) {
            submitButton.setEnabled(true);
        }
    }
}
