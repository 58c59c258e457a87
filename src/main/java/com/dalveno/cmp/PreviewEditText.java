/*
 * Combines a search text field with a horizontally scrolling strip of preview items fed by a
 * BaseAdapter. A DataSetObserver sizes the preview grid to one item width per adapter entry. It
 * animates the strip's height open when items appear and closed when the count drops to zero, and
 * it scrolls to the end when the count grows. Text changes, item taps and a delete press on an
 * already empty field are reported to one PreviewEditTextListener. The observer's registration is
 * tracked in a flag that adapter swaps and window attach and detach check before registering or
 * unregistering.
 */
package com.dalveno.cmp;

import ai.evroza.videochat.R;
import ai.evroza.videochat.ScreenUtils;
import ai.evroza.videochat.KeyboardUtils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 搜索框＋预览控件
 */

public class PreviewEditText extends FrameLayout implements TextWatcher, View.OnKeyListener, AdapterView.OnItemClickListener {
    private ImageView icon;
    private HorizontalScrollView previewScroll;
    private GridView previewGrid;
    private EditText searchEdit;
    private BaseAdapter adapter;
    private PreviewEditTextListener listener;
    /**
     * Width of one preview cell in pixels; the grid's width is this times the adapter count.
     */
    private int itemWidth;
    private int maxWidth;
    /**
     * Adapter count at the previous change; the strip scrolls to its end only when the count grows
     * past it.
     */
    private int lastCount;
    /**
     * True while adapterObserver is registered with the current adapter, so it is not registered
     * twice or unregistered when absent.
     */
    private boolean observerRegistered;
    /**
     * Collapse animation started when the count reached zero, kept so a later non-empty change can
     * cancel it.
     */
    private ValueAnimator collapseAnimator;
    public String getSearchText(){
        return searchEdit.getText().toString();
    }

    public PreviewEditText(Context context) {
        this(context, null);
    }

    public PreviewEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreviewEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.sg, this, true);

        icon = (ImageView) findViewById(R.id.adx);
        previewScroll = (HorizontalScrollView) findViewById(R.id.ady);
        previewGrid = (GridView) findViewById(R.id.adz);
        searchEdit = (EditText) findViewById(R.id.adw);
        // The cursor stays hidden until the user first touches the field.
        searchEdit.setCursorVisible(false);

        searchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                searchEdit.setCursorVisible(true);
                // Returning false lets the EditText handle the touch as usual, so focus and cursor
                // placement still happen.
                return false;
            }
        });

        itemWidth = ScreenUtils.dpToPx(45);
        maxWidth = ScreenUtils.dpToPx(225);

        previewGrid.setOnItemClickListener(this);
        searchEdit.addTextChangedListener(this);
        searchEdit.setOnKeyListener(this);
    }

    private void setVisibilityIfChanged(View v, int vis) {
        if (v.getVisibility() != vis) {
            v.setVisibility(vis);
        }
    }

    public void setPerviewAdapter(BaseAdapter adapter) {
        // The old adapter has to lose the observer before it is replaced, or its changes would
        // keep resizing this view.
        if (this.adapter != null && observerRegistered) {
            this.adapter.unregisterDataSetObserver(adapterObserver);
        }
        this.adapter = adapter;
        previewGrid.setAdapter(this.adapter);
        // A null adapter leaves the grid empty and the flag false, with nothing registered.
        observerRegistered = this.adapter != null;
        if (this.adapter != null) {
            this.adapter.registerDataSetObserver(adapterObserver);
        }
    }

    public void setPreviewEditTextChangeListener(PreviewEditTextListener listener) {
        this.listener = listener;
    }

    /**
     * 获得预览视图大小
     */
    public int getPreviewSize() {
        // Zero when no adapter is set.
        return adapter == null ? 0 : adapter.getCount();
    }

    public void hideKeyboard() {
        // Any exception while hiding the soft keyboard is ignored so that key handling carries on.
        try {
            KeyboardUtils.hideSoftInput(searchEdit);
        } catch (Exception e) {
        }
    }

    public void clearText() {
        searchEdit.setText("");
    }

    public void setHint(int resid) {
        searchEdit.setHint(resid);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores the registration that onDetachedFromWindow dropped once the view is back in a
        // window.
        if (adapter != null && !observerRegistered) {
            adapter.registerDataSetObserver(adapterObserver);
            observerRegistered = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (adapter != null && observerRegistered) {
            try {
                adapter.unregisterDataSetObserver(adapterObserver);
            } catch (Throwable t) {
            }
            // The flag is cleared even if unregistering threw, so the next attach registers again.
            observerRegistered = false;
        }
    }

    private DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if(adapter != null) {
                int count = adapter.getCount();
                // An empty adapter collapses the strip: over 500 ms its height goes from 56dp to
                // 0, e.g. 28dp at the halfway fraction, and the end callback sets it GONE.
                if(count == 0) {
                    ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
                    animator.setDuration(500);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float v = animation.getAnimatedFraction();
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) previewScroll.getLayoutParams();
                            int height = (int)(ScreenUtils.dpToPx(56) * (1 - v));
                            if(lp == null) {
                                // If the strip has no layout params yet, new ones are made that
                                // fill the parent's width.
                                lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
                            }else {
                                lp.height = height;
                            }
                            previewScroll.setLayoutParams(lp);
                        }
                    });
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            setVisibilityIfChanged(previewScroll, View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    animator.start();
                    collapseAnimator = animator;
                    return;
                }
                // e.g. 3 items at 45dp each give a grid 135dp wide.
                final int width = itemWidth * count;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
                previewGrid.setLayoutParams(lp);

                // A collapse still in progress is cancelled; its end callback hides the strip.
                if (collapseAnimator != null) {
                    collapseAnimator.cancel();
                    collapseAnimator = null;
                }
                // Checked after the cancel above, so a strip just hidden by the cancelled collapse
                // counts as GONE and grows back from 0 to 56dp over 500 ms.
                if(previewScroll.getVisibility() == View.GONE) {
                    setVisibilityIfChanged(previewScroll, View.VISIBLE);
                    ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
                    animator.setDuration(500);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float v = animation.getAnimatedFraction();
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) previewScroll.getLayoutParams();
                            int height = (int)(ScreenUtils.dpToPx(56) * v);
                            if(lp == null) {
                                lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
                            }else {
                                lp.height = height;
                            }
                            previewScroll.setLayoutParams(lp);
                        }
                    });
                    animator.start();
                }
                previewGrid.setColumnWidth(width);
                // All items sit in one row because the number of columns equals the item count.
                previewGrid.setNumColumns(count);
                if(lastCount < count) {
                    // Posted so the scroll runs after the new grid width has been laid out;
                    // scrolling to the grid width brings the right end of the grid into view.
                    previewScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            previewScroll.smoothScrollTo(width, 0);
                        }
                    });
                }
                lastCount = count;
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            listener.onItemClicked(position);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Records whether the field was empty just before this edit, so onKey can tell a delete
        // that removed the last character from a delete on a field that was already empty.
        wasEmpty = TextUtils.isEmpty(s);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (listener != null) {
            listener.onSearchTextChanged(s);
        }
    }

    /**
     * Starts true so a delete before any edit counts as pressed on an empty field.
     */
    private boolean wasEmpty = true;

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP) {
            final boolean isEmpty = TextUtils.isEmpty(searchEdit.getText());
            // onClear fires only when the field was empty both before and after, e.g. with "a"
            // typed, one delete empties it (wasEmpty false, no call) and a second delete on the
            // empty field calls onClear.
            if (isEmpty && wasEmpty) {
                if (listener != null) {
                    listener.onClear();
                }
            }
            wasEmpty = isEmpty;
        }else if(keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER){
            hideKeyboard();
        }
        // Returning false keeps the normal key handling, so the EditText still deletes text and
        // processes Enter.
        return false;
    }

    public interface PreviewEditTextListener {
        public void onSearchTextChanged(Editable s);

        public void onItemClicked(int position);

        public void onClear();
    }

}
