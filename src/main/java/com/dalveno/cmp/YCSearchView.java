/*
 * A support SearchView that keeps a reference to its inner query text field, found once during
 * construction so callers can reach it through getEditText.
 */
package com.dalveno.cmp;

import ai.evroza.videochat.R;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class YCSearchView extends SearchView {
    private EditText editText;

    public YCSearchView(Context context) {
        super(context);

        findEditText(context, null, 0);
    }

    public YCSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        findEditText(context, attrs, 0);
    }

    public YCSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        findEditText(context, attrs, defStyleAttr);
    }

    private void findEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        // The super constructor has already inflated the child layout, so the query field can be
        // looked up by its id here.
        View search_text = findViewById(R.id.search_src_text);

        if(search_text instanceof EditText) {
            editText = (EditText) search_text;
        } else {
            // Fallback: the focused descendant, if it is an EditText; otherwise editText stays
            // null.
            View focusView = findFocus();

            if(focusView instanceof EditText) {
                editText = (EditText) focusView;
            }
        }
    }

    public EditText getEditText() {
        // May return null when neither lookup found an EditText.
        return editText;
    }
}
