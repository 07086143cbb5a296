/*
 * Shows a task list that mixes section headers and task rows, choosing the row kind from each
 * entry's isTab flag. A task row takes its label, timing text, badges and price styling from the
 * entry's type id, task state and daily refresh time. It also gets a click handler that either
 * explains why the task can't be started or passes the entry to one of the TaskCallBackListener
 * methods, chosen by type. The first sign-in click also schedules a repeating daily broadcast
 * alarm, guarded by a flag in the "config" shared preferences. The textOne field is shared by all
 * rows: binding a type-7 row writes it, and that type's click toast reads it.
 */
package com.solralix.lingzhuanbao.adapter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solralix.lingzhuanbao.MoneyTreeApplication;
import com.solralix.lingzhuanbao.R;
import com.solralix.lingzhuanbao.entity.TaskInfo;
import com.solralix.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;

public class TaskListAdapter extends BaseAdapter {

	/**
	 * Icon side length in pixels, a fixed fraction of the screen width; it is used for both the
	 * width and height of each icon and passed into the icon URL.
	 */
	private int width = (int) (0.15297906F * MoneyTreeApplication.screenwidth);
	private Context mContext;
	private ArrayList<TaskInfo> mTasks;
	private TaskCallBackListener mTaskCallBack;
	private SharedPreferences sp;
	private String textOne;
	/**
	 * getCount reports 0 when tasks is null.
	 */
	public TaskListAdapter(Context mCtx, ArrayList<TaskInfo> tasks,  TaskCallBackListener taskCallBack) {
		mContext = mCtx;
		mTasks = tasks;
		mTaskCallBack = taskCallBack;
	}

	
	@Override
	public int getItemViewType(int position) {
		TaskInfo info = mTasks.get(position);
		// Type 0 is a section header and type 1 a task row. Because getViewTypeCount returns 2,
		// the list recycles each kind only into the same kind, so the holder cast in getView
		// matches the layout.
		return info.isTab?0:1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return mTasks.get(position);
	}

	@Override
	public int getCount() {
		return mTasks==null?0:mTasks.size();
	}
	static class HeaderHolder {
		TextView name;
		TextView countpct;
	}
	static class ViewHolder{
		ImageView icon;
		TextView name;
		TextView allowance;
		TextView taskTime;
		TextView degree;
		ImageView iconNew;
		ImageView iconOffical;
		ImageView iconDisc;
		TextView tvOffical;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		switch (type) {
		case 0:
			HeaderHolder hHolder = null;
			if (convertView == null) {
				hHolder = new HeaderHolder();
				convertView = View.inflate(mContext, R.layout.exchange_task_itme1, null);
				hHolder.name = (TextView) convertView.findViewById(R.id.tv_list_tittle);
				hHolder.countpct = (TextView) convertView.findViewById(R.id.tv_list_countpct);
				convertView.setTag(hHolder);
			}else {
				hHolder = (HeaderHolder) convertView.getTag();
			}
			hHolder.name.setText(mTasks.get(position).tabName);
			hHolder.countpct.setText(mTasks.get(position).count+"个任务,共奖励: ");
			// The total reward is appended in red after the plain text; amount is in hundredths,
			// so 1250 shows as 12.5.
			hHolder.countpct.append(Html.fromHtml("<font color=#ff0000>"+Utils.DECIMAL_FORMAT.format(mTasks.get(position).amount/100.0)+"</font>"));
			break;

		case 1:
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(mContext, R.layout.exchange_task_item, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_item_icon);
		
				// The icon size is set only when the row is first inflated; recycled rows keep it.
				holder.icon.getLayoutParams().width = width;
				holder.icon.getLayoutParams().height = width;
				holder.iconDisc = (ImageView) convertView.findViewById(R.id.iv_task_icon_disc);
		
				holder.name = (TextView) convertView.findViewById(R.id.tv_item_name);
				holder.allowance = (TextView) convertView.findViewById(R.id.tv_item_allowance);
				holder.iconNew = (ImageView) convertView.findViewById(R.id.iv_new);
				
				holder.iconOffical = (ImageView) convertView.findViewById(R.id.icon_offical);
				holder.tvOffical = (TextView) convertView.findViewById(R.id.tv_offical);
				
				holder.taskTime = (TextView) convertView.findViewById(R.id.tv_item_time);
				holder.degree = (TextView) convertView.findViewById(R.id.tv_item_degree);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
		
			final TaskInfo info = mTasks.get(position);
		
			// The icon URL asks for the icon's own width, with 18 and ".jpg".
			String iconUrl = Utils.getRonudAnglePicture(String.valueOf(info.getPid()), width, 18, ".jpg");
			Picasso.with(mContext).load(iconUrl).placeholder(R.drawable.default_head_icon).into(holder.icon);

			holder.name.setText(info.getName());

			// Keep the text of the last bound sign-in row for the click toast below, which reads
			// this field rather than its own entry.
			if(info.getTypeId() == 7){
				textOne = info.getTextOne();
			}
			
			// Branch order matters: types 7 to 9 take this branch even when a daily refresh is
			// pending. Each branch sets the visibility of all four toggled views, so a recycled
			// row keeps nothing from its previous entry.
			if (info.getTypeId()>=7 && info.getTypeId()<=9) {
				holder.allowance.setVisibility(View.GONE);
				holder.taskTime.setText(info.getTextOne());
				holder.iconNew.setVisibility(View.GONE);
				holder.tvOffical.setVisibility(View.GONE);
				holder.iconOffical.setVisibility(View.GONE);
			}else if ((info.getEveryDayTime()>0) && (info.getEveryDayTime() > System.currentTimeMillis())) {
				
				holder.allowance.setVisibility(View.VISIBLE);
				holder.allowance.setText(info.getTextOne());
				Calendar mCalendar = Calendar.getInstance();
				mCalendar.setTimeInMillis(info.getEveryDayTime());
				int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
				holder.taskTime.setText("今日" + hour + ":00更新任务");
				holder.iconNew.setVisibility(View.VISIBLE);
				holder.tvOffical.setVisibility(View.GONE);
				holder.iconOffical.setVisibility(View.GONE);
			}else if((info.getTypeId() >= 1 && info.getTypeId() <= 4) || info.getTypeId() == 13){
				holder.allowance.setVisibility(View.VISIBLE);
				holder.allowance.setText(info.getTextOne());
				holder.taskTime.setText("预计花费" + info.getTaskTime() + "分钟");
				holder.iconNew.setVisibility(View.GONE);
				holder.tvOffical.setVisibility(View.VISIBLE);
				holder.iconOffical.setVisibility(View.VISIBLE);
			}else{
				holder.allowance.setVisibility(View.VISIBLE);
				holder.allowance.setText(info.getTextOne());
				holder.taskTime.setText("预计花费" + info.getTaskTime() + "分钟");
				holder.iconNew.setVisibility(View.GONE);
				holder.tvOffical.setVisibility(View.GONE);
				holder.iconOffical.setVisibility(View.GONE);
			}
			// The price is in hundredths and gets a plus sign, so 300 shows as +3; the state
			// branches below may replace this text.
			holder.degree.setText("+"+Utils.DECIMAL_FORMAT.format(info.getPrice()/100.0));
			// Reset the disc badge; only state 20 turns it back on.
			holder.iconDisc.setVisibility(View.GONE);
			// A pending refresh takes priority over task state and grays the price. State 0 is
			// red, state 10 is green with its text replacing the price, and any other state is
			// gray.
			if ((info.getEveryDayTime()>0) && (info.getEveryDayTime() > System.currentTimeMillis())) {
				holder.degree.setTextColor(mContext.getResources().getColor(R.color.app_gray_font));
				holder.degree.setBackgroundResource(R.drawable.stroke_rectangle_gray);
			}else if (info.getTaskState() == 0) {
				holder.degree.setTextColor(mContext.getResources().getColor(R.color.app_theme_red));
				holder.degree.setBackgroundResource(R.drawable.stroke_rectangle_red);
			}else if (info.getTaskState() == 10) {
				holder.degree.setTextColor(mContext.getResources().getColor(R.color.app_task_list_green));
				holder.degree.setBackgroundResource(R.drawable.stroke_rectangle_green);
				holder.degree.setText(mContext.getResources().getString(R.string.task_in_starting));
			}else {
				
				if (info.getTaskState() == 20) {
					holder.iconDisc.setVisibility(View.VISIBLE);
				}
				holder.degree.setTextColor(mContext.getResources().getColor(R.color.app_gray_font));
				holder.degree.setBackgroundResource(R.drawable.stroke_rectangle_gray);
			}
			holder.degree.setVisibility(View.VISIBLE);
			
			// A new listener is set on every bind, replacing the one from the row's previous
			// entry, and each listener captures this row's info.
			if ((info.getEveryDayTime() > 0) && (info.getEveryDayTime() > System.currentTimeMillis())) {
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							Utils.showPromoteDialog(mContext, "任务还没更新", false,null);
					}
				});
			}else {
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// Checks run in order and the first match wins; for example, type 12 with
						// state 20 and nonzero stock skips the finished and others-doing messages
						// and reaches the dispatch below.
						if ((info.getTaskState() == 20 ||info.getTaskState() == 40 ) && info.getTypeId() == 7) {
							Toast.makeText(mContext, ""+textOne, Toast.LENGTH_SHORT).show();
						}else if (info.getTaskState() == 20 && info.getTypeId() == 8) {
							String up = "";
							// An upper limit of 0 falls back to 60%; otherwise a limit of 80 shows
							// as 80%.
							if (info.getUplimit() == 0 || "".equals(info.getUplimit())) {
								up = "60%";
							}else {
								up = info.getUplimit()+"%";
							}
							String text = String.format(MoneyTreeApplication.resources.getString(R.string.invitation_has_max), up);
							Utils.showPromoteDialog(mContext, text, false,null);
						}else if (info.getStock() == 0 && info.getTaskState() != 10) {
							Utils.showPromoteDialog(mContext, MoneyTreeApplication.resources.getString(R.string.task_has_no_num), false,null);
						}else if (info.getTaskState() == 20 && info.getTypeId()!=12) {
							Utils.showPromoteDialog(mContext, MoneyTreeApplication.resources.getString(R.string.task_has_finished), false,null);
						}else if (info.getTaskState() == 30) {
							Utils.showPromoteDialog(mContext, MoneyTreeApplication.resources.getString(R.string.task_cant_do), false,null);
						}else if (info.getTaskState() == 40 && info.getTypeId()!=12) {
							Utils.showPromoteDialog(mContext, MoneyTreeApplication.resources.getString(R.string.task_others_do), false,null);
						}else {
							// Type ids not listed here, such as 5 or 6, fall to default and show
							// the update toast.
							switch (info.getTypeId()) {
							case 1:
							case 2:
							case 3:
							case 4:
							case 8:
							case 11:
							case 12:
							case 13:
							case 14:
							case 15:
							case 16:
							case 17:
							case 18:
							case 19:
							case 20:
							case 21:
								//普通任务
								mTaskCallBack.commonTaskCallBack(info);
								break;
							case 9: //新手
								mTaskCallBack.newUserTaskCallBack(info);
								break;
							case 10://首次打开
								
								mTaskCallBack.startAppTaskCallBack(info);
								break;
							case 7://签到
								
								mTaskCallBack.signTaskCallBack(info);
								// The preference file is opened on the first sign-in click and
								// then kept.
								if (sp == null) {
									sp = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
								}
								// The flag defaults to true, so the first sign-in click schedules
								// the reminder and then clears the flag; later clicks skip it
								// while it stays false.
								if (sp.getBoolean("notification", true)) {
									Log.e("notification", ""+sp.getBoolean("notification",false));
									notificationRemind();
									// commit writes synchronously, so the flag is stored before
									// the click returns.
									sp.edit().putBoolean("notification", false).commit();
								}
								
								break;
							default:
								Toast.makeText(mContext, MoneyTreeApplication.resources.getString(R.string.task_wrong_please_update), Toast.LENGTH_SHORT).show();
								break;
							}
						}
					}


				});
			}
			
			break;
		}
		return convertView;
	}
	/**
	 * Schedules a wake-up broadcast with action "CONTINUE_TASK" that first fires 24 hours from now
	 * and then repeats every 24 hours, that is every 86,400,000 ms. Request code 0 with no flags
	 * yields a matching PendingIntent each time, so a later call replaces the earlier alarm
	 * instead of adding a second one.
	 */
	private void notificationRemind(){
		
		Intent intent = new Intent("CONTINUE_TASK");
		PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
	    AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
	    am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+24*60*60*1000, 24*60*60*1000, pi);

	}
	
	/**
	 * Implemented by the list's owner. A click on a startable task calls exactly one of these,
	 * chosen by type id: sign-in for 7, new-user for 9, first app start for 10, and the common
	 * callback for the other listed types.
	 */
	public interface TaskCallBackListener{
		public void commonTaskCallBack(TaskInfo info);
		public void signTaskCallBack(TaskInfo info);
		public void startAppTaskCallBack(TaskInfo info);
		public void newUserTaskCallBack(TaskInfo info);
	}
	
}
