/*
 * Shows a contact card for a NameCardEntry taken from the fragment arguments and lets the user
 * pass its details to the system contacts app. onCreateView inflates the layout, reads the entry
 * and calls bindEntry, which starts loadAvatar and fills the name and phone views. The avatar is
 * decoded and cropped off the main thread, and it is set only if the host activity is still alive.
 * A tap on the add button opens a two-item menu, and each choice builds a different contacts
 * intent from the entry's fields.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Contacts;
import android.support.design.widget.AppBarLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.NameCardEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;
import java.util.List;

public class NameCardFragment extends BaseContainerFragment implements View.OnClickListener {
    /**
     * Argument key under which callers put the Serializable NameCardEntry. With no arguments,
     * entry stays null and the name and phone views keep whatever the layout gives them.
     */
    public static String EXTRA_NAME_CARD_ENTRY = "extra.name.card.entry";
    private TextView nameView;
    private ImageView avatarView;
    private TextView phoneView;
    private Button addButton;
    private LinearLayout rootLayout;
    private NameCardEntry entry;
    /**
     * The menu now on screen, kept so that a repeat tap can dismiss it before a new one is built.
     */
    private ListDialog menuDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (LinearLayout) inflater.inflate(R.layout.f5, container, false);
        avatarView = (ImageView) rootLayout.findViewById(R.id.qx);
        nameView = (TextView) rootLayout.findViewById(R.id.r5);
        phoneView = (TextView) rootLayout.findViewById(R.id.r6);
        addButton = (Button) rootLayout.findViewById(R.id.bi);
        addButton.setOnClickListener(this);
        Bundle args = getArguments();
        if (args != null) {
            entry = (NameCardEntry) args.getSerializable(EXTRA_NAME_CARD_ENTRY);
        }
        bindEntry();
        return rootLayout;
    }

    private void loadAvatar() {
        // The target size is read on the calling thread and captured for the worker: full screen
        // width by the height of a dimension resource.
        final int width = ScreenUtils.getScreenWidth();
        final int height = AppContext.getContext().getResources().getDimensionPixelOffset(R.dimen.km);
        ThreadDispatcher.execute(new Runnable() {
            public void run() {
                // The decode and the crop run through ThreadDispatcher.execute, so they stay off
                // the UI thread. A null decode skips the update.
                Bitmap bitmap = BitmapFactory.decodeResource(AppContext.getContext().getResources(), R.drawable.ama);
                if (bitmap != null) {
                    final Bitmap croppedBitmap = ImageUtils.cropCenter(bitmap, true, width, height);
                    ThreadDispatcher.postToMain(new Runnable() {
                        public void run() {
                            // The view is touched only on the main thread, and only while the
                            // activity exists and is not finishing, because the decode may end
                            // after the page is gone.
                            Activity activity = NameCardFragment.this.getActivity();
                            if (activity != null && !activity.isFinishing()) {
                                NameCardFragment.this.avatarView.setImageBitmap(croppedBitmap);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity containerActivity, AppBarLayout appBarLayout, YCTitleBar bar) {
        bar.setTitle(R.string.b64);
        bar.setNavigationIcon(R.drawable.ah1);
        // Back navigation in the title bar goes to presentDefault.
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NameCardFragment.this.presentDefault();
            }
        });
        setStatusBarColor(containerActivity.getResources().getColor(R.color.gx));
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    private void bindEntry() {
        loadAvatar();
        // A null or empty field is shown as an empty string, so setText never receives null. A
        // null entry leaves both views as inflated.
        if (this.entry != null) {
            String name;
            String phoneNumber;
            if (TextUtils.isEmpty(this.entry.contactName)) {
                name = "";
            } else {
                name = this.entry.contactName;
            }
            if (TextUtils.isEmpty(this.entry.phoneNumber)) {
                phoneNumber = "";
            } else {
                phoneNumber = this.entry.phoneNumber;
            }
            this.nameView.setText(name);
            this.phoneView.setText(phoneNumber);
        }
    }

    @Override
    public void onClick(View v) {
        // The menu opens only for the add button and only when there is a phone number, so the
        // menu listener can read entry without a null check.
        if (v == this.addButton && this.entry != null && !TextUtils.isEmpty(this.entry.phoneNumber)) {
            showAddMenu();
        }
    }

    private void showAddMenu() {
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // Any earlier menu is dismissed first, so repeated taps leave at most one menu on
            // screen.
            DialogUtil.dismissDialog(this.menuDialog);
            ListDialog dialog = new ListDialog(getContext());
            List<String> items = new ArrayList();
            items.add(getContext().getString(R.string.ay2));
            items.add(getContext().getString(R.string.ay7));
            dialog.setItems(items);
            dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent addContactIntent;
                    // Position 0 opens the contacts insert screen with the phone and name extras.
                    // Position 1 opens insert-or-edit for a person item with only the phone extra.
                    // Any other position does nothing.
                    switch (position) {
                        case 0:
                            addContactIntent = new Intent("android.intent.action.INSERT", Contacts.People.CONTENT_URI);
                            if (!TextUtils.isEmpty(NameCardFragment.this.entry.phoneNumber)) {
                                addContactIntent.putExtra("phone", NameCardFragment.this.entry.phoneNumber);
                            }
                            if (!TextUtils.isEmpty(NameCardFragment.this.entry.contactName)) {
                                addContactIntent.putExtra("name", NameCardFragment.this.entry.contactName);
                            }
                            activity.startActivity(addContactIntent);
                            return;
                        case 1:
                            addContactIntent = new Intent("android.intent.action.INSERT_OR_EDIT");
                            addContactIntent.setType("vnd.android.cursor.item/person");
                            if (!TextUtils.isEmpty(NameCardFragment.this.entry.phoneNumber)) {
                                addContactIntent.putExtra("phone", NameCardFragment.this.entry.phoneNumber);
                            }
                            activity.startActivity(addContactIntent);
                            return;
                        default:
                            return;
                    }
                }
            });
            this.menuDialog = dialog;
            this.menuDialog.show();
        }
    }
}
