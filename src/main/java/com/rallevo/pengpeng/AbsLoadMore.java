/*
 * Base for list screens that page data through a pull-to-refresh list view. A subclass supplies
 * the list view, the context and loadData, and must assign mAdapter and mIndexLoadMoreClkView.
 * appendData takes each fetched batch, waits out a minimum delay, advances the pagers, chooses
 * load-more or load-done by batch size, and posts the list update and the end of the refresh to
 * the list view. Clicking the load_more view hides that footer, calls loadData and shows the
 * refreshing state.
 */
package com.rallevo.pengpeng;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rallevo.adapter.AbsBaseAdapter;
import com.rallevo.entry.Pager;
import com.rallevo.manager.AppManager;

import java.util.ArrayList;
import java.util.List;

/**
 * @desc  上拉加载更多 下拉刷新 基类
 */
public abstract class AbsLoadMore<T> extends BaseActivity {

    protected TextView loadMoreTextView;
    protected AbsBaseAdapter<T> mAdapter;
    protected List<T> mData;

    protected abstract PullToRefreshListView getRefreshListView();

    // 数据分页信息
    protected Pager mPager = new Pager();
    protected Pager mDianPingPager = new Pager();

    protected View mIndexLoadMoreClkView;

    protected abstract void loadData();

    protected void initView(){
    }

    protected abstract Context getContext();

    protected PullToRefreshBase.OnPullEventListener<ListView> mIndexOnPullEventListener = new PullToRefreshBase.OnPullEventListener<ListView>() {
        @Override
        public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
            switch (state) {
                default:
                    break;
            }
        }

    };

    /**
     * time1 is when the load started. If under 500 ms have passed, the calling thread sleeps for
     * the rest. For example, with time1 1000 and now 1200 it sleeps 300 ms. UI changes are posted
     * to the list view, so this can run on a worker thread.
     */
    protected void appendData(final List<T> items, long time1) {
        long time2 = System.currentTimeMillis();
        if(time2-time1<500){
            try {
                Thread.sleep(500+time1-time2);
            } catch (InterruptedException e){
                e.printStackTrace();
            }
        }

        // A null batch only ends the refresh; the pagers and data are left unchanged.
        if (items == null) {
            getRefreshListView().post(new Runnable() {

                @Override
                public void run() {
                    getRefreshListView().onRefreshComplete();
                }
            });
            return;
        }
        if(mData == null){
            mData = new ArrayList<T>();
        }
        if(items.isEmpty()){
        }
        // Fifteen items are taken as a full page. A batch of 7, or an empty one, calls
        // setLoadDone, and a batch of 15 calls setLoadMore. The page advances in both cases.
        if(items.size() < 15){
            setLoadDone();
            mPager.setPage(mPager.getPage()+1);

            Log.v("TAG", " " + items.size());
        }else{
            setLoadMore();
            mPager.setPage(mPager.getPage() + 1);
        }
        if (AppManager.isLoadDianPingData) {
            //判断是否是加载大众点评的数据
            if (AppManager.isLoadDianPingData) {
                mDianPingPager.setPage((mDianPingPager.getPage() + 1));
            }
        }

        // mAdapter must be assigned by the subclass before the first call. The adapter receives
        // the same accumulated list, on the main thread where the list view reads it.
        getRefreshListView().post(new Runnable() {

            @Override
            public void run() {
                mData.addAll(items);
                mAdapter.setData(mData);
                mAdapter.notifyDataSetChanged();
            }
        });

        // The refresh indicator closes one second after posting, later than the list update posted
        // above.
        getRefreshListView().postDelayed(new Runnable() {
            @Override
            public void run() {
                getRefreshListView().onRefreshComplete();
            }
        },1000);
    }

    protected void setLoadMore(){
    }

    protected void setLoadDone(){
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.load_more:
                hideIndexGetMoreView();
                loadData();
                // Shows the refreshing state, which the delayed onRefreshComplete in appendData
                // then ends.
                getRefreshListView().setRefreshing(false);
                break;
        }
    }

    protected void hideIndexGetMoreView(){
        mIndexLoadMoreClkView.setVisibility(View.GONE);
        getRefreshListView().getRefreshableView().removeFooterView(mIndexLoadMoreClkView);
    }

    protected void showIndexGetMoreView(){
        mIndexLoadMoreClkView.setVisibility(View.VISIBLE);
        // Adds the view only while the list has at most one footer. With 0 or 1 footers it is
        // added, and with 2 or more it is only made visible.
        if( getRefreshListView().getRefreshableView().getFooterViewsCount() <=1 ){
            getRefreshListView().getRefreshableView().addFooterView(mIndexLoadMoreClkView);
        }
    }
}
