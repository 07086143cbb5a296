/*
 * Shows the tasks as a pull-to-refresh list whose rows are group headers, each followed by that
 * group's tasks. load() fetches the list, and TaskListRequest.parse flattens the groups into one
 * TaskInfo list. The callback then refills the shared taskList that the adapter reads. Row taps
 * come back through taskCallBack: common and start-app tasks open TaskDetailFragment in
 * StubActivity, while sign-in and new-user tasks are submitted directly and then reload the list.
 * Local broadcasts, registered only while the view exists, trigger a reload and optionally clear
 * the list first.
 */
package com.solralix.lingzhuanbao.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solralix.lingzhuanbao.MoneyTreeApplication;
import com.solralix.lingzhuanbao.R;
import com.solralix.lingzhuanbao.StubActivity;
import com.solralix.lingzhuanbao.adapter.TaskListAdapter;
import com.solralix.lingzhuanbao.entity.TaskInfo;
import com.solralix.util.Configs;
import com.solralix.util.Utils;
import com.solralix.util.androidquery.AQuery;
import com.solralix.util.androidquery.callback.AjaxCallback;
import com.solralix.util.androidquery.callback.AjaxStatus;
import com.solralix.util.dLog;
import com.solralix.util.request.BaseJsonArrayRequest;
import com.solralix.util.request.BaseJsonRequest;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tasks tab: each group of the list is a header row followed by its tasks.
 */
@SuppressLint("ValidFragment")
public class TaskListFragment extends Fragment {

	/**
	 * Local broadcast that reloads the list, keeping the current rows on screen until the response
	 * replaces them.
	 */
	public static final String ACTION_UPDATE_TASKS_DATA = "com.solralix.lingzhuanbao.ACTION_UPDATE_TASKS_DATA";
	/**
	 * Local broadcast that empties the list at once and then reloads it.
	 */
	public static final String ACTION_CLEAR_TASKS_DATA = "com.solralix.lingzhuanbao.ACTION_CLEAR_TASKS_DATA";

	private AQuery aQuery;
	private PtrFrameLayout ptrFrameLayout;
	private TaskListAdapter adapter;
	/**
	 * The one list the adapter is built on; it is cleared and refilled in place, never replaced,
	 * so the adapter always sees the current rows.
	 */
	private ArrayList<TaskInfo> taskList = new ArrayList<TaskInfo>();
	/**
	 * Optional commodity filter; while it is null, baseParams leaves goodsid out of every request.
	 */
	private String commodityId;

	/**
	 * Leaves commodityId null unless setCommodityId is called before the first load.
	 */
	public TaskListFragment() {
	}

	public TaskListFragment(Bundle bundle) {
		commodityId = bundle.getString(Configs.COMMODITY_DETIAL_ID);
	}

	public void setCommodityId(String commodityId) {
		this.commodityId = commodityId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_task_list, container, false);
		aQuery = new AQuery(view);
		// A new adapter is made for each view over the same taskList, so rows loaded earlier show
		// at once after the view is recreated.
		adapter = new TaskListAdapter(getActivity(), taskList, taskCallBack);
		aQuery.id(R.id.task_list).getListView().setAdapter(adapter);
		ptrFrameLayout = (PtrFrameLayout) aQuery.id(R.id.task_ptrlayout).getView();
		ptrFrameLayout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// A pull starts a refresh only when the list is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				load();
			}
		});
		IntentFilter filter = new IntentFilter(ACTION_UPDATE_TASKS_DATA);
		filter.addAction(ACTION_CLEAR_TASKS_DATA);
		// Registered through LocalBroadcastManager on the application context, so only in-process
		// broadcasts sent through the same manager arrive; onDestroyView removes it again.
		LocalBroadcastManager.getInstance(MoneyTreeApplication.app).registerReceiver(receiver, filter);
		// autoRefresh runs onRefreshBegin, so the first load() happens here with the pull header
		// showing.
		ptrFrameLayout.autoRefresh();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Without this, a broadcast after the view is gone would still call load() against the old
		// aQuery and ptrFrameLayout.
		LocalBroadcastManager.getInstance(MoneyTreeApplication.app).unregisterReceiver(receiver);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// For the clear action the rows vanish before the request; for the update action they
			// stay until load's callback replaces them.
			if (ACTION_CLEAR_TASKS_DATA.equals(intent.getAction())) {
				taskList.clear();
				adapter.notifyDataSetChanged();
			}
			load();
		}
	};

	// uid and token, plus goodsid when a commodity id is set.
	private HashMap<String, String> baseParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", MoneyTreeApplication.user.getUid());
		params.put("token", MoneyTreeApplication.user.getToken());
		if (commodityId != null)
			params.put("goodsid", commodityId);
		return params;
	}

	public void load() {
		// buildURL appends the uid, token and goodsid values without encoding them.
		String url = Utils.buildURL(baseParams(), "https://api.app.example/v/task/list.json");
		dLog.w(url);
		aQuery.ajax(url, TaskListRequest.class, new AjaxCallback<TaskListRequest>() {
			@Override
			public void callback(String url, TaskListRequest object, AjaxStatus status) {
				// Called before the status check so the pull header closes on failure as well as
				// on success.
				ptrFrameLayout.refreshComplete();
				// With no parsed reply or a status other than 200, only a toast is shown and the
				// existing rows stay untouched.
				if (object == null || object.getStatus() != 200) {
					Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.app.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
					return;
				}
				taskList.clear();
				taskList.addAll(object.tasks);
				adapter.notifyDataSetChanged();
			}
		}, new TaskListRequest());
	}

	// Sign-in and new-user tasks are submitted at once, with the params TaskDetailFragment sends.
	private void submitTask(TaskInfo info) {
		// Starts from the same uid, token and goodsid as load, then adds the task id and the
		// device id.
		HashMap<String, String> params = baseParams();
		params.put("taskid", String.valueOf(info.getId()));
		params.put("device", MoneyTreeApplication.getDeviceId_2());
		String url = Utils.buildURL(params, "https://api.app.example/v/task/submit.json");
		aQuery.ajax(url, BaseJsonRequest.class, new AjaxCallback<BaseJsonRequest>() {
			@Override
			public void callback(String url, BaseJsonRequest object, AjaxStatus status) {
				// A null object means no usable reply. Status 200 reloads the list so the
				// submitted task shows its new state, and any other status shows the server's
				// message.
				if (object == null) {
					Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.app.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
				} else if (object.getStatus() == 200) {
					load();
				} else {
					Toast.makeText(MoneyTreeApplication.app, object.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}, new BaseJsonRequest() {
			@Override
			public void parse(JSONObject json) {
				// Only the base status and message are parsed; the reply has nothing else this
				// callback uses.
				parseBaseConstructure(json);
			}
		});
	}

	private void openTask(TaskInfo info) {
		Intent intent = new Intent(getActivity(), StubActivity.class);
		Bundle bundle = new Bundle();
		// The task goes in a nested Bundle under "bundle", and the fragment class goes under
		// "fragment".
		bundle.putSerializable("task", info);
		intent.putExtra("bundle", bundle);
		intent.putExtra("fragment", TaskDetailFragment.class);
		startActivity(intent);
	}

	/**
	 * Routes adapter taps: common and start-app tasks open the detail screen, while sign-in and
	 * new-user tasks are submitted without one.
	 */
	private TaskListAdapter.TaskCallBackListener taskCallBack = new TaskListAdapter.TaskCallBackListener() {
		@Override
		public void commonTaskCallBack(TaskInfo info) {
			openTask(info);
		}

		@Override
		public void startAppTaskCallBack(TaskInfo info) {
			openTask(info);
		}

		@Override
		public void signTaskCallBack(TaskInfo info) {
			submitTask(info);
		}

		@Override
		public void newUserTaskCallBack(TaskInfo info) {
			submitTask(info);
		}
	};

	/**
	 * The attachment is an array of groups {name, count, amount, tasks}.
	 */
	public class TaskListRequest extends BaseJsonArrayRequest {
		/**
		 * Rows in display order: each group's header row comes first, then that group's tasks.
		 */
		private ArrayList<TaskInfo> tasks = new ArrayList<TaskInfo>();

		@Override
		public void parse(JSONObject json) {
			// Runs first because availableJsonArray is read right after it; if the array is null,
			// tasks stays empty.
			parseBaseConstructure(json);
			if (availableJsonArray != null) {
				for (int i = 0; i < availableJsonArray.length(); i++) {
					JSONObject group = availableJsonArray.optJSONObject(i);
					TaskInfo tab = new TaskInfo();
					// Example: groups [{name A, tasks [t1, t2]}, {name B, no tasks}] yield rows
					// A-header, t1, t2, B-header.
					tab.isTab = true;
					tab.tabName = group.optString("name");
					tab.count = group.optInt("count");
					tab.amount = group.optInt("amount");
					tasks.add(tab);
					JSONArray array = group.optJSONArray("tasks");
					// A group whose tasks array is missing still contributes its header row.
					for (int j = 0; array != null && j < array.length(); j++) {
						TaskInfo info = new TaskInfo();
						info.fillThis(array.optJSONObject(j));
						tasks.add(info);
					}
				}
			}
		}
	}
}
