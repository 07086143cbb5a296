/*
 * Shows one income category's history as a paged list inside a pull-to-refresh frame. A pull
 * refresh resets the page counter to 1 and calls load, while scrolling to the last row advances
 * the counter and calls load again. The load callback either replaces or appends rows in
 * historyList, which HistoryAdapter renders. When no further page is expected, the callback hands
 * off to finishPermit, which hides the footer. The category code picks the header label, the JSON
 * fields IncomeHistoryRequest parses and the map keys getView reads, so those three places must
 * stay in step.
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

@SuppressLint("ValidFragment")
public class IncomeDetailFragment extends Fragment{
	/**
	 * No-argument constructor used when the system recreates the page; category and categoryName
	 * then come only from the arguments read in onCreate.
	 */
	public IncomeDetailFragment() {
	}
	protected IncomeDetailFragment(Integer category, String categoryName){
		this.category = category;
		this.categoryName = categoryName;
		// Kept as arguments too, so a page that the system recreates has them again.
		Bundle args = new Bundle();
		args.putInt("category", category);
		args.putString("categoryName", categoryName);
		setArguments(args);
	}
	private ListView listView;
	private LoadMoreView footView;
	
	private AQuery aQuery;
	private TextView emptyTextView;
	private HistoryAdapter historyAdapter;
	
	/**
	 * One-based page number sent as pageno; the value 1 tells the load callback to replace the
	 * list rather than append to it.
	 */
	private int cur = 1;
	private Integer category;
	/**
	 * The same list object is handed to HistoryAdapter, so rows added here appear once
	 * notifyDataSetChanged runs.
	 */
	private ArrayList<Map<String, Object>> historyList = new ArrayList<Map<String, Object>>();
	/**
	 * Set when a scroll starts a page load and cleared in the load callback or on the no-network
	 * path, so repeated scroll events don't stack requests.
	 */
	private boolean isLoadingMore = false;
	private View emptyView, contentView;
	
	private PtrFrameLayout ptrFrameLayout;
	private String categoryName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Overwrites whatever the constructor set; a missing category reads as 0, which matches no
		// branch in the header, parse or getView code.
		category = getArguments().getInt("category");
		categoryName = getArguments().getString("categoryName");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_income_detail, null);
		aQuery = new AQuery(view);
		listView = aQuery.id(R.id.income_detail_list).getListView();
		listView.setOnScrollListener(onScrollListener);
		listView.setDivider(null);
		historyAdapter = new HistoryAdapter(getActivity(), historyList);
		listView.setAdapter(historyAdapter);
		emptyView = aQuery.id(R.id.income_detail_empty).getView();
		contentView = aQuery.id(R.id.income_detail_content).getView();
		emptyTextView = aQuery.id(R.id.income_empty_title).getTextView();
		emptyTextView.setText("你还没有" + categoryName);
		aQuery.id(R.id.withdraw_back).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		View headerView = inflater.inflate(R.layout.income_detail_header, null);
		TextView headerDesc = (TextView)headerView.findViewById(R.id.income_item_header_desc);
		// Categories 1, 2 and 5 share one label; a category outside 1 to 5 leaves the header text
		// unset.
		if (category == 1 || category == 2 || category == 5) {
			headerDesc.setText("任务名称");
		} else if (category == 3){
			headerDesc.setText("手机号码");
		} else if(category == 4){
			headerDesc.setText("时间段");
		}
		listView.addHeaderView(headerView);
		
		// The footer stays hidden until a scroll load or a full page makes it visible.
		footView = new LoadMoreView(MoneyTreeApplication.app);
		footView.setVisibility(View.GONE);
		listView.addFooterView(footView);
		
		ptrFrameLayout = (PtrFrameLayout)aQuery.id(R.id.income_detail_ptrlayout).getView();
		ptrFrameLayout.setPtrHandler(ptrHandler);
		
		// autoRefresh runs onRefreshBegin, so page 1 loads as soon as the view is built.
		ptrFrameLayout.autoRefresh();		
		
		return view;
	}
	
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// ListView's adapter here also counts the header and footer rows, so with 20 rows the
			// count is 22 and the check passes when index 21, the footer, is visible.
			if (view.getLastVisiblePosition() == view.getAdapter().getCount()-1 && !isLoadingMore) {
				isLoadingMore = true;
				// Offline, the page counter is left unchanged, the footer is shown without text
				// and then slid away, and the flag is cleared so a later scroll can retry.
				if(!NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()){
					Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.app.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
					footView.setVisibility(View.VISIBLE);
					footView.setLoadText("");
					footView.hideProgressBar();
					IncomeDetailFragment.this.finishPermit();
					isLoadingMore = false;
					return;
				}
				// Advanced before load so the callback sees a page above 1 and appends instead of
				// clearing.
				cur++;
				footView.setVisibility(View.VISIBLE);
				footView.setLoadText(MoneyTreeApplication.resources.getString(R.string.load_more));
				footView.showProgressBar();
				load();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}
	};
	private PtrHandler ptrHandler = new PtrHandler() {
		
		@Override
		public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
				View header) {
			// Lets a pull start only when the list content is scrolled to its top.
			return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
		}
		
		@Override
		public void onRefreshBegin(PtrFrameLayout frame) {
			if(!NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()){
				Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.app.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
				ptrFrameLayout.refreshComplete();
			}else{
				// Back to page 1 so the callback clears historyList before adding the new rows.
				cur = 1;
				load();
			}
			
		}
	};

	/**
	 * Requests page cur with a page size of 20 for the current category, and the parsed result
	 * arrives in the callback; that size must match the full-page check further down.
	 */
	public void load(){
		String url = "https://api.incomeapp.example/v/user/incomeHistory.json";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", MoneyTreeApplication.user.getUid());
		params.put("token", MoneyTreeApplication.user.getToken());
		params.put("category", String.valueOf(category));
		params.put("day", "false");
		params.put("pageno", String.valueOf(cur));
		params.put("pagesize", "20");
		url = Utils.buildURL(params, url);
		aQuery.ajax(url, IncomeHistoryRequest.class, -1, new AjaxCallback<IncomeHistoryRequest>(){
			@Override
			public void callback(String url, IncomeHistoryRequest request, AjaxStatus status) {
				super.callback(url, request, status);
				// Runs for scroll loads as well as pulls, so the refresh header is always released
				// and scroll loading is unblocked.
				ptrFrameLayout.refreshComplete();
				isLoadingMore = false;
				// A null result, a status other than 200 or an empty list all count as no data.
				if (request == null || request.getStatus() != 200 || request.getList().size() <= 0) {
					// A later page that brings nothing keeps the rows already shown.
					if (cur == 1) {
						emptyView.setVisibility(View.VISIBLE);
						contentView.setVisibility(View.GONE);
					} else
						IncomeDetailFragment.this.finishPermit();
				} else {
					emptyView.setVisibility(View.GONE);
					contentView.setVisibility(View.VISIBLE);
					// Page 1 replaces the old rows, and later pages are appended after them.
					if (cur == 1) {
						historyList.clear();
						historyList.addAll(request.getList());
					} else {
						historyList.addAll(request.getList());
					}
					
					historyAdapter.notifyDataSetChanged();
					// A full page of 20 rows may have more after it, so the footer stays with the
					// load_expect text and no spinner. For example, 45 rows arrive as pages of 20,
					// 20 and 5, and the third page calls finishPermit.
					if (request.getList().size() >= 20) {
						footView.setVisibility(View.VISIBLE);
						footView.setLoadText(MoneyTreeApplication.resources.getString(R.string.load_expect));
						footView.hideProgressBar();
					} else {
						IncomeDetailFragment.this.finishPermit();
					}
				}
			}
		}, new IncomeHistoryRequest());
	}
	
	// After a short delay, slides the list down to hide the footer, pausing scroll-loading meanwhile.
	public void finishPermit(){
		// A new Timer is created on each call and cancelled from inside its own task once it
		// fires.
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				// The task runs on the timer's thread after the page may have been detached, so
				// the activity is checked for null and the view work is posted to the UI thread.
				if(getActivity()!=null){
					getActivity().runOnUiThread(new Runnable() {
		            public void run() {
		            	
					// The slide distance is the list's top offset plus the footer height.
					// fillAfter holds the moved position until the end listener clears the
					// animation.
					float footY = listView.getY()+footView.getHeight();
					Animation transAnim = new TranslateAnimation(0, 0,0, footY);
					transAnim.setDuration(700);
					transAnim.setFillAfter(true);
					transAnim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							footView.setVisibility(View.GONE);
							listView.clearAnimation();
							// Scroll loading resumes only after the slide finishes, undoing the
							// removal done when finishPermit was called.
							listView.setOnScrollListener(onScrollListener);
							timer.cancel();
						}
					});
					listView.startAnimation(transAnim);
		            	
		            	
		            }
		        });
				}
				
			}
		};
		timer.schedule(task, 500);
		// Removed at once, so no scroll load can start during the 500 ms delay or the slide.
		listView.setOnScrollListener(null);
	}


	/**
	 * Renders historyList rows, reading the outer category to decide which map keys each row uses.
	 */
	public class HistoryAdapter extends BaseAdapter{
		private ArrayList<Map<String, Object>> list;
		private Context mContext;
		private LayoutInflater mInflater;
		/**
		 * Formats create_time, which is read as epoch milliseconds, as a date only.
		 */
		private SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
		public HistoryAdapter(Context context, ArrayList<Map<String, Object>> list) {
			this.mContext = context;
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
			ViewHolder holder;
			// A new row view gets its three text views cached in a ViewHolder tag, and a recycled
			// row reuses them without another lookup.
			if(convertView==null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.income_detail_item, parent, false);
				holder.time = (TextView)convertView.findViewById(R.id.income_detail_item_time);
				holder.name = (TextView)convertView.findViewById(R.id.income_detail_item_name);
				holder.price = (TextView)convertView.findViewById(R.id.income_detail_item_price);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			Map<String, Object> map = list.get(position);
			if (category == 1) {
				holder.time.setText(format.format(new Date((Long)map.get("create_time"))));
				holder.name.setText((String)map.get("task_name"));
				// Amounts arrive in hundredths and are divided by 100.0, so 150 becomes 1.5 before
				// DECIMAL_FORMAT is applied.
				holder.price.setText(Utils.DECIMAL_FORMAT.format((Integer)map.get("price")/100.0));
			} else if (category == 2) {
				holder.time.setText(format.format(new Date((Long)map.get("create_time"))));
				int type = (Integer)map.get("type");
				// Type 0 is shown as a shared article, and any other value as a read article.
				if (type == 0) {
					holder.name.setText("分享文章");
				} else {
					holder.name.setText("阅读文章");
				}
				holder.price.setText(Utils.DECIMAL_FORMAT.format((Integer)map.get("price")/100.0));
			} else if (category == 3){
				holder.time.setText(format.format(new Date((Long)map.get("create_time"))));
				holder.name.setText((String)map.get("mobile"));
				holder.price.setText(Utils.DECIMAL_FORMAT.format((Integer)map.get("price")/100.0));
			} else if (category == 4) {
				holder.time.setText(format.format(new Date((Long)map.get("create_time"))));
				// start_time is an hour number, so 8 is shown as "8:00".
				holder.name.setText((Integer)map.get("start_time") +":00");
				holder.price.setText(Utils.DECIMAL_FORMAT.format((Integer)map.get("price")/100.0));
			} else if (category == 5) {
				holder.time.setText(format.format(new Date((Long)map.get("create_time"))));
				holder.name.setText((String)map.get("adname"));
				// Category 5 shows points instead of price, scaled by 100 in the same way.
				holder.price.setText(Utils.DECIMAL_FORMAT.format((Integer)map.get("points")/100.0));
			}
			
			return convertView;
		}
		
		class ViewHolder{
			private TextView time;
			private TextView name;
			private TextView price;
		}
	}
	
	/**
	 * Parses one response page into maps keyed the way getView reads them, choosing the fields
	 * from the outer category.
	 */
	public class IncomeHistoryRequest extends BaseJsonRequest{
		private ArrayList<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		
		public ArrayList<Map<String, Object>> getList() {
			return list;
		}

		@Override
		public void parse(JSONObject json) {
			parseBaseConstructure(json);
			try {
				// availableJsonObject is checked only after parseBaseConstructure has run, and a
				// null value leaves the list empty.
				if (availableJsonObject != null) {
					JSONArray array = availableJsonObject.getJSONArray("list");
					if (array != null && array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							// Each branch must put exactly the keys getView casts for that
							// category, as a Long time and Integer amounts, or the row rendering
							// fails.
							if(category == 1) {
								map.put("create_time", object.getLong("create_time"));
								map.put("price", object.getInt("price"));
								map.put("task_name", object.getString("task_name"));
							} else if (category == 2) {
								map.put("create_time", object.getLong("create_time"));
								map.put("price", object.getInt("price"));
								map.put("type", object.getInt("type"));
							} else if (category == 3) {
								map.put("create_time", object.getLong("create_time"));
								map.put("price", object.getInt("price"));
								map.put("mobile", object.getString("mobile"));
							} else if (category == 4) {
								map.put("create_time", object.getLong("create_time"));
								map.put("price", object.getInt("price"));
								map.put("start_time", object.getInt("start_time"));
							} else if (category == 5) {
								map.put("create_time", object.getLong("create_time"));
								map.put("points", object.getInt("points"));
								map.put("adname", object.getString("adname"));
							}
							list.add(map);
						}
					}
				}
			} catch (Exception e) {
				 e.printStackTrace();
			}
		}
	}
}
