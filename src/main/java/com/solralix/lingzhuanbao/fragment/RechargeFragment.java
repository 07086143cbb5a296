/*
 * Lets the user submit a phone top-up order for one goods item: either a task-list commodity or an
 * order-list entry, chosen by the type int in the Bundle given to the constructor. onCreateView
 * shows the item's picture and name and prefills the phone field from the in-memory user, then the
 * locally stored user record, and finally a network user lookup. The submit button opens a
 * confirmation dialog; on confirm, requestServer runs a blocking request on a worker thread and
 * posts a success or failure message to the handler. On success, a dialog closes the page and
 * navigates onward. The contact icon opens the system contact picker, and onActivityResult writes
 * the chosen number into the field.
 */
package com.solralix.lingzhuanbao.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solralix.lingzhuanbao.HomeActivity;
import com.solralix.lingzhuanbao.MoneyTreeApplication;
import com.solralix.lingzhuanbao.R;
import com.solralix.lingzhuanbao.StubActivity;
import com.solralix.lingzhuanbao.UserActivity;
import com.solralix.lingzhuanbao.db.UserInfoManager;
import com.solralix.lingzhuanbao.entity.CommodityDetial;
import com.solralix.lingzhuanbao.entity.OrderInfo;
import com.solralix.util.DialogMag;
import com.solralix.util.NetUtil;
import com.solralix.util.Utils;
import com.solralix.util.androidquery.AQuery;
import com.solralix.util.androidquery.callback.AjaxCallback;
import com.solralix.util.androidquery.callback.AjaxStatus;
import com.solralix.util.request.BaseJsonRequest;
import com.solralix.util.request.impl.InitRequest;
import com.solralix.util.request.impl.UserInfoRequest;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The lint check is silenced because the data arrives through the Bundle constructor rather than
 * through setArguments.
 */
@SuppressLint("ValidFragment") 
public class RechargeFragment extends Fragment{
	private AQuery aQuery;
	private CommodityDetial commodityDetial;
	/**
	 * Bundle keys read by the Bundle constructor: the item for task-list requests, the order for
	 * order-list requests, and the type that picks between them.
	 */
	public static final String RECHANGE_COMMODITY_DETIAL="commodity_detial";
	public static final String RECHANGE_ORDER_INFO="rechange_order_info";
	public static final String RECHANGE_TYPE="rechage_type";
	/**
	 * These two values are also reused as button codes in rechargeSuccess, where 2 means the
	 * positive button and 1 the negative one.
	 */
	public static final int REQUEST_TYPE_TASK_LIST=1;
	public static final int REQUEST_TYPE_ORDER_LIST=2;
	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	public static final int PICK_CONTACT = 108;
	/**
	 * Message codes that requestServer sends to the handler, so the result is handled on the
	 * handler's thread.
	 */
	public static final int RECHANGE_MESSAGE_WHAT_RESUCCESS=200;
	public static final int RECHANGE_MESSAGE_WHAT_REFAIL=400;
	private ImageView commodityImg;
	private TextView commodityDesc;
	private EditText phoneText;
	private ImageView contactListImg;
	private TextView submitText;
	private OrderInfo order;//请求类型是订单列表
	private int requestType;//请求的类型
	private View view;
	private String phoneNum;
	
	public RechargeFragment(){
		
	}
	/**
	 * getInt returns 0 when the type key is absent, so a Bundle without it leaves both
	 * commodityDetial and order null. For example, type 1 reads only RECHANGE_COMMODITY_DETIAL,
	 * and type 2 reads only RECHANGE_ORDER_INFO.
	 */
	public RechargeFragment(Bundle bundle){
		//获取传来的数据
		if (null!=bundle) {
			requestType=bundle.getInt(RECHANGE_TYPE);
			if (requestType==REQUEST_TYPE_TASK_LIST) {
				commodityDetial=(CommodityDetial) bundle.getSerializable(RECHANGE_COMMODITY_DETIAL);
			}else if (requestType==REQUEST_TYPE_ORDER_LIST) {
				order=(OrderInfo) bundle.getSerializable(RECHANGE_ORDER_INFO);
			}
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_recharge, null);
		aQuery = new AQuery(view);
		aQuery.id(R.id.title).visibility(View.VISIBLE).text(MoneyTreeApplication.resources.getString(R.string.telephone_charge));
		
		commodityImg = aQuery.id(R.id.commodity_img).getImageView();
		commodityDesc = aQuery.id(R.id.commodity_desc).getTextView();
		phoneText = aQuery.id(R.id.phone_num).getEditText();
		// The phone number is taken from the first non-empty source: the global user first, then
		// the record from UserInfoManager, otherwise an asynchronous fetch that fills the field
		// later.
		if (MoneyTreeApplication.user.getTelphoneNum() != null && !TextUtils.isEmpty(MoneyTreeApplication.user.getTelphoneNum())) {
			phoneText.setText(MoneyTreeApplication.user.getTelphoneNum());
		}else {
			String telNum = UserInfoManager.getInstance().getUserInfo().getTelphoneNum();
			if (telNum != null && !TextUtils.isEmpty(telNum)) {
				phoneText.setText(telNum);
			}else {
				getUserInfo();
			}
		}
		contactListImg = aQuery.id(R.id.contact_person).getImageView();
		submitText = aQuery.id(R.id.sure_rechange_button).getTextView();
		// Click listeners are attached only when the model matching requestType is present;
		// otherwise both buttons do nothing.
		if (requestType==REQUEST_TYPE_ORDER_LIST) {
			if (null!=order) {
				putDataToView();
				submitText.setOnClickListener(clickListener);
				contactListImg.setOnClickListener(clickListener);
				
				// Only a null number is replaced here, not an empty one. The order's receiver
				// mobile is copied onto the global user, and the check below then shows it in the
				// field.
				if (MoneyTreeApplication.user.getTelphoneNum() == null && order.getReceiverMobile() != null) {
					// 电话号码为空，用收货地址里的电话号码
					MoneyTreeApplication.user.setTelphoneNum(order.getReceiverMobile());
				}
			}
		}else if (requestType==REQUEST_TYPE_TASK_LIST) {
			if (null!=commodityDetial) {
				putDataToView();
				submitText.setOnClickListener(clickListener);
				contactListImg.setOnClickListener(clickListener);
			}
		}
		// Runs last, so a non-empty number on the global user overrides whatever the earlier
		// branches put in the field.
		if (!TextUtils.isEmpty(MoneyTreeApplication.user.getTelphoneNum()))
			phoneText.setText(MoneyTreeApplication.user.getTelphoneNum());
		return view;
	}
	
	/**
	 *  点击事件
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			switch (v.getId()) {
				case R.id.contact_person:			
					getContactsData();
					break;
				case R.id.sure_rechange_button:
					// trim never returns null, so this is effectively a non-empty check; blank
					// input only shows a toast and never reaches the dialog.
					if ((phoneText.getText().toString().trim()!=null)&&(phoneText.getText()
					.toString().trim().length()>0)) {
						showSubmitPromit();
					}else {
						Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.resources.getString(R.string.telnum_empty), Toast.LENGTH_SHORT).show();
					}
					break;
	
				default:
					break;
			}
		}
	};
	//将从服务器获取到的数据填充到控件
	public void putDataToView() {
		// Only called when the model for requestType exists. The picture URL is built for a third
		// of the screen width, for example 360 px on a 1080 px screen.
		String url = null;
		
		 if (requestType==REQUEST_TYPE_ORDER_LIST) {
			url =Utils.getRectWidthPicture(String.valueOf(order.getIcon()), MoneyTreeApplication.screenwidth/3, ".jpg");
			commodityDesc.setText(order.getName());
		}else if (requestType==REQUEST_TYPE_TASK_LIST) {
			url =Utils.getRectWidthPicture(commodityDetial.getThumb(), MoneyTreeApplication.screenwidth/3, ".jpg");
			commodityDesc.setText(commodityDetial.getName());
		}
		Picasso.with(MoneyTreeApplication.app)
		.load(url).placeholder(R.drawable.default_head_icon).into(commodityImg);
	}
	
	
	/**
	 * 打开通讯列表选取电话号码
	 */
	public void getContactsData(){
		// The picked contact comes back through onActivityResult with PICK_CONTACT as the request
		// code.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("vnd.android.cursor.dir/contact");
		startActivityForResult(intent, PICK_CONTACT);
	}
	
	/**
	 * 发送充值请求
	 */
public void requestServer() {
	// Called on a worker thread, because aQuery.sync blocks until the response arrives; the UI is
	// updated only through handler messages.
	String phoneStr = phoneText.getText().toString().trim();
	if (phoneStr!=null||phoneStr.length()>0) {
		BaseJsonRequest baseJsonRequest=new BaseJsonRequest() {
			@Override
			public void parse(JSONObject json) {
				parseBaseConstructure(json);
			}
		};
		HashMap<String, String> params=new HashMap<String, String>();
		// ugid is the order id for order-list requests or the commodity id for task-list requests.
		if (requestType==REQUEST_TYPE_ORDER_LIST) {	
			params.put("ugid", String.valueOf(order.getId()));
		}else if (requestType==REQUEST_TYPE_TASK_LIST) {
			params.put("ugid", String.valueOf(commodityDetial.getId()));
		}
		params.put("mobile", phoneStr);
		params.put("uid", MoneyTreeApplication.user.getUid());
		params.put("token", MoneyTreeApplication.user.getToken());

		
		AjaxCallback<BaseJsonRequest> cb = new AjaxCallback<BaseJsonRequest>();
		cb.url("https://api.app.example/v/usergoods/commitbillorder.json").params(params).type(BaseJsonRequest.class).jsonResult(baseJsonRequest);
		// Blocks the calling thread. The response is parsed into baseJsonRequest through its parse
		// override, so its status is ready when sync returns.
		aQuery.sync(cb);
		// Only status 200 counts as success; every other status posts the failure message.
		if (baseJsonRequest.getStatus()==200) {
			handler.sendEmptyMessage(RECHANGE_MESSAGE_WHAT_RESUCCESS);
		}else {
			handler.sendEmptyMessage(RECHANGE_MESSAGE_WHAT_REFAIL);
		}
	}
}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 判断是否选择了联系人
		if (null == data || requestCode != PICK_CONTACT || resultCode != Activity.RESULT_OK)
			return;
		ContentResolver contentResolver = getActivity().getContentResolver();
		Uri contactData = data.getData();
		@SuppressWarnings("deprecation")
		Cursor cursor = getActivity().managedQuery(contactData, null,null, null, null);
		cursor.moveToFirst();
		String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
		Cursor phone = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
		// Each number overwrites the field and shows a toast, so with two numbers the field ends
		// up holding the second.
		while (phone.moveToNext()) {
			String phoneNum = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			String phoneStr=phoneNum.trim();
			phoneText.setText(phoneStr);
			Toast.makeText(MoneyTreeApplication.app, phoneText.getText(), Toast.LENGTH_SHORT).show();
		}	
		phone.close();
	}
	
	/**
	 * The text is checked again inside the confirm callback because the field can be edited while
	 * the dialog is open.
	 */
	public void showSubmitPromit(){
		DialogMag.buildEnsureDialog(getActivity(),MoneyTreeApplication.resources.getString(R.string.prompt),
				MoneyTreeApplication.resources.getString(R.string.submit_rechange_prompt),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String phoneStr = phoneText.getText().toString().trim();
						if (phoneStr==null||phoneStr.length()<=0) {
							Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.resources.getString(R.string.telnum_empty), Toast.LENGTH_SHORT).show();
						}else {
							if (NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
								// requestServer blocks on the network, so it runs on its own
								// thread rather than the main thread.
								new Thread(new Runnable() {
									@Override
									public void run() {
										requestServer();
									}
								}).start();
							}else {
								Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.resources.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
							}
						}
					}
				}).show();		
	}
	
	/**
	 * Bound to the looper of the thread that constructs the fragment; it receives the result codes
	 * posted by requestServer.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case RECHANGE_MESSAGE_WHAT_RESUCCESS:
				showRechangeSuccessDialog();
				// When the static InitRequest.userGoodsId is 0, receivers of
				// ACTION_CLEAR_TASKS_DATA are told to clear their task data.
				if (InitRequest.userGoodsId == 0) {
					LocalBroadcastManager.getInstance(MoneyTreeApplication.app).sendBroadcast(new Intent(TaskListFragment.ACTION_CLEAR_TASKS_DATA));
				}
				break;

			case RECHANGE_MESSAGE_WHAT_REFAIL:
				Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.resources.getString(R.string.rechange_submit_fail), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 充值成功后弹出的处理点击的dialog
	 *
	 */
	public void showRechangeSuccessDialog(){
		// The dialog cannot be cancelled, so the user must pick one of the two buttons.
		View layout=getActivity().getLayoutInflater().inflate(R.layout.layout, null);
	  	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	  	builder.setPositiveButton(MoneyTreeApplication.resources.getString(R.string.go_to_commoditylist), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				rechargeSuccess(requestType,REQUEST_TYPE_ORDER_LIST);			
			}
		}).setNegativeButton(MoneyTreeApplication.resources.getString(R.string.go_to_order), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				rechargeSuccess(requestType,REQUEST_TYPE_TASK_LIST);
			}
		}).setCancelable(false).setView(layout).create().show();
	}
	
	/**
	 * finishPage runs first in every case. With click code 1 (negative button), only a task-list
	 * request opens StubActivity with an empty bundle; an order-list request just closes. With
	 * click code 2 (positive button), both request types call continuePurchase.
	 */
	public void rechargeSuccess(int requestValue,int clickValue){
		finishPage();
		if (clickValue==REQUEST_TYPE_TASK_LIST) {//点击订单列表按钮
			if (requestValue==REQUEST_TYPE_TASK_LIST) {
				Intent intent = new Intent(getActivity(),StubActivity.class);
				Bundle bundle = new Bundle();
				intent.putExtra("bundle", bundle);
				startActivity(intent);
			}
		}else if (clickValue==REQUEST_TYPE_ORDER_LIST) {//点击继续活动按钮
			if (requestValue==REQUEST_TYPE_ORDER_LIST) {
				continuePurchase();
			}else if (requestValue==REQUEST_TYPE_TASK_LIST) {
				continuePurchase();
			}
		}
	}
	
	/**
	 * Pops this fragment if the back stack has entries; otherwise it finishes the hosting
	 * activity. A detached fragment does nothing.
	 */
	public void finishPage(){
		if (null != getActivity()) {
			if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getActivity().getSupportFragmentManager().popBackStack();
			} else {
				getActivity().finish();
			}
		}
	}
	
	/**
	 * 充值成功后订单列表的跳转
	 */
	public void orderList(){
		// Opens UserActivity on the order manager fragment. CLEAR_TOP closes any activities above
		// an existing UserActivity in the task.
		Intent intent = new Intent(getActivity(), UserActivity.class);
		intent.putExtra(UserActivity.KEY_FRAGMENT_NAME, UserActivity.ORDER_MANAGER_FRAGMENT);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		getActivity().finish();
	}
	
	/**
	 * 继续活动跳转事件
	 */
	public void continuePurchase(){
		// Two local broadcasts go out: one asks HomeActivity listeners to switch to the commodity
		// view, and one asks UserActivity listeners to close. The current activity is then
		// finished.
		Intent intent = new Intent(HomeActivity.PERCENT_DATA_CHANGED);
        intent.putExtra(HomeActivity.TYPE_KEY, HomeActivity.TYPE_GOTO_COMMODITY);
        LocalBroadcastManager.getInstance(MoneyTreeApplication.app).sendBroadcast(intent);
        
        Intent closeIntent = new Intent(UserActivity.CLOSE_ACTION);
        LocalBroadcastManager.getInstance(MoneyTreeApplication.app).sendBroadcast(closeIntent);

        getActivity().finish();
	}
	
	/**
	 * On a 200 response with user info, replaces the global user and the stored record, and fills
	 * the field when the new number is non-empty. Failures leave the field unchanged.
	 */
	public void getUserInfo(){
	    HashMap<String, String> params = new HashMap<String, String>();
	    params.put("uid", MoneyTreeApplication.user.getUid());
	    params.put("token", MoneyTreeApplication.user.getToken());
	    String url = Utils.buildURL(params, "https://api.app.example/v/user/detail.json");
	    
	    aQuery.ajax(url, UserInfoRequest.class, new AjaxCallback<UserInfoRequest>(){
	        @Override
	        public void callback(String url,UserInfoRequest object,AjaxStatus status){
	            super.callback(url, object, status);
	            
	            if (object != null && object.getStatus() == 200 && object.getUserInfo() != null) {
					MoneyTreeApplication.user = object.getUserInfo();
					UserInfoManager.getInstance().updateUserInfo(object.getUserInfo());
					if (object.getUserInfo().getTelphoneNum() != null && !TextUtils.isEmpty(object.getUserInfo().getTelphoneNum())) {
						phoneText.setText(object.getUserInfo().getTelphoneNum());
					}
				}
	        }
	    }, new UserInfoRequest());
	}
	
}
