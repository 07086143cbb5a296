/*
 * Shows the user's home dashboard: earnings totals, a grid of shortcut buttons and an
 * auto-advancing carousel of notice images, all refreshed by pulling down. A pull, or the
 * automatic refresh at view creation, calls load. load fetches the home data, parses it through
 * NoticeListRequest, refills the shared noticeList, updates the amounts and web links, and
 * installs a new NoticeAdapter with its indicator dots. The run task advances the carousel every 4
 * seconds; load and each page selection cancel and repost it so the wait restarts, and
 * onDestroyView removes it. Clicks open other screens through StubActivity, NoParasStubActivity or
 * forwardWeb.
 */
package com.solralix.lingzhuanbao.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solralix.lingzhuanbao.HomeActivity;
import com.solralix.lingzhuanbao.LuckMoneyActivity;
import com.solralix.lingzhuanbao.MoneyTreeApplication;
import com.solralix.lingzhuanbao.R;
import com.solralix.lingzhuanbao.StubActivity;
import com.solralix.lingzhuanbao.wxapi.NoParasStubActivity;
import com.solralix.util.LoginHelper;
import com.solralix.util.Utils;
import com.solralix.util.androidquery.AQuery;
import com.solralix.util.androidquery.callback.AjaxCallback;
import com.solralix.util.androidquery.callback.AjaxStatus;
import com.solralix.util.request.BaseJsonRequest;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements View.OnClickListener {

	private TextView totalAmountTextView, todayAmountTextView,extendAmountTextView;

	private AQuery aQuery;
	/**
	 * Shared by load, the carousel task and both dot methods; load clears and refills this same
	 * list object, and the adapter built in load holds a reference to it.
	 */
	private List<Map<String, Object>> noticeList = new ArrayList<Map<String, Object>>();
	private PtrFrameLayout mRefreshLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private String userguide;
	private String userquestion;
	private String contract;
	private String top;
	/**
	 * Shown divided by 100 with two decimals.
	 */
	private Long amount, todayAmount,extendAmount;
	private NoticeAdapter noticeAdapter;
	/**
	 * Runs the carousel task on the looper of the thread that creates the fragment.
	 */
	private Handler handler = new Handler();
	private LinearLayout pageSelectLayout;
	private ViewPager mViewPager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_home, null);
		aQuery = new AQuery(view);
		aQuery.id(R.id.home_day_income).clicked(this);
		aQuery.id(R.id.home_extend_income).clicked(this);
		aQuery.id(R.id.home_main_button1).clicked(this);
		aQuery.id(R.id.home_main_button2).clicked(this);
		aQuery.id(R.id.home_main_button3).clicked(this);
		aQuery.id(R.id.home_main_button4).clicked(this);
		aQuery.id(R.id.home_main_button5).clicked(this);
		aQuery.id(R.id.home_main_button6).clicked(this);
		aQuery.id(R.id.home_main_button7).clicked(this);
		aQuery.id(R.id.home_main_button8).clicked(this);
		aQuery.id(R.id.home_main_button9).clicked(this);

		totalAmountTextView = aQuery.id(R.id.home_totalAmount).getTextView();
		todayAmountTextView = aQuery.id(R.id.home_todayAmount).getTextView();
		extendAmountTextView = aQuery.id(R.id.home_extendAmount).getTextView();

		mRefreshLayout = (PtrFrameLayout) aQuery.id(R.id.my_refresh_layout).getView();
		// A pull, or the autoRefresh call below, starts load, and load calls refreshComplete to
		// close the header.
		mRefreshLayout.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				load();
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Pulling starts only when the library's default check says the content can be
				// pulled down.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});

		pageSelectLayout = (LinearLayout) aQuery.findView(R.id.home_noticle_select);
		mViewPager = (ViewPager) aQuery.id(R.id.home_noticle_list).getView();
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// The size check avoids a modulo by zero when no notices are loaded; the dots
				// update while a page is still being dragged.
				if (noticeList.size() != 0)
					changeViewPagerPlan(position % noticeList.size());
			}

			@Override
			public void onPageSelected(int index) {
				// Any page change, manual or automatic, restarts the full 4-second wait before the
				// next auto-advance.
				handler.removeCallbacks(run);
				handler.postDelayed(run, 4000);
			}
		});
		// Triggers the first load as soon as the view is created.
		mRefreshLayout.autoRefresh();
		return view;
	}

	public void forwardWeb(String title, String url) {
		Intent intent = new Intent(getActivity(), StubActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString(WebFragment.GOTOURL, url);
		// Notice maps from NoticeListRequest carry only cover_id and url, so a notice click passes
		// a null title here and the app name is used.
		bundle.putString(WebFragment.TITLE, title != null ? title : MoneyTreeApplication.resources.getString(R.string.app_name));
		intent.putExtra("bundle", bundle);
		intent.putExtra("fragment", WebFragment.class);
		startActivity(intent);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removes the carousel task so it stops reposting itself once the view is gone.
		handler.removeCallbacks(run);
	}

	@Override
	public void onResume() {
		super.onResume();
		// When the user is not logged in, the login flow runs, and its callback refreshes the home
		// data once login reports back.
		if(MoneyTreeApplication.user.isLogin!=1){
			LoginHelper.login(getActivity(), new LoginHelper.LoginCallback() {
				
				@Override
				public void loginCallback() {
					if(mRefreshLayout!=null)
						mRefreshLayout.autoRefresh();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// Screens opened through StubActivity receive the target fragment class under "fragment"
		// and its arguments under "bundle".
		switch (v.getId()) {
		case R.id.home_day_income: {
			Intent intent = new Intent(getActivity(), StubActivity.class);
			Bundle bundle = new Bundle();
			intent.putExtra("bundle", bundle);
			intent.putExtra("fragment", IncomeListFragment.class);
			startActivity(intent);
			break;
		}
		case R.id.home_extend_income: {
			Intent intent = new Intent(getActivity(), StubActivity.class);
			Bundle bundle = new Bundle();
			// Category 2 is the only difference from home_day_income and home_main_button2, which
			// open the same list with an empty bundle.
			bundle.putInt("category", 2);
			intent.putExtra("bundle", bundle);
			intent.putExtra("fragment", IncomeListFragment.class);
			startActivity(intent);
			break;
		}

		// Same extras as the other entries, but sent through NoParasStubActivity.
		case R.id.home_main_button9: {
			Intent intent = new Intent(getActivity(), NoParasStubActivity.class);
			Bundle bundle = new Bundle();
			intent.putExtra("bundle", bundle);
			intent.putExtra("fragment", AccountFragment.class);
			getActivity().startActivity(intent);
			break;
		}
		case R.id.home_main_button1: {
			Intent intent = new Intent(getActivity(), StubActivity.class);
			Bundle bundle = new Bundle();
			intent.putExtra("bundle", bundle);
			intent.putExtra("fragment", WithdrawFragment.class);
			startActivity(intent);
			break;
		}

		case R.id.home_main_button2: {
			Intent intent = new Intent(getActivity(), StubActivity.class);
			Bundle bundle = new Bundle();
			intent.putExtra("bundle", bundle);
			intent.putExtra("fragment", IncomeListFragment.class);
			startActivity(intent);
			break;

		}

		case R.id.home_main_button3:
			Intent intent=new Intent(getActivity(),LuckMoneyActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.home_main_button4:
			// top, userguide, contract and userquestion come from the last successful load; before
			// one arrives they are null and forwardWeb gets a null url.
			forwardWeb("排行榜", top);
			break;
		case R.id.home_main_button5:
			forwardWeb("新手学堂", userguide);
			break;
		// The cast requires the host activity to be HomeActivity, otherwise it throws.
		case R.id.home_main_button6:
			((HomeActivity)getActivity()).showGDTab();
			break;
		case R.id.home_main_button7:
			forwardWeb("联系我们", contract);
			break;
		case R.id.home_main_button8:
			forwardWeb("常见问题", userquestion);
			break;
		}
	}

	/**
	 * Adds the user's uid and token to the URL as parameters and updates the screen in the
	 * response callback.
	 */
	public void load() {
		String url = "https://api.moneyapp.example/v/user/home.json";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", MoneyTreeApplication.user.getUid());
		map.put("token", MoneyTreeApplication.user.getToken());
		url = Utils.buildURL(map, url);
		aQuery.ajax(url, NoticeListRequest.class, -1L, new AjaxCallback<NoticeListRequest>() {
			@Override
			public void callback(String url, NoticeListRequest object, AjaxStatus status) {
				super.callback(url, object, status);

				// Runs before the status check so the refresh header closes on failed responses
				// too.
				mRefreshLayout.refreshComplete();

				// Only a 200 status changes the screen; on any other status the previous notices,
				// amounts and links remain.
				if (object.getStatus() == 200) {
					noticeList.clear();
					noticeList.addAll(object.getNoticeList());
					amount = object.getAmount();
					todayAmount = object.getTodayAmount();
					extendAmount=object.getExtendAmount();
					DecimalFormat df = new DecimalFormat("0.00");
					// A zero or missing amount leaves the text as it was; a value of 12345 shows
					// as 123.45.
					if (amount != null && amount > 0)
						totalAmountTextView.setText(df.format(amount / 100.0));
					if (todayAmount != null && todayAmount > 0)
						todayAmountTextView.setText(df.format(todayAmount / 100.0));
					if (extendAmount != null && extendAmount > 0)
						extendAmountTextView.setText(df.format(extendAmount / 100.0));
					userguide = object.getUserguide();
					userquestion = object.getUserquestion();
					contract = object.getContract();
					top = object.getTop();
					// Each load builds a new adapter over the refilled noticeList, so its page views
					// match the notices of this load.
					noticeAdapter = new NoticeAdapter(getActivity(), noticeList, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.w("WHW", "click notice");
							// The tag is the notice map that NoticeAdapter set on each page view.
							Map<String, Object> map = (Map<String, Object>) v.getTag();
							if (map != null)
								forwardWeb((String) map.get("title"), (String) map.get("url"));
						}
					});
					mViewPager.setAdapter(noticeAdapter);
					// The dots are rebuilt for the new notices, and then the carousel timer
					// restarts from a full 4 seconds.
					initViewPagerPlan();
					handler.removeCallbacks(run);
					handler.postDelayed(run, 4000);
				}

			}
		}, new NoticeListRequest());
	}

	/**
	 * Advances the carousel one page and reposts itself every 4 seconds; with no notices, current
	 * item 0 is already >= -1, so it stays at page 0.
	 */
	private Runnable run = new Runnable() {
		@Override
		public void run() {
			if (mViewPager != null) {
				// Jumps back to 0 from the last notice, so the carousel loops.
				if (mViewPager.getCurrentItem() >= noticeList.size() - 1)
					mViewPager.setCurrentItem(0, true);
				else
					mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
				handler.postDelayed(run, 4000);
			}
		}
	};

	/**
	 * Builds one image view per notice in its constructor and adds or removes those same views as
	 * the pager creates and destroys pages, so no page view is ever recreated.
	 */
	public class NoticeAdapter extends PagerAdapter {
		private List<View> noticeListViews = new ArrayList<View>();
		private List<Map<String, Object>> noticeList = new ArrayList<Map<String, Object>>();
		private Context context;
		private View.OnClickListener onClickListener;

		@Override
		public void startUpdate(View container) {
		}

		/**
		 * Each view shows the notice's cover image at screen width and 100dp high; an exception
		 * from the image request is printed and the view keeps its gray background. The notice map
		 * goes into the view tag for the click handler.
		 */
		public NoticeAdapter(Context context, List<Map<String, Object>> noticeListViewList, View.OnClickListener onClickListener) {
			this.context = context;
			this.noticeList = noticeListViewList;
			this.onClickListener = onClickListener;
			for (Map<String, Object> map : noticeList) {
				ImageView view = new ImageView(context);
				view.setBackgroundColor(MoneyTreeApplication.app.getResources().getColor(R.color.app_theme_bg_gray));
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MoneyTreeApplication.screenwidth, Utils.dp2px(100));
				view.setLayoutParams(params);
				String url = Utils.getRectHeightPicture(String.valueOf(map.get("cover_id")), Utils.dp2px(100), ".jpg");
				try {
                    // NO_CACHE makes Picasso neither read these images from nor store them in its
                    // memory cache.
                    Picasso.with(MoneyTreeApplication.app).load(url).placeholder(R.drawable.default_group).resize(MoneyTreeApplication.screenwidth, Utils.dp2px(100))
                            .centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE)
                            .into(view);
				}catch (Exception e){e.printStackTrace();}
				view.setTag(map);
				noticeListViews.add(view);
			}
		}

		@Override
		public int getCount() {
			return noticeList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the view itself, so identity is enough to match them.
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(noticeListViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// The view is attached and given the click listener again each time its page is
			// created.
			if (noticeListViews != null && noticeListViews.size() > 0) {
				((ViewPager) container).addView(noticeListViews.get(position), 0);
				noticeListViews.get(position).setOnClickListener(onClickListener);
				return noticeListViews.get(position);
			}
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * Returning null saves no pager state, and restoreState ignores whatever it is given.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	/**
	 * Parses the home response into the notice list, three amounts and four web links.
	 */
	public class NoticeListRequest extends BaseJsonRequest {
		private List<Map<String, Object>> noticeList = new ArrayList<Map<String, Object>>();

		private String userguide;
		private String userquestion;
		private String contract;
		private String top;
		
		private Long amount, todayAmount,extendAmount;

		public List<Map<String, Object>> getNoticeList() {
			return noticeList;
		}

		@Override
		public void parse(JSONObject json) {
			// parseBaseConstructure runs first; the fields below are read from availableJsonObject
			// only when it is set.
			parseBaseConstructure(json);
			if (availableJsonObject != null) {
				try {
					JSONArray array = availableJsonObject.optJSONArray("noticeList");
					// A missing or empty noticeList still lets the amounts and links be read.
					if (array != null && array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							Map<String, Object> map = new HashMap<String, Object>();
							JSONObject obj = array.getJSONObject(i);
							// A notice without cover_id or url throws, which ends the whole parse,
							// so no amounts or links are read, though earlier notices stay in the
							// list.
							map.put("cover_id", obj.getInt("cover_id"));
							map.put("url", obj.getString("url"));
							noticeList.add(map);
						}
					}
					// These reads share one try block, so the first missing key stops them. If
					// todayAmount is absent, amount is set while todayAmount, extendAmount and the
					// four links stay null.
					amount = availableJsonObject.getLong("amount");
					todayAmount = availableJsonObject.getLong("todayAmount");
					extendAmount=availableJsonObject.getLong("extendAmount");
					userguide = availableJsonObject.getString("userguide");
					userquestion = availableJsonObject.getString("userquestion");
					contract = availableJsonObject.getString("contract");
					top = availableJsonObject.getString("top");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public Long getTodayAmount() {
			return todayAmount;
		}

		public Long getExtendAmount() {
			return extendAmount;
		}

		public String getUserguide() {
			return userguide;
		}

		public String getUserquestion() {
			return userquestion;
		}

		public String getContract() {
			return contract;
		}

		public String getTop() {
			return top;
		}

		public Long getAmount() {
			return amount;
		}
	}

	/**
	 * 初始化viewpager底部的指示点
	 */
	public void initViewPagerPlan() {
		// Dots are built only when there are two or more notices. With 3 notices the dots get
		// right margins of 5dp, 5dp and none, and the dot at the pager's current item is drawn as
		// current.
		if (noticeList.size() > 1) {
			pageSelectLayout.removeAllViews();
			for (int i = 0; i < noticeList.size(); i++) {
				ImageView view = new ImageView(getActivity());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				if (i != noticeList.size() - 1)
					params.rightMargin = Utils.dp2px(5);
				if(i == mViewPager.getCurrentItem() % noticeList.size()){
					view.setImageResource(R.drawable.current_carouse);
				}else{
					view.setImageResource(R.drawable.uncurrent_carouse);
				}
				pageSelectLayout.addView(view, params);
			}
		}
	}

	/**
	 * Marks the dot at currentPosition as current and every other dot as not current; a position
	 * past the last dot leaves none marked.
	 */
	public void changeViewPagerPlan(int currentPosition) {
		if (pageSelectLayout.getChildCount() > 0) {
			for (int i = 0; i < pageSelectLayout.getChildCount(); i++) {
				if (i == currentPosition) {
					((ImageView)(pageSelectLayout.getChildAt(i))).setImageResource(R.drawable.current_carouse);
				} else {
					((ImageView)(pageSelectLayout.getChildAt(i))).setImageResource(R.drawable.uncurrent_carouse);
				}
			}
		}
	}
}
