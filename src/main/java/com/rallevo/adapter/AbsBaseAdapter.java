/*
 * Base for list adapters fed through setData; getItem returns null unless a subclass overrides it.
 */
package com.rallevo.adapter;

import android.widget.BaseAdapter;

import java.util.List;

public abstract class AbsBaseAdapter<T> extends BaseAdapter {

    public abstract void setData(List<T> infos);

    @Override
    public T getItem(int i) {
        return null;
    }
}
