/*
 * Shows one question topic with up to four answer options, in one of two modes read from the
 * fragment arguments. In mode 0, loadCurrentTopic pulls the current topic and its answers from the
 * TbhManager on a background thread, binds them, and lets the user pick an option, skip from the
 * title bar, rotate through extra options or share. In mode 1, loadDisplayData parses a topic
 * passed as JSON and shows it read-only with a share button. Background runnables write the shared
 * fields (placeholder, currentTopic, currentOptions, displayOptions, shuffleOffset) and post view
 * updates back to the main thread, each checking isActivityAlive first. When the manager reports
 * the outcome of a submit, the fragment either opens TbhResultFragment or opens a new instance of
 * itself for the next topic, then calls present(5).
 */
package ai.evroza.videochat;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.TBHOptionsEntry;
import com.dalveno.library.entry.TBHTopicEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles every click itself: the send button, the shuffle button and the four option boxes all
 * register this fragment in onCreateView and are told apart in onClick by comparing view
 * references.
 */
public class TbhAnswerFragment extends BaseContainerFragment implements View.OnClickListener{

    /**
     * All topics from the manager. It sets the upper bound used by isValidIndex and the total
     * shown in the title progress, and stays null in display mode.
     */
    private List<TBHTopicEntry> topicList ;
    /**
     * Set by both load paths and read by submit, share and shuffle, which each return early while
     * it is null.
     */
    private TBHTopicEntry currentTopic ;
    /**
     * Every answer for the current topic, not just the visible ones. loadOptionsFor can replace it
     * from a callback once more answers arrive.
     */
    private List<TBHOptionsEntry> currentOptions ;
    /**
     * TbhManager fetched lazily from UserDataManager. Each background runnable fetches it again if
     * it is still null, so any of them may be the first to set it.
     */
    private TbhManager placeholder;
    /**
     * The options bound to the four visible slots, where list position i maps to slot i.
     * pickOptions caps it at four in answer mode, but display mode fills it with every option in
     * the topic.
     */
    private List<TBHOptionsEntry> displayOptions ;
    /**
     * Used only for avatar loading. It is created in onCreate and shut down and cleared in
     * onDestroy.
     */
    private WorkerPool taskExecutor;
    /**
     * The most recently scheduled avatar task, kept so it can be removed before a newer one is
     * queued or when the fragment is destroyed.
     */
    private Runnable pendingTask;
    private LoadingDialog loadingDialog;
    private Dialog actionDialog;
    /**
     * Stays -1 until set. isValidIndex only accepts values of 1 and above, so -1 counts as "no
     * topic".
     */
    private int topicIndex = -1;
    private LinearLayout rootView ;
    private TextView topicText ;
    private TextView questionText ;
    private TextView shuffleButton ;
    private TextView sendButton ;
    private TextView emptyHint ;
    private View answerLayoutA;
    private View answerLayoutB ;
    private TextView optionText0 ;
    private TextView optionText1 ;

    private TextView optionText2 ;

    private TextView optionText3 ;
    private View optionBox0 ;
    private View optionBox1 ;
    private View optionBox2 ;
    private View optionBox3 ;

    private ImageView optionIcon1 ;
    private ImageView optionIcon2 ;
    private ImageView optionIcon3 ;
    private ImageView optionIcon0 ;
    private ImageView topicImage ;

    /**
     * Raw JSON for the topic shown in mode 1. It is read only when pagerType is 1.
     */
    private String displayData ;
    /**
     * Position in currentOptions where the next pickOptions call starts reading. It carries over
     * between shuffles so each press moves on to new options.
     */
    private int shuffleOffset = 0;
    /**
     * 0 selects answer mode and 1 selects display mode. Any other value skips both loading
     * branches in onCreateView.
     */
    private int pagerType = 0 ;

    /**
     * Five theme colors. loadDisplayData indexes them with a digest digit modulo 5, and bindTopic
     * indexes them with topicIndex modulo 5, so both indices stay within 0..4.
     */
    private static final int[] optionColors = {
            R.color.kz,
            R.color.l0,
            R.color.l1,
            R.color.l2,
            R.color.l3
    };

    /**
     * Builds the avatar executor and reads the mode, the topic index and the display data from the
     * arguments before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        taskExecutor = new WorkerPool(new CircularDeque<Runnable>(),
                0,
                2, 0, 1);

        if(bundle != null){
            int index = bundle.getInt("key.current.topic_index", 0);
            // topicList is still null here, so only indices 1..5 are kept. For example, 7 is
            // dropped and topicIndex stays -1. In answer mode, loadCurrentTopic later replaces the
            // index with the manager's value anyway.
            if(isValidIndex(index)){
                this.topicIndex = index;
            }
            pagerType = bundle.getInt("key.pager_type", 0);
            FileLogger.info("[TBH_J] mCurrentPagerType:" + pagerType);
            if(pagerType == 1){
                    this.displayData = bundle.getString("key.display.pager_data");
            }
        }
    }

    /**
     * Navigation always closes the page through presentDefault. Only answer mode gets a positive
     * button, which skips the topic by showing the loading dialog and submitting with skip=true
     * and no position.
     */
    @Override
    protected void setupTitleBar(DalvenoContainerActivity act,
                                 AppBarLayout appBarLayout, YCTitleBar titleBar) {
        this.titleBar = titleBar;
        this.titleBar.setNavigationIcon(R.drawable.ah1);
        this.titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
        titleBar.setPositiveEnable(true);

        if(pagerType == 0){
            titleBar.setPositiveText(R.string.a80);
            titleBar.setPositiveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoading();
                    submitAnswer(true,-1);
                }
            });
        }

        // A StateListAnimator whose only entry uses the empty state set matches every state, so
        // the app bar keeps zero elevation and casts no shadow. This API exists from Lollipop on,
        // hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator stateListAnim = new StateListAnimator();
            stateListAnim.addState(new int[0],
                    ObjectAnimator.ofFloat(appBarLayout, "elevation", 0.0F));
            appBarLayout.setStateListAnimator(stateListAnim);
        }
    }

    /**
     * Applies the default theme color once the views and the title bar exist. applyThemeColor
     * dereferences both titleBar and rootView, so it cannot run earlier.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.applyThemeColor(R.color.l4);
    }

    /**
     * Paints the status bar, the title bar and the root layout with the same color resource. It
     * touches views, so callers on background threads post it to the main thread.
     */
    private void applyThemeColor(int color) {
        setStatusBarColorRes(color);
        this.titleBar.setBackgroundColor(resolveColor(color));
        this.rootView.setBackgroundColor((resolveColor(color)));
    }

    /**
     * Inflates the layout, caches the views and wires the click listeners. It then starts the load
     * for the current mode and, in parallel, clears the manager's unread flag in the background.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.f6, container, false);
        topicImage = (ImageView) rootView.findViewById(R.id.a48);
        topicText = (TextView) rootView.findViewById(R.id.aqh);
        questionText = (TextView) rootView.findViewById(R.id.at0);
        sendButton = (TextView) rootView.findViewById(R.id.lp);
        emptyHint = (TextView) rootView.findViewById(R.id.arb);
        answerLayoutA = rootView.findViewById(R.id.a6b);
        answerLayoutB = rootView.findViewById(R.id.a6c);
        sendButton.setOnClickListener(this);
        shuffleButton = (TextView) rootView.findViewById(R.id.asd);
        shuffleButton.setOnClickListener(this);

        optionText0 = (TextView) rootView.findViewById(R.id.apa);
        optionText1 = (TextView) rootView.findViewById(R.id.apb);
        optionText2 = (TextView) rootView.findViewById(R.id.apc);
        optionText3 = (TextView) rootView.findViewById(R.id.apd);

        optionBox0 = rootView.findViewById(R.id.yi);
        optionBox1 = rootView.findViewById(R.id.yj);
        optionBox2 = rootView.findViewById(R.id.yk);
        optionBox3 = rootView.findViewById(R.id.yl);

        optionIcon1 = (ImageView) rootView.findViewById(R.id.a3e);
        optionIcon2 = (ImageView) rootView.findViewById(R.id.a3f);
        optionIcon3 = (ImageView) rootView.findViewById(R.id.a3g);
        optionIcon0 = (ImageView) rootView.findViewById(R.id.a3h);

        optionBox0.setOnClickListener(this);
        optionBox1.setOnClickListener(this);
        optionBox2.setOnClickListener(this);
        optionBox3.setOnClickListener(this);

        // Loading starts only after every view field is assigned, because the posted main-thread
        // updates use those fields directly.
        if(pagerType == 0){
            sendButton.setText(R.string.anp);
            loadCurrentTopic();
        }else if(pagerType == 1){
            sendButton.setText(R.string.ano);
            loadDisplayData();
        }

        // Clears the unread flag off the UI thread. If no manager can be obtained, nothing
        // happens.
        ThreadUtils.postOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                if(placeholder == null){
                    placeholder = UserDataManager.getTbhManager();
                }
                if(placeholder == null){
                    return;
                }
                placeholder.setHasUnread(false);
            }
        });
        return rootView;
    }

    /**
     * Display-mode loading. Empty JSON closes the page at once on the calling main thread.
     * Otherwise parsing, color choice and contact-name lookup run in the background, and the theme
     * color and showTopic are posted separately to the main thread.
     */
    private void loadDisplayData() {
        if(TextUtils.isEmpty(displayData)){
            if(DebugFlags.enabled){
                FileLogger.info("[TBH_J]  display data is empty , finish");
            }
            this.presentDefault();
            return;
        }

        ThreadUtils.postOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                if(placeholder == null){
                    placeholder = UserDataManager.getTbhManager();
                }
                try {
                    // fromJson may return null, which ends the page like empty data. A
                    // JSONException is logged and ends the page as well.
                    final TBHTopicEntry entry = TBHTopicEntry.fromJson(new JSONObject(displayData));
                    // Assigned before the null check, so a parsed topic is available to
                    // shareAnswer as soon as it exists.
                    currentTopic = entry;

                    if(entry != null){
                        // A topic without options still reaches showTopic. displayOptions is then
                        // left as it was (null on a fresh page), and bindOptions does nothing for
                        // null.
                        if((entry.options != null) && (entry.options.size() > 0)){
                            int colorIndex = 0 ;

                            // theme color is picked from the first hex digit of the topic id's digest
                            try {
                                // Worked example: a digest starting with "b" parses as 11, and 11
                                // % 5 = 1 selects optionColors[1]. An empty digest falls back to
                                // "0", and any exception leaves the index at 0.
                                String md5 = DigestUtil.md5(entry.topicId);
                                if(TextUtils.isEmpty(md5)){
                                    md5 = "0";
                                }
                                int alphabet = Integer.parseInt(md5.substring(0, 1),16);
                                colorIndex = alphabet % 5;
                            }catch(Throwable e){

                            }

                            final int finalColorIndex = colorIndex;
                            // The theme color is posted on its own before the options are built,
                            // so it can appear before the topic content.
                            ThreadUtils.postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(!isActivityAlive()){
                                        return;
                                    }
                                    applyThemeColor(optionColors[finalColorIndex]);
                                }
                            });

                            // Every option is copied here, even beyond four. Only the first four
                            // are bound to slots.
                            displayOptions = new ArrayList<>();

                            for(TBHOptionsEntry item : entry.options){
                                if(placeholder != null){
                                    // A non-empty name from the manager for the option's hid
                                    // replaces item.name. This mutates the parsed entry in place.
                                    String text = placeholder.getContactName(item.hid);
                                    if(!TextUtils.isEmpty(text)){
                                        item.name = text;
                                    }
                                }
                                displayOptions.add(item);
                            }
                        }
                        ThreadUtils.postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!isActivityAlive()){
                                    return;
                                }
                                showTopic(entry);
                            }
                        });

                    }else{
                        if (DebugFlags.enabled) {
                            FileLogger.info("[TBH_J]  display data is empty , finish");
                        }
                        // A null parse result ends the page the same way a JSON error does,
                        // through a posted presentDefault.
                        finishWithError();
                    }


                } catch (JSONException e) {
                    if (DebugFlags.enabled) {
                        FileLogger.info("[TBH_J]  parse display data failed " + e.getMessage());
                    }
                    finishWithError();
                }
            }
        });



    }

    /**
     * Binds the read-only display. The gender "boy" or "girl" picks the header image and title,
     * and any other value leaves both unchanged. Options are bound with onlyHeadIcon set, the
     * shuffle button is hidden, and the title-bar positive button is cleared.
     */
    private void showTopic(TBHTopicEntry entry) {

        if("boy".equals(entry.gender)){
                topicImage.setImageResource(R.drawable.ap3);
                titleBar.setTitle(R.string.ans);

        }else if("girl".equals(entry.gender)){
                topicImage.setImageResource(R.drawable.apb);
                titleBar.setTitle(R.string.ant);
        }
        bindOptions(true);
        questionText.setText(entry.title);
        sendButton.setVisibility(View.VISIBLE);
        shuffleButton.setVisibility(View.GONE);
        titleBar.setPositiveText("");
        titleBar.setPositiveClickListener(null);
    }

    /**
     * Answer-mode loading, all on a background thread. It reads the topic list, the current index,
     * the topic and its answers from the manager. It then posts the empty-answer handling, selects
     * the first page of options, posts bindTopic, and finally prefetches answers for the following
     * topic. If no manager is available, nothing is loaded and the layout stays as inflated.
     */
    private void loadCurrentTopic() {
        ThreadUtils.postOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                placeholder = UserDataManager.getTbhManager();
                if(placeholder != null){
                    topicList = placeholder.getTopics();
                    // The manager's index replaces any index taken from the arguments in onCreate.
                    topicIndex = placeholder.getCurrentTopicIndex();

                    // topicList is set by now, so the upper bound is the real topic count rather
                    // than 5.
                    if (!isValidIndex(topicIndex)) {
                        if (DebugFlags.enabled) {
                            FileLogger.info("[TBH_J]  current index error");
                        }
                        finishWithError();
                        return;
                    }
                    currentTopic = placeholder.getTopicAt(topicIndex);
                    if (currentTopic == null) {
                        if(DebugFlags.enabled){FileLogger.info("[TBH_J] get current TopicEntry is null");}
                        finishWithError();
                        return;
                    }

                    currentOptions = placeholder.getTopicAnswers(currentTopic.topicId);

                    ThreadUtils.postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!isActivityAlive()){
                                return;
                            }
                            // With no answers, both answer layouts are hidden, the empty hint is
                            // shown, and the skip button is disabled with blank text. Only the
                            // send button remains as an action.
                            if (currentOptions == null || currentOptions.size() <= 0) {
                                answerLayoutA.setVisibility(View.GONE);
                                answerLayoutB.setVisibility(View.GONE);
                                emptyHint.setVisibility(View.VISIBLE);
                                titleBar.setPositiveText("");
                                titleBar.setPositiveEnable(false);
                                shuffleButton.setVisibility(View.GONE);
                                sendButton.setVisibility(View.VISIBLE);
                                if(DebugFlags.enabled){
                                    FileLogger.info("[TBH_J] no answers");
                                }
                            }

                            // With four or fewer answers, pickOptions always returns the same set,
                            // so shuffling has nothing to rotate and the button is hidden.
                            if(currentOptions == null || currentOptions.size() <= 4){
                                shuffleButton.setVisibility(View.GONE);
                            }
                        }
                    });

                    // Restarting the rotation at 0 makes the first visible page begin with the
                    // first answer.
                    shuffleOffset = 0;
                    // displayOptions is assigned on this background thread and read by the
                    // bindTopic runnable posted just below.
                    displayOptions = pickOptions(currentOptions);

                    if(currentOptions != null && currentOptions.size() > 0){
                        Analytics.logNetworkEventWithParam("tbh", "enter_send_view", "not_null");
                    }else{
                        Analytics.logNetworkEventWithParam("tbh", "enter_send_view", "all_null");
                    }

                    ThreadUtils.postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!isActivityAlive()){
                                return;
                            }
                            bindTopic(currentTopic);
                        }
                    });

                    // prefetch the options of the following topic
                    int nextTopicIndex = topicIndex + 1;
                    // getTopicAt may return null for the following index; loadOptionsFor then
                    // returns without requesting anything.
                    if(nextTopicIndex <= topicList.size()){
                        TBHTopicEntry nextTopic = placeholder.getTopicAt(nextTopicIndex);
                        loadOptionsFor(placeholder, nextTopic);
                    }
                }
            }
        });
    }

    // returns up to four options, rotating through the list from the current shuffle offset
    private List<TBHOptionsEntry> pickOptions(List<TBHOptionsEntry> currentOptions) {
        // An empty or null list gives null, which makes bindOptions skip every slot. With fewer
        // than four answers, all of them are returned in order and their isSelect flags are left
        // untouched.
        if(currentOptions == null || currentOptions.size() <=0){
            return null;
        }
        List<TBHOptionsEntry> result = new ArrayList<>();
        if(currentOptions.size() < 4){
            result.addAll(currentOptions);
            return result;
        }

        // The offset can sit past the end when currentOptions has been replaced by a shorter list,
        // so it restarts at 0.
        if(shuffleOffset >= currentOptions.size()){
            shuffleOffset = 0;
        }
        // Worked example with 6 answers and offset 4: it takes 4, 5, 0, 1 and leaves the offset at
        // 2. The next call takes 2, 3, 4, 5 and wraps the offset to 0. With exactly 4 answers, it
        // always returns 0..3.
        for(int i=0;i<4; i++){
            TBHOptionsEntry entry = currentOptions.get(shuffleOffset);
            if(shuffleOffset + 1 == currentOptions.size()){
                shuffleOffset = 0;
            }else{
                shuffleOffset++;
            }
            // Picked entries are shared objects, so clearing isSelect stops an earlier selection
            // from showing up after a shuffle.
            entry.isSelect = false;
            result.add(entry);
        }
        return result;
    }

    /**
     * Binds answer mode for one topic. The theme color comes from topicIndex modulo 5: for
     * example, index 7 gives optionColors[2]. An index of 0 or below keeps the default color.
     * After that it binds the emoji or image header, the title progress, the question and the
     * options.
     */
    private void bindTopic(TBHTopicEntry entry) {
        if(entry != null){
            if(topicIndex > 0) {
                applyThemeColor(optionColors[topicIndex % 5]);
            }

            if(!TextUtils.isEmpty(entry.emoji)){
                // From KitKat on, the emoji string is shown as text in place of the image. On
                // older versions, the same string is looked up as a resource name and set as the
                // image.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    topicText.setText(entry.emoji);
                    topicText.setVisibility(View.VISIBLE);
                    topicImage.setVisibility(View.GONE);
                }else{
                    int resId = ResourceUtils.getResourceId(AppContext.getContext(), entry.emoji);
                    topicImage.setImageResource(resId);
                }
            }

            // The topic's img value is passed as the hid for the avatar lookup. An empty value
            // skips loading.
            loadTopicImage(topicImage, entry.img);
            updateTitleProgress();
            questionText.setText(entry.title);
            bindOptions(false);
        }
    }

    /**
     * Binds up to four slots from displayOptions. Option 0 uses optionText0, optionBox0 and
     * optionIcon1; option 1 uses text1, box1 and icon2; option 2 uses text2, box2 and icon3;
     * option 3 uses text3, box3 and icon0. onlyHeadIcon is true for display mode and false for
     * answer mode.
     */
    private void bindOptions(boolean onlyHeadIcon) {
        if(displayOptions != null){
            if(displayOptions.size() > 0){
                TBHOptionsEntry optionA = displayOptions.get(0);
                // A null option returns at once, so later slots and the placeholder-icon step
                // below are skipped as well.
                if(optionA == null){
                    return;
                }
                // With no name, answer mode leaves the slot's old text. Display mode shows the
                // slot icon instead.
                if (TextUtils.isEmpty(optionA.name)) {
                    if(onlyHeadIcon){
                        optionIcon1.setVisibility(View.VISIBLE);
                    }
                } else {
                    // In display mode, a "contact" option shows only its icon and hides its name
                    // text.
                    if(onlyHeadIcon && "contact".equals(optionA.type)){
                        optionIcon1.setVisibility(View.VISIBLE);
                        optionText0.setVisibility(View.GONE);
                    }else{
                        optionText0.setText(optionA.name);
                    }

                    // Selected slots get j6 in display mode and j4 in answer mode. Unselected
                    // slots are reset to j7 only in answer mode; display mode leaves their
                    // background unchanged.
                    if (optionA.isSelect) {
                        if(onlyHeadIcon){
                            optionBox0.setBackgroundResource(R.drawable.j6);
                        }else {
                            optionBox0.setBackgroundResource(R.drawable.j4);
                        }
                    } else {
                        if (!onlyHeadIcon) {
                            optionBox0.setBackgroundResource(R.drawable.j7);
                        }
                    }

                }

            }

            // Slots 1 to 3 repeat the slot 0 rules with their own text, box and icon views.
            if(displayOptions.size() > 1){
                TBHOptionsEntry optionB = displayOptions.get(1);
                if(optionB == null){
                    return;
                }
                if (TextUtils.isEmpty(optionB.name)) {
                    if(onlyHeadIcon){
                        optionIcon2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(onlyHeadIcon && "contact".equals(optionB.type)){
                        optionIcon2.setVisibility(View.VISIBLE);
                        optionText1.setVisibility(View.GONE);
                    }else{
                        optionText1.setText(optionB.name);
                    }

                    if (optionB.isSelect) {
                        if(onlyHeadIcon){
                            optionBox1.setBackgroundResource(R.drawable.j6);
                        }else {
                            optionBox1.setBackgroundResource(R.drawable.j4);
                        }
                    } else {
                        if (!onlyHeadIcon) {
                            optionBox1.setBackgroundResource(R.drawable.j7);
                        }
                    }
                }
            }

            if(displayOptions.size() > 2){
                TBHOptionsEntry optionC = displayOptions.get(2);
                if(optionC == null){
                    return;
                }
                if (TextUtils.isEmpty(optionC.name)) {
                    if(onlyHeadIcon){
                        optionIcon3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(onlyHeadIcon && "contact".equals(optionC.type)){
                        optionIcon3.setVisibility(View.VISIBLE);
                        optionText2.setVisibility(View.GONE);
                    }else{
                        optionText2.setText(optionC.name);
                    }

                    if (optionC.isSelect) {
                        if(onlyHeadIcon){
                            optionBox2.setBackgroundResource(R.drawable.j6);
                        }else {
                            optionBox2.setBackgroundResource(R.drawable.j4);
                        }
                    } else {
                        if (!onlyHeadIcon) {
                            optionBox2.setBackgroundResource(R.drawable.j7);
                        }
                    }

                }

            }

            if(displayOptions.size() > 3){
                TBHOptionsEntry optionD = displayOptions.get(3);
                if(optionD == null){
                    return;
                }
                if (TextUtils.isEmpty(optionD.name)) {
                    if(onlyHeadIcon){
                        optionIcon0.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(onlyHeadIcon && "contact".equals(optionD.type)){
                        optionIcon0.setVisibility(View.VISIBLE);
                        optionText3.setVisibility(View.GONE);
                    }else{
                        optionText3.setText(optionD.name);
                    }

                    if (optionD.isSelect) {
                        if(onlyHeadIcon){
                            optionBox3.setBackgroundResource(R.drawable.j6);
                        }else {
                            optionBox3.setBackgroundResource(R.drawable.j4);
                        }
                    } else {
                        if (!onlyHeadIcon) {
                            optionBox3.setBackgroundResource(R.drawable.j7);
                        }
                    }

                }

            }

            // Answer mode stops here. Only display mode marks the empty slots with icons.
            if(!onlyHeadIcon){
                return;
            }
            // show the placeholder icon on every slot without an option
            if(displayOptions.size() == 3){
                optionIcon0.setVisibility(View.VISIBLE);
            }else if(displayOptions.size() == 2){
                // Worked example: with two options, slots 2 and 3 are empty, and their icons are
                // optionIcon3 and optionIcon0 under the slot mapping above.
                optionIcon3.setVisibility(View.VISIBLE);
                optionIcon0.setVisibility(View.VISIBLE);
            }else if(displayOptions.size() == 1){
                optionIcon2.setVisibility(View.VISIBLE);
                optionIcon3.setVisibility(View.VISIBLE);
                optionIcon0.setVisibility(View.VISIBLE);
            }else if(displayOptions.size() <= 0){
                optionIcon1.setVisibility(View.VISIBLE);
                optionIcon2.setVisibility(View.VISIBLE);
                optionIcon3.setVisibility(View.VISIBLE);
                optionIcon0.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Loads the avatar for hid through the manager on the avatar executor and posts the bitmap to
     * imageView. A null bitmap leaves the view unchanged. Before KitKat it also brings the image
     * back in place of the emoji text, because bindTopic showed the emoji as an image there.
     */
    private void loadTopicImage(final ImageView imageView, final String hid){
        if(imageView == null || TextUtils.isEmpty(hid)){
            return;
        }
        taskExecutor.remove(pendingTask);

        pendingTask = new Runnable() {
            @Override
            public void run() {
                if(placeholder == null){
                    placeholder = UserDataManager.getTbhManager();
                }
                if(placeholder == null){
                    return;
                }
                final Bitmap b = placeholder.getAvatarBitmap(hid);
                if(b != null){
                    ThreadUtils.postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!isActivityAlive()){
                                return;
                            }
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                if(topicImage != null){
                                    topicImage.setVisibility(View.VISIBLE);
                                }
                                if(topicText != null){
                                    topicText.setVisibility(View.GONE);
                                }
                            }
                           imageView.setImageBitmap(b);
                        }
                    });
                }
            }
        };
        taskExecutor.execute(pendingTask);
    }

    /**
     * Safe to call from a background thread, because closing the page is always posted to the main
     * thread.
     */
    private void finishWithError() {
       ThreadUtils.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                presentDefault();
            }
        });
    }

    /**
     * Opens a fresh instance of this fragment with the next index, then closes this one with
     * present(5). The new instance takes its real index from the manager in loadCurrentTopic.
     */
    private void goNextTopic(){
        if(!isActivityAlive()){
            return;
        }
        Bundle bundle = new Bundle();
        topicIndex ++;
        bundle.putInt("key.current.topic_index", topicIndex);
        bundle.putInt("present_flags_input_mode", 2);
        DalvenoContainerActivity.presentFragmentWithAnim(this.activity, TbhAnswerFragment.class, bundle, 1);

        this.present(5);
    }

    /**
     * Runs for the status-code callback of a submit. It opens TbhResultFragment with the code and
     * closes this page, checking liveness both before and after the post.
     */
    private void showResult(final int a) {
        if(!isActivityAlive()){
            return;
        }
        ThreadUtils.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                if(!isActivityAlive()){
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putInt("tbh.result.status", a);
                bundle.putInt("present_flags_input_mode", 2);
                DalvenoContainerActivity.presentFragmentWithAnim(activity, TbhResultFragment.class, bundle, 1);
                present(5);
            }
        });
    }

    /**
     * Shows progress as index over total. For example, index 3 of 10 topics shows "3/10". An
     * invalid index or a missing list clears the title.
     */
    private void updateTitleProgress() {
        if(titleBar != null){
            if(!isValidIndex(topicIndex) || topicList == null){
                titleBar.setTitle("");
            }else{
                titleBar.setTitle(topicIndex + "/" + topicList.size());
            }
        }
    }

    /**
     * Views are matched by reference. A click on any unregistered view falls through with no
     * action.
     */
    @Override
    public void onClick(View v) {
        if(v == null){
            return;
        }
        if (sendButton == v) {
            shareAnswer();
        } else if (shuffleButton == v) {
            shuffleOptions();
        }else if(optionBox0 == v){
            selectOption(0);
        }else if(optionBox1 == v){
            selectOption(1);
        }else if(optionBox2 == v){
            selectOption(2);
        }else if(optionBox3 == v){
            selectOption(3);
        }
    }

    /**
     * Builds the share payload in the background and then shows the share dialog on the main
     * thread. It returns quietly if there is no account manager, no login entry or no current
     * topic. Answer mode shares a fixed message with type 1. Display mode quotes the question,
     * adds gender-specific text, and sends the topic's answerId with type 4. Any other mode shares
     * nothing.
     */
    private void shareAnswer() {

        ThreadUtils.postOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                UserProfileManager accountManager = UserDataManager.getAccountManager();
                if(accountManager == null){
                    return;
                }

                final LoginEntry loginEntry = accountManager.getLoginEntry();
                if(loginEntry == null){
                    return;
                }

                if(currentTopic == null){
                    return;
                }

               final ShareCallback shareCallback = new ShareCallback();

                if(pagerType == 0){
                    shareCallback.mode = 0;
                    shareCallback.title = getString(R.string.aoi);
                    shareCallback.message = getString(R.string.aob);
                    shareCallback.hid = loginEntry.hid;
                    shareCallback.type = 1;
                }else if(pagerType == 1){

                    shareCallback.mode = 1;
                    shareCallback.title = getString(R.string.aoi);

                    // Worked example: a title of Who is funniest? starts the message with the
                    // title in quotes, followed by a line break and then the gender text.
                    String questionText = "\"" + currentTopic.title + "\"\n";

                    if("boy".equals(currentTopic.gender)){
                        shareCallback.message = questionText + getString(R.string.ao_);
                    }else if("girl".equals(currentTopic.gender)){
                        shareCallback.message = questionText + getString(R.string.aoa);
                    }else{
                        shareCallback.message = questionText + getString(R.string.aoc);
                    }

                    shareCallback.hid = loginEntry.hid;
                    shareCallback.topicId = currentTopic.answerId;
                    shareCallback.type = 4;
                }else{
                    return;
                }

                ThreadUtils.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        final Activity activity = TbhAnswerFragment.this.activity;
                        if(activity == null || activity.isFinishing()){
                            return;
                        }

                        // The dialog is built once, with the callback from the first share, and
                        // then reused on later clicks.
                        if(actionDialog == null){
                           actionDialog = ProgressDialogs.buildShareDialog(
                                   activity, rootView, shareCallback);
                        }

                        if(!actionDialog.isShowing()){
                            actionDialog.show();
                        }
                    }
                });

            }
        });



    }

    /**
     * Option taps act only in answer mode, and only on a slot that holds an option. The tap marks
     * the choice, shows loading, and submits that slot's position.
     */
    private void selectOption(int position) {
        if(pagerType == 0){
            if(displayOptions!= null && displayOptions.size() > position){
                markSelectedOption(position);
                showLoading();
                submitAnswer(false, position);
            }
        }
    }

    /**
     * Rotates to the next four answers in the background and requests more answers for the current
     * topic. The analytics event is logged right away on the calling thread, whether or not the
     * rotation happens.
     */
    private void shuffleOptions() {
        ThreadUtils.postOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                TbhManager tbhManager = placeholder;
                if(tbhManager == null){
                    tbhManager = UserDataManager.getTbhManager();
                    placeholder = tbhManager;
                }

                if(tbhManager == null){
                    return;
                }
                // Copying the fields into locals keeps the null checks and the later use
                // consistent even if the fields change meanwhile.
                TBHTopicEntry topic = currentTopic;
                List<TBHOptionsEntry> options = currentOptions;
                if(topic == null || options == null){
                    if(DebugFlags.enabled){
                        FileLogger.info("[TBH_J] stop doShuffer, some data is null");
                    }
                    return;
                }

                // Rotation needs more than four answers. pickOptions advances the shared
                // shuffleOffset, so each press shows the next window.
                if(options.size() > 4){
                    List<TBHOptionsEntry> entries = pickOptions(options);
                    if (entries != null && entries.size() > 0) {
                        displayOptions = entries;

                        ThreadUtils.postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!isActivityAlive()){
                                    return;
                                }
                                bindOptions(false);
                            }
                        });
                    }
                }

                // The request runs even when there was nothing to rotate. If it succeeds,
                // currentOptions is replaced, and a later shuffle can reach the new answers.
                loadOptionsFor(tbhManager, topic);
            }
        });

        Analytics.logNetworkEventWithParam("tbh", "shuffle_click","1");
    }

    /**
     * Must run off the UI thread. It returns early when there is no topic, no manager, or
     * isMoreAnswersRequested is true for the topic. On a successful request the callback replaces
     * currentOptions with that topic's answers when it is the current topic.
     */
    private void loadOptionsFor(final TbhManager tbhManager, final TBHTopicEntry nextTopic) {
        ThreadChecker.ensureNonUiThread();
        if(nextTopic == null){
            return ;
        }
        TbhManager tbhManagerHolder = tbhManager;
        if(tbhManagerHolder == null){
            tbhManagerHolder = UserDataManager.getTbhManager();
        }

        if(tbhManagerHolder == null){
            return;
        }

        if(tbhManagerHolder.isMoreAnswersRequested(nextTopic.topicId)){
            return;
        }

        final TbhManager resolvedManager = tbhManagerHolder;
        tbhManagerHolder.requestTopicOptions(
                nextTopic.topicId,
                new TbhManager.BooleanCallback() {
                    @Override
                    public void onResult(boolean b) {
                        // For the prefetched next topic, the ids differ, so the answers are not
                        // copied into currentOptions.
                        if(b && currentTopic != null && TextUtils.equals(nextTopic.topicId, currentTopic.topicId)){
                            currentOptions = resolvedManager.getTopicAnswers(nextTopic.topicId);
                        }
                    }
         });
    }

    /**
     * Sets isSelect on exactly the option at position and clears it on the rest; a position
     * outside the list clears them all. It then rebinds in answer mode, so the chosen box gets j4
     * and the others j7.
     */
    private void markSelectedOption(int position) {
        if(displayOptions == null || displayOptions.size() <= 0){
            return;
        }
        for(int i=0; i<displayOptions.size(); i++){
            if(i == position){
                displayOptions.get(i).isSelect = true;
            }else{
                displayOptions.get(i).isSelect = false;
            }
        }
        bindOptions(false);
    }


    /**
     * Submits in the background through the manager. skip=true sends only the topic id. Otherwise
     * it also sends the visible options, with isSelect marking the chosen one. The callback routes
     * a status code to the result page and "no change" to the next topic. On finish it dismisses
     * the loading dialog and clears the option backgrounds when b is true.
     */
    public void submitAnswer(final boolean skip, final int position) {
        ThreadUtils.postOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                TbhManager tbhManager = placeholder;
                if(tbhManager == null){
                    tbhManager = UserDataManager.getTbhManager();
                    placeholder = tbhManager;
                }

                if(tbhManager == null){
                    return;
                }
                // A new entry carries only the topic id, the skip flag and the options, not the
                // rest of the current topic.
                final TBHTopicEntry entry = new TBHTopicEntry();
                if(currentTopic == null){
                    DialogUtil.dismissDialog(loadingDialog);
                    return;
                }
                entry.topicId = currentTopic.topicId;

                entry.isSkip = skip;
                if (!skip) {
                    // This is the live displayOptions list, so the isSelect flags set by
                    // markSelectedOption travel with it.
                    entry.options = displayOptions;
                }

                if(skip){
                    Analytics.logNetworkEventWithParam("tbh", "skip_click", entry.topicId);
                }else{
                    Analytics.logNetworkEventWithParam("tbh", "skip_click", entry.topicId);
                }

                tbhManager.submitAnswer(
                        new TbhManager.AnswerSubmitCallback() {
                            @Override
                            public void onStatusCode(int code) {
                                showResult(code);
                            }

                            @Override
                            public void onNoChange() {
                                goNextTopic();
                            }

                            @Override
                            public void onFinished(boolean b) {
                                DialogUtil.dismissDialog(loadingDialog);
                                if (b) clearOptionBackgrounds();
                                // skip is checked first, so a skip's position of -1 is never used
                                // as an index. The size check keeps the position inside the list.
                                if(!skip && !b && displayOptions.size() > position){
                                    TBHOptionsEntry option = displayOptions.get(position);
                                    if(option == null){
                                        return;
                                    }
                                    // Only these two option types are counted as successful
                                    // evaluations. Any other type logs nothing.
                                    if("contact".equals(option.type)){
                                        Analytics.logNetworkEventWithParam("tbh", "evaluate_success", "local");
                                    }else if("evbenex".equals(option.type)){
                                        Analytics.logNetworkEventWithParam("tbh", "evaluate_success", "inapp");
                                    }
                                }
                            }
                        }, topicIndex, entry, rootView);
            }
        });
    }

    /**
     * Resets all four boxes to the unselected j7 background on the main thread.
     */
    private void clearOptionBackgrounds() {
        ThreadUtils.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                if(!isActivityAlive()){
                    return;
                }
                optionBox0.setBackgroundResource(R.drawable.j7);
                optionBox1.setBackgroundResource(R.drawable.j7);
                optionBox2.setBackgroundResource(R.drawable.j7);
                optionBox3.setBackgroundResource(R.drawable.j7);
            }
        });
    }

    /**
     * Main-thread only. It creates the loading dialog once, reuses it, and does nothing once the
     * activity is gone or finishing.
     */
    public void showLoading(){

        final Activity activity = this.activity;
        if(activity == null || activity.isFinishing()){
            return;
        }

        if (loadingDialog == null) {
            loadingDialog = ProgressDialogs.createProgressDialog(activity, getString(R.string.b6q));
        }

        if(!loadingDialog.isShowing()){
            loadingDialog.show();
        }
    }

    // before the topic list is loaded, indices 1..5 are accepted
    private boolean isValidIndex(int topicIndex) {
        if (topicList == null) {
            return topicIndex > 0 && topicIndex <= 5;
        } else {
            // Worked example with 10 topics: 1 through 10 are valid, while 0 and 11 are not.
            return topicIndex > 0 && topicIndex <= topicList.size();
        }
    }

    @Override
    public String getPageName() {
        return "yc_tbh_answer";
    }


    /**
     * Dismisses and drops both dialogs, removes any queued avatar task, and shuts down the
     * executor created in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DialogUtil.dismissDialog(loadingDialog);
        loadingDialog = null;

        DialogUtil.dismissDialog(actionDialog);
        actionDialog  = null;

        taskExecutor.remove(pendingTask);
        taskExecutor.shutdown();
        taskExecutor = null;
    }
}
