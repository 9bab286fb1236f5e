package obrano.vertbaudetde.start;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import obrano.vertbaudetde.utils.UiUtils;

/**
 * Home screen of StartActivity: a web view on the config link homeLink. Its client keeps every
 * navigation inside the view, so the back key can go back through its history.
 */
public class HomeViewFragment extends Fragment {

	public WebView mWebView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new view is built on each onCreateView, so the page loads again whenever the
		// fragment's view is recreated.
		mWebView = new WebView(getActivity());
		// A plain WebViewClient keeps every link loading in this view instead of handing it to
		// another app, so the back key can walk the view's own history.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl(UiUtils.getLinkFromConfig(getActivity(), "homeLink"));
		return mWebView;
	}
}
