/*
 * Edits one history entry, school or work as chosen by the "extra_from" argument, as a year plus a
 * description of at most 50 characters. The argument picks the title and hints. fillFromContact
 * prefills both fields from the cached or freshly fetched profile on a background thread and posts
 * the values back to the main thread. Tapping the year opens a date picker, and only the chosen
 * year is kept. The title bar's positive action refuses a description without a year; otherwise it
 * returns both trimmed values to the caller and closes.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.dalveno.cmp.material.YcTextInputLayout;
import com.dalveno.library.entry.ContactEntry;

import java.util.Calendar;

public class UserProfileHistoryEditFragment  extends BaseFragment implements View.OnClickListener {

    private AppCompatEditText yearInput, descriptionInput;
    private View contentView3;
    private YcTextInputLayout yearLayout;
    private DatePickerDialog datePickerDialog;
    private YcTextInputLayout descriptionLayout;


    // 0 为学校  1为工作
    private int sourceType;

    @Override
    public String getTrackName() {
        return "ycUserProfileEditEducationOrWorkHistory";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            sourceType = args.getInt("extra_from", -1);
        }
        if (sourceType == 0) {
            titleBar.setTitle(R.string.a6v);
        } else {
            if (sourceType == 1) {
                titleBar.setTitle(R.string.a75);
            }
        }
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLoading();
            }
        });
        titleBar.setPositiveEnable(true);
        titleBar.setPositiveText(R.string.b3w);
        titleBar.setPositiveIcon(R.drawable.ah4);
        titleBar.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 如果只输入了描述没有输入年份这里提示错误信息
                if (TextUtils.isEmpty(yearInput.getText().toString()) && !TextUtils.isEmpty(descriptionInput.getText().toString())) {
                    ToastUtil.showSnackbar(descriptionInput, R.string.a6w, -1);
                    return;
                }
                // Both fields empty still passes and submits empty strings.
                submit();
            }
        });
        contentView3 = inflater.inflate(R.layout.l9, container, false);
        yearInput = (AppCompatEditText) contentView3.findViewById(R.id.w9);
        yearLayout = (YcTextInputLayout) contentView3.findViewById(R.id.b54);
        descriptionInput = (AppCompatEditText) contentView3.findViewById(R.id.w4);
        descriptionLayout = (YcTextInputLayout) contentView3.findViewById(R.id.b53);
        // Caps the description at 50 characters.
        InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(50) };
        descriptionInput.setFilters(filters);
        yearLayout.setOnClickListener(this);
        yearInput.setOnClickListener(this);
        if (sourceType == 0) {
            yearLayout.setHint(getString(R.string.a6x));
            descriptionLayout.setHint(getString(R.string.a6u));
        } else if (sourceType == 1) {
            yearLayout.setHint(getString(R.string.a76));
            descriptionLayout.setHint(getString(R.string.a74));
        }

        // 从联系人信息中收集初始的工作和学校信息
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                fillFromContact();
            }
        });
        return contentView3;
    }

    private void fillFromContact() {
        // Must run off the UI thread; onCreateView starts it through ThreadHelper.execute.
        ThreadUtils.ensureNonUiThread();
        AccountManager2 accountManager = ServiceLocator.getAccountManager();
        if (accountManager == null) {
            return;
        }
        // The cached profile is tried first, and getProfile is the fallback.
        ContactEntry contactEntry = accountManager.getCachedProfile();
        if (contactEntry == null) {
            contactEntry = accountManager.getProfile();
        }
        if (contactEntry == null) {
            return;
        }
        String year = "";
        String description = "";
        if (sourceType == 0 && !TextUtils.isEmpty(contactEntry.educationHistory)) {
            // 学校
            year = ContactEntry.yearName(contactEntry.educationHistory);
            description = ContactEntry.schoolName(contactEntry.educationHistory);
        } else if (sourceType == 1 && !TextUtils.isEmpty(contactEntry.workHistory)) {
            // 工作
            year = ContactEntry.lastStartDate(contactEntry.workHistory);
            description = ContactEntry.employerName(contactEntry.workHistory);
        }
        // Copied into finals for the main-thread runnable; both stay empty when the type matches
        // neither branch or the history is empty.
        final String yearValue = year;
        final String descriptionValue = description;
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                // Skips the view updates if the activity is gone by the time this runs.
                if (!isActivityAlive()) {
                    return;
                }
                if (!TextUtils.isEmpty(yearValue)) {
                    // Keeps the first four characters; e.g. 2015-09 becomes 2015.
                    yearInput.setText(yearValue.length() > 4 ? yearValue.substring(0, 4) : yearValue);
                }
                if (!TextUtils.isEmpty(descriptionValue)) {
                    descriptionInput.setText(descriptionValue);
                    // Puts the cursor after the filled text.
                    descriptionInput.setSelection(descriptionInput.getText().toString().length());
                }
            }
        });
    }

    private void submit() {
        String year = yearInput.getText().toString().trim();
        String description = descriptionInput.getText().toString().trim();
        Intent intent = new Intent();
        intent.putExtra("extra.string.year", year);
        intent.putExtra("extra.string.desc", description);
        // The result carries both values even when they are empty; the keyboard is then hidden and
        // the screen closes.
        setResultWithIntent(Activity.RESULT_OK, intent);
        KeyboardUtil.hideKeyboard(descriptionInput);
        presentDefault();
    }

    @Override
    public void onClick(View v) {
        if (v == yearLayout || v == yearInput) {
            showDatePicker();
        }
    }

    private void showDatePicker() {
        // Today's date seeds the picker only on first creation; later calls reuse the same dialog
        // and listener.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                if (!isActivityAlive()) {
                    return;
                }
                // Only the year is written; month and day are dropped.
                yearInput.setText(String.valueOf(year));
                descriptionInput.requestFocus();
            }
        };

        if (datePickerDialog == null) {
            datePickerDialog = new DatePickerDialog(activity, R.style.n3,
                    onDateSetListener, year, month, day);
        }

        datePickerDialog.show();
    }

    @Override
    public void onDestroyView() {
        // Dismissed and nulled so a recreated view builds a fresh picker.
        DialogUtil.dismissDialog(datePickerDialog);
        datePickerDialog = null;
        super.onDestroyView();
    }
}
