/*
 * A StubActivity whose fragment factory hook creates the fragment class reflectively and hands it
 * the bundle through setArguments.
 */
package com.solralix.lingzhuanbao.wxapi;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.solralix.lingzhuanbao.StubActivity;

/**
 * As StubActivity, but the fragment is always made through its no-argument constructor.
 */
public class NoParasStubActivity extends StubActivity {

    @Override
    protected Fragment newFragment(Class<?> cls, Bundle bundle) throws Exception {
        // Class.newInstance needs an accessible no-argument constructor; otherwise it throws, and
        // this method passes the exception on to its caller.
        Fragment fragment = (Fragment) cls.newInstance();
        fragment.setArguments(bundle);
        return fragment;
    }
}
