/*
 * Fills the single MyCommodityTask object from the "attachment" object of a prize-detail reply.
 */
package com.solralix.util.request.impl;

import com.solralix.lingzhuanbao.entity.MyCommodityTask;
import com.solralix.util.request.BaseJsonRequest;

import org.json.JSONObject;

/** 我的奖品的商品详细的响应参数类 */
public class MyCommodityTaskRequest extends BaseJsonRequest{
	
	private MyCommodityTask myCommodityTask = new MyCommodityTask();
	
	public MyCommodityTask getMyCommodityTask() {
		return myCommodityTask;
	}
	@Override
	public void parse(JSONObject json) {
			parseBaseConstructure(json);
			if(availableJsonObject != null){
				// Without an attachment, the getter still returns the pre-built object, which
				// remains unfilled.
				myCommodityTask.fillThis(availableJsonObject);
			}
	}
}
