/*
 * Edits the user's signature, capped at 30 characters. The starting text comes from the arguments
 * under the same key the result uses. Once the view is built, the field is focused with a
 * synthetic tap and the cursor is moved to the end. Saving trims the text, returns it with an OK
 * result and closes the page with a finishing transition.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalveno.cmp.material.YcTextInputLayout;

/**
 * 用户个性签名的编辑界面
 */

public class UserProfileSignatureFragment extends BaseContainerFragment{
    /**
     * 个性签名字符限制
     */
    private static final int LIMITATION_LENGTH = 30;

    // 当前用户的个性签名
    private String signature;

    private YcTextInputLayout inputLayout;

    private EditText inputView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments are read here, so each time the view is recreated, the field is filled
        // again from the original signature.
        Bundle bundle = getArguments();
        if (bundle != null) {
            signature = bundle.getString("extra_string_name");
        }
        titleBar.setTitle(R.string.a73);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLoading();
            }
        });
        titleBar.setPositiveIcon(R.drawable.ah4);
        titleBar.setPositiveText(R.string.b3w);
        titleBar.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 保存个性签名
                saveSignature();
            }
        });

        View view = inflater.inflate(R.layout.l7, container, false);
        view.findViewById(R.id.ai2).setVisibility(View.VISIBLE);

        inputView = (EditText) view.findViewById(R.id.w6);
        inputLayout = (YcTextInputLayout) view.findViewById(R.id.ai2);
        // The counter shows the limit, while the LengthFilter enforces it, so longer typed or
        // pasted text is cut at 30 characters.
        inputLayout.setCounterMaxLength(LIMITATION_LENGTH);

        // 字符限制
        InputFilter[] filters = {new InputFilter.LengthFilter(LIMITATION_LENGTH)};
        inputView.setFilters(filters);

        // 预填个性签名
        prefillText();

        return view;
    }

    private void prefillText() {
        inputView.setText(signature);
        // 延后一点时间, 模拟点击输入框并把光标移到末尾
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        // The 50 ms delay lets the view attach before a down and an up event at (0,0) focus the
        // field as a real tap would.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                inputView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                // The cursor is only moved when there is text, since an empty field needs no
                // selection change.
                if (!TextUtils.isEmpty(inputView.getText())) {
                    inputView.setSelection(inputView.getText().length());
                }
            }
        }, 50);
    }

    /**
     * 保存个性签名
     */
    private void saveSignature(){
        // Trimming means a signature of only spaces comes back as an empty string.
        String signatureName = inputView.getText().toString().trim();
        Intent intent = new Intent();
        intent.putExtra("extra_string_name", signatureName);
        setResultWithIntent(Activity.RESULT_OK, intent);
        presentDefault();
    }

    @Override
    public void presentDefault() {
        super.presentDefault();
        // The transition step runs after the base class has closed the page.
        ActivityTransition.pageFinish(activity);
    }

    @Override
    public String getPageName() {
        return "userProfileSignature";
    }
}
