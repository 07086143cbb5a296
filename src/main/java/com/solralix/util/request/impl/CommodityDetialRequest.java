/*
 * Reads one commodity detail from the "attachment" object using the entity's FillThis.
 */
package com.solralix.util.request.impl;

import com.solralix.lingzhuanbao.entity.CommodityDetial;
import com.solralix.util.request.BaseJsonRequest;

import org.json.JSONObject;

/** 商品详细的响应参数类 */
public class CommodityDetialRequest extends BaseJsonRequest{
	
	private CommodityDetial commodityDetial = new CommodityDetial();
	
	public CommodityDetial getCommodityDetial() {
		return commodityDetial;
	}

	@Override
	public void parse(JSONObject json) {
			parseBaseConstructure(json);
			if(availableJsonObject != null){
				// The detail object exists from construction, so getCommodityDetial never returns
				// null, even when there was no attachment.
				commodityDetial.FillThis(availableJsonObject);
			}
	}
}
