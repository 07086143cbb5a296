/*
 * Shows a pop-up where the user claims a reward amount, at most once per stored period. onCreate
 * animates the card in, then uses values saved in SharePreferenceUtils to decide whether a claim
 * for the current period is already recorded. Tapping the image sends one request with the user's
 * uid and token. LuckMoneyRequest parses the reply, and the callback shows the amount or a zero
 * result and the next claim hour, then saves the period bounds for later launches. Tapping the
 * background or the close icon plays an exit animation and then finishes.
 */
package com.solralix.lingzhuanbao;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solralix.lingzhuanbao.analytics.AnalyticBaseFragmentActivity;
import com.solralix.util.Utils;
import com.solralix.util.androidquery.AQuery;
import com.solralix.util.androidquery.callback.AjaxCallback;
import com.solralix.util.androidquery.callback.AjaxStatus;
import com.solralix.util.request.BaseJsonRequest;

import java.util.HashMap;

import org.json.JSONObject;

public class LuckMoneyActivity extends AnalyticBaseFragmentActivity {

	private AQuery aQuery;
	
	private View contentView;
	
	private ImageView closeImageView,luckmoneyImageView;
	
	private TextView priceTextView,resultTextView,timeTextView,unitTextView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		contentView = LayoutInflater.from(this).inflate(R.layout.activity_luckmoney, null);
		setContentView(contentView);
		// The view fades in over 200 ms while push_in runs. AnimationSet(false) lets each child
		// keep its own interpolator.
		Animation alphaIn = new AlphaAnimation(0, 1);
		alphaIn.setDuration(200);
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(AnimationUtils.loadAnimation(this, R.anim.push_in));
		animationSet.addAnimation(alphaIn);
		contentView.startAnimation(animationSet);
		// Taps on the content view close the pop-up. Clickable children, such as the image and the
		// close icon, handle their own taps instead.
		contentView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close();
			}
		});
        aQuery = new AQuery(this);
        priceTextView = aQuery.id(R.id.home_luckmoney_price).getTextView();
        resultTextView = aQuery.id(R.id.home_luckmoney_result).getTextView();
        timeTextView = aQuery.id(R.id.home_luckmoney_time).getTextView();
        luckmoneyImageView = aQuery.id(R.id.home_luckmoney_image).getImageView();
        closeImageView = aQuery.id(R.id.home_luckmoney_close).getImageView();
        unitTextView = aQuery.id(R.id.home_luckmoney_unit).getTextView();
        
        closeImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close();				
			}
		});
        
        luckmoneyImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				luckMoney();				
			}
		});
       // next is the hour shown as the next claim time. lastDate and nextDate bound the current
       // period and are compared with currentTimeMillis. A value of 0 or less in either leaves the
       // image enabled.
       int next = SharePreferenceUtils.getLuckMoneyNextTime();
       long lastTime = SharePreferenceUtils.getLuckMoneyLastDate();
       long nextTime = SharePreferenceUtils.getLuckMoneyNextDate();
       if(lastTime>0&&nextTime>0){
    	   long now = System.currentTimeMillis();
    	   // Example: with lastDate 1000, nextDate 5000 and now 3000, now falls inside the period,
    	   // so the image is disabled and the stored result is shown again. At now 5000 the check
    	   // fails and claiming is allowed.
    	   if(now>=lastTime&&now<nextTime){
    		   luckmoneyImageView.setEnabled(false);
    		   resultTextView.setVisibility(View.VISIBLE);
    		   timeTextView.setVisibility(View.VISIBLE);
    		   unitTextView.setVisibility(View.VISIBLE);
    		   float price = SharePreferenceUtils.getLuckMoneyPrice();
    		   // A stored price of 0 or below is shown as a zero result instead of a success.
    		   if(price <= 0.0){
    			   priceTextView.setText("  0");
    			   resultTextView.setText("没抢到红包");
    			   unitTextView.setVisibility(View.VISIBLE);
    		   }else{
    			 //领到了
    			   luckmoneyImageView.setImageDrawable(MoneyTreeApplication.app.getResources().getDrawable(R.drawable.red_luck));
    			   priceTextView.setText(Utils.DECIMAL_FORMAT.format(price));
    			   resultTextView.setText("领取成功");
    		   }
    		   timeTextView.setText("下一次领取时间"+next+":00");
    	   }
       }
	}
	
	/**
	 * The image is disabled before the request, so a second tap cannot send a second request. It
	 * is enabled again only on failure.
	 */
	public void luckMoney(){
		luckmoneyImageView.setEnabled(false);
		String url = "https://api.rewards.example/v/user/luckyMoney.json";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", MoneyTreeApplication.user.getUid());
		params.put("token", MoneyTreeApplication.user.getToken());
		url = Utils.buildURL(params, url);
		aQuery.ajax(url, LuckMoneyRequest.class, -1, new AjaxCallback<LuckMoneyActivity.LuckMoneyRequest>(){
			@Override
			public void callback(String url,
					LuckMoneyRequest request, AjaxStatus status) {
				super.callback(url, request, status);
				// Any status other than 200 re-enables the image and shows a failure toast, and
				// the stored values stay unchanged.
				if(request.getStatus()!=200){
					luckmoneyImageView.setEnabled(true);
					Toast.makeText(MoneyTreeApplication.app, "抢红包失败,请重试", Toast.LENGTH_LONG).show();
					return;
				}
				unitTextView.setVisibility(View.VISIBLE);
				resultTextView.setVisibility(View.VISIBLE);
				timeTextView.setVisibility(View.VISIBLE);
				if(request.getPrice() <= 0.0){
		    			   priceTextView.setText("  0");
		    			   resultTextView.setText("没抢到红包");
		    			   unitTextView.setVisibility(View.VISIBLE);
		    	}else{
		    			 //领到了
		    			 luckmoneyImageView.setImageDrawable(MoneyTreeApplication.app.getResources().getDrawable(R.drawable.red_luck));
		    			 priceTextView.setText(Utils.DECIMAL_FORMAT.format(request.getPrice()));
		    			 resultTextView.setText("领取成功");
		    	}
				resultTextView.setVisibility(View.VISIBLE);
				timeTextView.setText("下一次领取时间"+request.getNextTime()+":00");
				
				// Saving all four values lets the next onCreate show this result again until
				// nextDate passes.
				SharePreferenceUtils.setLuckMoneyPrice(request.getPrice().floatValue());
		        SharePreferenceUtils.setLuckMoneyNextTime(request.getNextTime());
		        SharePreferenceUtils.setLuckMoneyNextDate(request.getNextDate());
		        SharePreferenceUtils.setLuckMoneyLastDate(request.getLastDate());
				luckmoneyImageView.setEnabled(false);
				
			}
			
		}, new LuckMoneyRequest());
	}
	
	
	/**
	 * push_out runs on home_luckmoney_view while a 300 ms fade to transparent starts on
	 * home_luckmoney_root at the same moment. finish runs only when push_out ends. setFillAfter
	 * holds the final frame so nothing snaps back before finish.
	 */
	public void close() {
		Animation outAnim = AnimationUtils.loadAnimation(this, R.anim.push_out);
		outAnim.setFillAfter(true);
		outAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				Animation alphaAnima = new AlphaAnimation(1, 0);
				alphaAnima.setDuration(300);
				alphaAnima.setFillAfter(true);
				aQuery.id(R.id.home_luckmoney_root).getView().startAnimation(alphaAnima);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				LuckMoneyActivity.this.finish();
			}
		});
		aQuery.id(R.id.home_luckmoney_view).getView().startAnimation(outAnim);
	}

	/**
	 * Every key event is consumed by returning true. Back finishes at once, without the close
	 * animation.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
		}
		return true;
	}
	
	
	/**
	 * Holds the fields read from the reply's available object, and each getter returns the field
	 * as parsed. All four stay null if parseBaseConstructure leaves availableJsonObject null.
	 */
	public class LuckMoneyRequest extends BaseJsonRequest{

		private  Double price;
		
		private Integer nextTime;
		
		private Long nextDate;
		
		private Long lastDate;
		
		@Override
		public void parse(JSONObject json) {
			parseBaseConstructure(json);
			if(availableJsonObject!=null){
				// The getX calls throw on a missing key. Fields read before that key keep their
				// values, and the rest stay null after the stack trace is printed.
				try {
					price = availableJsonObject.getDouble("price");
				    nextTime = availableJsonObject.getInt("nextTime");
				    nextDate = availableJsonObject.getLong("nextDate");
					lastDate = availableJsonObject.getLong("lastDate");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		public Double getPrice() {
			return price;
		}
		
		public Long getNextDate() {
			return nextDate;
		}
		
		public Long getLastDate() {
			return lastDate;
		}
		
		public Integer getNextTime() {
			return nextTime;
		}
		
	}
}
