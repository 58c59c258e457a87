/*
 * Shows a link card built from a message's textAbstract: title, optional subtitle, image,
 * description and action label. The card is stretched to the parent's width, and the image is
 * sized from the screen width. The bound message is stored as the root view's tag, and both
 * handlers read it back from the clicked view. A tap logs analytics and then routes the link in
 * the app or opens it in WebViewActivity. A long press offers delete, or forward and delete with
 * share arguments.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.library.entry.RichUrlEntry;
import com.dalveno.library.entry.TextAbstractEntry;
import com.dalveno.webview.WebViewActivity;

import java.util.HashMap;
import java.util.Map;

public class RichUrlCell extends ImageLoadCell
		implements View.OnClickListener, View.OnLongClickListener{

	ViewGroup rootView;

	TextView titleView;

	TextView subtitleView;

	ImageView imageView;

	TextView bodyView;

	TextView actionView;

	Context context;

	public RichUrlCell(Context context, LayoutInflater inflater, long time) {
		super(context, inflater, 14, time);

		this.context = context;

		rootView = (ViewGroup) inflater.inflate(R.layout.ht, null);
		titleView = (TextView) rootView.findViewById(R.id.amr);
		subtitleView = (TextView) rootView.findViewById(R.id.ak6);
		imageView = (ImageView) rootView.findViewById(R.id.a2c);
		bodyView = (TextView) rootView.findViewById(R.id.ug);
		actionView = (TextView) rootView.findViewById(R.id.k5);
		setContentView(rootView);
		rootView.setOnClickListener(this);
		rootView.setOnLongClickListener(this);
	}

	@Override
	protected void setContentView(View contentView) {
		super.setContentView(contentView);

		// bubble is full-parent-width
		ViewGroup.LayoutParams ccl = contentView.getLayoutParams();
		ccl.width = LayoutParams.MATCH_PARENT;
		contentView.setLayoutParams(ccl);

		ViewGroup.LayoutParams bll = bubbleLayout.getLayoutParams();
		if (bll instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams bl = (FrameLayout.LayoutParams) bll;
			bl.width = LayoutParams.MATCH_PARENT;
			int padding = DisplayUtils.dpToPx(8);
			bl.setMargins(padding, 0, padding, 0);
			bubbleLayout.setLayoutParams(bl);
		}

		// Sizing the image here sets contentWidth and contentHeight during construction, before
		// any bindData passes them to loadImage.
		updateNameIcon();
	}

	int contentWidth;
	int contentHeight;

	void updateNameIcon() {
		// Width is the screen width minus 16 dp, matching the two 8 dp bubble margins, and height
		// is that width times 0.52666664. For example, 1000 px of width gives 526.67, which the
		// int cast truncates to 526 px.
		contentWidth = DisplayUtils.getScreenWidth() - DisplayUtils.dpToPx(16);
		contentHeight = (int) (contentWidth * 0.52666664f);
		ViewGroup.LayoutParams lpd = imageView.getLayoutParams();
		lpd.width = contentWidth;
		lpd.height = contentHeight;
		imageView.setLayoutParams(lpd);
	}

	@Override
	public boolean bindData(ConversationAdapter callHelper, MessageEntry msgEntry,
							int action, ContactManager contactStore, MessageStore accountListener,
							CircularDeque<MessageEntry> adapter, ContactEntry contactEntry,
							Bitmap avatar, long time) {
		// Messages without a text abstract are refused before the tag is set, so the root view
		// keeps the previous message as its tag.
		if (msgEntry == null || msgEntry.textAbstract == null) {
			return false;
		}

		rootView.setTag(msgEntry);

		TextAbstractEntry textAbstract = msgEntry.textAbstract;
		setCellMode(null);
		bindCell(callHelper, msgEntry, action, contactStore, adapter, contactEntry, avatar);

		titleView.setText(textAbstract.title);
		// An empty or null subtitle hides its view; the else branch shows it again when a recycled
		// cell gets a subtitle.
		if (TextUtils.isEmpty(textAbstract.subtitle)) {
			subtitleView.setVisibility(View.GONE);
		} else {
			subtitleView.setVisibility(View.VISIBLE);
			subtitleView.setText(textAbstract.subtitle);
		}
		loadImage(accountListener, msgEntry, imageView, textAbstract.img,
				true, contentWidth, contentHeight, R.drawable.adw);
		bodyView.setText(textAbstract.desc);
		// An empty button label falls back to a default string resource.
		if (TextUtils.isEmpty(textAbstract.button)) {
			actionView.setText(R.string.azd);
		} else {
			actionView.setText(textAbstract.button);
		}

		// Messages from the config account also log a show event that carries the message's
		// metaJson.
		if (msgEntry.senderId == ContactKindCheckAlt.getConfigAccountId()) {
			Logger.info("gConfig: Statistic: " + msgEntry.metaJson);
			Analytics.logAlternateEventWithParam(AppContext.getContext(), "gConfig", "show", msgEntry.metaJson);
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		if (!LoginGuard.checkCredential()) {
			return;
		}

		final Object tag = v == null ? null : v.getTag();
		if (!(tag instanceof MessageEntry)) {
			return;
		}
		final MessageEntry msgEntry = (MessageEntry) tag;

		// Subscription analytics are logged before the url check, so they are sent even for a card
		// whose url is empty.
		if (IdUtils.isNumber809Strict(msgEntry.senderId)) {
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("subscription_entry", IdUtils.hidToInternationalNumber(msgEntry.senderId));//公众号
			param.put("message_entry", msgEntry.uuid);//消息
			param.put("type_subscription", String.valueOf(msgEntry.mimeType));//消息类型
			param.put("pos_subscription", String.valueOf(0));//卡片位置
			param.put("message_entry_url", msgEntry.textAbstract.url);//链接地址
			param.put("message_entry_click", msgEntry.uuid);//点击消息uuid
			Analytics.logAlternateEventWithMap(AppContext.getContext(), "subscriptionEvent", param);
		}

		if (msgEntry.textAbstract == null || TextUtils.isEmpty(msgEntry.textAbstract.url)) {
			return;
		}

		DeepLinkRouter router = DeepLinkRouter.parse(msgEntry.textAbstract.url);
		if (router != null) {
			router.dispatch(activity);
			if (msgEntry.senderId == ContactKindCheckAlt.getConfigAccountId()) {
				Analytics.logAlternateEventWithParam(AppContext.getContext(), "gConfig", "click", msgEntry.metaJson);
			}
		} else {
			if (msgEntry.textAbstract.url.startsWith("evbenex://ui/")) {
				ToastUtil.showSnackbar(contentView, R.string.ayu,
						0);
			} else {
				Bundle arg = new Bundle();
				arg.putString("web_url", msgEntry.textAbstract.url);
				arg.putBoolean("web_enable_title", true);
				WebViewActivity.launch(context, WebViewActivity.class, CommonWebFragment.class, msgEntry.textAbstract.title, arg);
			}
		}

		// Every tap that gets past the url check ends here, passing the url's hash from
		// Md5Util.sha1Utf8.
		sendPendingWith(Md5Util.sha1Utf8(msgEntry.textAbstract.url));
	}

	@Override
	public boolean onLongClick(View v) {
		if (!LoginGuard.checkCredential()) {
			return false;
		}

		final Object tag = v == null ? null : v.getTag();
		if (!(tag instanceof MessageEntry)) {
			return false;
		}
		final MessageEntry msgEntry = (MessageEntry) tag;

		// Messages with notifyFlag set get delete only. Others get forward and delete, with share
		// arguments only when the abstract exists and null arguments otherwise.
		if (msgEntry.notifyFlag) {
			showActionMenu(getContext(), msgEntry,
					new BaseMessageCell.MessageAction[]{BaseMessageCell.MessageAction.DELETE});
		} else {
			TextAbstractEntry textAbstract = msgEntry.textAbstract;
			Bundle args = null;
			if (textAbstract != null) {
				args = new Bundle();
				args.putString("share-target-mime-type",
						"text/richurl-x");
				RichUrlEntry richUrl = new RichUrlEntry();
				richUrl.text = textAbstract.title;
				richUrl.desc = textAbstract.desc;
				// The card image is shared as the banner, and the share entry's own img is left
				// empty.
				richUrl.banner = textAbstract.img;
				richUrl.img = "";
				richUrl.url = textAbstract.url;
				args.putString("share-target-entry-date", RichUrlEntry.toJsonArray(richUrl).toString());

				args.putString("share-target-mime-url", richUrl.url);
				args.putString("share-target-mime-msg", richUrl.msg);
				args.putString("share-target-mime-position", String.valueOf(0));
			}
			showActionMenuWith(getContext(), msgEntry, args,
					BaseMessageCell.MessageAction.FORWARD, BaseMessageCell.MessageAction.DELETE);
		}

		return true;
	}
}
