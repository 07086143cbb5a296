/*
 * Builds OrderInfo objects from the "orderModelList" array inside the "attachment" object, keeping
 * the server's order.
 */
package com.solralix.util.request.impl;

import com.solralix.lingzhuanbao.entity.OrderInfo;
import com.solralix.util.dLog;
import com.solralix.util.request.BaseJsonRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** 订单的请求参数类 */
public class OrderListRequest extends BaseJsonRequest{
	
	private ArrayList<OrderInfo> orders = new ArrayList<OrderInfo>();
	
	public ArrayList<OrderInfo> getOrders() {
		return orders;
	}

	@Override
	public void parse(JSONObject json) {
		parseBaseConstructure(json);
		// A missing attachment is logged and the list is left as it was.
		if(availableJsonObject == null){
			dLog.d("OrderListRequest", "availableJsonObject is null");
			return;
		}
		JSONArray jOrders = availableJsonObject.optJSONArray("orderModelList");
		// A missing array returns quietly. An empty array adds nothing.
		if(jOrders == null){
			return;
		}
		for(int i=0;i<jOrders.length();i++){
			// Non-object elements come back as null and are still passed to fillThis.
			JSONObject jOrder = jOrders.optJSONObject(i);
			OrderInfo info = new OrderInfo();
			info.fillThis(jOrder);
			orders.add(info);
		}
	}
}
