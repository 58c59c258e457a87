package ai.evroza.videochat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebRecommendFragment extends BaseWebFragment implements View.OnClickListener {

	@Override
	protected void onViewReady(LayoutInflater inflater, ViewGroup container, final WebView webView) {

	}

	@Override
	protected void appendUserAgent(WebSettings settings) {
		settings.setUserAgentString(settings.getUserAgentString() + " evbenex");
	}

	@Override
	public void onClick(View v) {
		finishHost();
	}

	@Override
	protected String getStartUrl() {
		return "webRecommend";
	}

}
