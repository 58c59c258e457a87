package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.HashMap;

public class SharePopupController implements View.OnClickListener, View.OnKeyListener, View.OnTouchListener {

	private Activity hostActivity;
	private View anchorView;

	private PopupWindow sharePopup;
	private PopupWindow dimPopup;

	private GridLayout buttonGrid;

	private View overlayView;
	private View sheetView;
	String shareTitle;
	String shareSubject;
	String shareImageUrl;
	String shareUrl;
	String whatsappText;

	private LinearLayout whatsappButton;
	private LinearLayout evbeNexButton;
	private LinearLayout copyLinkButton;
	private LinearLayout otherShareButton;

	private BaseWebFragment hostFragment;

	private long lastShowTime = -1;

	private boolean fromInterview = false;

	public SharePopupController(Activity hostActivity, BaseWebFragment fragment, View view){
		this.hostActivity = hostActivity;
		this.anchorView = view;
		this.hostFragment = fragment;
	}

	public void setShareData(String title, String subTitle, String imageUrl, String shareUrl, String whatsappText, boolean interview){
		this.shareTitle = title;
		this.shareSubject = subTitle;
		this.shareImageUrl = imageUrl;
		this.shareUrl = shareUrl;
		this.whatsappText = whatsappText;
		this.fromInterview = interview;

		if(isInterviewShare()){
			HashMap<String, String> params = new HashMap<>();
			Uri uri = Uri.parse(this.shareUrl);

			String userIdStr = uri.getQueryParameter("vuid");

			params.put("btn_call", userIdStr);
			params.put("click", "number");

			WalletReporter.reportMap(params,"OTC_invite");
		}
	}

	@SuppressLint("InflateParams")
	private void createPopupWindows()
	{
		Context context = AppContext.get();
		LayoutInflater inflater = LayoutInflater.from(context);

		View view = inflater.inflate( R.layout.kt, null );

		buttonGrid = (GridLayout) view.findViewById(R.id.a0g);
		overlayView = view.findViewById(R.id.aif);
		sheetView = view.findViewById(R.id.aic);

		overlayView.setOnTouchListener(this);

		whatsappButton = (LinearLayout) buttonGrid.findViewById(R.id.aig);
		evbeNexButton = (LinearLayout) buttonGrid.findViewById(R.id.aih);
		copyLinkButton = (LinearLayout) buttonGrid.findViewById(R.id.aid);
		otherShareButton = (LinearLayout) buttonGrid.findViewById(R.id.aie);

		whatsappButton.setOnClickListener(this);
		evbeNexButton.setOnClickListener(this);
		copyLinkButton.setOnClickListener(this);
		otherShareButton.setOnClickListener(this);

		removeWhatsappIfMissing();

		Resources resources = context.getResources();

		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(this);

		PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popup.setTouchable(true);
		popup.setOutsideTouchable(true);
		popup.setFocusable(true);
		popup.setBackgroundDrawable(new BitmapDrawable(resources));

		popup.setAnimationStyle(R.style.ft);

		View contentView = popup.getContentView();
		contentView.setOnKeyListener(this);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener(){
			@Override
			public void onDismiss(){
				dismiss();
				try {
					if (dimPopup != null && dimPopup.isShowing()) {
						dimPopup.dismiss();
					}
				} catch (Exception ignored) {
				}
			}
		});

		sharePopup = popup;

		// Semi-transparent backdrop shown behind the share sheet
		View view2 = new View(context);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		view2.setFocusable(false);
		view2.setFocusableInTouchMode(false);
		view2.setLayoutParams(layoutParams);
		view2.setBackgroundColor(Color.parseColor("#80000000"));

		PopupWindow popup2 = new PopupWindow(view2, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popup2.setTouchable(false);
		popup2.setOutsideTouchable(false);
		popup2.setBackgroundDrawable(new BitmapDrawable(resources));
		popup2.setAnimationStyle(R.style.fs);

		dimPopup = popup2;
	}

	public void removeWhatsappIfMissing()
	{
		if(!PackageHelper.isPackageInstalled(hostActivity, "com.whatsapp")) {
			buttonGrid.removeView(whatsappButton);
		}
	}

	public boolean show(){
		// Ignore calls arriving within 300 ms of the last show
		long curTime = SystemClock.elapsedRealtime();
		if((curTime - lastShowTime) > 300){
			lastShowTime = curTime;
		}else{
			return false;
		}

		if (sharePopup == null) {
			createPopupWindows();
		}

		overlayView.setBackgroundColor(Color.TRANSPARENT);

		dimPopup.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
		sharePopup.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
		sharePopup.setFocusable(true);

		return true;
	}

	public boolean dismiss(){
		long curTime = SystemClock.elapsedRealtime();
		if((curTime - lastShowTime) <= 300){
			return false;
		}

		if (sharePopup == null) {
			return false;
		}

		if (!sharePopup.isShowing()) {
			return false;
		}

		try {
			sharePopup.dismiss();
			dimPopup.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}

		if (event.getAction() != KeyEvent.ACTION_UP) {
			return false;
		}

		if (sharePopup == null || !sharePopup.isShowing()) {
			return false;
		}

		dismiss();
		return true;
	}

	private boolean isInterviewShare(){

		if(this.shareUrl != null && this.shareUrl.contains("wactivity/share201808/interview")){
			return true;
		}
		return false;
	}

	private HashMap<String, String> buildTrackParams(String shareType){
		return buildTrackParams("share", shareType);
	}

	private HashMap<String, String> buildTrackParams(String paramName,String shareType){
		HashMap<String, String> params = new HashMap<>();

		Uri uri = Uri.parse(this.shareUrl);

		String userIdStr = uri.getQueryParameter("vuid");

		params.put("btn_invite", userIdStr);
		params.put(paramName, shareType);

		return params;
	}

	@Override
	public void onClick(View v) {
		if (sharePopup == null || !dismiss()) {
			return;
		}

		switch (v.getId()) {

			case R.id.aig:
			{
				WhatsAppShare share = new WhatsAppShare(hostActivity, hostActivity.findViewById(android.R.id.content));
				share.setText(whatsappText, null);
				share.share();

				if (!TextUtils.isEmpty(hostFragment.bannerId))
				{
					ReportHelper.reportEvent(AppContext.get(), 2, "bannersEvbeNexTab", "bannerWebShare", hostFragment.bannerId, null, null, null);
				}

				if(isInterviewShare()){
					WalletReporter.reportMap(buildTrackParams("whatsapp"),"OTC_invite");
				}
			}
				break;

			case R.id.aih:
			{
				hostFragment.shareRichUrl(shareTitle, shareSubject, shareImageUrl, shareUrl, (OnValueChangedListener) null, fromInterview);

				if (!TextUtils.isEmpty(hostFragment.bannerId))
				{
					ReportHelper.reportEvent(AppContext.get(), 2, "bannersEvbeNexTab", "bannerWebShare", hostFragment.bannerId, null, null, null);
				}

				if(isInterviewShare()){
					WalletReporter.reportMap(buildTrackParams("evbenex"),"OTC_invite");
				}
			}
				break;

			case R.id.aid: {
				ClipboardHelper.setClipboardText(hostActivity, shareUrl);

				if (!TextUtils.isEmpty(hostFragment.bannerId))
				{
					ReportHelper.reportEvent(AppContext.get(), 2, "bannersEvbeNexTab", "bannerWebShare", hostFragment.bannerId, null, null, null);
				}

				if(isInterviewShare()){
					WalletReporter.reportMap(buildTrackParams("copylink"),"OTC_invite");
				}
			}
				break;

			case R.id.aie: {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, shareTitle + shareUrl);
				intent.setType("text/plain");

				Context context = AppContext.get();
				hostActivity.startActivity(Intent.createChooser(intent, context.getString(R.string.avk)));

				if (!TextUtils.isEmpty(hostFragment.bannerId))
				{
					ReportHelper.reportEvent(AppContext.get(), 2, "bannersEvbeNexTab", "bannerWebShare", hostFragment.bannerId, null, null, null);
				}

				if(isInterviewShare()){
					WalletReporter.reportMap(buildTrackParams("other"),"OTC_invite");
				}
			}
				break;

			default:
				break;
		}
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		int id = v.getId();
		if (id != R.id.aif) {
			return false;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			return true;
		}

		if (event.getAction() != MotionEvent.ACTION_UP) {
			return false;
		}

		int popHeight = overlayView.getHeight();
		int sheetHeight = sheetView.getHeight();

		float y = event.getY();

		// A tap above the sheet closes the popup
		if (y <= (popHeight - sheetHeight)) {
			dismiss();
		}

		return true;
	}

}
