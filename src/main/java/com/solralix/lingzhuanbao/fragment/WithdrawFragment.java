/*
 * Lets the user withdraw a balance: it fetches the available amount, a notice and a list of fixed
 * withdrawal categories, shows them in a grid, and submits the chosen category with an encrypted
 * account and name. onCreateView binds the views and calls load, whose callback fills the shared
 * categoryList, amount and notice fields, calls show, and installs the grid adapter and click
 * handler. selectedCategory is set either by the adapter preselecting the first cell or by a tap,
 * and submit reads it when building its request. The amount is in hundredths of the shown unit
 * while categories are whole units, so comparisons multiply a category by 100. The submit response
 * switches among the form, complete and accept views.
 */
package com.solralix.lingzhuanbao.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.solralix.lingzhuanbao.MoneyTreeApplication;
import com.solralix.lingzhuanbao.R;
import com.solralix.lingzhuanbao.StubActivity;
import com.solralix.util.DES3Utils;
import com.solralix.util.Utils;
import com.solralix.util.androidquery.AQuery;
import com.solralix.util.androidquery.callback.AjaxCallback;
import com.solralix.util.androidquery.callback.AjaxStatus;
import com.solralix.util.request.BaseJsonRequest;

import java.net.URLEncoder;
import java.security.Key;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class WithdrawFragment extends Fragment {

	private AQuery aQuery;
	/**
	 * Balance in hundredths as returned by the server; 2500 is shown as 25 by show.
	 */
	private Long amount = 0L;
	private TextView withdrawAmount, withdrawNotice;
	private EditText withdrawAlipay, withdrawRealipay, withdrawName;
	private View completeView, fromView, acceptView;
	private Button submitButton;
	private GridView categoryGridView;
	/**
	 * The same list object is handed to CategoryAdapter, so clearing and refilling it in load
	 * updates the grid without building a new adapter.
	 */
	private List<Map<String, Object>> categoryList = new ArrayList<Map<String, Object>>();
	private CategoryAdapter categoryAdapter;
	/**
	 * Category id sent by submit; set by the adapter's preselection or by a tap, and null while
	 * the list is empty.
	 */
	private Integer selectedCategory;
	/**
	 * False until the user taps a cell; while false, every getView call for position 0 marks it
	 * selected.
	 */
	private boolean onSelected = false;
	private ProgressDialog progressDialog;
	/**
	 * Optional notice above the form; tapping it opens noticeUrl in WebFragment with noticeTitle
	 * as the title.
	 */
	private String noticeTitle, noticeUrl;

	public WithdrawFragment() {
	}

	public WithdrawFragment(Bundle bundle) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_withdraw, null);
		aQuery = new AQuery(view);
		withdrawAmount = aQuery.id(R.id.withdraw_amount).getTextView();
		withdrawNotice = aQuery.id(R.id.withdraw_notice).getTextView();
		withdrawAlipay = aQuery.id(R.id.withdraw_alipay).getEditText();
		withdrawRealipay = aQuery.id(R.id.withdraw_realipay).getEditText();
		withdrawName = aQuery.id(R.id.withdraw_name).getEditText();
		completeView = aQuery.id(R.id.withdraw_complete).getView();
		fromView = aQuery.id(R.id.withdraw_from).getView();
		acceptView = aQuery.id(R.id.withdraw_accept).getView();
		submitButton = aQuery.id(R.id.withdraw_submit).getButton();
		categoryGridView = aQuery.id(R.id.withdraw_category).getGridView();
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(MoneyTreeApplication.resources.getString(R.string.load_more));
		// 返回键
		aQuery.id(R.id.withdraw_back).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		// 查看历史
		aQuery.id(R.id.withdraw_history).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the history screen inside StubActivity, passing the fragment class and an
				// empty bundle.
				Intent intent = new Intent(getActivity(), StubActivity.class);
				Bundle bundle = new Bundle();
				intent.putExtra("bundle", bundle);
				intent.putExtra("fragment", WithdrawHistoryFragment.class);
				startActivity(intent);
			}
		});
		// 提现
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});
		// Shown before the request; load's callback dismisses it whatever the result.
		progressDialog.show();
		load();
		return view;
	}

	public void show() {
		// Example: amount 1234 is formatted from 12.34 through DECIMAL_FORMAT; a zero or negative
		// balance shows the fixed 0元 text instead.
		if (amount > 0) {
			withdrawAmount.setText(Utils.DECIMAL_FORMAT.format(amount / 100.0));
		} else {
			withdrawAmount.setText("0元");
		}

		// Without a notice the view is hidden and its listener removed, so a tap cannot open an
		// earlier url.
		if (!TextUtils.isEmpty(noticeTitle)) {
			withdrawNotice.setVisibility(View.VISIBLE);
			withdrawNotice.setText(noticeTitle);
			withdrawNotice.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), StubActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString(WebFragment.GOTOURL, noticeUrl);
					bundle.putString(WebFragment.TITLE, noticeTitle);
					intent.putExtra("bundle", bundle);
					intent.putExtra("fragment", WebFragment.class);
					startActivity(intent);
				}
			});
		} else {
			withdrawNotice.setVisibility(View.GONE);
			withdrawNotice.setText("");
			withdrawNotice.setOnClickListener(null);
		}
	}

	/**
	 * Requests balance, notice and categories with the user's uid and token; onSelected is reset
	 * so the redrawn grid preselects its first cell again.
	 */
	public void load() {
		String url = "https://api.service.example/v/user/withdraw.json";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", MoneyTreeApplication.user.getUid());
		params.put("token", MoneyTreeApplication.user.getToken());
		onSelected = false;
		url = Utils.buildURL(params, url);
		aQuery.ajax(url, WithdrawRequest.class, -1, new AjaxCallback<WithdrawRequest>() {
			@Override
			public void callback(String url, WithdrawRequest request, AjaxStatus status) {
				super.callback(url, request, status);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (request != null && request.getStatus() == 200) {
					// Only a status-200 response replaces the state; otherwise the previous list,
					// amount and notice stay as they were.
					categoryList.clear();
					categoryList.addAll(request.getCategoryList());
					amount = request.getAmount();
					noticeTitle = request.getNoticeTitle();
					noticeUrl = request.getNoticeUrl();
					show();
					// Created once and reused on later loads, since it already points at
					// categoryList.
					if (null == categoryAdapter) {
						categoryAdapter = new CategoryAdapter(getActivity(), categoryList);
					}
					categoryGridView.setAdapter(categoryAdapter);
					categoryGridView.deferNotifyDataSetChanged();
					// two columns: measure one item per row and stretch the grid so it does not scroll
					int totalHeight = 0;
					// Example: five categories measure positions 0, 2 and 4; at 40 px each the sum
					// is 120, and the grid height is set to 180 px after the 1.5 factor.
					for (int i = 0; i < categoryAdapter.getCount(); i += 2) {
						View listItem = categoryAdapter.getView(i, null, categoryGridView);
						listItem.measure(0, 0);
						totalHeight += listItem.getMeasuredHeight();
					}
					ViewGroup.LayoutParams params = categoryGridView.getLayoutParams();
					params.height = (int) (totalHeight * 1.5);
					categoryGridView.setLayoutParams(params);
					// Clearing first drops the listener installed by an earlier load.
					categoryGridView.setOnItemClickListener(null);
					categoryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Every visible child whose view id differs from the row id (getItemId
							// returns the position) is drawn unselected before the tapped cell is
							// toggled.
							int len = parent.getChildCount();
							for (int i = 0; i < len; i++) {
								View childView = parent.getChildAt(i);
								if (childView != null && childView.getId() != id) {
									childView.setSelected(false);
									TextView itemView = (TextView) childView.findViewById(R.id.withdraw_category_item);
									if (itemView != null) {
										itemView.setTextColor(getActivity().getResources().getColor(R.color.i_home_text_cancel));
										itemView.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.button_withdraw));
									}
								}
							}
							TextView itemView = (TextView) view.findViewById(R.id.withdraw_category_item);
							if (!view.isSelected()) {
								view.setSelected(true);
								itemView.setTextColor(getActivity().getResources().getColor(R.color.i_home_text_org));
								itemView.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.btn_withdraw_h));
								selectedCategory = (Integer) categoryList.get(position).get("id");
								// Categories are whole units and amount is in hundredths: with
								// amount 2500, category "20" needs 2000 and enables the button,
								// while "50" needs 5000 and disables it with the
								// insufficient-balance text. The category string must parse as a
								// long.
								if (amount < (Long.parseLong((String) categoryList.get(position).get("category")) * 100)) {
									submitButton.setText("可用取现余额不足");
									submitButton.setEnabled(false);
								} else {
									submitButton.setText("确定");
									submitButton.setEnabled(true);
								}
							} else {
								// Tapping the selected cell only restores its unselected look;
								// selectedCategory keeps the last chosen id.
								view.setSelected(false);
								itemView.setTextColor(getActivity().getResources().getColor(R.color.i_home_text_cancel));
								itemView.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.button_withdraw));
							}
							// Set on any tap, so later getView calls stop forcing position 0 to
							// look selected.
							onSelected = true;
						}
					});
				}
			}
		}, new WithdrawRequest());
	}

	/**
	 * The account must be an email or mobile number and equal its repeat field, and the name must
	 * be 2 to 11 characters; each failed check only shows a toast and sends nothing.
	 */
	public void submit() {
		String alipay = withdrawAlipay.getText().toString();
		String realipay = withdrawRealipay.getText().toString();
		String name = withdrawName.getText().toString();

		if (!TextUtils.isEmpty(alipay) && (Utils.isEmail(alipay) || Utils.isMobile(alipay))) {
			if (!alipay.equals(realipay)) {
				Toast.makeText(MoneyTreeApplication.app, "请输入正确的重复支付宝账号", Toast.LENGTH_SHORT).show();
			} else {
				if (!TextUtils.isEmpty(name) && name.length() > 1 && name.length() <12) {
					// Passing false locks all three fields while the request runs; the failure
					// branch of the callback unlocks them.
					readOnly(withdrawAlipay, false);
					readOnly(withdrawRealipay, false);
					readOnly(withdrawName, false);
					Key key = DES3Utils.generateSecretKey("KEY_HERE");
					try {
						// Account and name are each encrypted with the same key, Base64-encoded,
						// trimmed and URL-encoded so they fit in the query string.
						alipay = URLEncoder.encode(DES3Utils.encodeBase64(DES3Utils.encryptMode(alipay.getBytes(), key)).trim(), "utf-8");
						name = URLEncoder.encode(DES3Utils.encodeBase64(DES3Utils.encryptMode(name.getBytes(), key)).trim(), "utf-8");
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Disabling the button and grid keeps the category fixed and prevents a second
					// submission until a response arrives.
					submitButton.setEnabled(false);
					categoryGridView.setEnabled(false);
					String url = "https://api.service.example/v/user/submitWithdraw.json";
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("uid", MoneyTreeApplication.user.getUid());
					params.put("token", MoneyTreeApplication.user.getToken());
					params.put("category", String.valueOf(selectedCategory));
					params.put("alipay", alipay);
					params.put("name", name);
					url = Utils.buildURL(params, url);
					aQuery.ajax(url, WithdrawRequest.class, -1, new AjaxCallback<WithdrawRequest>() {
						@Override
						public void callback(String url, WithdrawRequest request, AjaxStatus status) {
							super.callback(url, request, status);
							// Status 200 shows the completion view and 100 the accept view; any
							// other status or a null response shows a toast and restores the
							// editable form.
							if (request != null && request.getStatus() == 200) {
								fromView.setVisibility(View.GONE);
								completeView.setVisibility(View.VISIBLE);
								acceptView.setVisibility(View.GONE);
							} else if (request != null && request.getStatus() == 100) {
								fromView.setVisibility(View.GONE);
								completeView.setVisibility(View.GONE);
								acceptView.setVisibility(View.VISIBLE);
							} else {
								Toast.makeText(MoneyTreeApplication.app, "提交失败", Toast.LENGTH_LONG).show();
								fromView.setVisibility(View.VISIBLE);
								completeView.setVisibility(View.GONE);
								acceptView.setVisibility(View.GONE);
								readOnly(withdrawAlipay, true);
								readOnly(withdrawRealipay, true);
								readOnly(withdrawName, true);
								submitButton.setText("确定");
								submitButton.setEnabled(true);
								categoryGridView.setEnabled(true);
								if (request != null && request.getStatus() == 100) {
									acceptView.setVisibility(View.VISIBLE);
								}
							}
						}
					}, new WithdrawRequest());
				} else {
					Toast.makeText(MoneyTreeApplication.app, "请输入正确的姓名", Toast.LENGTH_SHORT).show();
				}
			}

		} else {
			Toast.makeText(MoneyTreeApplication.app, "请输入正确的支付宝账号", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The flag drives cursor, focus and enabled state together: true makes the field editable,
	 * false locks it.
	 */
	public void readOnly(EditText editText, boolean isFocusable) {
		editText.setCursorVisible(isFocusable);
		editText.setFocusable(isFocusable);
		editText.setFocusableInTouchMode(isFocusable);
		editText.setEnabled(isFocusable);
	}

	/**
	 * Response model for both the load and submit requests; its fields are read only when
	 * availableJsonObject is non-null after parseBaseConstructure, and otherwise keep their
	 * defaults.
	 */
	public class WithdrawRequest extends BaseJsonRequest {

		private String noticeTitle;

		private String noticeUrl;

		private List<Map<String, Object>> categoryList = new ArrayList<Map<String, Object>>();

		private Long amount = 0L;

		public WithdrawRequest() {
		}

		@Override
		public void parse(JSONObject json) {
			parseBaseConstructure(json);
			if (availableJsonObject != null) {
				try {
					// getLong and getString throw on a missing key; the catch then leaves the
					// remaining fields at their defaults, with categoryList holding only the rows
					// added before the failure.
					amount = availableJsonObject.getLong("amount");
					noticeTitle = availableJsonObject.getString("noticeTitle");
					noticeUrl = availableJsonObject.getString("noticeUrl");
					boolean canWithdraw = false;
					JSONArray listArray = availableJsonObject.optJSONArray("categoryList");
					if (listArray != null && listArray.length() > 0) {
						for (int i = 0; i < listArray.length(); i++) {
							Map<String, Object> row = new HashMap<String, Object>();
							JSONObject jsonObject = listArray.getJSONObject(i);
							row.put("id", jsonObject.getInt("id"));
							row.put("category", jsonObject.getString("category"));
							categoryList.add(row);
							// canWithdraw becomes true if at least one category, times 100, is
							// covered by amount; with amount 1500, categories 10 and 20 give true
							// because 1000 is covered.
							if (amount >= Integer.parseInt(jsonObject.getString("category")) * 100L) {
								canWithdraw = true;
							}
						}
					}

					// When no category is affordable, the fragment's submit button is disabled
					// right here during parsing.
					if (!canWithdraw) {
						submitButton.setText("可用取现余额不足");
						submitButton.setEnabled(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public List<Map<String, Object>> getCategoryList() {
			return categoryList;
		}

		public Long getAmount() {
			return amount;
		}

		public String getNoticeTitle() {
			return noticeTitle;
		}

		public String getNoticeUrl() {
			return noticeUrl;
		}

	}

	/**
	 * Turns the shared category list into grid cells labelled with the category value followed by
	 * 元.
	 */
	public class CategoryAdapter extends BaseAdapter {

		class ViewHolder {
			private TextView categoryTextView;
		}

		private Context context;
		private List<Map<String, Object>> categoryList = new ArrayList<Map<String, Object>>();

		public CategoryAdapter(Context context, List<Map<String, Object>> categoryList) {
			this.context = context;
			this.categoryList = categoryList;
		}

		@Override
		public int getCount() {
			return categoryList.size();
		}

		@Override
		public Object getItem(int position) {
			return this.categoryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the item id, which the grid's click handler compares against
			// child view ids.
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Cells are inflated once and then reused through the ViewHolder stored in the view
			// tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.fragment_user_withdraw_item, null);
				holder.categoryTextView = (TextView) convertView.findViewById(R.id.withdraw_category_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.categoryTextView.setText((String) categoryList.get(position).get("category") + "元");

			// the first category is preselected until the user picks one
			if (position == 0 && !onSelected) {
				convertView.setSelected(true);
				holder.categoryTextView.setTextColor(getActivity().getResources().getColor(R.color.i_home_text_org));
				holder.categoryTextView.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.btn_withdraw_h));
				// Preselection also sets selectedCategory, so submit has an id even without a tap;
				// the height measurement in load calls getView as well and sets it too.
				selectedCategory = (Integer) categoryList.get(position).get("id");
			}
			return convertView;
		}
	}
}
