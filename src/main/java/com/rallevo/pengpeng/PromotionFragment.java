/*
 * Inflates the fragment_near layout, keeps a reference to its pull-to-refresh list, and calls
 * loadData before returning the view. loadData builds a local list of placeholder branch entries;
 * no adapter or listener is attached to the list here.
 */
package com.rallevo.pengpeng;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rallevo.entry.BranchInfo;

import java.util.ArrayList;
import java.util.List;

public class PromotionFragment extends Fragment {

	private PullToRefreshListView mPullToRefreshListView;
	
	private List<BranchInfo> mBranchInfos;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null root, so the layout's root parameters are not resolved against
		// container.
		View view = inflater.inflate(R.layout.fragment_near, null);
		mPullToRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.resuarant_list);
		loadData();
		
		return view;
	}

	private void loadData() {
		// Each call replaces the list with six default-constructed BranchInfo entries.
		mBranchInfos = new ArrayList<BranchInfo>();
		mBranchInfos.add(new BranchInfo());
		mBranchInfos.add(new BranchInfo());
		mBranchInfos.add(new BranchInfo());
		mBranchInfos.add(new BranchInfo());
		mBranchInfos.add(new BranchInfo());
		mBranchInfos.add(new BranchInfo());
	}
}
