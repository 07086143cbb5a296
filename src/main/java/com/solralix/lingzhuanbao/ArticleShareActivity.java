/*
 * Shows a bottom share panel for one article, whose id, title, link, cover image, platform keys
 * and help link arrive as intent extras. onCreate reads the extras, slides and fades the panel in,
 * registers the QQ/QZone and WeChat handlers with the share service, and hides a pair of buttons
 * when its key extra is empty, then wires the buttons. A platform button fills a content object
 * for that platform, hands it to mController and starts a direct share. A successful result
 * reports the share to the server through commit, whose reply closes the panel via thisFinish.
 * Close paths branch on isHideRootView.
 */
package com.solralix.lingzhuanbao;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.solralix.lingzhuanbao.analytics.AnalyticBaseFragmentActivity;
import com.solralix.lingzhuanbao.fragment.WebFragment;
import com.solralix.util.Utils;
import com.solralix.util.androidquery.AQuery;
import com.solralix.util.androidquery.callback.AjaxCallback;
import com.solralix.util.androidquery.callback.AjaxStatus;
import com.solralix.util.dLog;
import com.solralix.util.request.BaseJsonRequest;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.Log;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.HashMap;

public class ArticleShareActivity extends AnalyticBaseFragmentActivity{

	/**
	 * One share service instance is obtained by a descriptor string. Each set*ShareContent call
	 * replaces its pending media before directShare sends it, so content must be set before the
	 * share starts.
	 */
	private final UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");
	private Long articleId;
	private String title;
	private String url;
	private String cover;
	private String qqzone;
	private String weixin;
	private String help;
	private AQuery aquery;
	private View shareView;

	/**
	 * Set after a platform button starts a share; onComplete reads it to decide whether to show
	 * the success toast, then clears it.
	 */
	private boolean send = false;

	/**
	 * Starts true and picks the branch in the close paths: when true, taps outside and back run
	 * the push-out exit in thisFinish; otherwise hideRootView fades the root and finishes.
	 */
	private boolean isHideRootView = true;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, as the platform rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		if (intent != null) {
			// A missing article_id extra gives 0, which commit would then send as the id.
			articleId = intent.getLongExtra("article_id", 0);
			title = intent.getStringExtra("article_title");
			url = intent.getStringExtra("article_url");
			cover = intent.getStringExtra("article_cover");
			weixin = intent.getStringExtra("weixin");
			qqzone = intent.getStringExtra("qqzone");
			help = intent.getStringExtra("help");
		}
		shareView = LayoutInflater.from(this).inflate(
				R.layout.activity_article_share, null);
		setContentView(shareView);
		Animation pushIn = AnimationUtils.loadAnimation(this, R.anim.push_in);
		AlphaAnimation animation = new AlphaAnimation(0, 1);
		animation.setDuration(200);
		// false lets push_in and the 200 ms fade each keep their own interpolator while they run
		// together.
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(pushIn);
		animationSet.addAnimation(animation);
		shareView.startAnimation(animationSet);
		shareView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isHideRootView) {
					thisFinish();
				} else {
					hideRootView();
				}
			}
		});
		// Turns on the share SDK's own log output.
		Log.LOG = true;
		// aquery must exist before the two init calls, which use it to hide buttons.
		aquery = new AQuery(this);
		initQQZonePlatform();
		initWXPlatform();
		initShare();
	}

	private void initQQZonePlatform() {
		// An empty or missing qqzone extra hides both the QZone and QQ buttons and registers no
		// handler.
		if (qqzone == null || "".equals(qqzone)) {
			aquery.id(R.id.article_share_qqzone).visibility(View.GONE);
			aquery.id(R.id.article_share_qq).visibility(View.GONE);
			return;
		}
		// The extra holds two comma-separated values; for example "a,b" gives qq[0]="a" and
		// qq[1]="b", and both handlers take the same pair.
		String[] qq = qqzone.split(",");
		// 添加QQ支持
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, qq[0], qq[1]);
		qqSsoHandler.addToSocialSDK();
		// 添加QZone平台
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this, qq[0],
				qq[1]);
		qZoneSsoHandler.addToSocialSDK();
	}

	private void initWXPlatform() {
		if (weixin == null || "".equals(weixin)) {
			aquery.id(R.id.article_share_moments).visibility(View.GONE);
			aquery.id(R.id.article_share_weixin).visibility(View.GONE);
			return;
		}
		// Same two-value format as qqzone; the second handler is flagged with setToCircle(true) so
		// the moments share has its own registration.
		String[] weix = weixin.split(",");
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(this, weix[0], weix[1]);
		wxHandler.addToSocialSDK();
		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(this, weix[0], weix[1]);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}

	public void initShare() {
		// 微信分享
		aquery.id(R.id.article_share_weixin).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With isHideRootView false, any platform tap closes the panel instead of sharing;
				// otherwise content is set before directShare so the service sends this platform's
				// media.
				if (!isHideRootView) {
					hideRootView();
				} else {
					setWXShareContent();
					directShare(SHARE_MEDIA.WEIXIN);
					send = true;
				}
			}
		});

		// 微信朋友圈
		aquery.id(R.id.article_share_moments).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isHideRootView) {
					hideRootView();
				} else {
					setWXCircleShareContent();
					directShare(SHARE_MEDIA.WEIXIN_CIRCLE);
					send = true;
				}
			}
		});
		// qq空间
		aquery.id(R.id.article_share_qqzone).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isHideRootView) {
					hideRootView();
				} else {
					setQZONEShareContent();
					directShare(SHARE_MEDIA.QZONE);
					send = true;
				}
			}
		});
		// qq
		aquery.id(R.id.article_share_qq).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isHideRootView) {
					hideRootView();
				} else {
					setQQShareContent();
					directShare(SHARE_MEDIA.QQ);
					send = true;
				}
			}
		});
		// 取消
		aquery.id(R.id.article_share_cancel).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel, the root view and shareView itself all use the same outside-tap logic.
				if (isHideRootView) {
					thisFinish();
				} else {
					hideRootView();
				}
			}
		});

		aquery.id(R.id.article_share_root).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isHideRootView) {
					thisFinish();
				} else {
					hideRootView();
				}
			}
		});
		aquery.id(R.id.article_share_help).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens StubActivity, which receives the fragment class and its arguments bundle
				// as extras, to show the help link in a WebFragment under a fixed title.
				Intent intent = new Intent(ArticleShareActivity.this, StubActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString(WebFragment.TITLE, "赚钱攻略");
				bundle.putString(WebFragment.GOTOURL, help);
				intent.putExtra("bundle", bundle);
				intent.putExtra("fragment", WebFragment.class);
				startActivity(intent);
			}
		});
	}

	public String getShareTitle() {
		return title;
	}

	public String getShareUrl() {
		return url;
	}

	public String getShareContent() {
		// Fixed body text shared by all four platforms; only the title, link and cover vary per
		// article.
		return "查看详细";
	}

	private void setWXCircleShareContent() {
		// Each set*ShareContent method builds the same four fields into its platform's content
		// type; the last one passed to mController is what directShare sends.
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setTitle(getShareTitle());
		circleMedia.setTargetUrl(getShareUrl());
		circleMedia.setShareContent(getShareContent());
		circleMedia.setShareImage(new UMImage(this, cover));
		mController.setShareMedia(circleMedia);
	}

	/**
	 * 设置微信好友的分享内容
	 */
	private void setWXShareContent() {
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setTitle(getShareTitle());
		weixinContent.setShareContent(getShareContent());
		weixinContent.setShareImage(new UMImage(this, cover));
		weixinContent.setTargetUrl(getShareUrl());

		mController.setShareMedia(weixinContent);
	}

	private void setQZONEShareContent() {
		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setTitle(getShareTitle());
		qzone.setTargetUrl(getShareUrl());
		qzone.setShareContent(getShareContent());
		qzone.setShareImage(new UMImage(this, cover));

		mController.setShareMedia(qzone);
	}

	private void setQQShareContent() {

		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setTitle(getShareTitle());
		qqShareContent.setTargetUrl(getShareUrl());
		qqShareContent.setShareContent(getShareContent());
		qqShareContent.setShareImage(new UMImage(this, cover));
		mController.setShareMedia(qqShareContent);
	}

	private void directShare(SHARE_MEDIA platform) {

		// 分享
		mController.directShare(this, platform, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {

			}

			@Override
			public void onComplete(SHARE_MEDIA share_media, int eCode,
					SocializeEntity entity) {
				// 200 is the only code treated as success; any other code shows the failure toast
				// and skips commit.
				if (eCode == 200) {
					if (send) {
						Toast.makeText(MoneyTreeApplication.app, "分享成功",
								Toast.LENGTH_SHORT).show();
					}
					// commit runs on every success, even when send is false, so the server hears
					// of each completed share.
					commit();
				} else {
					Toast.makeText(MoneyTreeApplication.app, "分享失败",
							Toast.LENGTH_SHORT).show();
				}
				// Cleared on both outcomes, so a later callback without a new button tap shows no
				// success toast.
				send = false;
			}
		});
	}

	/**
	 * Plays push_out on the panel; fillAfter keeps it at its end position so it doesn't snap back
	 * before the activity finishes.
	 */
	public void thisFinish() {
		Animation pushOut = AnimationUtils.loadAnimation(this, R.anim.push_out);
		pushOut.setFillAfter(true);
		pushOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// While the panel slides out, the root dims from 1 to 0 over 300 ms and is also
				// held at its end.
				if (isHideRootView) {
					AlphaAnimation animation1 = new AlphaAnimation(1, 0);
					animation1.setDuration(300);
					animation1.setFillAfter(true);
					aquery.id(R.id.article_share_root).getView()
							.startAnimation(animation1);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Finishing waits for the slide to end; in the other state only the panel is
				// removed.
				if (isHideRootView) {
					finish();
				} else {
					aquery.id(R.id.article_share_view).visibility(View.GONE);
				}
			}
		});
		aquery.id(R.id.article_share_view).getView()
				.startAnimation(pushOut);
	}

	/**
	 * Fades the whole root out over 300 ms and finishes the activity once the fade ends, with no
	 * slide.
	 */
	public void hideRootView() {
		AlphaAnimation animation1 = new AlphaAnimation(1, 0);
		animation1.setDuration(300);
		animation1.setFillAfter(true);
		animation1.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				finish();
			}
		});
		aquery.id(R.id.article_share_root).getView().startAnimation(animation1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The share SDK's login flows return here; the handler registered for this request code,
		// if any, completes the authorization.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			dLog.d("", "#### ssoHandler.authorizeCallBack");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isHideRootView) {
				thisFinish();
			} else {
				finish();
			}
			// Back is consumed so the default handling cannot finish the activity before the exit
			// animation runs.
			return true;
		}
		// Other keys go on to the default handling.
		return super.onKeyDown(keyCode, event);

	}

	public void commit() {
		// Only isLogin == 1 sends the report; for other users nothing is sent and commit does not
		// close the panel.
		if (MoneyTreeApplication.user.isLogin == 1) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("uid", MoneyTreeApplication.user.getUid());
			map.put("token", MoneyTreeApplication.user.getToken());
			// articleId is a boxed Long; String.valueOf gives its decimal text, such as "0" when
			// the extra was missing.
			map.put("id", String.valueOf(articleId));
			AQuery qquery = new AQuery(this);
			// This local url, built from the three query parameters, shadows the article url
			// field.
			String url = Utils.buildURL(map, "https://api.appserver.example/v/article/commit.json");
			qquery.ajax(url, BaseJsonRequest.class,
					new AjaxCallback<BaseJsonRequest>() {

						@Override
						public void callback(String url,
								BaseJsonRequest object, AjaxStatus status) {
							super.callback(url, object, status);
							// The panel closes after the reply whatever its status, since neither
							// the result object nor the status is checked.
							thisFinish();
						}
					});
		}
	}
}
