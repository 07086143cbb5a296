/*
 * Turns the "attachment" array of an address reply into Address objects, one for each element, in
 * array order.
 */
package com.solralix.util.request.impl;

import com.solralix.lingzhuanbao.entity.Address;
import com.solralix.util.request.BaseJsonArrayRequest;

import java.util.ArrayList;

import org.json.JSONObject;

/** 地址的响应参数类 */
public class AddressListRequest extends BaseJsonArrayRequest{

	/**
	 * parse only appends to this list, so parsing a second reply adds to the entries already here.
	 */
	ArrayList<Address> list = new ArrayList<Address>();
	
	public ArrayList<Address> getList() {
		return list;
	}

	@Override
	public void parse(JSONObject json) {
		if (json != null) {
			parseBaseConstructure(json);
		}
		
		// When json is null, the base fields are not reset, so an array left by an earlier parse
		// would be read again.
		if(availableJsonArray != null){
			for (int i = 0; i < availableJsonArray.length(); i++) {
				Address address = new Address();
				address.fillThis(availableJsonArray.optJSONObject(i));
				list.add(address);
			}
		}
		
	}

	
}
