/*
 * Binds one arbitration record to a list row: a short contract id, the creation time, the scaled
 * amount with its coin symbol, a status label with a coloured suffix for deficit contracts, and
 * the appellee's avatar. The avatar loads off the UI thread, first from the contact manager's
 * thumbnails and then from the network through loadAvatarFromNetwork. Each step re-reads the image
 * view's tag, which holds the record's token, and drops its result if the row was rebound
 * meanwhile. The adapter's selected-id set records peers whose portrait was fetched, and rows
 * share it under synchronization. A tap checks the login on a worker, then opens the arbitration
 * detail for the arbitrator or the contract screen for a party.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.WalletArbitrateEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.HashSet;

public class ArbitrateContractHolder extends ArbitrateViewHolder
{
    /**
     * Last bound record; onClick reads it when the row is tapped.
     */
    private WalletArbitrateEntry entry;
    /**
     * Contact manager fetched lazily on worker threads; the network loader reuses it to store
     * downloaded portraits.
     */
    private ContactManager bitmapCache;
    private final ImageView avatar;
    private final TextView title;
    private final TextView price;
    private final TextView time;
    private final TextView status;

    /**
     * Row position from the last bind, passed to the detail screen on tap.
     */
    private int position;

    public ArbitrateContractHolder(Activity activity, ArbitrateGrabListFragment callback, WalletArbitrateAdapter listener, ViewGroup parent, LayoutInflater inflater, DonateConfig imageCache, int layoutResId, final TaskRunner dispatcher, WorkerPool taskRunner)
    {
        super(activity, callback, listener, parent, inflater, imageCache, layoutResId, dispatcher, taskRunner);

        this.avatar = (ImageView) itemView.findViewById(R.id.a4f);
        this.title = (TextView) itemView.findViewById(R.id.atc);
        this.price = (TextView) itemView.findViewById(R.id.asv);
        this.time = (TextView) itemView.findViewById(R.id.ap3);
        this.status = (TextView) itemView.findViewById(R.id.asf);
    }

    @Override
    public void bind(WalletArbitrateEntry item, int position)
    {
        // A null item returns early, so a reused row keeps whatever it showed before.
        if(item == null) return;

        this.position = position;
        this.entry = item;

        // Only tokens longer than four characters get a title, e.g. "abc12345" shows its last
        // four, "2345"; shorter or empty tokens leave the title untouched.
        if(!(TextUtils.isEmpty(this.entry.contractToken) || this.entry.contractToken.length() <= 4))
        {
            // getString needs a live activity, so a finished activity skips the title.
            if(ActivityState.isActivityAlive(activity))
            {
                String contractId = this.entry.contractToken.substring(this.entry.contractToken.length() - 4, this.entry.contractToken.length());
                title.setText(activity.getString(R.string.x2, contractId));
            }
        }

        // The view held in price receives the formatted creation time (ctime).
        this.price.setText(FormatUtils.formatChatTime(AppContext.get(), this.entry.ctime));

        // The amount is written only when symbol, amount and a known precision are all present;
        // otherwise the reused view keeps its previous text.
        if(imageCache != null && this.entry.amount != null && !TextUtils.isEmpty(this.entry.symbol))
        {
            Integer precision = imageCache.getCoinPrecision(this.entry.symbol);
            if(precision != null)
            {
                String value = DecimalUtils.scaleDown(this.entry.amount, precision).toPlainString();
                if(!TextUtils.isEmpty(value))
                {
                    time.setText(value.concat(" ").concat(this.entry.symbol));
                }
            }
        }

        if(!(TextUtils.isEmpty(this.entry.state) || !ActivityState.isActivityAlive(activity)))
        {
            // The record counts as taken by the viewer's side when executor and arbitrator ids
            // match after both pass through formatHid.
            final boolean isTaker = TextUtils.equals(IdUtils.formatHid(this.entry.executorHid), IdUtils.formatHid(this.entry.arbitratorHid));
            String statusText = "";

            int strId = TransactionUiHelper.getStatusRes(this.entry.state, isTaker);
            // A result of -1 means no label resource, leaving statusText empty so the view is
            // cleared.
            if(strId != -1) statusText = activity.getString(strId);

            /** the contract status is deficit **/
            if(this.entry.deficit)
            {
                // For a deficit contract a bracketed suffix is appended and coloured on its own.
                String str = " (" + activity.getString(R.string.we) + ")";
                String result = statusText.concat(str);

                // The span starts where the plain status ends, e.g. a 6-character status gives a
                // span from 6 to the end, covering the space, brackets and suffix only.
                int startIndex = statusText.length();
                int endIndex = result.length();
                SpannableString spannableStringBuilder = new SpannableString(result);
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(activity.getResources().getColor(R.color.gh));
                spannableStringBuilder.setSpan(foregroundColorSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                status.setText(spannableStringBuilder);
            }else
            {
                status.setText(statusText);
            }
        }

        // The avatar shows the appellee, while the record token serves as the tag that guards
        // against stale results.
        loadAvatar(IdUtils.formatHid(this.entry.appelleeHid), avatar, this.entry.token);
    }

    private void loadAvatar(final String peerHid, final ImageView v, final String symbol)
    {
        // Without a dispatcher nothing is loaded, and the avatar is not reset to the placeholder
        // either.
        if(dispatcher == null) return;

        // The placeholder goes in first so a recycled row never briefly shows the previous peer's
        // picture.
        avatar.setImageResource(R.drawable.av2);
        v.setTag(symbol);

        dispatcher.runOnWorker(new TaskCallback()
        {
            @Override
            public void doInBackground()
            {
                /** to check the container tag is alive **/
                String tag = (String) v.getTag();
                // If the row was rebound before the worker ran, the tag no longer matches and the
                // load is dropped.
                if(!TextUtils.equals(symbol, tag)) return;

                bitmapCache = UserDataManager.getContactManager();
                if(bitmapCache == null) return;

                // The cached thumbnail is tried before getRadiusThumb; if neither yields a bitmap,
                // the network path takes over.
                Bitmap bitmap = bitmapCache.getCachedRadiusThumb(peerHid);
                if(bitmap == null) bitmap = bitmapCache.getRadiusThumb(peerHid);

                final Bitmap finalBitmap = bitmap;
                if(bitmap == null)
                {
                    // download=true forces a fetch even when the peer is already in the loaded
                    // set.
                    loadAvatarFromNetwork(peerHid, avatar, symbol, true);
                    return;
                }

                dispatcher.runOnUi(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        /** to check the activity is alive **/
                        if (!ActivityState.isActivityAlive(activity)) return;

                        /** to check the container tag **/
                        String tag = (String) v.getTag();
                        // The tag is checked again on the UI thread because the row may have been
                        // rebound while the post was queued.
                        if (!TextUtils.equals(symbol, tag)) return;

                        if (finalBitmap != null)
                        {
                            avatar.setImageBitmap(finalBitmap);
                        } else
                        {
                            avatar.setImageResource(R.drawable.av2);
                        }
                    }
                });

                /** check contact manager **/
                boolean exist = bitmapCache.containsContact(peerHid);
                // After a local thumbnail is shown, a peer who is not a stored contact is
                // refreshed from the network, but only if no earlier fetch for that peer was
                // recorded (download=false).
                if(!exist)
                {
                    loadAvatarFromNetwork(peerHid, avatar, symbol, false);
                }
            }
        });
    }

    private void loadAvatarFromNetwork(final String peerHid, final ImageView v, final String symbol, final boolean download)
    {
        // Empty ids or a missing view do nothing.
        if(TextUtils.isEmpty(peerHid) || v == null) return;

        if(listener == null) return;

        /** to check the peer hid is loaded from the network **/
        final HashSet loaded = listener.getSelectedIds();
        final boolean known;
        // The set is shared by every row, so reads and writes lock on the set itself.
        synchronized (loaded) { known = loaded.contains(peerHid); }
        // The fetch runs when the peer is not yet recorded or when the caller forces it.
        if(!known || download)
        {
            /** load portrait from network **/
            v.setTag(symbol);

            // Without the worker pool no portrait is requested.
            if(taskRunner == null) return;
            taskRunner.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        String tag = (String) v.getTag();
                        if(!TextUtils.equals(symbol, tag)) return;

                        UserProfileManager am = UserDataManager.getAccountManager();
                        if(am == null) return;

                        LoginEntry loginEntry = am.getLoginEntry();
                        byte[] bytes = UserApi.getUserPortrait(loginEntry, peerHid);

                        if (bytes != null && bytes.length > 0) {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            if (bitmap != null) {
                                if (bitmapCache == null) {
                                    bitmapCache = UserDataManager.getContactManager();
                                }

                                if (bitmapCache != null) {
                                    // Storing the decoded portrait lets later binds find the peer
                                    // through the contact manager's thumbnail lookups.
                                    bitmapCache.saveFaceBitmap(peerHid, bitmap);
                                }
                            }

                            // The bitmap is cropped to a circle 45 dp across before display.
                            final Bitmap finalBitmap = ImageUtils.toCircle(bitmap, ScreenUtils.dpToPxFloat(45));

                            dispatcher.runOnUi(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    /** to check the activity is alive **/
                                    if (!ActivityState.isActivityAlive(activity)) return;

                                    String tag = (String) v.getTag();
                                    if (!TextUtils.equals(symbol, tag)) return;

                                    if (finalBitmap != null) {
                                        v.setImageBitmap(finalBitmap);

                                        /** to save the user id **/
                                        synchronized (loaded) { loaded.add(peerHid); }
                                    } else {
                                        v.setImageResource(R.drawable.av2);
                                    }
                                }
                            });


                        }
                    }catch (DeprecatedChatException e)
                    {
                        // On this exception the row keeps the placeholder, and a log line is
                        // written only when the debug flag is set.
                        if(DebugFlags.PRINT_YEE_WALLET_LOG) FileLogger.info("[YEE_WALLET] " + e.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v)
    {
        if(v == null) return;

        if(v == itemView)
        {
            // Taps need a record with an arbitrator id, since the branch below compares against
            // it.
            if(entry == null || TextUtils.isEmpty(entry.arbitratorHid)) return;

            dispatcher.runOnWorker(new TaskCallback()
            {
                @Override
                public void doInBackground()
                {
                    /** ensure valid AccountManager and LoginEntry **/
                    final UserProfileManager am = UserDataManager.getAccountManager();
                    if(am == null) return;
                    final LoginEntry loginEntry = am.getLoginEntry();
                    // Navigation needs a logged-in entry, whose hid picks the screen.
                    if(loginEntry == null || !loginEntry.isLoggedIn()) return;

                    dispatcher.runOnUi(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            /** to check the activity is alive **/
                            if(!ActivityState.isActivityAlive(activity)) return;

                            // The arbitrator gets the detail screen, carrying the record token and
                            // the row position.
                            if(entry.arbitratorHid.equals(loginEntry.hid))
                            {
                                Bundle args = new Bundle();
                                args.putString("extra_appeal_token", entry.token);
                                args.putInt("extra_from_history_position", ArbitrateContractHolder.this.position);
                                DalvenoContainerActivity.presentFragmentForResultWithAnim(activity, ArbitrateDetailFragment.class, args, 16, 1);
                            }else
                            {
                                String hid = loginEntry.hid;
                                Bundle arguments = new Bundle();
                                arguments.putInt("present_flags", 34);
                                arguments.putString("extra_token", entry.contractToken);

                                // The viewer's role is found by matching their hid against
                                // fromHid, then toHid, and the other party becomes the peer; if
                                // neither matches, no role or peer is added.
                                if(!TextUtils.isEmpty(hid) && hid.equals(entry.fromHid))
                                {
                                    arguments.putString("extra.party.type", "contract.first.party");
                                    arguments.putString("extra.peer.id", entry.toHid);
                                }else if(!TextUtils.isEmpty(hid) && hid.equals(entry.toHid))
                                {
                                    arguments.putString("extra.party.type", "contract.second.party");
                                    arguments.putString("extra.peer.id", entry.fromHid);
                                }

                                DalvenoContainerActivity.presentFragmentWithAnim(activity, ContractHandlerFragment.class, arguments, 1);
                            }
                        }
                    });
                }
            });

        }
    }
}
