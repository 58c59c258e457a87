/*
 * Edits a native language and a list of other known languages, both received as fragment
 * arguments. They are shown by display name and sent back in a result intent when the title bar's
 * positive button is tapped, while the navigation icon leaves without a result. Both fields open a
 * dialog built over the same pair of string arrays, where clicks store entries from the values
 * array. The native-language dialog keeps one selection, and the languages dialog toggles many
 * with the native language disabled. Choosing a new native language also drops it from the other
 * list, so the two do not overlap through this screen.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;

/**
 * 用户名片的语言的编辑界面
 */

public class UserProfileLanguageFragment extends BaseContainerFragment implements View.OnClickListener {
    // 当前用户的母语字符串
    private String nativeLanguage;
    // 当前用户掌握的语言,ArrayList<String>格式
    private ArrayList<String> languages;

    // 控件
    private TextView nativeLanguageView = null;

    private TextView languagesView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null until the user picks something in a dialog.
        Bundle bundle = getArguments();
        if (bundle != null) {
            nativeLanguage = bundle.getString("extra.native-language");
            languages = bundle.getStringArrayList("extra.languages");
        }
    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        super.setupTitleBar(activity, appBarLayout, titleBar);

        titleBar.setTitle(R.string.a72);
        // 取消按钮
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });

        // 完成按钮, 保存数据
        this.titleBar.setPositiveIcon(R.drawable.ah4);
        // The positive button returns the current values, including any nulls left from missing
        // arguments, and then closes the page.
        this.titleBar.setPositiveText(R.string.b3w);
        this.titleBar.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("extra.native-language", nativeLanguage);
                intent.putStringArrayListExtra("extra.languages", languages);
                setResultWithIntent(Activity.RESULT_OK, intent);
                presentDefault();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.p0, container, false);

        // 母语语言
        nativeLanguageView = (TextView) view.findViewById(R.id.ae0);
        nativeLanguageView.setOnClickListener(this);

        // 掌握语言列表
        languagesView = (TextView) view.findViewById(R.id.ac6);
        languagesView.setOnClickListener(this);

        // Prefill
        String nativeLanguageName = LanguageNames.getLanguageName(nativeLanguage);
        // A label is only set when a display name comes back, otherwise the layout's own text
        // stays.
        if (!TextUtils.isEmpty(nativeLanguageName)) {
            nativeLanguageView.setText(nativeLanguageName);
        }

        String languagesName = LanguageNames.joinLanguageNames(languages);
        if (!TextUtils.isEmpty(languagesName)) {
            languagesView.setText(languagesName);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v == nativeLanguageView) {
            // A click position indexes the values array, so both arrays must be the same length
            // and in the same order for names and stored values to match.
            final String[] stringValues = getResources().getStringArray(R.array.c);
            final String[] values = getResources().getStringArray(R.array.a);

            AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
            builder.setStyle(2);
            builder.setTitle(R.string.a72);

            final RadioStringAdapter adapter = new RadioStringAdapter(getContext(), values, stringValues);
            // The current native language is preselected when the dialog opens.
            adapter.setSelectedValue(nativeLanguage);
            builder.setAdapter(adapter);

            builder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String value = values[position];
                    // Item clicks only move the selection inside the adapter, and nothing is
                    // committed until the positive button.
                    adapter.setSelectedValue(value);
                }
            });

            builder.setPositiveButton(R.string.r8, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String newNativeLanguage = adapter.getSelectedValue();
                    // An empty selection or the unchanged language does nothing.
                    if (!TextUtils.isEmpty(newNativeLanguage) && !newNativeLanguage.equals(nativeLanguage)) {
                        nativeLanguage = newNativeLanguage;
                        String nativeLanguageName = LanguageNames.getLanguageName(nativeLanguage);
                        if (!TextUtils.isEmpty(nativeLanguageName)) {
                            nativeLanguageView.setText(nativeLanguageName);
                        }

                        // Example: with languages [x, y] and y chosen as native, the list becomes
                        // [x] and its label is rebuilt. If the list ends up empty, the placeholder
                        // string is shown instead. The label is only touched when something was
                        // removed.
                        if (languages != null && languages.contains(nativeLanguage)) {
                            languages.remove(nativeLanguage);
                            String languagesName = LanguageNames.joinLanguageNames(languages);
                            if (TextUtils.isEmpty(languagesName)) {
                                languagesView.setText(R.string.b97);
                            } else {
                                languagesView.setText(languagesName);
                            }
                        }
                    }
                }
            });

            builder.show();
        } else if (v == languagesView) {
            final String[] stringValues = getResources().getStringArray(R.array.c);
            final String[] values = getResources().getStringArray(R.array.a);

            AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
            builder.setStyle(2);
            builder.setTitle(R.string.a72);

            final CheckableValueAdapter adapter = new CheckableValueAdapter(getContext(), values, stringValues);
            if (languages != null && languages.size() > 0) {
                for (String language : languages) {
                    // Each current language is toggled once to start checked.
                    adapter.toggleValue(language);
                }
            }
            // The native language cannot be checked here, which keeps it out of the list.
            adapter.setDisabledValue(nativeLanguage);
            builder.setAdapter(adapter);

            builder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String value = values[position];
                    adapter.toggleValue(value);
                }
            });

            builder.setPositiveButton(R.string.r8, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The checked values replace the whole list. An empty result shows the
                    // placeholder, and closing the dialog any other way keeps the old list.
                    ArrayList<String> newLanguages = adapter.getCheckedValues();
                    String languagesName = LanguageNames.joinLanguageNames(newLanguages);
                    if (TextUtils.isEmpty(languagesName)) {
                        languagesView.setText(R.string.b97);
                    } else {
                        languagesView.setText(languagesName);
                    }
                    languages = newLanguages;
                }
            });

            builder.show();
        }
    }

    @Override
    public String getPageName() {
        return "userProfileLang";
    }
}
