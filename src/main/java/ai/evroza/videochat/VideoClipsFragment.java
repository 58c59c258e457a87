/*
 * Screen listing the user's sent clips in a four-column grid, with an edit mode for picking and
 * deleting them. onCreateView wires the adapter, which loads clips itself and calls back into
 * removeProgressView and updateCount. An adapter observer keeps the edit button and the empty text
 * in step with the item count. The title bar's positive button runs toggleEditMode, which slides
 * the bottom bar in or out and flips the adapter's mode. The confirm button asks for confirmation,
 * then deletes the selection and leaves edit mode.
 */
package ai.evroza.videochat;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.CircularProgressView;
import com.dalveno.ui.DalvenoContainerActivity;

public class VideoClipsFragment extends TitleBarFragment implements View.OnClickListener {
    private ViewGroup rootView;
    private TextView countText;
    private TextView emptyText;
    private FrameLayout slideContainer;
    private Button confirmButton;
    private RecyclerView recycler;
    private FrameLayout progressContainer;
    private CircularProgressView progressView;
    private VideoClipAdapter adapter;
    /**
     * Null when the fragment has no arguments and empty when the arguments lack the key; cells use
     * it to pick the report value.
     */
    public String shareTo = null;

    @Override
    public String getPageName() {
        return "videoClips";
    }

    @Override
    protected void configureTitleBar(DalvenoContainerActivity root, AppBarLayout app, YCTitleBar titleBar) {
        titleBar.setTitle(R.string.a_l);
        titleBar.setPositiveText(R.string.pb);
        titleBar.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditMode();
            }
        });
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void readArguments(Bundle bundle) {
        super.readArguments(bundle);
        Bundle extra = getArguments();
        if (extra != null) {
            shareTo = extra.getString("extra.share_to", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.oy, container, false);
        recycler = (RecyclerView) rootView.findViewById(R.id.akn);
        countText = (TextView) rootView.findViewById(R.id.a_0);
        confirmButton = (Button) rootView.findViewById(R.id.afq);
        slideContainer = (FrameLayout) rootView.findViewById(R.id.dw);
        progressContainer = (FrameLayout) rootView.findViewById(R.id.akm);
        progressView = (CircularProgressView) rootView.findViewById(R.id.akl);
        emptyText = (TextView) rootView.findViewById(R.id.akj);

        confirmButton.setOnClickListener(this);
        adapter = new VideoClipAdapter(activity, this, recycler);
        recycler.setAdapter(adapter);

        // Four columns to match the quarter-width cell size; layout errors with an out-of-range
        // index are logged and swallowed instead of ending the screen.
        GridLayoutManager lm = new GridLayoutManager(activity, 4) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State stats) {
                try {
                    super.onLayoutChildren(recycler, stats);
                } catch (IndexOutOfBoundsException ioobe) {
                    Logger.debugWithThrowable("meet a IOOBE in RecyclerView", ioobe);
                }
            }
        };
        // Only onChanged is handled, which matches the adapter's use of notifyDataSetChanged; with
        // no clips the edit button is disabled and the empty text is shown.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (adapter != null) {
                    boolean empty = (adapter.getItemCount() == 0);
                    titleBar.setPositiveEnable(!empty);
                    emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
                }
            }
        });
        recycler.setLayoutManager(lm);
        return rootView;
    }

    public void toggleEditMode() {
        // The adapter is null before onCreateView, so a call then is ignored.
        if (adapter != null) {
            boolean editMode = !adapter.isEditMode();
            if (editMode) {
                slideContainer.setVisibility(View.VISIBLE);
                // Slides in from one own height below its resting place, over 200 ms.
                TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 1,
                        Animation.RELATIVE_TO_SELF, 0);
                ta.setDuration(200);
                slideContainer.startAnimation(ta);
            } else {
                // Slides down by its own height; the view is hidden only after the animation ends,
                // so it stays visible while moving.
                TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 1);
                ta.setDuration(200);
                ta.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // Skips hiding if the activity went away during the 200 ms
                                // animation.
                                if (isActivityGone()) {
                                    return;
                                }
                                slideContainer.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                slideContainer.startAnimation(ta);
            }
            // The adapter clears selections when edit mode is left and refreshes the count either
            // way.
            adapter.setEditMode(editMode);
            if (editMode) {
                titleBar.setPositiveText(R.string.bb);
            } else {
                titleBar.setPositiveText(R.string.pb);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (recycler != null) {
            // Drops the adapter from the old view; the progress view is also removed in case
            // loading never finished.
            recycler.setAdapter(null);
        }
        removeProgressView();
    }

    @Override
    public void onClick(View v) {
        if (v == confirmButton) {
            AppDialog dlg = new AppDialog(getContext());
            dlg.setMessage(R.string.a_j);
            // On confirm, the selected clips are removed and edit mode is left, which also slides
            // the bar away; the negative button just dismisses.
            dlg.setPositiveButton(R.string.jw, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (adapter != null) {
                        adapter.deleteSelected();
                    }
                    toggleEditMode();
                }
            });
            dlg.setNegativeButton(R.string.bb, null);
            dlg.show();
        }
    }

    /**
     * Nulls the container after removing it, so a second call, from the adapter or from
     * onDestroyView, does nothing.
     */
    public void removeProgressView() {
        if (progressContainer != null) {
            if (progressView != null) {
                progressView.stopAnimation();
                progressView = null;
            }
            progressContainer.removeAllViews();
            rootView.removeView(progressContainer);
            progressContainer = null;
        }
    }

    public void updateCount(int processed, int total) {
        // Delete is enabled only with at least one selection; the text shows the selected and
        // total counts, e.g. 3 and 10.
        confirmButton.setEnabled(processed > 0);
        countText.setText(activity.getString(R.string.a_i, processed, total));
    }
}
