/*
 * Collects an email address to bind to the wallet and hands it on to the verification-code page.
 * attachPage styles the title bar. onCreateView wires the input and submit button, reads the
 * password passed in the arguments and schedules the keyboard. onClick validates the email and,
 * when it passes, opens PasswordVerifyCodeFragment with the password and email. The TaskRunner
 * created in onCreateView runs the delayed keyboard task and is cleared in onDestroyView.
 */
package ai.evroza.videochat;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WalletBindEmailFragment extends BaseContainerFragment implements View.OnClickListener {

    private TaskRunner handler;
    private ViewGroup container;

    private String password;
    private EditText emailInput;
    private TextView submitButton;

    @Override
    protected void attachPage(DalvenoContainerActivity activity, AppBarLayout appBar, YCTitleBar titleBar) {
        super.attachPage(activity, appBar, titleBar);

        titleBar.setTitle(R.string.aq4);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSelf();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator stateListAnimator = new StateListAnimator();
            // An empty state set matches every state, so the app bar elevation animates to 0 in
            // all states and no shadow shows. StateListAnimator only exists from Lollipop on,
            // hence the version check.
            stateListAnimator.addState(new int[0], ObjectAnimator.ofFloat(appBar, "elevation", 0));
            appBar.setStateListAnimator(stateListAnimator);
        }

        applyThemeColor(R.color.ln);
    }

    /**
     * One color resource drives both setTitleBarColor and the title bar background, which is
     * resolved through getColorValue.
     */
    private void applyThemeColor(int resId) {
        setTitleBarColor(resId);
        titleBar.setBackgroundColor(getColorValue(resId));
    }

    @Override
    public void hideLoading() {
        // Once the base class hides its loading state, this page also closes itself.
        super.hideLoading();
        closeSelf();
    }

    private void closeSelf() {
        present(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        handler = new TaskRunner(this);

        this.container = (ViewGroup) inflater.inflate(R.layout.r7, container, false);
        emailInput = (EditText) this.container.findViewById(R.id.wu);
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows one drawable when the field has text and another when it is empty. The
                // button is never disabled, so onClick still validates. submitButton is assigned
                // further down, but this only runs on later edits.
                if (!TextUtils.isEmpty(emailInput.getText().toString())) {
                    submitButton.setBackgroundResource(R.drawable.jl);
                } else {
                    submitButton.setBackgroundResource(R.drawable.gt);
                }
            }
        });

        submitButton = (TextView) this.container.findViewById(R.id.l8);
        submitButton.setOnClickListener(this);

        Bundle args = getArguments();
        if (args != null) {
            // If arguments exist but lack the key, the password is empty. With no arguments at all
            // it stays null and is passed on as null.
            password = args.getString("extra.password", "");
        }

        showKeyboard();

        return this.container;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        if (view == submitButton) {
            String email = emailInput.getText().toString();
            // isValidEmail has already shown the snackbar for a bad address; here the keyboard is
            // hidden and the page stays open.
            if (!isValidEmail(email)) {
                KeyboardUtils.hideKeyboard(emailInput);
                return;
            }


            Bundle args = new Bundle();
            // Names the flow the verification page serves; together with the password and email it
            // is all that page receives.
            args.putString("extra.valid.type", "valid.type.bind.email.code");
            args.putString("extra.password", password);
            args.putString("extra.email", email);

            DalvenoContainerActivity.presentFragmentWithAnim(activity, PasswordVerifyCodeFragment.class, args, 1);
            // The next page is presented first, then this one runs its own transition.
            presentWithAnim(5);
        }
    }

    private boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }

        Pattern pattern = Pattern.compile("^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$");
        Matcher match = pattern.matcher(email);
        boolean isValid = match.find();
        if (!isValid) {
            SnackbarUtils.showSnackbar(container, R.string.at1, -1);
        }
        return isValid;
    }

    private void showKeyboard() {
        // Focus and the keyboard are requested 200 ms after the view is created. The task gives up
        // if the activity is gone, and any exception from focusing or showing the keyboard is
        // ignored.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }
                try {
                    emailInput.requestFocus();
                    KeyboardUtils.showKeyboard(emailInput);
                } catch (Throwable e) {
                }
            }
        }, 200);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The null check covers a destroy before onCreateView assigned the runner.
        if (handler != null) {
            handler.clear();
        }
    }

    @Override
    public String getPageName() {
        return "YCWalletBindEmailFragment";
    }
}
