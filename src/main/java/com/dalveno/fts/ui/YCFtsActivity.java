package com.dalveno.fts.ui;

import ai.evroza.videochat.AppActivity;
import ai.evroza.videochat.FtsRecord;
import ai.evroza.videochat.FtsSearchEntry;
import ai.evroza.videochat.KeyboardUtils;
import ai.evroza.videochat.MessageListFragment;
import ai.evroza.videochat.SearchEntityConverter;
import ai.evroza.videochat.SearchIndexTable;
import ai.evroza.videochat.ThreadDispatcher;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Search over the local full-text index: contacts, conversations and messages matching the typed
 * keyword, shown in a MessageListFragment. Each new keyword replaces the results of the last one.
 */
public class YCFtsActivity extends AppActivity {

    private static final int PAGE_SIZE = 100;

    private EditText searchInput;
    private MessageListFragment resultList;
    private volatile String currentKeyword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        searchInput = new EditText(this);
        searchInput.setSingleLine(true);
        searchInput.setHint(android.R.string.search_go);
        root.addView(searchInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        resultList = MessageListFragment.newInstance(0);
        getSupportFragmentManager().beginTransaction().replace(container.getId(), resultList).commit();

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString().trim());
            }
        });
        searchInput.requestFocus();
    }

    private void search(final String keyword) {
        currentKeyword = keyword;
        if (keyword.length() == 0) {
            resultList.clearMessages();
            return;
        }
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final List<FtsRecord> records = query(keyword);
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // a later keyword has been typed meanwhile: its own search shows instead
                        if (isFinishing() || !keyword.equals(currentKeyword)) {
                            return;
                        }
                        resultList.setMessages(records, records.size());
                    }
                });
            }
        });
    }

    private static List<FtsRecord> query(String keyword) {
        SearchIndexTable index = new SearchIndexTable();
        List<FtsRecord> records = new ArrayList<>();
        // each converter builds the entry type and data its result row (ChatDataSource) reads
        addAll(records, keyword, SearchEntityConverter.toConversationItems(index.searchContact(keyword, 0, PAGE_SIZE)));
        addAll(records, keyword, SearchEntityConverter.toContactItems(index.searchConvName(keyword, 0, PAGE_SIZE)));
        addAll(records, keyword, SearchEntityConverter.toRichItems(index.searchMessage(keyword, 0, PAGE_SIZE)));
        return records;
    }

    private static void addAll(List<FtsRecord> records, String keyword, List<FtsSearchEntry> entries) {
        if (entries == null) {
            return;
        }
        for (FtsSearchEntry entry : entries) {
            FtsRecord record = new FtsRecord();
            record.type = 4; // a result row (ChatDataSource.ROW_RESULT), shown by its entry's type
            record.entry = entry;
            // the rows highlight the keyword they were found by
            record.msgId = keyword;
            records.add(record);
        }
    }

    /**
     * Takes the focus and the keyboard away from the search box, before a result opens.
     */
    public void clearSearchFocus() {
        if (searchInput != null) {
            searchInput.clearFocus();
            KeyboardUtils.hideKeyboard(searchInput);
        }
    }
}
