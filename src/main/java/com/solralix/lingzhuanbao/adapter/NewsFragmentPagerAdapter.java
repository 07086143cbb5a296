/*
 * Serves a fixed list of fragments to a ViewPager, with the page titles taken from a second list
 * at the same index.
 */
package com.solralix.lingzhuanbao.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages and their titles, paired by index.
 */
public class NewsFragmentPagerAdapter extends FragmentPagerAdapter {
    /**
     * Both lists are kept by reference. titleList must be at least as long as fragmentList,
     * because getCount counts only the fragments.
     */
    private List<Fragment> fragmentList;
    private List<String> titleList;

    public NewsFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragmentList, List<String> titleList) {
        super(fm);
        this.fragmentList = fragmentList;
        this.titleList = titleList;
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titleList.get(position);
    }
}
