/*
 * Flattens a three-level nested area tree into DBAddress rows linked by parent id and inserts them
 * all with one DBAddressManager call. Each node supplies "name", "remark" and an optional "sub"
 * array of children. As a Runnable it can be started on its own thread, as InitRequest does.
 */
package com.solralix.util.request.impl;

import com.solralix.lingzhuanbao.db.DBAddressManager;
import com.solralix.lingzhuanbao.db.entity.DBAddress;
import com.solralix.util.dLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** 异步加载三级联动所用到的参数 */
public class AddressRunableRequest implements Runnable{
	
	public static final String TAG = "AddressRunableRequest";
	JSONArray jarr1 = null;
	
	public AddressRunableRequest(JSONArray jarr) {
		jarr1 = jarr;
	}

	@Override
	public void run() {
		ArrayList<DBAddress> adds = new ArrayList<DBAddress>();
		// Each level has its own counter shared across all parents: top level from 1, second from
		// 101, third from 1001. Ids stay distinct only while there are fewer than 100 top-level
		// nodes and fewer than 900 second-level nodes.
		int first = 0;
		int second = 100;
		int third = 1000;
		if( jarr1 != null && jarr1.length() > 0){
			for (int fir = 0; fir < jarr1.length(); fir++) {
				JSONObject jobj1 = jarr1.optJSONObject(fir);
				DBAddress a1 = new DBAddress();
				// Trace for top node A with children B and C, where B has child D: A gets id 1 and
				// pid 0, B gets 101 and pid 1, D gets 1001 and pid 101, and C gets 102 and pid 1.
				a1.setId(++first);
				a1.setName(jobj1.optString("name"));
				a1.setPid(0);
				a1.setRemark(jobj1.optString("remark"));
				JSONArray jarr2 = jobj1.optJSONArray("sub");
				adds.add(a1);
				if(jarr2 != null && jarr2.length() > 0){
					for (int sec = 0; sec < jarr2.length(); sec++) {
						DBAddress a2 = new DBAddress();
						JSONObject jobj2 = jarr2.optJSONObject(sec);
						a2.setId(++second);
						a2.setName(jobj2.optString("name"));
						// first has already been advanced to the id of the enclosing top-level
						// row.
						a2.setPid(first);
						a2.setRemark(jobj2.optString("remark"));
						JSONArray jarr3 = jobj2.optJSONArray("sub");
						adds.add(a2);
						if(jarr3 != null && jarr3.length() > 0){
						for (int thi = 0; thi < jarr3.length(); thi++) {
							DBAddress a3 = new DBAddress();
							JSONObject jobj3 = jarr3.optJSONObject(thi);
							a3.setId(++third);
							a3.setName(jobj3.optString("name"));
							// second is the id just given to the enclosing second-level row.
							a3.setPid(second);
							a3.setRemark(jobj3.optString("remark"));
							adds.add(a3);
						}
						}
					}
				}
			}
			// Rows go in as one batch with each parent ahead of its children. Nothing is written
			// when the array is null or empty.
			DBAddressManager.getInstance().insertData(adds);
		}else{
			dLog.i(TAG, "address is null");
		}
	}
}
