/*
 * Builds a themed news screen: a tab strip over a swipeable pager of seven news pages.
 * onCreateView inflates the layout through a theme wrapper and sets the header title. It then
 * hands the root view to initControls, which creates one page fragment for each category index
 * from 0 to 6 and a title list in the same order. Both lists go to the pager adapter, and the tab
 * strip is linked to the pager so tapping a tab and swiping pages stay in step.
 */
package com.solralix.lingzhuanbao.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solralix.lingzhuanbao.R;
import com.solralix.lingzhuanbao.adapter.NewsFragmentPagerAdapter;
import com.solralix.util.androidquery.AQuery;

import java.util.ArrayList;
import java.util.List;

public class ArticleListFragment extends Fragment {

    private AQuery mAquery;
    private ViewPager vpFragmentPager;
    private Fragment mRecomFragment;
    private Fragment mHotFragment;
    private Fragment mSocialFragment;
    private Fragment mEntertainFragment;
    private Fragment mTechnologyFragment;
    private Fragment mSportFragment;
    private Fragment mEconomicFragment;
    private List<Fragment> mFragmentLists;
    private List<String> mTitleList;
    private TabLayout tabFragmentTitle;
    private NewsFragmentPagerAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // Inflating through a clone bound to a ContextThemeWrapper gives these views
        // Base_AppTheme, whatever theme the host activity uses.
        LayoutInflater contextThemeWrapper = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.Base_AppTheme));
        rootView = contextThemeWrapper.inflate(R.layout.task_forward_fragment,container,false);
        mAquery = new AQuery(rootView);
        mAquery.id(R.id.title).getTextView().setText("转发赚钱");
        initControls(rootView);
        return rootView;
    }


    private void initControls(View rootView) {
        tabFragmentTitle = (TabLayout)rootView.findViewById(R.id.tl_tab_title);
        vpFragmentPager = (ViewPager)rootView.findViewById(R.id.vp_news_list);
        // Each page takes its category index, and position i here must match position i in both
        // mFragmentLists and mTitleList, because the adapter receives the two lists together and
        // they line up only by position.
        mRecomFragment = new NewsBaseFragment(0);
        mHotFragment = new NewsBaseFragment(1);
        mSocialFragment = new NewsBaseFragment(2);
        mEntertainFragment = new NewsBaseFragment(3);
        mTechnologyFragment = new NewsBaseFragment(4);
        mSportFragment = new NewsBaseFragment(5);
        mEconomicFragment = new NewsBaseFragment(6);

        mFragmentLists = new ArrayList<Fragment>();
        mFragmentLists.add(mRecomFragment);
        mFragmentLists.add(mHotFragment);
        mFragmentLists.add(mSocialFragment);
        mFragmentLists.add(mEntertainFragment);
        mFragmentLists.add(mTechnologyFragment);
        mFragmentLists.add(mSportFragment);
        mFragmentLists.add(mEconomicFragment);

        mTitleList = new ArrayList<String>();
        mTitleList.add("推荐");
        mTitleList.add("热点");
        mTitleList.add("社会");
        mTitleList.add("娱乐");
        mTitleList.add("科技");
        mTitleList.add("体育");
        mTitleList.add("财经");

        // Fixed mode splits the strip width among all seven tabs instead of letting it scroll.
        tabFragmentTitle.setTabMode(TabLayout.MODE_FIXED);
        tabFragmentTitle.addTab(tabFragmentTitle.newTab().setText(mTitleList.get(0)));
        tabFragmentTitle.addTab(tabFragmentTitle.newTab().setText(mTitleList.get(1)));
        tabFragmentTitle.addTab(tabFragmentTitle.newTab().setText(mTitleList.get(2)));
        tabFragmentTitle.addTab(tabFragmentTitle.newTab().setText(mTitleList.get(3)));
        tabFragmentTitle.addTab(tabFragmentTitle.newTab().setText(mTitleList.get(4)));
        tabFragmentTitle.addTab(tabFragmentTitle.newTab().setText(mTitleList.get(5)));
        tabFragmentTitle.addTab(tabFragmentTitle.newTab().setText(mTitleList.get(6)));

        // The child fragment manager keeps the page fragments nested under this fragment rather
        // than the activity.
        mAdapter = new NewsFragmentPagerAdapter(getChildFragmentManager(),mFragmentLists,mTitleList);
        vpFragmentPager.setAdapter(mAdapter);
        tabFragmentTitle.setupWithViewPager(vpFragmentPager);
    }
}
