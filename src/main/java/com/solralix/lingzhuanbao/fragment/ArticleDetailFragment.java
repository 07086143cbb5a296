/*
 * Shows one article in a WebView and lets the user open a share screen for it. The constructor
 * builds the page URL once from the bundle's article_domain and article_id plus the logged-in
 * user's uid. onCreateView puts article_title in the header and loads that URL. The share button
 * forwards the whole bundle, plus the built URL as article_url, to ArticleShareActivity. The back
 * button finishes the host activity.
 */
package com.solralix.lingzhuanbao.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solralix.lingzhuanbao.ArticleShareActivity;
import com.solralix.lingzhuanbao.MoneyTreeApplication;
import com.solralix.lingzhuanbao.R;
import com.solralix.util.Utils;
import com.solralix.util.androidquery.AQuery;

/**
 * One article page (domain + article id + uid) with a share button.
 */
@SuppressLint("ValidFragment")
public class ArticleDetailFragment extends Fragment {

	/**
	 * Kept in a field rather than in fragment arguments, so only this constructor supplies it.
	 */
	private Bundle bundle;
	private String url;

	public ArticleDetailFragment(Bundle bundle) {
		this.bundle = bundle;
		// Example: domain "d", id 42 and uid "7" give "d?id=42&uid=7". MoneyTreeApplication.user
		// must already be set when the fragment is constructed.
		url = bundle.getString("article_domain") + "?id=" + bundle.getLong("article_id") + "&uid=" + MoneyTreeApplication.user.getUid();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_article_detail, container, false);
		AQuery aQuery = new AQuery(view);
		aQuery.id(R.id.title).text(bundle.getString("article_title"));
		aQuery.id(R.id.back).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		aQuery.id(R.id.action_view).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bundle holds article_id, article_title, article_cover, weixin, qqzone and help.
				Intent intent = new Intent(getActivity(), ArticleShareActivity.class);
				intent.putExtras(bundle);
				intent.putExtra("article_url", url);
				startActivity(intent);
			}
		});
		WebView webView = (WebView) aQuery.id(R.id.article_web).getView();
		Utils.initWebView(webView, getActivity());
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		return view;
	}
}
