/*
 * Hosts the income categories as fixed tabs over a ViewPager. onCreateView creates one tab and one
 * IncomeDetailFragment for each menu entry, numbering categories from 1 in array order. It then
 * gives the fragments to IncomeHistoryAdapter through the child fragment manager and links the
 * tabs to the pager. A category passed in the constructor's Bundle chooses the starting page.
 */
package com.solralix.lingzhuanbao.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solralix.lingzhuanbao.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class IncomeListFragment extends Fragment{
	
	private String[] menus = {"任务收益", "转发收益", "师徒收益", "红包收益", "精品收益"};
	private TabLayout tabLayout;
	private ViewPager viewPager;
	private IncomeHistoryAdapter incomeHistoryAdapter;
	
	private List<Fragment> fragmentList = new ArrayList<Fragment>();
	
	private int category = 0;
	
	public IncomeListFragment() {
		
	}
	/**
	 * A null Bundle or a missing key leaves category at 0.
	 */
	public IncomeListFragment(Bundle args) {
		if (args != null) {
			category = args.getInt("category", 0);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflater is cloned with Base_AppTheme, so the tab layout is inflated under that
		// style whatever the activity's theme is.
		Context context = new ContextThemeWrapper(getActivity(), R.style.Base_AppTheme);
		View view = inflater.cloneInContext(context).inflate(R.layout.fragment_income_list, container,false);
		tabLayout = (TabLayout) view.findViewById(R.id.income_menu_tab);
		viewPager = (ViewPager) view.findViewById(R.id.income_menu_viewpager);
		view.findViewById(R.id.withdraw_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		
		tabLayout.setTabMode(TabLayout.MODE_FIXED);
		// Starts at 1, so menu index 0 becomes category 1, matching the category numbers in
		// IncomeDetailFragment.
		int i = 1;
		for (String menu : menus) {
			tabLayout.addTab(tabLayout.newTab().setText(menu));
			fragmentList.add(new IncomeDetailFragment(i, menu));
			i++;
		}
		
		// The child fragment manager is used because the pages are nested inside this fragment.
		incomeHistoryAdapter = new IncomeHistoryAdapter(getChildFragmentManager(), fragmentList, menus);
		viewPager.setAdapter(incomeHistoryAdapter);
		tabLayout.setupWithViewPager(viewPager);
		
		// 0 keeps the first tab, and any other value is used directly as the page index.
		if (category != 0) {
			viewPager.setCurrentItem(category);
		}
		return view;
	}

	public class IncomeHistoryAdapter extends FragmentPagerAdapter{
		private List<Fragment> fragmentList;
		private String[] menus;
		public IncomeHistoryAdapter(FragmentManager fm,
				List<Fragment> fragmentList, String[] menus) {
			super(fm);
			this.fragmentList = fragmentList;
			this.menus = menus;
		}
		@Override
		public Fragment getItem(int location) {
			return fragmentList.get(location);
		}
		@Override
		public int getCount() {
			return menus.length;
		}
		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside the menus array.
			return menus[position%menus.length];
		}
		
	}
}
