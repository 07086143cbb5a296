/*
 * Mutable holder for one file to upload: its local path, its target url, a status and the mid the
 * server returns. Nothing here sets or checks the status values.
 */
package com.solralix.lingzhuanbao.entity;

/** 一个待上传的文件 */
public class UploadFile {

	private String path;
	private String uploadUrl;
	private int status;
	/** the key the upload server gives the file */
	private int mid;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUploadUrl() {
		return uploadUrl;
	}

	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getMid() {
		return mid;
	}

	public void setMid(int mid) {
		this.mid = mid;
	}
}
