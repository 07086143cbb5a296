/*
 * Shows one task's details and moves it from start to reward. A start request goes to the server
 * first. Then, depending on the task type, the fragment opens an advertisement screen or a web
 * page, or downloads, installs and launches an app alongside MonitorService. Last comes a submit
 * request, which may first upload a screenshot. The mutable TaskInfo is the shared state: its
 * typeId, taskState and step pick the visible buttons in showTaskMenu, which runs on every resume,
 * and startTask, showStartAppButton and the broadcast receivers change them in place. Network
 * calls go through AQuery ajax with BaseJsonRequest parsing, and each callback chains into the
 * next step. onCreateView finds the views and registers two local receivers before fillData runs,
 * and onDestroyView unregisters them and stops the download thread through mIsCancel.
 */
package com.solralix.lingzhuanbao.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solralix.lingzhuanbao.AdvertiseActivity;
import com.solralix.lingzhuanbao.MoneyTreeApplication;
import com.solralix.lingzhuanbao.R;
import com.solralix.lingzhuanbao.SharePreferenceUtils;
import com.solralix.lingzhuanbao.StubActivity;
import com.solralix.lingzhuanbao.UploadCallable;
import com.solralix.lingzhuanbao.UploadCallable.UploadCallback;
import com.solralix.lingzhuanbao.analytics.Analytic;
import com.solralix.lingzhuanbao.entity.CommodityDetial;
import com.solralix.lingzhuanbao.entity.TaskInfo;
import com.solralix.lingzhuanbao.entity.UploadFile;
import com.solralix.lingzhuanbao.service.MonitorService;
import com.solralix.util.CameraUtil;
import com.solralix.util.Configs;
import com.solralix.util.DialogMag;
import com.solralix.util.Imagepager.ImagePagerActivity;
import com.solralix.util.Utils;
import com.solralix.util.androidquery.AQuery;
import com.solralix.util.androidquery.callback.AjaxCallback;
import com.solralix.util.androidquery.callback.AjaxStatus;
import com.solralix.util.dLog;
import com.solralix.util.pickerview.lib.DensityUtil;
import com.solralix.util.request.BaseJsonRequest;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Lint flags fragment constructors that take arguments. The Bundle constructor carries the task
 * and commodity. The empty constructor leaves them unset until onViewStateRestored reads them back
 * from saved state.
 */
@SuppressLint("ValidFragment")
public class TaskDetailFragment extends Fragment{

	private AQuery mAquery;
	
	/**
	 * The task being shown. Its typeId, taskState and step choose which buttons appear and what
	 * each tap does. startTask, showStartAppButton and the finish receiver change taskState and
	 * step on this same object.
	 */
	private TaskInfo taskInfo;
	private CommodityDetial mCommodityDetial;
	/**
	 * Sent as goodsid with the start and submit requests, and passed to AdvertiseActivity and
	 * MonitorService. Every assignment in this class sets it to "1".
	 */
	private String goodsId = "1";
	private TextView taskNameTextView;
	private TextView taskStockTextView;
	private TextView taskFinishSumTextView;
	private TextView taskDegreeTextView;
	private TextView taskTypeNameTextView;
	private TextView taskSizeTextView;
	private TextView taskDescTextView,
					 taskTutorialTextView;
	private ImageView taskIconImageView,
					  moreImageView;
	private TextView startTaskButon,
					 submitTaskButton,
					 startAppButton;
	private RelativeLayout mRlProgress;
	private ProgressBar mDownLoadProcess;
	private TextView mDownLoadText;
	
	private PopupWindow popupWindow;
	private File apkFile;
	private Uri downLoadUri;
	private LinearLayout llIcons;
	private LinearLayout taskShowScreen, taskScreen, helpImages, mTaskShow;
	private View mTaskLine;
	private TextView screenHelpButton;
	/**
	 * Side length in pixels of the square task icon. It is set once in initView and also passed to
	 * Utils.getRonudAnglePicture, so the requested image matches the view size.
	 */
	private int iconWidth = 0;
	/**
	 * Set by startTask from its argument. A tap on an invite task (typeId 8) only sends a start
	 * request while this is false, and a failed start resets it.
	 */
	private boolean isInviting = false;
	/**
	 * Set by either broadcast receiver once the monitored use is reported done. When true, the
	 * submit button skips the trial-time check.
	 */
	private boolean isCommonUseFinished = false;
	/**
	 * Volatile because the download thread reads it in its loop while onDestroyView sets it on the
	 * main thread. Once true, the loop stops and the progress handler ignores its messages.
	 */
	private volatile boolean mIsCancel = false;
	private SharedPreferences sharedPreferences;
	/**
	 * One intent is reused for starting and stopping MonitorService. Its extras are overwritten
	 * before each start, and stopWatchDog passes the same intent to stopService.
	 */
	private Intent serviceIntent = new Intent(MoneyTreeApplication.app, MonitorService.class);
	/**
	 * Keeps MonitorService from being started twice. startApp and installApp set it, and both
	 * receivers clear it when the service reports back.
	 */
	private boolean isStartService = false;
	private ProgressDialog progressDialog;
	
	public TaskDetailFragment() {
	}

	/**
	 * Reads the "commodity" and "task" entries. A bundle without them leaves both fields null, in
	 * which case fillData fills nothing.
	 */
	public TaskDetailFragment( Bundle bundle ) {
		mCommodityDetial = (CommodityDetial) bundle.getSerializable("commodity");
		taskInfo = (TaskInfo) bundle.getSerializable("task");
		goodsId = "1";
	}
	
	/**
	 * Saves the same keys the bundle constructor reads, so onViewStateRestored can rebuild the
	 * fields after the system recreates the fragment with the empty constructor.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("task", taskInfo);
		outState.putSerializable("commodity", mCommodityDetial);
		outState.putString(Configs.COMMODITY_DETIAL_ID , goodsId);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		assert savedInstanceState != null;
		// Restores only when a bundle exists, so a first showing keeps the fields from the
		// constructor. goodsId is set back to "1" rather than read from the bundle.
		if ( savedInstanceState != null ) {
			mCommodityDetial = (CommodityDetial) savedInstanceState
					.getSerializable("commodity");
			taskInfo = (TaskInfo) savedInstanceState.getSerializable("task");
			goodsId = "1";
		}
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// Inflated without a parent, so the root view's layout parameters are not resolved against
		// the container.
		View view = inflater.inflate(R.layout.task_detail_fragment, null);
		
		taskShowScreen = (LinearLayout) view.findViewById(R.id.ll_task_show_screen);
		taskScreen = (LinearLayout) view.findViewById(R.id.ll_taskscreen);
		helpImages = (LinearLayout) view.findViewById(R.id.ll_helpImages);
		mTaskShow = (LinearLayout) view.findViewById(R.id.ll_task_show);
		mAquery = new AQuery(view);
		// Both receivers are registered on the application's LocalBroadcastManager, and
		// onDestroyView unregisters both. The two steps must stay paired, or a receiver would
		// outlive the view and keep acting on it.
		IntentFilter filter = new IntentFilter(Configs.ACTION_MONEYTREE_FINISH_TASK);
		LocalBroadcastManager.getInstance(MoneyTreeApplication.app).registerReceiver(mFinishedTaskReciver, filter);
		IntentFilter ccFilter = new IntentFilter(Configs.ACTION_CAN_COMMIT_TASK);
		LocalBroadcastManager.getInstance(MoneyTreeApplication.app).registerReceiver(mCanCommitTaskReciver, ccFilter);
		// The "config" preferences hold the one-time "notification" flag that the start button
		// reads.
		sharedPreferences = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
		// initView must run before fillData, because fillData writes into the views initView looks
		// up. showTaskMenu in onResume relies on both having run.
		initView();
		fillData();
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding the buttons on every resume picks up changes made while away. Examples are an
		// app installed from the system installer, or taskState set to 10 after the server
		// accepted the start.
		showTaskMenu();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	private void initView() {
		mAquery.id(R.id.back).getView().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		
		mAquery.id(R.id.title_line).getView().setVisibility(View.VISIBLE);
		
		// The icon side is a fixed fraction of screen width, truncated to an int. A 1080 px wide
		// screen gives 165 px.
		iconWidth = (int)(MoneyTreeApplication.screenwidth*0.15297906602254428341384863123993f);
		
		taskIconImageView = mAquery.id(R.id.iv_task_icon).getImageView();
		taskStockTextView = mAquery.id(R.id.tv_task_store).getTextView();
		taskIconImageView.getLayoutParams().width = iconWidth;
		taskIconImageView.getLayoutParams().height = iconWidth;
		mTaskLine = mAquery.id(R.id.task_detail_line).getView();
		taskNameTextView = mAquery.id(R.id.tv_task_name).getTextView();
		llIcons = (LinearLayout) mAquery.id(R.id.ll_icons).getView();

		taskDegreeTextView = mAquery.id(R.id.tv_task_degree).getTextView();
		taskDescTextView = mAquery.id(R.id.tv_task_detail_name).getTextView();
		taskTutorialTextView = mAquery.id(R.id.tv_task_step).getTextView();
		taskFinishSumTextView = mAquery.id(R.id.tv_task_finishPerson).getTextView();
		taskSizeTextView = mAquery.id(R.id.tv_app_size).getTextView();
		taskTypeNameTextView = mAquery.id(R.id.task_detail_type_name).getTextView();
		mRlProgress = (RelativeLayout) mAquery.id(R.id.rl_process).getView();
		mDownLoadProcess = mAquery.id(R.id.download_process).getProgressBar(); 
		// The bar works in percent, matching mProgress as computed in downloadApp.
		mDownLoadProcess.setMax(100);
		mDownLoadText = mAquery.id(R.id.textview_progress).getTextView();
		startTaskButon = mAquery.id(R.id.tv_start).getTextView();
		startAppButton = mAquery.id(R.id.tv_start_app).getTextView();
		submitTaskButton = mAquery.id(R.id.tv_examine).getTextView();
		moreImageView = mAquery.id(R.id.task_detail_more).getImageView();
		screenHelpButton = mAquery.id(R.id.task_detail_screen_help).getTextView();
	}
	
	/**
	 * Sets labels and visibility of the start, submit and start-app buttons from typeId, taskState
	 * and whether the app is present, then attaches every click listener. Because it runs on each
	 * onResume, the listeners are replaced each time rather than added.
	 */
	public void showTaskMenu() {
		startTaskButon.setVisibility(View.VISIBLE);
		llIcons.setVisibility(View.GONE);
		taskSizeTextView.setVisibility(View.GONE);
		// Invite (8) and share (14) tasks have no manual submit: the submit button shows an
		// automatic-review label and cannot be clicked. Once taskState is 10, the start label
		// changes to a continue wording, and for typeId 8 the submit label shows the invite count.
		if (taskInfo.getTypeId() == 8 || taskInfo.getTypeId() == 14) {
			submitTaskButton.setText("自动审核");
			submitTaskButton.setClickable(false);
			if ( taskInfo.getTaskState() == 10 ) {
				if (taskInfo.getTypeId() == 8) {
					startTaskButon.setText("继续邀请");
					submitTaskButton.setText(String.format("已成功邀请%d人", taskInfo.getShareInviteNum()));
				} else if ( taskInfo.getTypeId() == 14) {
					startTaskButon.setText("继续晒单");
				}
				
			}
		} else if ( taskInfo.getTypeId() == 12) {
			startTaskButon.setVisibility(View.VISIBLE);
			submitTaskButton.setVisibility(View.GONE);
			startAppButton.setVisibility(View.GONE);
		} else if ( taskInfo.getTypeId() == 1
				|| taskInfo.getTypeId() == 2
				|| taskInfo.getTypeId() == 3
				|| taskInfo.getTypeId() == 4
				|| taskInfo.getTypeId() == 13 
				|| taskInfo.getTypeId() == 16 
				|| taskInfo.getTypeId() == 11 ) {
			startTaskButon.setText("开始任务");
			startAppButton.setText("启动应用");
			taskSizeTextView.setVisibility(View.VISIBLE);
			llIcons.setVisibility(View.VISIBLE);
			taskSizeTextView.setVisibility(View.VISIBLE);
			submitTaskButton.setVisibility(View.GONE);
			if ( MoneyTreeApplication.checkAPP(taskInfo.getAppSignature()) ) {
				if ( taskInfo.getTaskState() == 10 ) {
					startAppButton.setVisibility(View.VISIBLE);
					submitTaskButton.setVisibility(View.VISIBLE);
					startTaskButon.setVisibility(View.GONE);
				} else {
					startAppButton.setVisibility(View.GONE);
					submitTaskButton.setVisibility(View.GONE);
					startTaskButon.setVisibility(View.VISIBLE);
				}
			} else {
				// The APK is looked up under the package name from getAppSignature, the same name
				// downloadApp writes to. A finished download therefore counts even before
				// installation.
				File apkFile = new File(Configs.APK_PATH, taskInfo.getAppSignature() + ".apk");
				if ( apkFile.exists() ) {
					if ( taskInfo.getTaskState() == 10 ) {
						startAppButton.setVisibility(View.VISIBLE);
						submitTaskButton.setVisibility(View.VISIBLE);
						startTaskButon.setVisibility(View.GONE);
					} else {
						startTaskButon.setVisibility(View.VISIBLE);
						startAppButton.setVisibility(View.GONE);
						submitTaskButton.setVisibility(View.GONE);
					}
					// Any open message dialog is closed once the downloaded APK is found.
					if ( confirmDialog != null ) {
						confirmDialog.dismiss();
					}
				} else {
					startAppButton.setVisibility(View.GONE);
					submitTaskButton.setVisibility(View.GONE);
					startTaskButon.setVisibility(View.VISIBLE);
				}
				
			}	
		} else if (taskInfo.getTypeId() == 17) {
			startTaskButon.setVisibility(View.VISIBLE);
			submitTaskButton.setVisibility(View.GONE);
			startAppButton.setVisibility(View.GONE);
		} else if (taskInfo.getTypeId() == 15) {
			startAppButton.setText("启动任务");
			startTaskButon.setVisibility(View.GONE);
			submitTaskButton.setVisibility(View.VISIBLE);
			startAppButton.setVisibility(View.VISIBLE);
		} else {
			llIcons.setVisibility(View.GONE);
			taskSizeTextView.setVisibility(View.GONE);
		}
		// Screenshot-required tasks relabel submit to the upload wording, and submitTask then asks
		// for an image before sending anything.
		if ( taskInfo.getScreenshotStatus() == 1 ) {
			submitTaskButton.setText("上传截图");
		}
		
		startTaskButon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e("notification", ""+sharedPreferences.getBoolean("notification", false));
				// The default is true, so the first tap schedules the daily reminder. Storing
				// false keeps later taps from scheduling it again.
				if (sharedPreferences.getBoolean("notification", true)) {
					notificationRemind();
					sharedPreferences.edit().putBoolean("notification", false).commit();
				}
				switch (taskInfo.getTypeId()) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 16:
					// The button stays disabled until startTask's response callback re-enables it,
					// so a double tap cannot send two start requests.
					startTaskButon.setClickable(false);
					startTask(false);
					break;
				case 8:
					// Only the first tap sends a start request. Later taps just refresh the labels
					// with the current invite count.
					if(!isInviting) {
						startTask(true);
					}
					
					startTaskButon.setText(MoneyTreeApplication.resources.getString(R.string.cotinue_invite));
					submitTaskButton.setText(String.format(MoneyTreeApplication.resources.getString(R.string.has_sucessed_invite), taskInfo.getShareInviteNum()));
					break;
				case 12:
					Intent intent = new Intent(getActivity(), AdvertiseActivity.class);
					intent.putExtra("task_info", taskInfo);
					intent.putExtra("goods_id", goodsId);
					getActivity().startActivity(intent);
					break;
				case 13:
					startTask(false);
					break;
				case 15:
					// For typeId 15, a task already in state 10 opens the site in a browser;
					// otherwise the start request goes out first.
					startAppButton.setClickable(false);
					if ( taskInfo.getTaskState() == 10) {
						openWeb();
					} else {
						startTask(false);
					}
					
					startAppButton.setClickable(true);
					break;
				case 11:
					// Repeat-open tasks (typeId 11) branch on step. Step 0 sends the first start,
					// steps 2 and 4 only show a message, and step 3 launches the app directly.
					switch (taskInfo.getStep()) {
					case 0:
						startTaskButon.setClickable(false);
						startTask(false);
						break;

					case 2:
						showConfirmDialog(MoneyTreeApplication.resources.getString(R.string.please_come_tomorrow_again));
						break;
						
					case 3:
						startTaskButon.setClickable(false);
						Analytic.onAnalyticEvent("start_app_task");
						startApp();
						break;
						
					case 4:
						showConfirmDialog(MoneyTreeApplication.resources.getString(R.string.task_has_finished)); 
						break;

					default:
						break;
					}
					break;
					// For typeId 17, a task in state 10 goes straight to AdvertiseActivity.
					// Otherwise the start request is sent, and on success showStartAppButton opens
					// that screen.
					case 17:
						startTaskButon.setClickable(false);
						if ( taskInfo.getTaskState() == 10) {
							Intent intent1 = new Intent(getActivity(), AdvertiseActivity.class);
							intent1.putExtra("task_info", taskInfo);
							intent1.putExtra("goods_id", goodsId);
							getActivity().startActivity(intent1);
						} else {
							startTask(false);
						}
						startTaskButon.setClickable(true);
						break;

				default:
					break;
				}
				
			}
		});
		
		
		submitTaskButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Invite tasks never submit from here, and registration tasks (13, 15) submit
				// directly. Other tasks with a playTime must meet the trial time with the app
				// installed, unless a receiver already set isCommonUseFinished.
				if (taskInfo.getTypeId() == 8) {
					showConfirmDialog(MoneyTreeApplication.resources.getString(R.string.has_not_yes_invite));
				} else if (taskInfo.getTypeId() == 13 || taskInfo.getTypeId() == 15) {
					submitTask();
				} else {
					if ( taskInfo.getPlayTime() > 0 ) {
						// Example: with playTime 3, a stored trial time of 120 makes
						// checkTaskTrialTime false, so the remaining-time message shows instead of
						// a submit.
						if ( (!isCommonUseFinished) && (!checkTaskTrialTime(taskInfo.getAppSignature()) || !MoneyTreeApplication.checkAPP(taskInfo.getAppSignature())) ) {
							showConfirmDialog(MoneyTreeApplication.resources.getString(R.string.commit_time_remain));
						} else if ( taskInfo.getTypeId() == 11 && taskInfo.getStep() == 2) {
							showConfirmDialog("明天才可以提交哦");
						} else if (taskInfo.getTypeId() == 11 && taskInfo.getStep() == 1) {
							// For typeId 11 at step 1, the submit button sends another start
							// request instead of a submit.
							startTask(false);
						} else {
							submitTask();
						}
					} else {
						submitTask();
					}
				}
			}
		});
		
		startAppButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				showStartAppButton();
			}
		});
		
		moreImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The same button toggles the menu: a showing popup is closed, otherwise showMenu
				// builds a new one.
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				} else {
					showMenu();
				}
			}
		});
		
		screenHelpButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// StubActivity receives the fragment class and its arguments as extras. It shows
				// the help page in WebFragment, titled with the button's own text.
				Intent intent = new Intent(getActivity(), StubActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString(WebFragment.GOTOURL, "http://static.cdn.example/mt12/help/ping.html");
				bundle.putString(WebFragment.TITLE, screenHelpButton.getText().toString());
				intent.putExtra("bundle", bundle);
				intent.putExtra("fragment", WebFragment.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Moves a task forward after it starts. typeId 14 does nothing, 17 opens AdvertiseActivity,
	 * and 15 opens the browser or sends the start. Every other type is marked state 10 and then
	 * either downloads the app, with the progress bar replacing all buttons, or launches it.
	 */
	private void showStartAppButton() {
		
		if ( taskInfo.getTypeId() == 14) {
			
		} else if ( taskInfo.getTypeId() == 17) {
			// State 10 is set before leaving, so on return showTaskMenu and the cancel menu treat
			// the task as started.
			taskInfo.setTaskState(10);
			Intent intent = new Intent(getActivity(), AdvertiseActivity.class);
			intent.putExtra("task_info", taskInfo);
			intent.putExtra("goods_id", goodsId);
			getActivity().startActivity(intent);
		} else if ( taskInfo.getTypeId() == 15) {
			startTaskButon.setVisibility(View.GONE);
			startAppButton.setVisibility(View.VISIBLE);
			submitTaskButton.setVisibility(View.VISIBLE);
			startAppButton.setClickable(false);
			if ( taskInfo.getTaskState() == 10) {
				openWeb();
			} else {
				startTask(false);
			}
			
			startAppButton.setClickable(true);
		} else {
			// Marking state 10 here means a later showTaskMenu shows start-app and submit once the
			// APK or the app is present.
			taskInfo.setTaskState(10);
			if ( !MoneyTreeApplication.checkAPP(taskInfo.getAppSignature()) ) {
				downloadApp();
				mRlProgress.setVisibility(View.VISIBLE);
				startTaskButon.setVisibility(View.GONE);	
				submitTaskButton.setVisibility(View.GONE);
				startAppButton.setVisibility(View.GONE);
			} else {
				startApp();
			}
			
		}
	}
	
	/**
	 * Fills the views once from taskInfo. Nothing is filled when taskInfo is null.
	 */
	private void fillData() {
		
		if ( taskInfo != null ) {
			taskTypeNameTextView.setText(showTaskType(taskInfo.getTypeId()));
			// The icon URL is built from the task's pid, the icon width, 12 and the extension, so
			// the download is sized for the view.
			String iconUrl = Utils.getRonudAnglePicture(String.valueOf(taskInfo.getPid()) , iconWidth, 12, ".jpg");
			Picasso.with(MoneyTreeApplication.app).load(iconUrl)
			.placeholder(R.drawable.default_head_icon).into(taskIconImageView);
			taskNameTextView.setText(taskInfo.getName());
			// Price is divided by 100 before DECIMAL_FORMAT formats it; a stored 150 becomes 1.5.
			taskDegreeTextView.setText(Utils.DECIMAL_FORMAT.format(taskInfo.getPrice().intValue()/100.0));
			taskFinishSumTextView.setText(taskInfo.getFinishSum()+"人已完成" );
			// A literal "null" editor comment falls back to the plain description.
			if ( !"null".equals(taskInfo.getEditorComment()) ) {
				taskDescTextView.setText(taskInfo.getEditorComment());
			} else {
				taskDescTextView.setText(taskInfo.getDescrp());
			}
			taskTutorialTextView.setText(taskInfo.getSteps());
			taskSizeTextView.setText("大小: " + taskInfo.getSize() + "MB");
			taskStockTextView.setText("库存: " + taskInfo.getStock() + "个");
			// Screenshot URLs arrive comma separated. The section is only made visible when the
			// first entry is neither empty nor the text "null". Example: "a.jpg,,b.jpg" splits
			// into three entries and yields two thumbnails.
			String[] splits = taskInfo.getOverviewImages().split(",");
			if ( splits != null && splits.length > 0 &&  !"null".equals(splits[0]) && !"".equals(splits[0]) ) {
				taskShowScreen.setVisibility(View.VISIBLE);
			}
			final ArrayList<String> imagesUrl = new ArrayList<String>();
			for ( int i=0; i<splits.length; i++) {
				if (!splits[i].equals("")) {
					ImageView imageView = new ImageView(getActivity());
					// Each thumbnail is 118 by 196 dp with a 14 dp left gap. The entry at the last
					// index also gets a right gap, so the strip ends with the same spacing.
					int pxWidth = DensityUtil.dip2px(getActivity(), 118);
					int pxHeight = DensityUtil.dip2px(getActivity(), 196);
					int pxMargin = DensityUtil.dip2px(getActivity(), 14);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pxWidth, pxHeight);
					params.leftMargin = pxMargin;
					if ( i == (splits.length-1) ) {
						params.rightMargin = pxMargin;
					}
					imageView.setLayoutParams(params);
					Picasso.with(MoneyTreeApplication.app).load(splits[i]).placeholder(R.drawable.helpimage).into(imageView);	
					imagesUrl.add(splits[i]);
					taskScreen.addView(imageView);
				}
				// The same listener is set again on every pass with the same list. The pager
				// always opens at the first image.
				taskScreen.setOnClickListener(new OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
	                    intent.putExtra("image_urls", imagesUrl);
	                    intent.putExtra("image_index", 0);
	                    startActivity(intent);
	                }
	            });
			}
			
			final ArrayList<String> imagesUrls = new ArrayList<String>();
			// Help images are handled like the screenshots, with two differences. Each URL is
			// first rewritten by Utils.getRectWidthPicture for the screen width, and the pager
			// gets the rewritten URL. A non-empty list also hides the divider line.
			String[] split = taskInfo.getHelpImages().split(",");
			if ( split != null && split.length > 0  && !"null".equals(split[0]) && !"".equals(split[0]) ) {
				mTaskLine.setVisibility(View.GONE);
				mTaskShow.setVisibility(View.VISIBLE);
			}
			for ( int i=0; i<split.length; i++) {
				if (!split[i].equals("")) {
					ImageView imageView = new ImageView(getActivity());
					int pxWidth = DensityUtil.dip2px(getActivity(), 118);
					int pxHeight = DensityUtil.dip2px(getActivity(), 196);
					int pxMargin = DensityUtil.dip2px(getActivity(), 14);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pxWidth, pxHeight);
					params.leftMargin = pxMargin;
					if ( i == (split.length-1) ) {
						params.rightMargin = pxMargin;
					}
					imageView.setLayoutParams(params);
					String pisctureUrl = Utils.getRectWidthPicture(split[i], MoneyTreeApplication.screenwidth, ".jpg");
					Picasso.with(MoneyTreeApplication.app).load(pisctureUrl).placeholder(R.drawable.helpimage).into(imageView);	
					imagesUrls.add(pisctureUrl);
					helpImages.addView(imageView);
				}
				helpImages.setOnClickListener(new OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
	                    intent.putExtra("image_urls", imagesUrls);
	                    intent.putExtra("image_index", 0);
	                    startActivity(intent);
	                }
	            });
			}
		}
	}
	
	/**
	 * Schedules a device-waking broadcast with action "CONTINUE_TASK" one day from now and daily
	 * after that. Request code 0 with no flags gives an equal PendingIntent on each call, so a new
	 * alarm replaces the earlier one.
	 */
	private void notificationRemind() {
		Intent intent = new Intent("CONTINUE_TASK");
		PendingIntent pi = PendingIntent.getBroadcast(getActivity(), 0, intent, 0);
        AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // 24*60*60*1000 is 86,400,000 ms, one day, used both as the first delay and as the repeat
        // interval.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 24*60*60*1000, 24*60*60*1000 , pi);
	}
	
	private void openWeb() {
		try {
			// A failure to parse the URL or to find an activity for it is caught and shown as a
			// dialog.
			Uri uri = Uri.parse(taskInfo.getAppUrl()); 
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		} catch (Exception e) {
			showConfirmDialog("打开浏览器失败！");
		}
	}
	
	/**
	 * If the package is not installed, installs an APK that is already present or offers to
	 * download it, then returns. Otherwise it starts MonitorService once with the task and
	 * goodsId, then launches the app through its launch intent, only logging any failure.
	 */
	private void startApp() {
		if ( !MoneyTreeApplication.checkAPP(taskInfo.getAppSignature())) {
			File apkFile = new File(Configs.APK_PATH, taskInfo.getAppSignature() + ".apk");
			if (apkFile.isFile()) {
				installApp();
				return;
			} else {
				DialogMag.buildChioceDialog(getActivity(), MoneyTreeApplication.resources.getString(R.string.prompt),
						MoneyTreeApplication.resources.getString(R.string.app_fail_please_down_or_not),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								downloadApp();
								mRlProgress.setVisibility(View.VISIBLE);
								startAppButton.setVisibility(View.GONE);
								startTaskButon.setVisibility(View.GONE);
							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}, MoneyTreeApplication.resources.getString(R.string.cancel), MoneyTreeApplication.resources.getString(R.string.ok)).show();
				return;
			}
		}
		// isStartService keeps repeated launches from restarting MonitorService. Both receivers
		// clear it when the service reports back.
		if (!isStartService) {
			isStartService = true;
			serviceIntent.putExtra("taskInfo", taskInfo);
			serviceIntent.putExtra(Configs.COMMODITY_DETIAL_ID, goodsId);
			getActivity().startService(serviceIntent);
		}
		try {
			Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(taskInfo.getAppSignature());
			getActivity().startActivity(intent);
		} catch (Exception e) {
            e.printStackTrace();
		}

	} 
	
	/**
	 * Asks the server to cancel the task. On status 200 it stops the monitor service and refreshes
	 * the task list. In every case, including no response, it finishes the host activity.
	 */
	private void cancelTask() {
		String url = "https://api.app.example/v/task/canceltaskv2.json";
		HashMap<String, String> parmas = new HashMap<String, String>();
		parmas.put("uid", MoneyTreeApplication.user.getUid());
		parmas.put("token", MoneyTreeApplication.user.getToken());
		parmas.put("taskid", String.valueOf(taskInfo.getId()));
		// Utils.buildURL joins the parameters onto the base URL. Every request here carries uid
		// and token from the logged-in user.
		String giveUpUrl = Utils.buildURL(parmas, url);
		mAquery.ajax(giveUpUrl, BaseJsonRequest.class, new AjaxCallback<BaseJsonRequest>() {
			
			@Override
			public void callback(String url, BaseJsonRequest object, AjaxStatus status) {
				if (object != null && object.getStatus() == 200) {
					stopWatchDog();
					sendBroadcastUpdateTaskList();
				} 
				getActivity().finish();
			}
			
		}, new BaseJsonRequest() {
			@Override
			public void parse(JSONObject json) {
				parseBaseConstructure(json);
			}
		});
	}
	
	/**
	 * Sends the start request and stores isInvition in isInviting. For typeId 11 the step is sent
	 * as otheruid: "0" at step 0, "1" at step 1, nothing at other steps.
	 */
	private void startTask(final boolean isInvition) {
		isInviting = isInvition;
		String url = "https://api.app.example/v/task/start.json";
		HashMap<String, String> parmas = new HashMap<String, String>();
		parmas.put("uid", MoneyTreeApplication.user.getUid());
		parmas.put("token", MoneyTreeApplication.user.getToken());
		parmas.put("taskid", String.valueOf(taskInfo.getId()));
		parmas.put("goodsid", goodsId);
		if ( taskInfo.getTypeId() == 11 ) {
			if ( taskInfo.getStep() == 0 ) {
				parmas.put("otheruid", "0");
			} else if ( taskInfo.getStep() == 1 ){
				parmas.put("otheruid", "1");
			}
		}
		
		String taskUrl = Utils.buildURL(parmas, url);
		dLog.w(url);
		mAquery.ajax(taskUrl, BaseJsonRequest.class, new AjaxCallback<BaseJsonRequest>() {

			@Override
			public void callback(String url, BaseJsonRequest object, AjaxStatus status) {
				// Re-enabled for every outcome, because several tap paths disable it before
				// calling here.
				startTaskButon.setClickable(true);
				if ( object == null ) {
	        		Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.app.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
	        	} else if ( object.getStatus() != 200 ) {
	        		// Error statuses map to messages, except 413, which launches the app instead.
	        		// For types other than 13 and 15, statuses 415 and 419 fall through to the 600
	        		// case and show its retry message.
	        		switch (object.getStatus()) {
	        		case 403:
						Utils.showPromoteDialog(getActivity(), MoneyTreeApplication.resources.getString(R.string.task_has_clear), false, null);
	        			break;
	        			
	        		case 404:
	        		case 411:
	        		case 412:
	        			Utils.showPromoteDialog(getActivity(), "库存不足了，亲！", false, null);
	        			break;
	        		case 413:
	        			startApp();
					break;

				case 415:
						if (taskInfo.getTypeId() == 13 || taskInfo.getTypeId() == 15) {
							Utils.showPromoteDialog(getActivity(), "请求注册服务器失败!", false, null);
							break;
						}
				case 419:
					if ( taskInfo.getTypeId() == 13 || taskInfo.getTypeId() == 15) {
						Utils.showPromoteDialog(getActivity(), "您已经注册过了!", false, null);
						break;
					}
				case 600:
						Utils.showPromoteDialog(getActivity(), "请稍后再试！", false, null);
					break;

        		default:
	        		Utils.showPromoteDialog(getActivity(), MoneyTreeApplication.resources.getString(R.string.task_has_start), false, null);
	        			break;
				}
	        		// A failed start clears isInviting, so the next invite tap sends a new
	        		// request.
	        		isInviting = false;
	        	} else {
	        		// On success, typeId 11 moves to step 1, the task is marked state 10, and the
	        		// task list is told to reload. showStartAppButton then continues straight into
	        		// opening, downloading or launching.
	        		if (taskInfo.getTypeId() == 11) {
	        			taskInfo.setStep(1);
	        		}
	        		taskInfo.setTaskState(10);
	        		sendBroadcastUpdateTaskList();
	        		showStartAppButton();
	        	}
			}
		}, new BaseJsonRequest() {
			@Override
			public void parse(JSONObject json) {
				parseBaseConstructure(json);
			}
		});
	}
	
	/**
	 * Screenshot tasks take two passes. With no uploaded picture yet, this opens an image picker
	 * (request 200). The upload callback then stores targetPicId and calls this again, and the
	 * second call sends the submit with that id.
	 */
	private void submitTask() {
		if ( taskInfo.getScreenshotStatus() == 1 && targetPicId <= 0) {
			Intent intent = new Intent("android.intent.action.GET_CONTENT", null);
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, 200);
		} else {
			String url = "https://api.app.example/v/task/submit.json";
			HashMap<String, String> parmas = new HashMap<String, String>();
			parmas.put("uid", MoneyTreeApplication.user.getUid());
			parmas.put("token", MoneyTreeApplication.user.getToken());
			parmas.put("taskid", String.valueOf(taskInfo.getId()));
			parmas.put("goodsid", goodsId);
			parmas.put("device", MoneyTreeApplication.getDeviceId_2());
			// Example: after an upload returns mid 57, the request carries targetPicId=57.
			if ( taskInfo.getScreenshotStatus() == 1 && targetPicId > 0) {
				parmas.put("targetPicId", String.valueOf(targetPicId));
			}
			
			String examineUrl = Utils.buildURL(parmas, url);
			mAquery.ajax(examineUrl, BaseJsonRequest.class, new AjaxCallback<BaseJsonRequest>() {

				@Override
				public void callback(String examineUrl, BaseJsonRequest object, AjaxStatus status) {
					if ( object == null ) {
						showConfirmDialog("网络异常,请稍后再试！");
					} else if ( object.getStatus() == 200 ) {
						sendBroadcastUpdateTaskList();
						showTaskCompleteDiaLog();
					} else {
						// For registration tasks, statuses 411, 415, 1 and 2 keep targetPicId, so
						// a retry resubmits the same picture. Any other failure clears it, and the
						// next submit asks for a new image.
						if (taskInfo.getTypeId() == 13 || taskInfo.getTypeId() == 15) {
							if ( object.getStatus() == 411 ) {
					        	showConfirmDialog("您还没有注册哦！");
					        } else if ( object.getStatus() == 415 ) {
					        	showConfirmDialog("请求注册服务器失败！");
					        } else if ( object.getStatus() == 1) {
					        	showConfirmDialog("未上传截图！");
					        } else if ( object.getStatus() == 2) {
					        	showConfirmDialog("截图对比失败！");
					        } else { 
					        	targetPicId = 0;
					        	showConfirmDialog(object.getMessage()); 
					       	}
				        } else {
				        	targetPicId = 0;
				        	showConfirmDialog(object.getMessage());
				        }
					}
				}
			}, new BaseJsonRequest() {
				@Override
				public void parse(JSONObject json) {
					parseBaseConstructure(json);
				}
			});
		}
	}
	
	private Dialog confirmDialog;
	/**
	 * One dialog is created lazily and reused. Each call sets its text, replacing null with a
	 * default continue-the-task message, and reattaches the handlers; both the close icon and the
	 * continue text only dismiss it.
	 */
	private void showConfirmDialog(String text) {
		if (confirmDialog == null) {
			View view = View.inflate(getActivity(), R.layout.continue_dialog, null);
			confirmDialog = new Dialog(getActivity(), R.style.dialog);
			confirmDialog.setContentView(view);
		}
		TextView contentTextView = (TextView) confirmDialog.findViewById(R.id.complete_notice);
		contentTextView.setText(text==null?"任务未完成，请继续体验":text);
		ImageView iv_close = (ImageView) confirmDialog.findViewById(R.id.iv_close_continuedialog);
		iv_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
			}
		});
		TextView tvContinueApp = (TextView) confirmDialog.findViewById(R.id.continue_app);
		tvContinueApp.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if ( confirmDialog != null) { 
					confirmDialog.dismiss();
				}
			}
		});
		
		if ( confirmDialog != null  ) {
			confirmDialog.show();
		}
	}
	
	private Dialog mCompleteDialog;
	/**
	 * Reused dialog that shows the reward, with the price divided by 100 as in fillData. Both the
	 * close icon and the finish text close the host activity, ending this screen.
	 */
	private void showTaskCompleteDiaLog() {
		if (mCompleteDialog == null) {
			View view = View.inflate(getActivity(), R.layout.complete_dialog, null);
			mCompleteDialog = new Dialog(getActivity(), R.style.dialog);
			mCompleteDialog.setContentView(view);
		}
		
		ImageView iv_close = (ImageView) mCompleteDialog.findViewById(R.id.iv_close_comlpetedialog);
		iv_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mCompleteDialog != null) { mCompleteDialog.dismiss();}
				getActivity().finish();
			}
		});
		TextView tvGetProcess = (TextView) mCompleteDialog.findViewById(R.id.complete_notice);
		TextView tvDeleteApp = (TextView) mCompleteDialog.findViewById(R.id.delete_app);
		tvGetProcess.setText("任务完成,共获得"+Utils.DECIMAL_FORMAT.format(taskInfo.getPrice().intValue()/100.0)+"奖励");
		tvDeleteApp.setText("完成");
		tvDeleteApp.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if ( mCompleteDialog != null) { 
					mCompleteDialog.dismiss();
				}
				getActivity().finish();
			}
		});
		
		if ( mCompleteDialog != null ) {
			mCompleteDialog.show();
		}
	}
	
	/**
	 * Tells the task list screen, through the shared LocalBroadcastManager, that task data
	 * changed.
	 */
	public void sendBroadcastUpdateTaskList() {
		Intent intent = new Intent(TaskListFragment.ACTION_UPDATE_TASKS_DATA);
		LocalBroadcastManager.getInstance(MoneyTreeApplication.app).sendBroadcast(intent);
	}
	
	/**
	 * Stops MonitorService only when SharePreferenceUtils reports no timer and the fragment is
	 * still attached, because stopService is called through getActivity.
	 */
	private void stopWatchDog() {
		if (SharePreferenceUtils.isTimerNull() && serviceIntent != null && getActivity() != null ) {
			getActivity().stopService(serviceIntent);
		}
	}
	
	private int mProgress;
	private int progressSize;
	private int sumSize;
	/**
	 * Takes messages from the download thread so the views are changed on the handler's thread.
	 * Message 1 updates the percentage, 2 hides the progress bar and starts the install, and 3
	 * shows a failure message.
	 */
	private Handler mUpdateProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The screen is gone: its views and activity are not touched any more.
			if (mIsCancel)
				return;
			switch (msg.what) {
			case 1:
				mDownLoadProcess.setProgress(mProgress);
				mDownLoadText.setText("下载中 "+ mProgress +"%");
				break;
			case 2:
				mRlProgress.setVisibility(View.GONE);
				submitTaskButton.setVisibility(View.GONE);
				startAppButton.setVisibility(View.VISIBLE);
				installApp();
				break;
			case 3:
				mRlProgress.setVisibility(View.GONE);
				startAppButton.setVisibility(View.VISIBLE);
				showConfirmDialog("下载失败，请稍后再试！");
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Downloads getAppUrl on a new thread, only when external storage is mounted, into
	 * Configs.APK_PATH under the package name. Each chunk updates mProgress and posts message 1,
	 * end of stream posts 2, and any exception posts 3.
	 */
	private void downloadApp() {
		new Thread(new Runnable(){  
                public void run(){  
                    try {  
                        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))  
                        {  
                        	String apkUrl = taskInfo.getAppUrl();
                            File dir = new File(Configs.APK_PATH);
                            if(!dir.exists() || !dir.isDirectory()){
                                dir.mkdirs();
                            }
                                HttpURLConnection conn = (HttpURLConnection)new URL(apkUrl).openConnection();
                                conn.connect();
                                InputStream is = conn.getInputStream();
                                int length = conn.getContentLength();
                                progressSize = 0;
                                sumSize = length;
                                mProgress = 0;
                                apkFile = new File(Configs.APK_PATH, taskInfo.getAppSignature() + ".apk");
                                FileOutputStream fos = new FileOutputStream(apkFile);
                                int count = 0;  
                                // Reads up to 1 KB at a time. The loop checks mIsCancel before
                                // each read, so leaving the screen stops the copy.
                                byte buf[] = new byte[1024];  
                                while(!mIsCancel)
                                {  
                                	int numread = is.read(buf);  
                                    if (numread < 0)  
                                    {   //下载完成  
                                    	mUpdateProgressHandler.sendEmptyMessage(2);  
                                        break;  
                                    }  
                                    count += numread;  
                                    progressSize = count;
                                    // Example: with a content length of 2,000,000 bytes and
                                    // 500,000 read, mProgress is 25.
                                    mProgress = (int) (((float)count / length) * 100);  
                                    mUpdateProgressHandler.sendEmptyMessage(1);
                                    fos.write(buf, 0, numread);  
                                }
                                fos.close();  
                                is.close(); 
                        }  
                    } catch(Exception e) {  
                        e.printStackTrace();  
                        mUpdateProgressHandler.sendEmptyMessage(3);
                    }
            }  
        }).start();
	}
	
	/**
	 * Acts only when the APK file exists. It shows submit and start-app, starts MonitorService
	 * once, then hands the file URI to the installer through ACTION_VIEW with the APK MIME type.
	 */
	protected void installApp() {
		File apkFile = new File(Configs.APK_PATH, taskInfo.getAppSignature() + ".apk");
		if ( apkFile.exists() ) {
			submitTaskButton.setVisibility(View.VISIBLE);
			startAppButton.setVisibility(View.VISIBLE);
			if (!isStartService) {
				isStartService = true;
				serviceIntent.putExtra("taskInfo", taskInfo);
				serviceIntent.putExtra(Configs.COMMODITY_DETIAL_ID, goodsId);
				getActivity().startService(serviceIntent);
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			downLoadUri = Uri.parse("file://" + apkFile.toString()); 
			intent.setDataAndType(downLoadUri, "application/vnd.android.package-archive"); 
			getActivity().startActivity(intent);
			
		}
	}
	
	/**
	 * Reacts only to the finish action for this task's package. Repeat-open tasks below step 3,
	 * and typeId 10, send another start. typeId 17 cancels the task when the finish flag is false
	 * and otherwise marks use finished. Every other type closes an open message dialog and marks
	 * use finished.
	 */
	BroadcastReceiver mFinishedTaskReciver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(taskInfo.getAppSignature().equals(intent.getStringExtra(Configs.RECIVER_ARG_PKG)) && intent.getAction().equals(Configs.ACTION_MONEYTREE_FINISH_TASK)) {
				isStartService = false;
				if ( (taskInfo.getTypeId() == 11 && taskInfo.getStep() < 3) || taskInfo.getTypeId() == 10 ) {
					startTask(false);
				} else if (taskInfo.getTypeId() == 11 && taskInfo.getStep() == 1) {
					taskInfo.setStep(2);
					submitTask();
				} else if (taskInfo.getTypeId() == 17) {
					if ( !intent.getBooleanExtra(Configs.RECIVER_ARG_ISFINISH, false) ) {
						cancelTask();
					} else {
						if ( confirmDialog != null && confirmDialog.isShowing() ) {
							confirmDialog.dismiss();
						}
						isCommonUseFinished = true;
					}
				}else{
					if (confirmDialog != null && confirmDialog.isShowing()) {
						confirmDialog.dismiss();
					}
					isCommonUseFinished = true;
				}
			}
		}
	};
	
	/**
	 * Any can-commit broadcast, whatever its package, marks use finished. It also lets the next
	 * launch start MonitorService again.
	 */
	BroadcastReceiver mCanCommitTaskReciver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Configs.ACTION_CAN_COMMIT_TASK.equals(intent.getAction())) {
				isCommonUseFinished = true;
				isStartService = false;
			}
		}
		
	};
	/**
	 * True when the stored trial time for the package reaches playTime times 60. For playTime 5,
	 * the stored value must be at least 300.
	 */
	public boolean checkTaskTrialTime(String packageName) {
		int trialTime = SharePreferenceUtils.getTaskTrialTime(packageName);
		if (trialTime >= taskInfo.getPlayTime() * 60) {
			return true;
		}
		return false;
	}
	
	/**
	 * Undoes the receiver registration from onCreateView and raises mIsCancel. That ends the
	 * download loop and makes the progress handler drop late messages.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(MoneyTreeApplication.app).unregisterReceiver(mFinishedTaskReciver);
		LocalBroadcastManager.getInstance(MoneyTreeApplication.app).unregisterReceiver(mCanCommitTaskReciver);
		if ( apkFile != null ) {
			apkFile = null;
		}
		mIsCancel = true;
	}
	
	/**
	 * Id of the uploaded screenshot as returned by the upload. 0 means none yet, which makes
	 * submitTask open the picker.
	 */
	private int targetPicId = 0;
	/**
	 * Called by UploadCallable after an upload. The mid is stored before submitTask is called, so
	 * that call takes the network branch.
	 */
	private UploadCallback uploadCallback = new UploadCallback() {
		
		@Override
		public void callback(UploadFile uploadFile) {
			targetPicId = uploadFile.getMid();
			Log.e("WHW", "upload success:"+targetPicId);
			submitTask();
			progressDialog.dismiss();
		}
	};
	
	/**
	 * Only request 200 (the picker from submitTask) with RESULT_OK starts an upload, and it shows
	 * a progress dialog that uploadCallback dismisses. Every other result shows the
	 * cancelled-upload message.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ( requestCode == 200 ) {
			if ( resultCode == Activity.RESULT_OK ) {
				progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.uploading), true);
				Uri uri = data.getData();
				String path = CameraUtil.getPath(getActivity(), uri);
				uploadScreen(path);
			} else if ( resultCode == Activity.RESULT_CANCELED ) {
				showConfirmDialog("您取消了上传图片");
			} else if ( resultCode == Activity.RESULT_FIRST_USER ) {
				showConfirmDialog("您取消了上传图片");
			} 
		} else {
			showConfirmDialog("您取消了上传图片");
		}
	}
	
	/**
	 * Accepts only names ending in jpg, png or jpeg in all-lower or all-upper case; "shot.Jpg" is
	 * rejected and "shot.jpeg" passes. An image larger than the screen in either dimension is
	 * replaced by the path Utils.saveBitmap returns, and the original path is kept when the size
	 * cannot be read. The upload runs on the application's executor.
	 */
	private void uploadScreen(String path) {
		if (!path.endsWith("jpg") && !path.endsWith("png")
				&& !path.endsWith("JPG") && !path.endsWith("PNG")
				&& !path.endsWith("JPEG") && !path.endsWith("jpeg")) {
			showConfirmDialog("只支持jpg和png格式的图片");
			return;
		}

		BitmapFactory.Options opts = Utils.validatePictureSize(path);
		String s = path;
		if (opts != null)
			if (opts.outHeight > MoneyTreeApplication.screenheight
					|| opts.outWidth > MoneyTreeApplication.screenwidth) {
				s = Utils.saveBitmap(path);
			}
		UploadFile uploadFile = new UploadFile();
		uploadFile.setPath(s);
		uploadFile.setUploadUrl("http://upload.cdn.example/save.json");
		MoneyTreeApplication.executorService.submit(new UploadCallable(
				uploadFile, uploadCallback));
	}

	/**
	 * Maps a typeId to the label shown above the task. 12 and 17 share the advertisement label,
	 * and unknown ids give an empty string.
	 */
	public String showTaskType(int typeId) {
		switch (typeId) {
		case 1:
			return "下载安装";
		case 2:
			return "下载安装试用";
		case 3:
			return "搜索安装";
		case 4:
			return "搜索安装试用";
		case 5:
			return "添加到主屏幕";
		case 6:
			return "完善个人资料";
		case 7:
			return "每日签到";
		case 8:
			return "邀请好友";
		case 9:
			return "新人奖励";
		case 10:
			return "打开试用";
		case 11:
			return "重复打开试用";
		case 12:
			return "广告浏览";
		case 13:
			return "账号注册";
		case 14:
			return "晒单";
		case 15:
			return "网站账号注册";
		case 16:
			return "每日打开试用";
		case 17:
			return "广告浏览";
		case 18:
			return "下载次日打开试用";
		case 19:
			return "次日打开试用";
		case 20:
			return "推荐";
		case 21:
			return "一元购专属";
		default:
			return "";
		}

	}
	
	/**
	 * Builds a new screen-sized, focusable popup on each call and shows it below the navigation
	 * bar. Tapping its background, touching outside it, or tapping the nav bar closes it.
	 */
	public void showMenu() {
		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.task_detail_popmenu, null);
		contentView.findViewById(R.id.popwindow_view).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
		TextView cancel = (TextView) contentView.findViewById(R.id.task_detail_menu_cancel);
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Leaving a task that is not in state 10 just closes the screen. A task in state
				// 10 asks for confirmation first, and confirming calls cancelTask.
				if ( taskInfo.getTaskState() != 10 ) {
					getActivity().finish();
				} else {
					DialogMag.buildChioceDialog(getActivity(), null, MoneyTreeApplication.resources.getString(R.string.confirm_give_up_task), 
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									cancelTask();
								}
							}, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}, 
							MoneyTreeApplication.resources.getString(R.string.cancel), MoneyTreeApplication.resources.getString(R.string.ok)).show();
				}
			}
		});
		final TextView feedback = (TextView) contentView.findViewById(R.id.task_detail_menu_feedback);
		feedback.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The feedback page gets the user id and task id as query parameters. It opens in
				// WebFragment, titled with the menu item's own text.
				String url = "http://www.app.example/user/feedback";
				HashMap<String, String> parmas = new HashMap<String, String>();
				parmas.put("userId", MoneyTreeApplication.user.getUid());
				parmas.put("taskId", String.valueOf(taskInfo.getId()));
				String feedbackUrl = Utils.buildURL(parmas, url);
				Intent intent = new Intent(getActivity(), StubActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString(WebFragment.GOTOURL, feedbackUrl);
				bundle.putString(WebFragment.TITLE, feedback.getText().toString());
				intent.putExtra("bundle", bundle);
				intent.putExtra("fragment", WebFragment.class);
				startActivity(intent);
				if ( popupWindow != null ) {
					popupWindow.dismiss();	
				}
			}
		});
		popupWindow = new PopupWindow(contentView, MoneyTreeApplication.screenwidth, MoneyTreeApplication.screenheight, true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchInterceptor(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isDismiss = false;
				// Outside touches dismiss the popup and return true, so the popup consumes them.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					isDismiss = true;
				}
				return isDismiss;
			}
		});
		
		mAquery.id(R.id.task_detail_nav).getView().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
		
		popupWindow.showAsDropDown(mAquery.id(R.id.task_detail_nav).getView());
	}

}
