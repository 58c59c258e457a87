/*
 * Row of the red packet detail list showing one slice: its amount with coin, its time, a best-luck
 * badge, and the name and avatar for the slice's hid. bind fills the fixed fields and tags the
 * avatar with the formatted hid. loadAvatar then resolves the picture and name in stages: a
 * background check against the logged-in user, a UI pass using cached contact data, and, only when
 * that pass is incomplete, a further background fetch posted back to the main thread. Each stage
 * compares the avatar tag with its hid, so a recycled row keeps the user it now shows.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;

import java.text.SimpleDateFormat;

public class RecentChatHolder {
    protected final Activity activity;
    protected final RedPacketDetailFragment host;
    protected RedPacketDetailAdapter callback;

    public View itemView;
    public ViewGroup parent;
    protected LayoutInflater inflater;
    protected WalletManager repository;

    private ImageView avatarView;
    private TextView nameView;
    private TextView timeView;
    private TextView detailView;
    private TextView badgeView;

    /**
     * Set by bind and read by the loadAvatar callbacks when they run, not when they are queued.
     */
    private TransferItem item;

    public RecentChatHolder(Activity activity,
                            RedPacketDetailFragment host,
                            RedPacketDetailAdapter callback,
                            ViewGroup parent,
                            int position,
                            WalletManager repository,
                            LayoutInflater inflater,
                            int layoutResId) {
        this.activity = activity;
        this.callback = callback;
        this.host = host;
        this.parent = parent;
        this.inflater = inflater;
        this.repository = repository;
        itemView = this.inflater.inflate(layoutResId, this.parent, false);

        avatarView = (ImageView) itemView.findViewById(R.id.xl);
        badgeView = (TextView) itemView.findViewById(R.id.a8j);
        nameView = (TextView) itemView.findViewById(R.id.aag);
        timeView = (TextView) itemView.findViewById(R.id.amk);
        detailView = (TextView) itemView.findViewById(R.id.c6);
    }

    public void bind(TransferItem item, int position) {
        if(item == null) {
            return;
        }

        this.item = item;
        // The badge needs both the slice's bestLuck flag and the adapter's showBadge switch.
        badgeView.setVisibility(this.item.info.bestLuck && callback.showBadge ? View.VISIBLE : View.GONE);
        Integer ethDecimals = repository.getCoinPrecision(this.item.info.currency);
        // Without a known precision only a space and the currency are shown; otherwise the amount
        // is scaled by the coin's decimals before the currency is appended.
        String amount = (ethDecimals == null ? " " + this.item.info.currency : DecimalUtils.formatScaled(this.item.info.amount, ethDecimals) + " " + this.item.info.currency);
        detailView.setText(amount);
        // The pattern gives hour and minute first, then day, month and a four-digit year.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd/MM/yyyy");
        String dateString = sdf.format(this.item.info.time);
        timeView.setText(dateString);

        // The tag must hold exactly the string that loadAvatar compares against, so both use
        // formatHid on the same hid.
        avatarView.setTag(PhoneNumberHelper.formatHid(this.item.info.hid));
        // Resets to the placeholder and a blank name so a reused row never shows the previous user
        // while loading.
        avatarView.setImageResource(R.drawable.av2);
        nameView.setText("");

        loadAvatar();
    }

    private void loadAvatar() {
        host.taskRunner.execute(new TaskCallback() {
            @Override
            public void doInBackground() {
                ContactManager contactManager = UserDataManager.getContactManager();
                final LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                // With no login entry the load stops, and the placeholder and blank name set by
                // bind stay.
                if (loginEntry == null) {
                    return;
                }
                final String formattedHid = PhoneNumberHelper.formatHid(item.info.hid);
                // isSelf chooses the account's own face thumbnail instead of the contact thumbnail
                // in both later stages.
                final boolean isSelf = loginEntry.hid.equals(formattedHid);
                host.taskRunner.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been rebound to another user meanwhile.
                        String tag = (String) avatarView.getTag();
                        // A null tag passes the check; only a different hid aborts.
                        if (tag != null && !tag.equals(formattedHid)) {
                            return;
                        }
                        Bitmap cached;
                        // This UI pass uses only getContactDirect and the cached thumbnail
                        // getters; getContact, getUserFaceThumb and getRadiusThumb run in the
                        // later background stage.
                        ContactEntry remoteHidEntry = contactManager.getContactDirect(formattedHid);

                        if (isSelf) {
                            cached = UserDataManager.getAccountManager().getCachedFaceThumb();
                            if (cached != null) {
                                avatarView.setImageBitmap(cached);
                            } else {
                                avatarView.setImageResource(R.drawable.av2);
                            }
                        } else {
                            cached = contactManager.getCachedRadiusThumb(formattedHid);
                            if (cached != null) {
                                avatarView.setImageBitmap(cached);
                            } else {
                                avatarView.setImageResource(R.drawable.av2);
                            }
                        }

                        if (remoteHidEntry != null) {
                            String maskedDisplayName = remoteHidEntry.getMaskedDisplayName();
                            nameView.setText(maskedDisplayName);
                        }

                        // A contact entry together with a cached picture means the row is
                        // complete. If either is missing, the background fetch runs and redraws
                        // both.
                        if (remoteHidEntry != null && cached != null) {
                            return;
                        }

                        // run the rest in background.
                        ThreadDispatcher.execute(new Runnable() {
                            @Override
                            public void run() {
                                String tag = (String) avatarView.getTag();
                                if (tag != null && !tag.equals(formattedHid)) {
                                    return;
                                }
                                ContactEntry remoteHidEntry = contactManager.getContact(formattedHid);
                                // If getContact returns null nothing more is drawn, so the row
                                // keeps what the UI pass set.
                                if (null != remoteHidEntry) {
                                    final String maskedDisplayName = remoteHidEntry.getMaskedDisplayName();
                                    final Bitmap bitmap;
                                    if (isSelf) {
                                        bitmap = UserDataManager.getAccountManager().getUserFaceThumb();
                                    } else {
                                        bitmap = contactManager.getRadiusThumb(formattedHid);
                                    }
                                    ThreadDispatcher.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Checked again because the row may have been rebound
                                            // while the fetch ran.
                                            String tag = (String) avatarView.getTag();
                                            if (tag != null && !tag.equals(formattedHid)) {
                                                return;
                                            }
                                            if (bitmap != null) {
                                                avatarView.setImageBitmap(bitmap);
                                            } else {
                                                avatarView.setImageResource(R.drawable.av2);
                                            }
                                            nameView.setText(maskedDisplayName);
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        });
    }
}
