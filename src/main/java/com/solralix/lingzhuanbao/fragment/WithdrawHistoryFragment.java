/*
 * Shows the signed-in user's withdrawal history as a paged list with pull-to-refresh and
 * load-on-scroll. A refresh, which also starts on its own when the view is created, sets cur to 1
 * and calls load. Reaching the end of the list raises cur and calls load again. load asks for 20
 * rows per page, and WithdrawHistoryRequest parses the response into maps holding create_time,
 * status and price. The callback fills the shared historyList that HistoryAdapter draws: page 1
 * replaces the rows and later pages are appended. It then either offers another page in the footer
 * or calls finishPermit to hide the footer.
 */
package com.solralix.lingzhuanbao.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solralix.lingzhuanbao.MoneyTreeApplication;
import com.solralix.lingzhuanbao.R;
import com.solralix.lingzhuanbao.widget.LoadMoreView;
import com.solralix.util.NetUtil;
import com.solralix.util.Utils;
import com.solralix.util.androidquery.AQuery;
import com.solralix.util.androidquery.callback.AjaxCallback;
import com.solralix.util.androidquery.callback.AjaxStatus;
import com.solralix.util.request.BaseJsonRequest;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The page counter cur and the flag isLoadingMore are shared by the scroll listener, the refresh
 * handler and the network callback, and all of them run on the UI thread.
 */
@SuppressLint("ValidFragment")
public class WithdrawHistoryFragment extends Fragment{

	private AQuery aQuery ;
	/**
	 * One-based page number sent as pageno; while it is 1, a successful response replaces the list
	 * instead of extending it.
	 */
	private int cur = 1;
	private View contentView;
	private View emptyView;
	private ListView listView;
	private HistoryAdapter historyAdapter;
	/**
	 * The adapter holds this same instance, so it must be changed in place (clear/addAll) and
	 * never reassigned, or the adapter would keep drawing the old list.
	 */
	private ArrayList<Map<String, Object>> historyList = new ArrayList<Map<String,Object>>();

	private LoadMoreView footView ;
	/**
	 * Set when a scroll starts a load and cleared by the callback or the no-network path, so one
	 * scroll gesture cannot queue a second page request.
	 */
	private boolean isLoadingMore = false ;
	
	/**
	 * The bundle argument is ignored; this builds the same fragment as the no-argument
	 * constructor.
	 */
	public WithdrawHistoryFragment( Bundle bundle ) {
		super();
	}

	public WithdrawHistoryFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_user_withdraw_history, null);

		aQuery = new AQuery(view);
		listView = aQuery.id(R.id.withdraw_history_list).getListView();
		listView.setOnScrollListener(onScrollListener);
		listView.setDivider(null);
		// historyList is passed by reference, so notifyDataSetChanged after changing it is enough
		// to redraw.
		historyAdapter = new HistoryAdapter(getActivity(), historyList);
		listView.setAdapter(historyAdapter);
		emptyView = aQuery.id(R.id.withdraw_history_empty).getView();
		contentView = aQuery.id(R.id.withdraw_history_view).getView();

		aQuery.id(R.id.withdraw_back).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		
		View headerView = inflater.inflate(R.layout.withdraw_history_header, null);
		listView.addHeaderView(headerView);
		
		// The footer starts hidden and is shown only when a scroll load starts or a full page
		// arrives.
		footView = new LoadMoreView(MoneyTreeApplication.app);
		footView.setVisibility(View.GONE);
		listView.addFooterView(footView);
		
		ptrFrameLayout = (PtrFrameLayout) aQuery.id(R.id.withdraw_history_ptrlayout).getView();
		ptrFrameLayout.setPtrHandler(ptrHandler);
		// autoRefresh fires onRefreshBegin, so page 1 is requested without the user pulling.
		ptrFrameLayout.autoRefresh();
		return view;
	}

	

	/**
	 * cur is read both when the URL is built and again inside the callback, so the callback
	 * follows whatever page is current when the response comes back.
	 */
	public void load() {

		String URL = "https://api.service.example/v/user/withdrawHistory.json" ;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", MoneyTreeApplication.user.getUid());
		map.put("token", MoneyTreeApplication.user.getToken());
		map.put("pageno", String.valueOf(cur));
		map.put("pagesize","20");
		URL = Utils.buildURL(map, URL);

		// The callback first ends the refresh spinner and clears isLoadingMore, whatever the
		// outcome, so pulling and scroll loading are both possible again afterwards.
		aQuery.ajax(URL, WithdrawHistoryRequest.class, -1L, new AjaxCallback<WithdrawHistoryRequest>(){
			@Override
			public void callback(String url, WithdrawHistoryRequest object,
					AjaxStatus status) {
				super.callback(url, object, status);
				ptrFrameLayout.refreshComplete();
				isLoadingMore = false ;
				// An answer with status 200 but no rows takes the same path as a failed request.
				if( object != null && object.getStatus() == 200 && object.getList().size() > 0 ){
					emptyView.setVisibility(View.GONE);
					contentView.setVisibility(View.VISIBLE);
					if( cur == 1 ) {
						historyList.clear();
						historyList.addAll(object.getList());
					}else {
						historyList.addAll(object.getList());
					}
					historyAdapter.notifyDataSetChanged();
					// The 20 matches pagesize: a full page makes the footer offer another page,
					// while 13 rows on a page hide it.
					if( object.getList().size() >= 20 ){
						footView.setVisibility(View.VISIBLE);
						footView.setLoadText(MoneyTreeApplication.resources.getString(R.string.load_expect));
						footView.hideProgressBar();
					}else {
						finishPermit();
					}
				}else if( cur == 1 ) {
					emptyView.setVisibility(View.VISIBLE);
					contentView.setVisibility(View.GONE);
				}else {
					// A later page that brings nothing keeps the rows already shown.
					finishPermit();
				}
			}
		}, new WithdrawHistoryRequest());
	}
	
	/**
	 * parse adds rows only when availableJsonObject is non-null after parseBaseConstructure has
	 * run.
	 */
	public class WithdrawHistoryRequest extends BaseJsonRequest{
		private ArrayList<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		public ArrayList<Map<String, Object>> getList(){
			return list ;
		}
		@Override
		public void parse(JSONObject json) {
			parseBaseConstructure(json);
			if( availableJsonObject != null ){
				try {
					// A missing key or a wrong type in any row throws; the rows added before it
					// stay in list and the rest are dropped. For example, if the third row has no
					// price, two rows remain.
					JSONArray array = availableJsonObject.getJSONArray("list");
					if( array != null && array.length() > 0 ){
						for( int i = 0 ; i < array.length() ; i++ ){
							JSONObject temp = array.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							long createTime =temp.getLong("create_time");
							int status =temp.getInt("status");
							// The price stays an integer here; the adapter divides it by 100 for
							// display.
							int price = temp.getInt("price");
							map.put("create_time", createTime);
							map.put("status", status);
							map.put("price", price);
							list.add(map);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public class HistoryAdapter extends BaseAdapter{

		private Context mContext;
		private ArrayList<Map<String, Object>> list;
		private LayoutInflater mInflater;
		/**
		 * Only the date is shown; create_time goes straight into Date, which reads it as
		 * milliseconds since the epoch.
		 */
		private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

		public HistoryAdapter( Context mContext , ArrayList<Map<String, Object>> list ) {
			super();
			this.mContext = mContext;
			this.list = list;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A recycled row reuses the TextViews cached in its tag instead of looking them up
			// again.
			if( convertView == null ){
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.withdraw_history_item, parent, false);
				viewHolder.time = (TextView) convertView.findViewById(R.id.withdraw_history_item_time);
				viewHolder.type = (TextView) convertView.findViewById(R.id.withdraw_history_item_type);
				viewHolder.status = (TextView) convertView.findViewById(R.id.withdraw_history_item_status);
				viewHolder.price = (TextView) convertView.findViewById(R.id.withdraw_history_item_price);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Map<String, Object> map = list.get(position);
			viewHolder.time.setText(format.format(new Date((Long)map.get("create_time"))));
			viewHolder.type.setText("支付宝");
			// Only the codes 0, 1 and 2 have labels; any other code sets no text on the status
			// view.
			int status = (Integer) map.get("status");
			if( status == 0 )
				viewHolder.status.setText("待审核");
			else if( status == 1 )
				viewHolder.status.setText("已发放");
			else if( status == 2 )
				viewHolder.status.setText("未通过");
			// The price is read as hundredths, so a stored 1250 becomes 12.5 before DECIMAL_FORMAT
			// formats it.
			viewHolder.price.setText(Utils.DECIMAL_FORMAT.format(((Integer)map.get("price")).intValue() / 100.0));

			return convertView;
		}

		class ViewHolder{
			private TextView time,type,status,price;
		}
	}

	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Once a header and footer are added, the adapter count includes both rows. With 20
			// items the count is 22, so the check fires when position 21, the footer, is visible.
			if( view.getLastVisiblePosition() == (view.getAdapter().getCount() - 1) && !isLoadingMore ){
				isLoadingMore = true ;
				// With no network, the footer is shown blank and then slid away, and the flag is
				// cleared so a later scroll can try again.
				if (!NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
					Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.app.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
					footView.setVisibility(View.VISIBLE);
					footView.setLoadText("");
					footView.hideProgressBar();
					finishPermit();
					isLoadingMore = false ;
					return;
				}
				// cur is raised before load so the request asks for the next page.
				cur++;
				footView.setVisibility(View.VISIBLE);
				footView.setLoadText(MoneyTreeApplication.resources.getString(R.string.load_more));
				footView.showProgressBar();
				load() ;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	private PtrFrameLayout ptrFrameLayout;
	private PtrHandler ptrHandler = new PtrHandler() {

		@Override
		public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
				View header) {
			// A pull starts a refresh only when the list is scrolled to its top.
			return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
		}

		@Override
		public void onRefreshBegin(PtrFrameLayout frame) {
			if (!NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
				Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.app.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show() ;
				ptrFrameLayout.refreshComplete();
			} else {
				// A refresh always restarts at page 1, so the callback replaces every row shown.
				cur = 1 ;
				load() ;
			}
		}
	};
	
	// After a short delay, slides the list down to hide the footer; scroll loading is paused until the animation ends.
	public void finishPermit(){
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				// Each Timer owns a thread, and cancelling it after the one run lets that thread
				// end.
				timer.cancel();
				// Nothing runs once the fragment has lost its activity.
				if( getActivity() != null ){
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The list moves down by its own y position plus the footer height,
							// which pushes the footer out of view.
							final float y = listView.getY() + footView.getHeight() ;
							TranslateAnimation animation = new TranslateAnimation(0, 0, 0, y) ;
							animation.setDuration(700);
							// fillAfter keeps the list at the moved position until onAnimationEnd
							// calls clearAnimation.
							animation.setFillAfter(true);
							animation.setAnimationListener( new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(Animation animation) {}

								@Override
								public void onAnimationRepeat(Animation animation) {}

								@Override
								public void onAnimationEnd(Animation animation) {
									footView.setVisibility(View.GONE);
									listView.clearAnimation();
									// Putting the listener back makes scroll loading possible
									// again.
									listView.setOnScrollListener(onScrollListener);
									timer.cancel();
								}
							});
							listView.startAnimation(animation);
						}
					});
				}
			}
		};
		timer.schedule(task, 500);
		// The listener is removed at once, before the 500 ms delay runs, so no scroll can start a
		// load while the footer is being hidden.
		listView.setOnScrollListener(null);
	}
	
}
