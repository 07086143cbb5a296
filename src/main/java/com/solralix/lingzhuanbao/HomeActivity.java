/*
 * Hosts the app's main screen, where four text tabs at the bottom choose which fragment is visible
 * in the container home_content_layout. Each tab click logs an analytics event, then switches tabs
 * only inside a LoginHelper.login callback. Fragments other than the home one are created the
 * first time their tab is opened and stored under fixed tags. After that they are only hidden or
 * shown, so each keeps its state between switches. setupFragment gets them back by tag after a
 * restore. showCurrentTab repaints the tab strip before every switch. A back press either goes to
 * StubActivity and back to the home tab, or shows a quit dialog.
 */
package com.solralix.lingzhuanbao;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.solralix.lingzhuanbao.analytics.Analytic;
import com.solralix.lingzhuanbao.analytics.AnalyticBaseFragmentActivity;
import com.solralix.lingzhuanbao.fragment.ArticleListFragment;
import com.solralix.lingzhuanbao.fragment.HomeFragment;
import com.solralix.lingzhuanbao.fragment.OnFragmentInteractionListener;
import com.solralix.lingzhuanbao.fragment.TaskListFragment;
import com.solralix.lingzhuanbao.fragment.UserExtendsFragment;
import com.solralix.lingzhuanbao.service.MonitorService;
import com.solralix.util.Configs;
import com.solralix.util.DialogMag;
import com.solralix.util.LoginHelper;
import com.solralix.util.androidquery.AQuery;
import com.solralix.util.request.impl.InitRequest;

public class HomeActivity extends AnalyticBaseFragmentActivity implements
    OnFragmentInteractionListener{

    public static final String TYPE_KEY = "type_key";

    public static final int TYPE_PERCENT = 0;

    public static final int TYPE_GOTO_COMMODITY = 1;
    
    /**
     * Fragment tags. setupFragment looks fragments up by these after a restore, so each tag must
     * stay unique and unchanged.
     */
    public static final String  HOME_FRAGMENT= "homeFragment";
    
    public static final String  EXCHANGE_FRAGMENT= "exchangeFragment";
    
    public static final String  GETDISICIPLE_FRAGMENT= "getDiscipleFragment";
    
    public static final String  ARTICLE_FRAGMENT= "articleFragment";

    /**
     * These stay null until their tab is first shown, except mHomeFragment, which setupFragment
     * always sets.
     */
    Fragment mHomeFragment;

    Fragment mExchangeTaskFragment;
    
    Fragment mGetDiscipleFragment;

    Fragment mArticleFragment;

    FragmentManager mFragmentManager;

    /**
     * Top icons for each tab, in a selected (On) and an unselected (Off) form. onCreate gives each
     * one bounds, because setCompoundDrawables draws nothing for a drawable without bounds.
     */
    Drawable mEtfTabDraOn;

    Drawable mEtfTabDraOff;

    Drawable mArticleTabDraOn;

    Drawable mArticleTabDraOff;

    Drawable mCfTabDraOn;

    Drawable mCfTabDraOff;
    
    Drawable mGdTabDraOn;

    Drawable mGdTabDraOff;
    
    /**
     * Local broadcast action for broadcastReceiver. onCreate registers the receiver and onDestroy
     * unregisters it.
     */
    public static final String UPDATE_USER_ACTION="com.solralix.lingzhuanbao.loginaction";
    
    public static final String PERCENT_DATA_CHANGED = "com.solralix.lingzhuanbao.data.changed";

    TextView mCfTab;

    TextView mEtfTab;

    TextView mArticleTab;
    
    TextView mGdTab;

    /**
     * showCurrentTab paints the selected tab with the white background and red font, and every
     * other tab with the gray font.
     */
    int mWhiteBgColor;

    int mGrayBgColor;

    int mFontGrayColor;

    int mFontRedColor;

    AQuery aQuery;


    /**
     * Registered through LocalBroadcastManager, so only in-process broadcasts with
     * UPDATE_USER_ACTION reach it. Each one calls updateUserInfoStatus.
     */
    BroadcastReceiver broadcastReceiver=new  BroadcastReceiver() {

        public void onReceive(android.content.Context context, Intent intent) {
            updateUserInfoStatus();
        }
    };

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.home_activity);
        aQuery = new AQuery(this);
        mCfTabDraOn = MoneyTreeApplication.resources
                .getDrawable(R.drawable.tab_home_h);
        mEtfTabDraOn = MoneyTreeApplication.resources
                .getDrawable(R.drawable.tab_task_h);
        mArticleTabDraOn = MoneyTreeApplication.resources
                .getDrawable(R.drawable.tab_share_h);
        mGdTabDraOn = MoneyTreeApplication.resources
        .getDrawable(R.drawable.tab_group_h);
               
        // Bounds are set to each drawable's minimum size so that setCompoundDrawables can draw it
        // as-is.
        mEtfTabDraOn.setBounds(0, 0, mEtfTabDraOn.getMinimumWidth(),
                mEtfTabDraOn.getMinimumHeight());
        mArticleTabDraOn.setBounds(0, 0, mArticleTabDraOn.getMinimumWidth(),
                mArticleTabDraOn.getMinimumHeight());
        mCfTabDraOn.setBounds(0, 0, mCfTabDraOn.getMinimumWidth(),
                mCfTabDraOn.getMinimumHeight());
        mGdTabDraOn.setBounds(0, 0, mGdTabDraOn.getMinimumWidth(),
        		mGdTabDraOn.getMinimumHeight());

        mCfTabDraOff = MoneyTreeApplication.resources
                .getDrawable(R.drawable.tab_home_n);
        mEtfTabDraOff = MoneyTreeApplication.resources
                .getDrawable(R.drawable.tab_task_n);
        mArticleTabDraOff = MoneyTreeApplication.resources
                .getDrawable(R.drawable.tab_share_n);
        mGdTabDraOff = MoneyTreeApplication.resources
                .getDrawable(R.drawable.tab_group_n);
        mEtfTabDraOff.setBounds(0, 0, mEtfTabDraOff.getMinimumWidth(),
                mEtfTabDraOff.getMinimumHeight());
        mArticleTabDraOff.setBounds(0, 0, mArticleTabDraOff.getMinimumWidth(),
                mArticleTabDraOff.getMinimumHeight());
        mCfTabDraOff.setBounds(0, 0, mCfTabDraOff.getMinimumWidth(),
                mCfTabDraOff.getMinimumHeight());
        mGdTabDraOff.setBounds(0, 0, mGdTabDraOff.getMinimumWidth(),
        		mGdTabDraOff.getMinimumHeight());
        mGrayBgColor = MoneyTreeApplication.resources
                .getColor(R.color.app_theme_bg_gray);
        mWhiteBgColor = MoneyTreeApplication.resources
                .getColor(R.color.app_theme_write_bg);

        mFontGrayColor = MoneyTreeApplication.resources
                .getColor(R.color.tab_gray_color);
        mFontRedColor = MoneyTreeApplication.resources
                .getColor(R.color.i_home_text_org);
        // setupFragment must run before any tab switch, because every show method uses
        // mFragmentManager and mHomeFragment. The click handlers wired by initNaviTools depend on
        // both.
        setupFragment();
        initNaviTools();

        MoneyTreeApplication.initUser();
        // When initialisation completes, validateStatus(false) only checks that the activity is
        // not finishing and builds a bundle. With forward false it leaves the screen unchanged.
        MoneyTreeApplication.initRequest(new MoneyTreeApplication.InitCallback() {
            
            @Override
            public void callback() {
                validateStatus(false);
            }
        });
        
        IntentFilter intentFilter=new IntentFilter(UPDATE_USER_ACTION);
        // The receiver must be removed from this same application-level instance, which onDestroy
        // does.
        LocalBroadcastManager.getInstance(MoneyTreeApplication.app).registerReceiver(broadcastReceiver, intentFilter);
        
        MoneyTreeApplication.getUpdateInfo(Configs.PACKAGE_NAME);

    }

    /**
     * The home fragment is added exactly once, here. Later code hides and shows it but never
     * re-adds it. A restored activity takes the restored fragments back by their tags instead.
     * commitAllowingStateLoss still commits after state is saved, but the change can be lost if
     * the activity is later restored.
     */
    private void setupFragment() {
        mFragmentManager = getSupportFragmentManager();
        mHomeFragment = mFragmentManager.findFragmentByTag(HOME_FRAGMENT);
        mExchangeTaskFragment = mFragmentManager.findFragmentByTag(EXCHANGE_FRAGMENT);
        mArticleFragment = mFragmentManager.findFragmentByTag(ARTICLE_FRAGMENT);
        mGetDiscipleFragment = mFragmentManager.findFragmentByTag(GETDISICIPLE_FRAGMENT);
        // A home fragment found by tag means the fragments came back from saved state, so nothing
        // is added. The other three may still be null if their tabs were never opened.
        if (mHomeFragment != null) {
            return;
        }
        mHomeFragment = new HomeFragment();
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        ft.add(R.id.home_content_layout, mHomeFragment,HOME_FRAGMENT);
        ft.commitAllowingStateLoss();
    }

    /**
     * tab1 to tab4 map to the home, task, article and GD tabs. Each tab's switch runs only when
     * LoginHelper invokes its LoginCallback.
     */
    private void initNaviTools() {
        mCfTab = aQuery.id(R.id.tab1).getTextView();
        mEtfTab = aQuery.id(R.id.tab2).getTextView();
        mArticleTab = aQuery.id(R.id.tab3).getTextView();
        mGdTab = aQuery.id(R.id.tab4).getTextView();
        mCfTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytic.onAnalyticEvent("menu_commodities");
                
                LoginHelper.login(HomeActivity.this, new LoginHelper.LoginCallback() {
                    
                    @Override
                    public void loginCallback() {
                        showCfTab();     
                    }
                });
            }
        });
        mGdTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Analytic.onAnalyticEvent("menu_gd");
				LoginHelper.login(HomeActivity.this, new LoginHelper.LoginCallback() {
                    
                    @Override
                    public void loginCallback() {
                    	showGDTab();      
                    }
                });
			}
		});
        mEtfTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytic.onAnalyticEvent("menu_tasks");
                LoginHelper.login(HomeActivity.this, new LoginHelper.LoginCallback() {
                    
                    @Override
                    public void loginCallback() {
                        // The task tab goes through validateStatus(true). It puts
                        // InitRequest.goodId into a bundle and then opens the exchange page.
                        validateStatus(true);                        
                    }
                });
                
            }
        });
        mArticleTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytic.onAnalyticEvent("menu_my");
                
                LoginHelper.login(HomeActivity.this, new LoginHelper.LoginCallback() {
                    
                    @Override
                    public void loginCallback() {                        
                        showArticleTab();
                    }
                });
                
               
            }
        });

    }

	/**
	 * On the first visit the article fragment is added under its tag. Every other fragment is
	 * hidden, and one commit makes the swap a single transaction.
	 */
	private void showArticleTab() {
		showCurrentTab(mArticleTab);
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		if (mArticleFragment == null) {
			mArticleFragment = new ArticleListFragment();
			ft.add(R.id.home_content_layout, mArticleFragment,ARTICLE_FRAGMENT);
			// A newly added fragment is already visible; the show call keeps both branches the
			// same.
			ft.show(mArticleFragment);
		} else {
			ft.show(mArticleFragment);
		}
		if (mExchangeTaskFragment != null) {
			ft.hide(mExchangeTaskFragment);
		}
		if (mGetDiscipleFragment != null) {
			ft.hide(mGetDiscipleFragment);
		}
		ft.hide(mHomeFragment);
		ft.commitAllowingStateLoss();
	}

	public void showGDTab() {
		showCurrentTab(mGdTab);
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		if (mGetDiscipleFragment == null) {
			mGetDiscipleFragment = new UserExtendsFragment();
			ft.add(R.id.home_content_layout, mGetDiscipleFragment,
					GETDISICIPLE_FRAGMENT);
			ft.show(mGetDiscipleFragment);
		} else {
			ft.show(mGetDiscipleFragment);
		}
		
		if (mExchangeTaskFragment != null) {
			ft.hide(mExchangeTaskFragment);
		}
		if (mArticleFragment != null) {
			ft.hide(mArticleFragment);
		}		
		if (mHomeFragment != null) {
			ft.hide(mHomeFragment);
		}
		ft.commitAllowingStateLoss();
	}
    
   
	/**
	 * Returns to the home fragment. Nothing is created here, because setupFragment has already
	 * added it.
	 */
	private void showCfTab() {
		showCurrentTab(mCfTab);
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		if (mExchangeTaskFragment != null) {
			ft.hide(mExchangeTaskFragment);
		}
		if (mArticleFragment != null) {
			ft.hide(mArticleFragment);
		}
		if (mGetDiscipleFragment != null) {
			ft.hide(mGetDiscipleFragment);
		}
		ft.show(mHomeFragment);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Sets all four tabs to gray text and their Off icons, then paints tv white with red text and
	 * gives it the On icon that matches its view id. Example: showCurrentTab(mEtfTab) leaves tab2
	 * red with tab_task_h, and tabs 1, 3 and 4 gray with their _n icons.
	 */
	private void showCurrentTab(TextView tv) {
		mEtfTab.setTextColor(mFontGrayColor);
		mArticleTab.setTextColor(mFontGrayColor);
		mCfTab.setTextColor(mFontGrayColor);
		mGdTab.setTextColor(mFontGrayColor);
		mCfTab.setCompoundDrawables(null, mCfTabDraOff, null, null);
		mEtfTab.setCompoundDrawables(null, mEtfTabDraOff, null, null);
		mArticleTab.setCompoundDrawables(null, mArticleTabDraOff, null, null);
		mGdTab.setCompoundDrawables(null, mGdTabDraOff, null, null);

		tv.setBackgroundColor(mWhiteBgColor);
		tv.setTextColor(mFontRedColor);
		// An id outside tab1 to tab4 keeps the Off icon set just above.
		switch (tv.getId()) {
		case R.id.tab1:
			tv.setCompoundDrawables(null, mCfTabDraOn, null, null);
			break;
		case R.id.tab2:
			tv.setCompoundDrawables(null, mEtfTabDraOn, null, null);
			break;
		case R.id.tab3:
			tv.setCompoundDrawables(null, mArticleTabDraOn, null, null);
			break;
		case R.id.tab4:
			tv.setCompoundDrawables(null, mGdTabDraOn, null, null);
			break;
		}
	}
	
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }

    /**
     * Returns at once when the activity is finishing, so no fragment transaction starts then. The
     * commodity id travels as a string under Configs.COMMODITY_DETIAL_ID.
     */
    private void validateStatus( boolean forward){
        if (isFinishing()) {
            return;
        }
        Bundle bundle = new Bundle();

        bundle.putString(Configs.COMMODITY_DETIAL_ID, String.valueOf(InitRequest.goodId));
        if (forward) {
            showExchangePage(bundle);
        }
    }

    /**
     * The first visit creates TaskListFragment with the bundle. Later visits reuse the fragment
     * and pass only the commodity id through updateExchangeStatus, so the bundle reaches the
     * fragment's constructor once.
     */
    private void showExchangePage(Bundle bundle) {
        showCurrentTab(mEtfTab);
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        ft.hide(mHomeFragment);
        if (mExchangeTaskFragment == null) {
            mExchangeTaskFragment = new TaskListFragment(bundle);
            ft.add(R.id.home_content_layout, mExchangeTaskFragment,EXCHANGE_FRAGMENT);
            ft.show(mExchangeTaskFragment);
        } else {
            ft.show(mExchangeTaskFragment);
            updateExchangeStatus(bundle.getString(Configs.COMMODITY_DETIAL_ID));
        }
        
        if(mArticleFragment!=null){
            ft.hide(mArticleFragment);
        }
        if(mGetDiscipleFragment!=null){
        	ft.hide(mGetDiscipleFragment);
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * The cast holds because this field is only set by showExchangePage or by a restore under
     * EXCHANGE_FRAGMENT, and both give a TaskListFragment.
     */
    private void updateExchangeStatus(String cid) {
        mFragmentManager.beginTransaction();
        if (mExchangeTaskFragment != null) {
            ((TaskListFragment) mExchangeTaskFragment).setCommodityId(cid);
        }
    }

    private void updateUserInfoStatus(){
        
    }
    /**
     * Unregisters the receiver from the manager used in onCreate and stops MonitorService, which
     * ties both to this activity's lifetime.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(MoneyTreeApplication.app).unregisterReceiver(broadcastReceiver);
        stopService(new Intent(MoneyTreeApplication.app,MonitorService.class));
    }
    
    /**
     * Fragments call back with a method name. Only the two names below are handled and any other
     * is ignored. method must not be null, since equals is called on it.
     */
    @Override
    public void onFragmentInteraction(String method,Bundle arg) {
        if (method.equals("METHOD_SHOW_EXCHANGE")) {
            showExchangePage(arg);
        }else if (method.equals("METHOD_SHOW_COMMODITY")) {
            showCommodity();
        }

    }

    private void showCommodity(){
        showCfTab();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Static, so it outlives any single HomeActivity. setRuturnCommodity sets it from outside, and
     * the back key clears it after using it.
     */
    private static String commodityId;

    public static void setRuturnCommodity(String cid){
        commodityId=cid;
    }

    /**
     * Back has three outcomes. With a pending commodityId and InitRequest.userGoodsId equal to 0,
     * it starts StubActivity, switches to the home tab, clears commodityId and still passes the
     * key to the superclass. Otherwise, with an empty back stack, it shows the quit dialog and
     * consumes the key. In every other case the superclass handles it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode==KeyEvent.KEYCODE_BACK) {
            
            if (commodityId != null && InitRequest.userGoodsId==0) {
                Intent intent=new Intent(this,StubActivity.class);
                Bundle data = new Bundle();
                // The fragment class goes in as a Serializable extra beside an empty bundle.
                intent.putExtra("bundle", data);
                intent.putExtra("fragment", HomeFragment.class);
                startActivity(intent);
                
                showCfTab();
                
                commodityId = null;
                
            }else if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
                DialogMag.buildQuitDialog(this, System.currentTimeMillis()).show();
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

}
