package com.rallevo.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list in sections: each row view holds its section's header, which bindSectionHeader shows on
 * the first row of a section and hides on the others.
 */
public abstract class AmazingAdapter extends BaseAdapter {

	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	protected abstract void onNextPageRequested(int page);

	public abstract void configurePinnedHeader(View header, int position, int alpha);

	public abstract int getPositionForSection(int section);

	public abstract int getSectionForPosition(int position);

	public abstract <T> ArrayList<T> getSections();

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = getAmazingView(position, convertView, parent);
		bindSectionHeader(view, position, getPositionForSection(getSectionForPosition(position)) == position);
		return view;
	}
}
