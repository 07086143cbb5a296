/*
 * Plain holder for one row of the address table, with fields matching its columns id, name, pid
 * and remark.
 */
package com.solralix.lingzhuanbao.db.entity;

/** One area of the three-level area list; pid is the id of its parent, 0 at the top. */
public class DBAddress {

	private int id;
	private String name;
	private int pid;
	private String remark;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
