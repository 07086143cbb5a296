/*
 * Shows a paged, pull-to-refresh list of news articles for one category. onCreateView builds the
 * list and a hidden footer, then initShareConfiguration fetches the share configuration. Its
 * callback builds the adapter with the reward amounts, sets the item-click handler and calls
 * loadData for page cur. Pull-to-refresh resets cur to 1 and repeats that chain, while reaching
 * the end of the list increments cur and appends the next page. When a page is short or the
 * network is missing, finishPermit animates the footer away with the scroll listener detached;
 * cur, mNewsInfos and isLoadingMore are the state these paths share.
 */
package com.solralix.lingzhuanbao.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.solralix.lingzhuanbao.MoneyTreeApplication;
import com.solralix.lingzhuanbao.R;
import com.solralix.lingzhuanbao.StubActivity;
import com.solralix.lingzhuanbao.adapter.NewsAdapter;
import com.solralix.lingzhuanbao.entity.NewsInfo;
import com.solralix.lingzhuanbao.entity.ShareConfiguration;
import com.solralix.lingzhuanbao.widget.LoadMoreView;
import com.solralix.util.NetUtil;
import com.solralix.util.Utils;
import com.solralix.util.androidquery.AQuery;
import com.solralix.util.androidquery.callback.AjaxCallback;
import com.solralix.util.androidquery.callback.AjaxStatus;
import com.solralix.util.request.BaseJsonRequest;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Silences the ValidFragment lint check, which flags fragments that have a non-default
 * constructor; the category is also stored in the arguments so re-creation through the empty
 * constructor still works.
 */
@SuppressLint("ValidFragment")
public class NewsBaseFragment extends Fragment {

    private AQuery mAQuery;
    private View mView;
    /**
     * Page number sent as pageno, starting at 1; the list callback replaces the list when it is 1
     * and appends otherwise.
     */
    private int cur = 1;
    /**
     * The same instance is handed to every NewsAdapter, so changing it and then calling
     * notifyDataSetChanged updates the list; click positions also index straight into it.
     */
    private ArrayList<NewsInfo> mNewsInfos = new ArrayList<NewsInfo>();
    private NewsAdapter mAdapter;
    private ListView mListView;
    private LoadMoreView mFootView;
    private PtrFrameLayout ptrFrameLayout;

    /**
     * Filled from the configuration response and read by the item-click handler when it opens an
     * article.
     */
    private String help,domain,weixin,qqzone;
    private Integer shareMoney,readerMoney;

    protected Integer category;

    /**
     * Used when the system re-creates the fragment; category then comes only from the arguments
     * read in onCreateView.
     */
    public NewsBaseFragment() {
    }

    protected NewsBaseFragment(Integer category) {
        this.category = category;
        // Kept as an argument too, so a page that the system recreates has it again.
        Bundle args = new Bundle();
        args.putInt("category", category);
        setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Overwrites the field from the arguments, so both constructor paths end with the same
        // category.
        category = getArguments().getInt("category");
        mView = inflater.inflate(R.layout.base_list, container,false);
        mAQuery = new AQuery(mView);
        mAQuery.id(R.id.base_title).getView().setVisibility(View.GONE);
        mListView = mAQuery.id(R.id.common_list).getListView();
        mListView.setOnScrollListener(onScrollListener);
        mListView.setDivider(null);
        mFootView = new LoadMoreView(MoneyTreeApplication.app);
        mFootView.setVisibility(View.GONE);
        // Added as non-selectable, so clicks on it reach no handler; it still counts in the list
        // adapter's count, which the end-of-list check relies on.
        mListView.addFooterView(mFootView, null, false);
        ptrFrameLayout = (PtrFrameLayout) mAQuery.id(R.id.base_ptrlayout).getView();

        ptrFrameLayout.setPtrHandler(ptrHandler);
        // The first load always goes configuration first, list second, because the adapter is only
        // created in the configuration callback.
        initShareConfiguration(-1,true);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sends uid and token as query parameters; on success it rebuilds the adapter and click
     * listener every time, and on a null result it only shows a toast without loading the list.
     */
    private void initShareConfiguration(int requestValue,boolean isRefresh){
        String url = "https://api.newsapp.example/v/article/config";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", MoneyTreeApplication.user.getUid());
        params.put("token", MoneyTreeApplication.user.getToken());

        url = Utils.buildURL(params, url);
        mAQuery.ajax(url, ShareConfigRequest.class, requestValue, new AjaxCallback<ShareConfigRequest>() {
            @Override
            public void callback(String url, ShareConfigRequest object, AjaxStatus status) {
                if(object == null){
                    Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.app.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                }else {
                    ShareConfiguration shareConfiguration = object.getShareConfiguration();
                    help = shareConfiguration.getHelp();
                    domain = shareConfiguration.getDomain();
                    weixin = shareConfiguration.getWeixin();
                    qqzone = shareConfiguration.getQqzone();
                    shareMoney = shareConfiguration.getShareMoney();
                    readerMoney = shareConfiguration.getReaderMoney();
                    mAdapter = new NewsAdapter(getActivity(), mNewsInfos,shareMoney,readerMoney);
                    mListView.setAdapter(mAdapter);
                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent intent = new Intent(getActivity(), StubActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("article_domain",domain);
                            bundle.putString("article_title", mNewsInfos.get(position).getTitle());
                            bundle.putLong("article_id", mNewsInfos.get(position).getId());
                            // Only the first comma-separated cover URL is passed on, e.g.
                            // "a.jpg,b.jpg" gives "a.jpg".
                            bundle.putString("article_cover", mNewsInfos.get(position).getCoverUrl().split(",")[0]);
                            bundle.putInt("viewSum", mNewsInfos.get(position).getView());
                            bundle.putString("weixin",weixin);
                            bundle.putString("qqzone",qqzone);
                            bundle.putString("help",help);
                            intent.putExtra("bundle",bundle);
                            // StubActivity receives the fragment class to show plus the bundle of
                            // article and share fields.
                            intent.putExtra("fragment",ArticleDetailFragment.class);
                            startActivity(intent);
                        }
                    });
                    // Uses the current cur, so after a pull-to-refresh (cur reset to 1) the list
                    // is replaced rather than appended.
                    loadData(-1, true, category);
                }
            }
        }, new NewsBaseFragment.ShareConfigRequest());
    }

    public class ShareConfigRequest extends BaseJsonRequest {
        private ShareConfiguration shareConfiguration = new ShareConfiguration();

        public ShareConfiguration getShareConfiguration() {
            return shareConfiguration;
        }

        @Override
        public void parse(JSONObject json) {
            // The configuration is filled only when availableJsonObject is non-null after
            // parseBaseConstructure; otherwise getShareConfiguration returns a ShareConfiguration
            // that was never filled.
            parseBaseConstructure(json);

            if(availableJsonObject != null){
                shareConfiguration.fillThis(availableJsonObject);
            }
        }
    }

    /**
     * The category parameter shadows the field; pagesize 20 matches the full-page threshold
     * checked in the callback.
     */
    protected void loadData(int requestValue, boolean isRefresh, final Integer category) {
        String url = "https://api.newsapp.example/article/list";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", MoneyTreeApplication.user.getUid());
        params.put("token", MoneyTreeApplication.user.getToken());
        params.put("category", String.valueOf(category));
        params.put("pageno", String.valueOf(cur));
        params.put("pagesize", "20");
        url = Utils.buildURL(params, url);
        mAQuery.ajax(url, NewsListRequest.class, requestValue, new AjaxCallback<NewsListRequest>() {
            @Override
            public void callback(String url, NewsListRequest request, AjaxStatus status) {
                super.callback(url, request, status);
                // Done before the null check so the refresh header closes and the loading flag
                // clears even when the request fails.
                ptrFrameLayout.refreshComplete();
                isLoadingMore = false;
                if (request == null) {
                    Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.app.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                } else {
                    // Page 1 replaces the list; e.g. page 3 appends its rows after the 40 already
                    // shown.
                    if(cur == 1){
                        mNewsInfos.clear();
                        mNewsInfos.addAll(request.getNewsInfos());
                    }else {
                        mNewsInfos.addAll(request.getNewsInfos());
                    }
                    mAdapter.notifyDataSetChanged();
                    // A full page of 20 means more may follow, so the footer stays with the
                    // load_expect text and no progress bar; a shorter page, including an empty
                    // one, hides the footer through finishPermit.
                    if(request.getNewsInfos().size()>= 20){
                        mFootView.setVisibility(View.VISIBLE);
                        mFootView.setLoadText(MoneyTreeApplication.resources.getString(R.string.load_expect));
                        mFootView.hideProgressBar();
                    }else{
                        finishPermit();
                    }
                }
            }
        }, new NewsBaseFragment.NewsListRequest());
    }

    private PtrHandler ptrHandler = new PtrHandler() {
        @Override
        public boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header) {
            // Refresh is allowed only when the list content is scrolled to its top.
            return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
        }
        @Override
        public void onRefreshBegin(final PtrFrameLayout frame) {
            if (!NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
                Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.app.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                // Closes the header right away so it does not keep spinning without a request
                // behind it.
                ptrFrameLayout.refreshComplete();
            } else {
                // Resets paging so the chained loadData replaces the list; the configuration is
                // fetched again as well.
                cur = 1;
                initShareConfiguration(-1,true);
            }
        }
    };

    /**
     * Blocks a second page request while one is in flight; the loadData callback clears it.
     */
    private boolean isLoadingMore = false;
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Fires on any scroll state change while the last adapter item is visible; with 20
            // articles plus the footer the count is 21, so the check looks for position 20, the
            // footer.
            if (view.getLastVisiblePosition() == view.getAdapter().getCount() - 1
                    && !isLoadingMore) {
                isLoadingMore = true;
                if (!NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
                    Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.app.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                    mFootView.setVisibility(View.VISIBLE);
                    mFootView.setLoadText("");
                    mFootView.hideProgressBar();
                    finishPermit();
                    // Cleared again because no request was made, and cur was not advanced, so a
                    // later scroll retries the same page.
                    isLoadingMore = false;
                    return;
                }
                // Advanced before the request so loadData asks for the next page and its callback
                // appends.
                cur++;
                mFootView.setVisibility(View.VISIBLE);
                mFootView.setLoadText(MoneyTreeApplication.resources.getString(R.string.load_more));
                mFootView.showProgressBar();
                loadData(-1, false, category);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    // Slides the list down to hide the footer, detaching the scroll listener until the animation ends.
    public void finishPermit(){
        // Runs once after 500 ms on the timer's thread, then posts the animation to the UI thread;
        // the getActivity check skips it when the fragment is no longer attached.
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the one-shot task ends the timer's thread once the task has
                // run.
                timer.cancel();
                if(getActivity() != null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Translates the list down by its Y offset plus the footer height;
                            // fillAfter keeps it there until onAnimationEnd clears the animation.
                            float footY = mListView.getY()+mFootView.getHeight();
                            TranslateAnimation transAnim = new TranslateAnimation(0,0,0,footY);
                            transAnim.setDuration(700);
                            transAnim.setFillAfter(true);
                            transAnim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    mFootView.setVisibility(View.GONE);
                                    mListView.clearAnimation();
                                    // Reattaches the scroll listener removed at scheduling time,
                                    // so later end-of-list scrolls can load again.
                                    mListView.setOnScrollListener(onScrollListener);
                                    timer.cancel();
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            mListView.startAnimation(transAnim);
                        }
                    });
                }
            }
        };

        timer.schedule(timerTask,500);
        // Detached at once so end-of-list scrolling during the 500 ms delay and the 700 ms
        // animation cannot start a load.
        mListView.setOnScrollListener(null);
    }

    public class NewsListRequest extends BaseJsonRequest {
        /**
         * Holds only this response's rows and is separate from the fragment's list of the same
         * name.
         */
        private ArrayList<NewsInfo> mNewsInfos = new ArrayList<NewsInfo>();

        public ArrayList<NewsInfo> getNewsInfos() {
            return mNewsInfos;
        }

        @Override
        public void parse(JSONObject json) {
            parseBaseConstructure(json);
            if (availableJsonObject != null) {
                JSONArray listArray = availableJsonObject.optJSONArray("rows");
                // A missing or empty rows array leaves the list empty, which loadData treats as a
                // short page.
                if (listArray != null && listArray.length() > 0) {
                    for (int i = 0; i < listArray.length(); i++) {
                        NewsInfo newsInfo = new NewsInfo();
                        newsInfo.fillThis(listArray.optJSONObject(i));
                        mNewsInfos.add(newsInfo);
                    }
                }
            }
        }
    }
}
