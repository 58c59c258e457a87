/*
 * Lets the user pick a chat-room country and language from the server config rule
 * "chat_room_config", then saves both into the ChatRoomManager profile and navigates on.
 * onCreateView starts loadChatRoomOptions, which fills countries and languages from every config
 * entry, and bindViews, which shows any saved names. Tapping a row runs refreshOptions on a worker
 * thread to narrow one list by the other choice, then opens a picker on the main thread whose
 * confirmation records the code, label and changed flag. The title bar's positive action runs
 * saveProfile on a worker thread. The option arrays, selections and flags are read and written
 * from both worker and main-thread code.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatRoomProfileFragment extends BaseContainerFragment
        implements View.OnClickListener {

    private View countryRow;
    private View languageRow;
    private TextView languageText;
    private TextView countryText;
    /**
     * Country codes offered by the country picker. After loadChatRoomOptions they are all codes in
     * the config; after refreshOptions they are only those paired with the chosen language.
     * Written on worker threads and read on the main thread.
     */
    private String[] countries;
    /**
     * Language codes used to filter the language picker. After loadChatRoomOptions they are all
     * codes in the config; after refreshOptions they are only those paired with the chosen
     * country.
     */
    private String[] languages;
    /**
     * Set once a country is confirmed in the picker and never cleared here. It makes
     * refreshOptions rebuild languages for that country and drives updateRowTexts.
     */
    boolean countryChanged = false;
    /**
     * Set once a language is confirmed in the picker. It makes refreshOptions rebuild countries
     * for that language and drives updateRowTexts.
     */
    boolean languageChanged = false;
    /**
     * Code of the language confirmed on this screen. While it is null, saveProfile keeps the
     * profile's saved language.
     */
    private String selectedLanguage;
    /**
     * Label of the row tapped in the open language dialog. It is copied to selectedLanguageLabel
     * only when the positive button is pressed.
     */
    private String pendingLanguageLabel;
    /**
     * Code of the country confirmed on this screen. While it is null, saveProfile keeps the
     * profile's saved country.
     */
    private String selectedCountry;
    /**
     * Chatting-room manager, fetched lazily by whichever worker task needs it first. saveProfile
     * writes the final choices into it.
     */
    private ChatRoomManager profile;
    /**
     * Value of the "extra_from_to_chat_room_enter_profile_fragment" argument. saveProfile compares
     * it with a fixed tag to choose where to go after saving.
     */
    private String fromTag;
    private String selectedCountryLabel;
    private String selectedLanguageLabel;
    private String configTag;
    /**
     * True while exactly one of country and language has been changed here, which leaves the other
     * row on its placeholder. saveProfile refuses to save while this is true.
     */
    boolean defaultSelected = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout container, YCTitleBar titleBar) {
        super.setupTitleBar(activity, container, titleBar);

        titleBar.setTitle(R.string.awy);
        titleBar.setNavigationIcon(R.drawable.ah1);
        // Back navigation sets result code 0 and calls present(1) without saving anything.
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResultCode(0);
                present(1);
            }
        });
        titleBar.setPositiveText(R.string.b3i);
        titleBar.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Saving runs off the main thread, and saveProfile posts its own navigation back
                // to the main thread. The manager may not be cached yet if bindViews' background
                // read has not finished, so it is fetched here when missing.
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (profile == null) {
                            profile = UserDataManager.getChattingRoomManager();
                        }
                        saveProfile(profile);

                    }
                });
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.og, container, false);
        View contentView = this.getContentView();
        contentView.setBackgroundResource(R.color.g7);
        // Option loading starts before the views are bound. Both run asynchronously, so the option
        // arrays and saved names can arrive after the view is returned.
        loadChatRoomOptions();
        bindViews(view);
        return view;
    }

    private void bindViews(View root) {
        TextView textView;
        countryRow = root.findViewById(R.id.azs);
        textView = (TextView) countryRow.findViewById(R.id.amr);
        // Each row title is the string resource with a red asterisk appended, rendered through
        // Html.fromHtml.
        textView.setText(Html.fromHtml(AppContext.getInstance().getResources().getString(R.string.hg) + "<font color=#ff1744> *</font>"));
        countryText = (TextView) countryRow.findViewById(R.id.ak_);
        // This placeholder stays until a saved name arrives or a country is confirmed.
        // updateRowTexts resets the row to the same placeholder.
        countryText.setText(R.string.t_);
        countryRow.findViewById(R.id.aku).setVisibility(View.GONE);
        countryRow.setOnClickListener(this);

        languageRow = root.findViewById(R.id.azw);
        textView = (TextView) languageRow.findViewById(R.id.amr);
        textView.setText(Html.fromHtml(AppContext.getInstance().getResources().getString(R.string.a71) + "<font color=#ff1744> *</font>"));
        languageText = (TextView) languageRow.findViewById(R.id.ak_);
        languageText.setText(R.string.tb);
        languageRow.findViewById(R.id.aku).setVisibility(View.GONE);

        languageRow.setOnClickListener(this);
        Bundle arguments = getArguments();
        if (arguments != null) {
            fromTag = arguments.getString("extra_from_to_chat_room_enter_profile_fragment");
        }
        // Saved names are read on a worker thread and applied on the main thread. A null name
        // leaves the placeholder in place. This read also caches profile for later clicks and
        // saving.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                profile = UserDataManager.getChattingRoomManager();
                if (profile != null) {
                    final String countryName = profile.getCountryNameChanged();
                    final String languageName = profile.getLanguageNameChanged();
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (countryName != null) {
                                countryText.setText(countryName);
                            }
                            if (languageName != null) {
                                languageText.setText(languageName);
                            }
                        }
                    });
                }
            }
        });
    }

    private void loadChatRoomOptions() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                AppSettings settings = UserDataManager.getUserSettings();
                if (settings != null) {
                    if (configTag == null) {
                        String str = settings.getServerConfigRule("chat_room_config");
                        JSONObject jso = null;
                        // A rule that fails to parse is logged, and the method returns. countries
                        // and languages are left as they were, which is null on the first load.
                        try {
                            jso = new JSONObject(str);
                        } catch (Throwable ex) {
                            Logger.infoWithThrowable("bad json: " + str, ex);
                        }
                        if (jso == null) {
                            Logger.info("jso is null");
                            return;
                        }
                        // Without a chatRoomList array nothing is collected.
                        JSONArray chatRoomList = jso.optJSONArray("chatRoomList");
                        if (chatRoomList == null) {
                            return;
                        }
                        List<String> lans = new ArrayList<>();
                        List<String> cans = new ArrayList<>();
                        int itemCount = chatRoomList.length();
                        // Scanning stops at the first element that is not a JSON object. Entries
                        // lacking config, either sub-object, or either "$in" array are skipped.
                        for (int i = 0; i < itemCount; i++) {
                            JSONObject object = chatRoomList.optJSONObject(i);
                            if (object != null) {
                                JSONObject config = object.optJSONObject("config");
                                if (config == null || config.optJSONObject("countryCodeChatRoom") == null || config.optJSONObject("languageChatRoom") == null) {
                                    continue;
                                }
                                JSONArray cans2 = config.optJSONObject("countryCodeChatRoom").optJSONArray("$in");
                                JSONArray lans2 = config.optJSONObject("languageChatRoom").optJSONArray("$in");
                                if (cans2 == null || lans2 == null) {
                                    continue;
                                }
                                // Both lists come from the same entry, so an entry contributes
                                // only when it names both countries and languages.
                                for (int j = 0; j < cans2.length(); j++) {
                                    cans.add(cans2.optString(j));
                                }
                                for (int k = 0; k < lans2.length(); k++) {
                                    lans.add(lans2.optString(k));
                                }
                            } else {
                                break;
                            }
                        }

                        // Example: entries [US,CA]/[en] and [CA]/[en,fr] collect countries
                        // US,CA,CA and languages en,en,fr. After de-duplication that gives
                        // countries [US, CA] and languages [en, fr].
                        List<String> re_lans = removeDuplicates(lans);
                        List<String> re_cans = removeDuplicates(cans);

                        languages = re_lans.toArray(new String[re_lans.size()]);
                        countries = re_cans.toArray(new String[re_cans.size()]);

                    }
                }
            }
        });
    }

    /**
     * Removes repeated entries from the given list in place and returns the distinct entries in their original order.
     */
    private List removeDuplicates(List list) {
        Iterator<String> it = list.iterator();
        List<String> newList = new ArrayList<String>();
        while (it.hasNext()) {
            String str = it.next();
            // contains is a linear scan, so the whole pass is quadratic in the list size.
            if (newList.contains(str)) {
                // The iterator removal edits the caller's list as well, so the list passed in must
                // support removal; callers pass ArrayLists.
                it.remove();
            } else {
                newList.add(str);
            }
        }
        return newList;
    }

    /**
     * Narrows the selectable languages to those of the chosen country and the selectable countries
     * to those of the chosen language.
     */
    private void refreshOptions() {
        // Only onClick's worker task calls this method. It calls UserDataManager.waitForData
        // before reading the settings.
        UserDataManager.waitForData();
        AppSettings settings = UserDataManager.getUserSettings();
        if (settings != null) {
            String str = settings.getServerConfigRule("chat_room_config");
            JSONObject jso = null;
            if (str != null) {
                try {
                    jso = new JSONObject(str);
                } catch (Throwable ex) {
                    Logger.infoWithThrowable("bad json: " + str, ex);
                }
            }
            if (jso == null) {
                return;
            }
            JSONArray chatRoomList = jso.optJSONArray("chatRoomList");
            if (profile == null) {
                profile = UserDataManager.getChattingRoomManager();
            }
            // The profile's saved codes are the defaults, and a code confirmed on this screen
            // overrides each one.
            String country = profile.getCountryCodeChanged();
            String language = profile.getLanguageChanged();
            if (selectedCountry != null) {
                country = selectedCountry;
            }
            if (selectedLanguage != null) {
                language = selectedLanguage;
            }
            // Languages are narrowed only after a country was confirmed here. The list becomes
            // every language of each entry whose country list contains that country. Example: with
            // entries [US,CA]/[en] and [FR]/[fr] and country CA, only the first entry matches,
            // giving languages [en].
            if (countryChanged && chatRoomList != null) {
                int itemCount = chatRoomList.length();
                List<String> lans = new ArrayList<>();
                for (int i = 0; i < itemCount; i++) {
                    JSONObject object = chatRoomList.optJSONObject(i);
                    if (object != null) {
                        JSONObject config = object.optJSONObject("config");
                        if (config == null || config.optJSONObject("countryCodeChatRoom") == null || config.optJSONObject("languageChatRoom") == null) {
                            continue;
                        }
                        JSONArray cans = config.optJSONObject("countryCodeChatRoom").optJSONArray("$in");
                        if (cans == null) {
                            continue;
                        }
                        for (int j = 0; j < cans.length(); j++) {
                            // Codes are compared with equals, so a null country matches nothing
                            // and the language list ends up empty.
                            if (cans.optString(j).equals(country)) {
                                JSONArray lans2 = config.optJSONObject("languageChatRoom").optJSONArray("$in");
                                if (lans2 == null) {
                                    continue;
                                }
                                for (int k = 0; k < lans2.length(); k++) {
                                    lans.add(lans2.optString(k));
                                }
                            }
                        }
                    } else {
                        // As in loadChatRoomOptions, the scan stops at the first element that is
                        // not an object.
                        break;
                    }
                }
                List<String> re_lans = removeDuplicates(lans);
                languages = re_lans.toArray(new String[re_lans.size()]);
            }
            // Countries are narrowed the same way from the confirmed or saved language. Example:
            // language en with entries [US,CA]/[en] and [FR]/[fr] gives countries [US, CA]. When
            // neither flag is set, both arrays keep the values from loadChatRoomOptions.
            if (languageChanged && chatRoomList != null) {
                int itemCount = chatRoomList.length();
                List<String> cans = new ArrayList<>();
                for (int i = 0; i < itemCount; i++) {
                    JSONObject object = chatRoomList.optJSONObject(i);
                    if (object != null) {
                        JSONObject config = object.optJSONObject("config");
                        if (config == null || config.optJSONObject("countryCodeChatRoom") == null || config.optJSONObject("languageChatRoom") == null) {
                            continue;
                        }
                        JSONArray lans = config.optJSONObject("languageChatRoom").optJSONArray("$in");
                        if (lans == null) {
                            continue;
                        }
                        for (int j = 0; j < lans.length(); j++) {
                            if (lans.optString(j).equals(language)) {
                                JSONArray cans2 = config.optJSONObject("countryCodeChatRoom").optJSONArray("$in");
                                if (cans2 == null) {
                                    continue;
                                }
                                for (int k = 0; k < cans2.length(); k++) {
                                    cans.add(cans2.optString(k));
                                }
                            }
                        }
                    } else {
                        break;
                    }
                }
                List<String> re_cans = removeDuplicates(cans);
                countries = re_cans.toArray(new String[re_cans.size()]);
            }
        }
    }


    /**
     * Keeps the two rows consistent after a confirmation. Changing only the country puts the
     * language row back on its placeholder and sets defaultSelected, and the same happens the
     * other way round. Once both have been changed, defaultSelected is cleared. Example: confirm a
     * country, and defaultSelected becomes true and blocks saving; then confirm a language, and
     * both flags are true, so it becomes false.
     */
    private void updateRowTexts() {
        if (countryChanged && !languageChanged) {
            languageText.setText(R.string.tb);
            defaultSelected = true;
        }
        if (languageChanged && !countryChanged) {
            countryText.setText(R.string.t_);
            defaultSelected = true;
        }
        if (countryChanged && languageChanged) {
            defaultSelected = false;
        }
    }

    @Override
    public void onClick(final View view) {
        // Each row tap first narrows the option lists off the main thread, then opens the matching
        // picker on the main thread.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive()) {
                    return;
                }

                refreshOptions();

                if (profile == null) {
                    profile = UserDataManager.getChattingRoomManager();
                }
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = ChatRoomProfileFragment.this.activity;
                        // The picker opens only if the activity still exists and is not finishing,
                        // because the worker step may finish after the page is gone.
                        if (activity != null && !activity.isFinishing()) {
                            if (view == countryRow) {
                                // The country picker lists the country codes directly. A result
                                // with both a code and a label records the choice. Every result,
                                // including a cancelled one, still runs updateRowTexts and
                                // dismisses the dialog.
                                final CompactCascadingListDialog dialog = new CompactCascadingListDialog(activity, countries);
                                dialog.setResultListener(new CascadingListDialog.OnResultListener() {
                                                             @Override
                                                             public void onResult(String code, String label) {
                                                                 if (code != null && label != null) {
                                                                     countryText.setText(label);
                                                                     countryChanged = true;
                                                                     selectedCountry = code;
                                                                     selectedCountryLabel = label;
                                                                 }
                                                                 updateRowTexts();
                                                                 DialogUtils.dismissDialog(dialog);
                                                             }
                                                         });
                                dialog.show();
                            } else if (view == languageRow) {
                                // Language entries come from resource array b, each written as
                                // "code|label". Entries that do not split into exactly two parts
                                // are dropped. Only codes present in languages are kept, in the
                                // resource's order. Example: "en|English" is kept with label
                                // English when languages contains en. A null languages array
                                // yields an empty list.
                                List<String> xLanguages = new ArrayList<>();
                                List<String> xLabels = new ArrayList<>();
                                String[] tempLanguages = null;
                                if (isAdded()) {
                                    tempLanguages = getResources().getStringArray(R.array.b);
                                }
                                if (tempLanguages != null && tempLanguages.length > 0) {
                                    for (int i = 0; i < tempLanguages.length; i++) {
                                        String[] items = tempLanguages[i].split("\\|");
                                        if (items != null && items.length == 2) {
                                            if (languages != null) {
                                                for (int j = 0; j < languages.length; j++) {
                                                    if (items[0].equals(languages[j])) {
                                                        xLanguages.add(items[0]);
                                                        xLabels.add(items[1]);
                                                    }

                                                }
                                            }

                                        }
                                    }
                                }
                                final String[] xLans = xLanguages.toArray(new String[xLanguages.size()]);
                                final String[] xLabs = xLabels.toArray(new String[xLabels.size()]);

                                AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
                                builder.setListStyle(2);
                                builder.setItemCount(xLans.length);
                                builder.setTitle(R.string.a72);
                                final RadioStringAdapter adapter = new RadioStringAdapter(getContext(), xLans, xLabs);
                                pendingLanguageLabel = null;
                                builder.setAdapter(adapter);
                                // Preselection: when defaultSelected is false, the saved language
                                // is passed to setSelectedValue first and the confirmed language
                                // after it. The second selectedLanguage pass runs even when
                                // defaultSelected is true. Only codes still in xLans are passed.
                                String settingLan = profile.getLanguageChanged();
                                if (!defaultSelected) {
                                    if (settingLan != null) {
                                        for (int i = 0; i < xLans.length; i++) {
                                            if (xLans[i].equals(settingLan)) {
                                                adapter.setSelectedValue(xLans[i]);
                                            }
                                        }
                                    }
                                    if (selectedLanguage != null) {
                                        for (int i = 0; i < xLans.length; i++) {
                                            if (xLans[i].equals(selectedLanguage)) {
                                                adapter.setSelectedValue(xLans[i]);

                                            }
                                        }
                                    }
                                }
                                if (selectedLanguage != null) {
                                    for (int i = 0; i < xLans.length; i++) {
                                        if (xLans[i].equals(selectedLanguage)) {
                                            adapter.setSelectedValue(xLans[i]);

                                        }
                                    }
                                }
                                builder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // A tap only marks the row and remembers its label;
                                        // nothing is recorded until the positive button is
                                        // pressed.
                                        String selectedValue = xLans[position];
                                        adapter.setSelectedValue(selectedValue);
                                        pendingLanguageLabel = xLabs[position];
                                    }
                                });
                                builder.setPositiveButton(R.string.r8,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // pendingLanguageLabel is cleared when each dialog
                                                // opens, so only a tap in this dialog counts here.
                                                if (pendingLanguageLabel != null) {
                                                    languageChanged = true;
                                                    languageText.setText(pendingLanguageLabel);
                                                    selectedLanguageLabel = pendingLanguageLabel;
                                                    // The stored code is whatever the adapter holds as
                                                    // selected, which the last tap set.
                                                    final String code = adapter.getSelectedValue();
                                                    selectedLanguage = code;
                                                    updateRowTexts();
                                                }
                                            }
                                        });
                                builder.show();
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public String getPageName() {
        return "chatRoomEnterProfile";
    }

    /**
     * Runs on the worker thread started by the title bar's positive action.
     */
    private void saveProfile(ChatRoomManager profile) {
        if (profile == null) {
            return;
        }
        // Refuses with a snackbar while only one of country and language was changed here. It also
        // refuses when either value is neither chosen here nor saved in the profile.
        if (defaultSelected || (selectedLanguage == null && profile.getLanguageChanged() == null) || (selectedCountry == null && profile.getCountryCodeChanged() == null)) {
            ToastUtil.showSnackbar(activity, R.string.axa, -1);
            return;
        }
        // A language chosen here with a saved country writes only the language, keeping the
        // country. Example: saved country US and chosen language fr save US with fr.
        if (selectedCountry == null && profile.getCountryCodeChanged() != null) {
            if (selectedLanguage != null) {
                profile.setLanguageChanged(selectedLanguage);
                if (selectedLanguageLabel != null) {
                    profile.setLanguageNameChanged(selectedLanguageLabel);
                }
            }
        }
        // A country chosen here with a saved language writes only the country code and its label.
        if (selectedLanguage == null && profile.getLanguageChanged() != null) {
            if (selectedCountry != null) {
                profile.setCountryCodeChanged(selectedCountry);
                profile.setCountryNameChanged(selectedCountryLabel);
            }
        }
        // When both were chosen here, both codes and labels are written. The language label is
        // written only when it is non-null.
        if (selectedCountry != null && selectedLanguage != null) {
            profile.setLanguageChanged(selectedLanguage);
            if (selectedLanguageLabel != null) {
                profile.setLanguageNameChanged(selectedLanguageLabel);
            }
            profile.setCountryCodeChanged(selectedCountry);
            profile.setCountryNameChanged(selectedCountryLabel);
        }
        // Confirmation and the list reload also happen when nothing new was chosen, provided both
        // values were already saved.
        profile.setLanguageConfirmed(true);
        profile.loadChatRoomList();
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                // When opened from the chat room with the matching tag, it broadcasts
                // "add_chat_room_success_action", sets result 0 and calls present(3). Any other
                // entry opens ChatRoomListFragment2 first and then calls present(3).
                if (fromTag != null && fromTag.equals("from.chatroom.to.self.enter.profile.fragment")) {
                    Broadcasts.sendAction("add_chat_room_success_action");
                    setResultCode(0);
                    present(3);
                } else {
                    DalvenoContainerActivity.presentFragmentWithAnim(activity, ChatRoomListFragment2.class, null, 1);
                    present(3);
                }
            }
        });
    }

    @Override
    protected int getPresentType() {
        return 1;
    }
}
