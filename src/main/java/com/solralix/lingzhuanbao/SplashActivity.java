/*
 * Shows a full-screen splash image while an interstitial ad loads, then opens HomeActivity. A
 * loaded ad is shown at once and its dismissal opens home; a failed load waits 3 seconds, runs a
 * 700 ms fade-and-zoom on the image, then opens home. The pending delay and the ad are both
 * dropped in onDestroy. A logged-in user's apps are posted as the screen starts.
 */
package com.solralix.lingzhuanbao;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.solralix.lingzhuanbao.analytics.AnalyticBaseFragmentActivity;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.sixth.adwoad.ErrorCode;
import com.sixth.adwoad.InterstitialAd;
import com.sixth.adwoad.InterstitialAdListener;

public class SplashActivity extends AnalyticBaseFragmentActivity {

    ImageView imageView;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash);
        imageView=(ImageView) findViewById(R.id.splash);
        // The listener drives navigation, and its callbacks read the ad field. By the time they
        // fire, the constructor has returned and the field is assigned.
        ad=new InterstitialAd(this, "YOUR_ADWO_APP_ID", false, new InterstitialAdListener() {

            @Override
            public void onReceiveAd() {
                Log.w("WHW", "onReceiveAd");
            }

            @Override
            public void onLoadAdComplete() {
                Log.w("WHW", "onLoadAdComplete");
                ad.displayAd();

            }

            @Override
            public void onFailedToReceiveAd(ErrorCode errorcode) {

                Log.w("WHW", "onFailedToReceiveAd"+errorcode.getErrorCode()+" "+errorcode.getErrorString());
                // The delay is posted on imageView so that onDestroy can cancel it with
                // removeCallbacks on the same view.
                imageView.postDelayed(startRunnable, 3000);
            }

            @Override
            public void onAdDismiss() {
                startHomeActivity();
            }

            @Override
            public void OnShow() {

            }
        });
        ad.setDesireAdForm((byte) 1);
        ad.prepareAd();
        // The apps are posted only when isLogin equals 1.
        if(MoneyTreeApplication.user.isLogin==1){
            MoneyTreeApplication.postApps();
        }
    }
    InterstitialAd ad;


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the callback and nulling the view go together; the runnable's null check covers
        // a run that was already dispatched.
        if(imageView!=null){
            imageView.removeCallbacks(startRunnable);
            imageView=null;
        }
        if(ad!=null){
            ad.dismiss();
            ad=null;
        }
    }

    Runnable startRunnable=new Runnable() {

        @Override
        public void run() {
            if(imageView==null)return;
            // The pivot is half the screen size, for example (540, 960) on a 1080x1920 screen, so
            // the zoom grows from that point.
            ViewHelper.setPivotY(imageView, MoneyTreeApplication.screenheight/2);
            ViewHelper.setPivotX(imageView, MoneyTreeApplication.screenwidth/2);
            // HomeActivity opens only in onAnimationEnd; the cancel override adds nothing, so the
            // navigation relies on the end callback.
            ViewPropertyAnimator.animate(imageView).alpha(0.3f).scaleX(1.1f).scaleY(1.1f)
            .setDuration(700).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    startHomeActivity();
                }

            });
        }
    };

    public void startHomeActivity(){
        Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP removes any activities above an existing HomeActivity in the task; the splash
        // itself is not finished here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

}
