/*
 * Shows a paged, pull-to-refresh list of promotions and opens a detail screen for the tapped one.
 * onCreate shows a loading indicator and calls loadData, which fetches the current page from
 * LogicManager on AsyncExecuter's thread. On success it records the total count in mPager and
 * passes the items and the request's start time to appendData; on a null response it ends the
 * refresh and shows an error. A pull gesture calls onRefresh, which stamps the time label and
 * loads again. The tapped promotion reaches PromotionDetail through the static
 * AppManager.currentPromotion, not through the intent.
 */
package com.rallevo.pengpeng;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rallevo.adapter.PromotionAdapter;
import com.rallevo.entry.Promotion;
import com.rallevo.entry.ResponseBean;
import com.rallevo.manager.AppManager;
import com.rallevo.util.AsyncExecuter;
import com.rallevo.util.LogicManager;

import java.util.List;

public class PromotionActivity extends AbsLoadMore<Promotion> implements
		PullToRefreshBase.OnRefreshListener<ListView>,AdapterView.OnItemClickListener {
	private PullToRefreshListView mPullToRefreshListView;

	private List<Promotion> mPromotions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promotion);
		findView();
		setNavTitle("优惠");
		showLoading(getString(R.string.tip_loading), true);
		loadData();
	}

	protected void findView() {
		super.findView();
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.promotion_list);
		mPullToRefreshListView.setOnRefreshListener(this);
		initView();
		mAdapter = new PromotionAdapter(mPromotions, this);
		mPullToRefreshListView.getRefreshableView().setAdapter(mAdapter);
		mPullToRefreshListView.setOnItemClickListener(this);
		mPullToRefreshListView.setScrollingWhileRefreshingEnabled(true);
		// mIndexOnPullEventListener is not declared here, so it comes from AbsLoadMore.
		mPullToRefreshListView.setOnPullEventListener(mIndexOnPullEventListener);
	}

	protected void loadData() {
		// Captured before the request is queued, so appendData gets the moment loading began
		// rather than when the response arrived.
		final long start = System.currentTimeMillis();
		AsyncExecuter.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// Runs on the executor thread. Both branches post their UI work back to the main
				// thread.
				final ResponseBean<Promotion> bean = LogicManager.getInstance()
						.getActivityList(mPager.getPage());
				// A null response is the only failure case handled here; it is reported as a
				// network error.
				if (bean == null) {
					// onRefreshComplete and showLoading touch views, so they are posted to the
					// list's UI thread.
					mPullToRefreshListView.post(new Runnable() {
						@Override
						public void run() {
							mPullToRefreshListView.onRefreshComplete();
							showLoading("网络异常", false);
						}
					});
				} else {
					// The total count is stored in mPager before the page's items are appended.
					mPager.setCount(bean.getCount());
					appendData(bean.getData(), start);
					hiddenLoading();
				}
			}
		});
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Builds an abbreviated date-and-time string that the pull header shows as the last update
		// time.
		String label = DateUtils.formatDateTime(getApplicationContext(),
				System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		loadData();
	}

	@Override
	protected PullToRefreshListView getRefreshListView() {
		return mPullToRefreshListView;
	}

	@Override
	protected Context getContext() {
		return getApplicationContext();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The pull-to-refresh header row occupies position 0 of the inner ListView, so tapping the
		// first promotion arrives as position 1 and maps to adapter index 0.
		position = position-1;
		Promotion data = mAdapter.getItem(position);
		// Static handoff: PromotionDetail reads this field in its onCreate.
		AppManager.currentPromotion = data;
		startActivity(new Intent(this,PromotionDetail.class));
	}
}
