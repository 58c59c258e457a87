/*
 * Edits a name passed in the arguments and returns the trimmed text as "extra_string_name" with
 * RESULT_OK. The "extra_from" tag chooses the title and which of two input fields is shown:
 * MeEditorFragment's class name picks one, anything else the other. A TaskQueue focuses the field
 * and opens the keyboard 100 ms after the view is filled. It is created in onCreate, cancelled and
 * nulled in onDestroyView, and recreated in onViewCreated.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class NameEditFragment extends BaseContainerFragment {

    private String fromTag;
    private EditText inputView;

    private String initialName;
    private TaskQueue focusHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Without arguments, fromTag stays null, so the screen takes the non-MeEditorFragment
        // title and input field.
        if (args != null) {
            fromTag = args.getString("extra_from");
            initialName = args.getString("extra_string_name");
        }

        titleBar.setTitle(TextUtils.equals(MeEditorFragment.class.getName(), fromTag) ? R.string.b9z : R.string.gf);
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
                submitName();
            }
        });

        View root = inflater.inflate(R.layout.l6, container, false);

        if (TextUtils.equals(fromTag, MeEditorFragment.class.getName())) {
            root.findViewById(R.id.ai2).setVisibility(View.VISIBLE);
            inputView = (EditText) root.findViewById(R.id.w6);
        } else {
            root.findViewById(R.id.ac5).setVisibility(View.VISIBLE);
            inputView = (EditText) root.findViewById(R.id.w5);
        }

        // Input is capped at 20 characters, whichever field is in use.
        InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(20)};
        inputView.setFilters(filters);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onDestroyView nulls the queue, and a recreated view on the same instance does not run
        // onCreate again, so the queue is rebuilt here.
        if (focusHelper == null) {
            focusHelper = new TaskQueue(this);
        }
        fillInitialName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        focusHelper = new TaskQueue(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (focusHelper != null) {
            focusHelper.cancelAll();
            focusHelper = null;
        }
    }

    private void fillInitialName() {
        inputView.setText(initialName);
        if (!TextUtils.isEmpty(initialName)) {
            // For a non-empty name, the cursor is placed at the end so the user can keep typing.
            inputView.setSelection(inputView.getText().length());
        }

        // The delayed focus is dropped if the view is destroyed first, because onDestroyView calls
        // cancelAll.
        focusHelper.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                inputView.requestFocus();
                KeyboardUtil.showKeyboard(inputView);
            }
        }, 100);
    }

    private void submitName() {
        // Example: "  Ann " is returned as "Ann". Input of only spaces becomes an empty string.
        final String name = inputView.getText().toString().trim();
        // An empty name is rejected with a toast, except when the caller is ContactDetailFragment,
        // which may receive an empty name.
        if (TextUtils.isEmpty(name) && !ContactDetailFragment.class.getName().equals(fromTag)) {
            ToastUtil.show(inputView, R.string.b_0, -1);
        } else {
            final Intent data = new Intent();
            data.putExtra("extra_string_name", name);
            setResultWithIntent(Activity.RESULT_OK, data);
            presentDefault();
        }
    }

    @Override
    public void presentDefault() {
        super.presentDefault();
        // The exit animation is applied after the base class has closed the screen.
        ActivityTransition.applyExitAnimation(activity);
    }

    @Override
    public String getPageName() {
        return "userProfileName";
    }
}
