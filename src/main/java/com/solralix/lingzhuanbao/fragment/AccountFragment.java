/*
 * Shows the shared user's uid and phone number from MoneyTreeApplication.user in fragment_account,
 * with a back control that finishes the host activity.
 */
package com.solralix.lingzhuanbao.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solralix.lingzhuanbao.MoneyTreeApplication;
import com.solralix.lingzhuanbao.R;
import com.solralix.util.androidquery.AQuery;

/**
 * The signed-in user's uid and phone number.
 */
public class AccountFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_account, container, false);
		AQuery aQuery = new AQuery(view);
		aQuery.id(R.id.back).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the whole host activity, not only this fragment.
				getActivity().finish();
			}
		});
		// The values are read once, when the view is built, so a later change to the user shows
		// only after the view is created again.
		aQuery.id(R.id.account_uid).text(MoneyTreeApplication.user.getUid());
		aQuery.id(R.id.account_phone).text(MoneyTreeApplication.user.getTelphoneNum());
		return view;
	}
}
