/*
 * Serializable record used both for real tasks and for the section headers of the task list. A
 * header sets only the public isTab, tabName, count and amount, while fillThis fills the private
 * task fields from the server's JSON. Being Serializable lets it travel as an intent extra, the
 * way AdvertiseActivity reads it from "task_info". taskState, step and taskTime have setters so
 * they can be changed after loading.
 */
package com.solralix.lingzhuanbao.entity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One task of the task list. Header rows of the list carry only isTab, tabName, count and amount.
 */
public class TaskInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * True for a header row, whose private task fields then keep their defaults.
	 */
	public boolean isTab;
	public String tabName;
	public int count;
	/** in hundredths */
	public int amount;

	private int id;
	private int typeId;
	private int taskState;
	private int step;
	private int pid;
	private String name;
	/** in hundredths */
	private Integer price;
	private int finishSum;
	private String editorComment;
	private String descrp;
	private String steps;
	private String size;
	private int stock;
	private String overviewImages;
	private String helpImages;
	/**
	 * The page AdvertiseActivity loads.
	 */
	private String appUrl;
	/**
	 * Sent by AdvertiseActivity as the package argument of its finish-task broadcast.
	 */
	private String appSignature;
	/**
	 * AdvertiseActivity counts down playTime times 60 seconds, so 3 gives 180.
	 */
	private int playTime;
	private int screenshotStatus;
	private int shareInviteNum;
	private String textOne;
	private long everyDayTime;
	private int taskTime;
	private int uplimit;

	/** Reads the keys named as the getters; a null object changes nothing. */
	public void fillThis(JSONObject json) {
		if (json == null) {
			return;
		}
		// Every key is read with an opt getter, so absent keys give 0 or the empty string and each
		// fill replaces every task field. The header fields are never touched here.
		id = json.optInt("id");
		typeId = json.optInt("typeId");
		taskState = json.optInt("taskState");
		step = json.optInt("step");
		pid = json.optInt("pid");
		name = json.optString("name");
		price = json.optInt("price");
		finishSum = json.optInt("finishSum");
		editorComment = json.optString("editorComment");
		descrp = json.optString("descrp");
		steps = json.optString("steps");
		size = json.optString("size");
		stock = json.optInt("stock");
		overviewImages = json.optString("overviewImages");
		helpImages = json.optString("helpImages");
		appUrl = json.optString("appUrl");
		appSignature = json.optString("appSignature");
		playTime = json.optInt("playTime");
		screenshotStatus = json.optInt("screenshotStatus");
		shareInviteNum = json.optInt("shareInviteNum");
		textOne = json.optString("textOne");
		everyDayTime = json.optLong("everyDayTime");
		taskTime = json.optInt("taskTime");
		uplimit = json.optInt("uplimit");
	}

	public int getId() {
		return id;
	}

	public int getTypeId() {
		return typeId;
	}

	public int getTaskState() {
		return taskState;
	}

	/**
	 * Lets a loaded task change state without being read again from JSON.
	 */
	public void setTaskState(int taskState) {
		this.taskState = taskState;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public int getPid() {
		return pid;
	}

	public String getName() {
		return name;
	}

	public Integer getPrice() {
		return price;
	}

	public int getFinishSum() {
		return finishSum;
	}

	public String getEditorComment() {
		return editorComment;
	}

	public String getDescrp() {
		return descrp;
	}

	public String getSteps() {
		return steps;
	}

	public String getSize() {
		return size;
	}

	public int getStock() {
		return stock;
	}

	public String getOverviewImages() {
		return overviewImages;
	}

	public String getHelpImages() {
		return helpImages;
	}

	public String getAppUrl() {
		return appUrl;
	}

	public String getAppSignature() {
		return appSignature;
	}

	public int getPlayTime() {
		return playTime;
	}

	public int getScreenshotStatus() {
		return screenshotStatus;
	}

	public int getShareInviteNum() {
		return shareInviteNum;
	}

	public String getTextOne() {
		return textOne;
	}

	public long getEveryDayTime() {
		return everyDayTime;
	}

	/** Minutes as sent by the server; MonitorService sets the seconds counted in a trial. */
	public int getTaskTime() {
		return taskTime;
	}

	public void setTaskTime(int taskTime) {
		this.taskTime = taskTime;
	}

	public int getUplimit() {
		return uplimit;
	}
}
