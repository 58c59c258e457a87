/*
 * Detail page that shows a coin symbol and a balance passed in the fragment arguments. attachPage
 * styles the host's title bar and app bar, and onCreateView inflates the page and sets the symbol
 * at once. It then reads the wallet config on a background thread, looks up that symbol's
 * precision, formats the balance with it and posts the text back to the main thread. Tapping the
 * wallet button dispatches a fixed UI action URI through the host activity.
 */
package ai.evroza.videochat;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.DalvenoContainerActivity;

public class SignUpRedPackageDetailFragment extends BaseContainerFragment implements View.OnClickListener {

    private ViewGroup rootView;
    private ImageView iconView;
    private TextView titleView;
    private TextView descriptionView;
    private TextView amountView;
    private TextView symbolView;
    private LinearLayout walletRow;
    private TextView walletButton;
    private TextView infoText;
    public TaskRunner lifecycleHelper = null;

    private DonateConfig walletInfo;

    @Override
    protected void attachPage(final DalvenoContainerActivity activity,
            AppBarLayout container, YCTitleBar titleBar) {
        super.attachPage(activity, container, titleBar);

        titleBar.setTitle(R.string.aks);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignUpRedPackageDetailFragment.this.present(1);
            }
        });

        // StateListAnimator exists only from API 21; one entry with an empty state set matches
        // every state, keeping the app bar's elevation at 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator animator = new StateListAnimator();
            animator.addState(new int[]{},
                    ObjectAnimator.ofFloat(container, "elevation", 0));
            container.setStateListAnimator(animator);
        }

        // Title bar and content share the same background color.
        setTitleBarColor(R.color.he);
        if (getContentView() != null) {
            getContentView().setBackgroundColor(getColorValue(R.color.he));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate and released in onDestroy.
        lifecycleHelper = new TaskRunner(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned by super is not used; this page returns its own inflated layout.
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = (ViewGroup) inflater.inflate(R.layout.qj, container, false);

        iconView = (ImageView) rootView.findViewById(R.id.xl);
        titleView = (TextView) rootView.findViewById(R.id.aag);
        descriptionView = (TextView) rootView.findViewById(R.id.a_0);
        amountView = (TextView) rootView.findViewById(R.id.cu);
        symbolView = (TextView) rootView.findViewById(R.id.akx);
        walletRow= (LinearLayout) rootView.findViewById(R.id.cx);
        walletButton = (TextView) rootView.findViewById(R.id.cv);
        infoText = (TextView) rootView.findViewById(R.id.cz);
        walletButton.setOnClickListener(this);

        // Without arguments the symbol and amount stay as the layout defines them.
        Bundle bundle = getArguments();
        if(bundle!=null) {
            String symbol = bundle.getString("symbol.sign.up.redpackage.detail");
            final String balance = bundle.getString("balance.number.sign.up.redpackage.detail");
            symbolView.setText(symbol);
            // Final copy captured by the background task.
            final String curSymbol = symbol;
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs off the main thread; walletInfo is written here and read only within
                    // this task.
                    walletInfo = UserDataManager.getWalletManager();
                    if (walletInfo != null) {
                        final Integer precision= walletInfo.getCoinPrecision(curSymbol);
                        // If the wallet config or this symbol's precision is missing, the amount
                        // view is never set.
                        if(precision!=null) {
                            // The balance string is formatted to the precision for this symbol.
                            final String formatedValue = DecimalUtils.formatScaled(balance,precision);
                            // The formatted text is posted back because views must be changed on
                            // the main thread.
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    amountView.setText(formatedValue);
                                }
                            });
                        }
                    }
                }
            });
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (lifecycleHelper != null) {
            lifecycleHelper.release();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the wallet button is handled; other clicks are ignored.
        if(v==walletButton) {
            UiAction action = UiAction.parse("evbenex://ui/YEEWallet");
            // When parse returns null nothing happens.
            if(action!=null) {
                action.dispatch(hostActivity);
            }
        }
    }

    @Override
    public String getPageName() {
        // Name under which this page is reported by the base fragment.
        return "YCSignUpRedPackageDetailFragment";
    }
}
