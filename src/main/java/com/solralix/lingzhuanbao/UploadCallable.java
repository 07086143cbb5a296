/*
 * Uploads one file as a multipart POST and records the outcome on the UploadFile passed in, which
 * is also returned from call(). Success needs HTTP 200, a JSON body whose "status" is 200, and an
 * "attachment" object; its "key" becomes the mid. Once the request has been sent, a failed parse
 * or a failing status sets UPLOAD_ONE_ERR, an IOException from execute does the same, and the
 * optional callback is then told. A missing local file is marked FILENOT_FOUND without a callback.
 */
package com.solralix.lingzhuanbao;

import android.text.TextUtils;

import com.solralix.lingzhuanbao.entity.UploadFile;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UploadCallable implements Callable<UploadFile>{
	
	private UploadFile mUpload;
	/**
	 * This status is only set on the returned object, never passed to the callback.
	 */
	private static final int FILENOT_FOUND = 100;
	public static final int UPLOAD_ONE_SUCC = 1;
	public static final int UPLOAD_ONE_ERR = -1;
	private UploadCallback callback;
	

	public UploadCallable(UploadFile uf,UploadCallback callback){
		this.mUpload = uf;
		this.callback = callback;
	}

	@Override
	public UploadFile call() throws Exception {
		
		// A null upload or null path returns the input untouched, with no status change and no
		// callback.
		if(mUpload!=null&&mUpload.getPath()!=null){
			
			String uploadUrl = mUpload.getUploadUrl();
			File file = new File(mUpload.getPath());
			if(file.exists()){
				HttpClient httpclient = new DefaultHttpClient();
				httpclient.getParams().setParameter(
						CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
				HttpPost httppost = new HttpPost(uploadUrl);
	
				MultipartEntity mpEntity = new MultipartEntity();
				ContentBody cbFile = new FileBody(file);
				// The server receives the file under the form field name "file".
				mpEntity.addPart("file", cbFile);
				httppost.setEntity(mpEntity);
	
				HttpResponse response;
				try {
					response = httpclient.execute(httppost);
					HttpEntity resEntity = response.getEntity();
	
					// When the response has no entity, the status is left unchanged and no
					// callback fires.
					if (resEntity != null) {
						try{
							if(response.getStatusLine().getStatusCode()==200){
								String res = EntityUtils.toString(resEntity);
								if(!TextUtils.isEmpty(res)){
									JSONObject json = new JSONObject(res);
									if(json.optInt("status")==200){
										json = json.optJSONObject("attachment");
										if(json!=null){
											// optInt yields 0 if "key" is absent or not numeric,
											// and success is still recorded.
											int mid = json.optInt("key");
											mUpload.setStatus(UPLOAD_ONE_SUCC);
											mUpload.setMid(mid);
											if(callback!=null){
												callback.callback(mUpload);
											}
										}
									}
								}
								// An empty body, a body status other than 200 or no attachment
								// is a failed upload too.
								if(mUpload.getStatus()!=UPLOAD_ONE_SUCC){
									mUpload.setStatus(UPLOAD_ONE_ERR);
									if(callback!=null){
										callback.callback(mUpload);
									}
								}
									
							}else{
								mUpload.setStatus(UPLOAD_ONE_ERR);
								if(callback!=null){
									callback.callback(mUpload);
								}
							}
						}catch (Exception e) {
							mUpload.setStatus(UPLOAD_ONE_ERR);
							if(callback!=null){
								callback.callback(mUpload);
							}
						}
					}
				} catch (IOException e1) {
					// An IOException from execute marks the upload as failed and notifies the
					// callback, if any.
					e1.printStackTrace();
					mUpload.setStatus(UPLOAD_ONE_ERR);
					if(callback!=null){
						callback.callback(mUpload);
					}
				}
				// The connection manager is shut down on both the response path and the
				// IOException path.
				httpclient.getConnectionManager().shutdown();
			}else{
				mUpload.setStatus(FILENOT_FOUND);
			}
		}
		
		return mUpload;
	}
	
	/**
	 * The callback runs on whatever thread executes call(), not on the UI thread unless call()
	 * itself runs there.
	 */
	public interface UploadCallback{
		void callback(UploadFile uploadFile);
	}

}
