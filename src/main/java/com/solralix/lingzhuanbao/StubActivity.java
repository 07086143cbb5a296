/*
 * Generic host that builds a Fragment from a Class passed in the intent and adds it over
 * android.R.id.content. It tries a Bundle constructor first and falls back to the no-argument
 * constructor plus setArguments. On recreation it adds nothing and leaves the restored fragment in
 * place, and any failure to build the fragment closes the activity.
 */
package com.solralix.lingzhuanbao;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;

import com.solralix.lingzhuanbao.analytics.AnalyticBaseFragmentActivity;

/**
 * Hosts the Fragment class given in the "fragment" extra, with the "bundle" extra as its
 * arguments. Without a fragment class it finishes at once.
 */
public class StubActivity extends AnalyticBaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The extra must be a Class object; any other Serializable throws ClassCastException here,
        // outside the try.
        Class<?> cls = (Class<?>) getIntent().getSerializableExtra("fragment");
        if (cls == null) {
            finish();
            return;
        }
        if (savedInstanceState != null) {
            // The fragment manager has restored the fragment.
            return;
        }
        try {
            Fragment fragment = newFragment(cls, getIntent().getBundleExtra("bundle"));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /** Through the (Bundle) constructor where the class has one, else setArguments. */
    protected Fragment newFragment(Class<?> cls, Bundle bundle) throws Exception {
        try {
            return (Fragment) cls.getConstructor(Bundle.class).newInstance(bundle);
        } catch (NoSuchMethodException e) {
            Fragment fragment = (Fragment) cls.newInstance();
            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
