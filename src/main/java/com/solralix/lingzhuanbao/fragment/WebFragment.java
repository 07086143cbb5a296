/*
 * Shows one web page in a ProgressWebView under a title bar, taking the page address and title
 * from the Bundle given to the constructor. onCreateView inflates the layout, and initView wires
 * the title, back button and progress bar before initWebView applies settings, starts loadUrl and
 * attaches the page, JavaScript-alert, download and key handlers. Page start and finish events
 * toggle the shared progress bar, links stay inside the same WebView, and the hardware back key
 * walks the page history before leaving. onDestroyView destroys the WebView, so nothing may load
 * after it.
 */
package com.solralix.lingzhuanbao.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.solralix.lingzhuanbao.MoneyTreeApplication;
import com.solralix.lingzhuanbao.R;
import com.solralix.lingzhuanbao.view.ProgressWebView;
import com.solralix.util.NetUtil;
import com.solralix.util.Utils;
import com.solralix.util.androidquery.AQuery;

@SuppressLint("ValidFragment")
public class WebFragment extends Fragment {

	/**
	 * Root view inflated in onCreateView; initView finds every child widget through it.
	 */
	private View view;
	private ProgressBar progress;
	private ProgressWebView webView;
	public static String TITLE = "title", GOTOURL = "goToUrl";
	private String title;
	/**
	 * Kept as a builder so loadUrl can add the scheme in place; once prefixed, later calls see the
	 * http start and add nothing. It stays null with the no-argument constructor, and loadUrl then
	 * loads nothing.
	 */
	private StringBuilder goToUrl;

	public WebFragment() {
	}

	/**
	 * A given bundle must carry a GOTOURL string, since the StringBuilder constructor rejects
	 * null; a null bundle leaves both url and title null.
	 */
	public WebFragment(Bundle bundle) {
		if(bundle != null){
			goToUrl = new StringBuilder(bundle.getString(GOTOURL));
			title = bundle.getString(TITLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private WebViewClient webclient = new WebViewClient() {

		// Loading the url here and returning true keeps every link inside this WebView instead of
		// handing it to another app.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progress.setVisibility(View.GONE);
		}
	};

	private WebChromeClient chromeClient = new WebChromeClient() {
		// Shows the page's alert in a non-cancelable dialog, so the JsResult is always settled by
		// one of the two buttons; returning true tells the WebView the alert is handled and
		// suppresses its default dialog.
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(view.getTitle());
			builder.setMessage(message);

			builder.setPositiveButton(MoneyTreeApplication.app.getString(R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});

			builder.setNegativeButton(MoneyTreeApplication.app.getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			});
			builder.setCancelable(false);
			builder.create().show();
			return true;
		}
	};

	/**
	 * Downloads are not saved here; the link is handed through ACTION_VIEW to whatever activity
	 * can view it.
	 */
	private DownloadListener downloadListener = new DownloadListener() {

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
				long contentLength) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		}
	};

	private View.OnKeyListener keyListener = new View.OnKeyListener() {

		// Consumes only the key-down of back while the WebView has history, so the key-up and a
		// back press on the first page fall through to the activity.
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean back = false;
			if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
				webView.goBack();
				back = true;
			}
			return back;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_web, null);
		initView();
		return view;
	}

	private void initView() {
		AQuery aQuery = new AQuery(view);
		webView = (ProgressWebView) view.findViewById(R.id.web);
		aQuery.id(R.id.title).text(title);
		progress = aQuery.id(R.id.progress).getProgressBar();
		// Must follow the findViewById above, because initWebView configures and loads into
		// webView.
		initWebView();
		aQuery.id(R.id.back).visibility(View.VISIBLE).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes this screen by popping the fragment back stack when it has entries,
				// otherwise by finishing the hosting activity.
				FragmentManager fManager = getActivity().getSupportFragmentManager();
				if(fManager.getBackStackEntryCount()>0){
					fManager.popBackStack();
				}else{
					getActivity().finish();
				}
			}
		});
		aQuery.id(R.id.title_line).getView().setVisibility(View.VISIBLE);
	}

	private void initWebView() {
		Utils.initWebView(webView, getActivity());

		loadUrl();
		webView.setWebViewClient(webclient);
		webView.setWebChromeClient(chromeClient);
		webView.setDownloadListener(downloadListener);
		webView.setOnKeyListener(keyListener);
	}

	public void loadUrl() {
		if(NetUtil.getInstance(getActivity().getApplicationContext()).checkNetwork()){
			if(goToUrl!=null && goToUrl.length() > 0){
				if(!goToUrl.toString().startsWith("http")){
					goToUrl.insert(0, "http://");
				}
				webView.loadUrl(goToUrl.toString());
			}
		}else{
			Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.resources.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The WebView is stopped and destroyed together with the fragment's view, so loadUrl and
		// the listeners must not run against it afterwards.
		webView.stopLoading();
		webView.destroy();
	}

}
