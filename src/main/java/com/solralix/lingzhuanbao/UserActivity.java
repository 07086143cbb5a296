/*
 * Hosts fragments in user_layout and acts on their requests through onFragmentInteraction. A
 * "back" request pops the fragment back stack and closes the activity once the stack is empty. A
 * local broadcast of CLOSE_ACTION also finishes it; the receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.solralix.lingzhuanbao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;

import com.solralix.lingzhuanbao.analytics.AnalyticBaseFragmentActivity;
import com.solralix.lingzhuanbao.entity.Address;
import com.solralix.lingzhuanbao.fragment.OnFragmentInteractionListener;

public class UserActivity extends AnalyticBaseFragmentActivity implements
	OnFragmentInteractionListener {

    private String fragmentName;

    /**
     * Any local broadcast with this action finishes every UserActivity instance that currently has
     * closeReceiver registered.
     */
    public static final String CLOSE_ACTION = "com.solralix.close_action";

    public static final String METHOD_BACK = "back";
    public static final String METHOD_SELECT_ADDRESS = "select_address";
    public static final String METHOD_ADD_ADDRESS = "addAddress";
    public static final String METHOD_UPDATE_ADDRESS = "updateAddress";
    public static final String METHOD_UPDATE_ADDRESSLIST = "updateAddressList";

    public static final String ADD_ADDRESS_FRAGMENT = "add_address_fragment";
    public static final String ADDRESS_LIST_FRAGMENT = "address_list_fragment";
    public static final String ORDER_MANAGER_FRAGMENT = "order_manager_fragment";
    public static final String ABOUT_FRAGMENT = "about_app_fragment";

    public static final String KEY_FRAGMENT_NAME = "fragment_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.user_layout);
	getIntent().getStringExtra(KEY_FRAGMENT_NAME);

	IntentFilter closeIntentFilter = new IntentFilter(
		CLOSE_ACTION);
	// The receiver is registered with the application context's LocalBroadcastManager; onDestroy
	// must unregister the same receiver object from that same manager.
	LocalBroadcastManager.getInstance(MoneyTreeApplication.app).registerReceiver(
		closeReceiver, closeIntentFilter);

    }

    BroadcastReceiver closeReceiver = new BroadcastReceiver() {

	@Override
	public void onReceive(Context context, Intent intent) {
	    finish();
	}
    };




    @Override
    protected void onDestroy() {
	super.onDestroy();
	LocalBroadcastManager.getInstance(MoneyTreeApplication.app).unregisterReceiver(
		closeReceiver);
    }

    @Override
    public void onFragmentInteraction(String method, Bundle data) {
	// Only METHOD_BACK is acted on; other method strings are ignored. The method must be non-null
	// because equals is called on it.
	if (method.equals(METHOD_BACK)) {
	    back();
	}
    }

    /**
     * Returns RESULT_OK with the Address from the bundle's "address" entry under the same key,
     * then closes the activity.
     */
    private void selectAddress(Bundle bundle) {
	Address address = (Address) bundle.getSerializable("address");
	Intent intent = new Intent();
	intent.putExtra("address", address);
	setResult(RESULT_OK, intent);
	finish();
    }

    private void back() {
	FragmentManager fm = getSupportFragmentManager();
	// popBackStackImmediate pops synchronously, so the count below reflects the stack after the
	// pop. With one entry it becomes 0 and the activity finishes; with none the pop does nothing
	// and the activity also finishes.
	fm.popBackStackImmediate();
	if (getSupportFragmentManager().getBackStackEntryCount() == 0)
	    finish();
    }


}
