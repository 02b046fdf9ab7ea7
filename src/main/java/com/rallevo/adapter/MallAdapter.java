/*
 * Lists malls for selection behind one extra first row, a Mall built here with only a name set, so
 * position 0 is that row and position n is mall n-1. The row whose position equals mSelection gets
 * the hover background, and every other row uses the selector background.
 */
package com.rallevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallevo.entry.Mall;
import com.rallevo.pengpeng.R;

import java.util.List;

public class MallAdapter extends BaseAdapter {

    private List<Mall> mData;
    LayoutInflater inflater;
    /**
     * Defaults to 0, so the first row is highlighted until setSelection is called; setSelection
     * does not refresh the list itself.
     */
    private int mSelection;
    Mall mMall;

    public MallAdapter(List<Mall> malls, Context context) {
        mData = malls;
        inflater = LayoutInflater.from(context);

        mMall = new Mall();
        mMall.setName("全部");
    }

    public void setSelection(int selection) {
        mSelection = selection;
    }

    @Override
    public int getCount() {
        // One more than the mall count, for the extra first row; a null list gives 0, which hides
        // that row too.
        return mData == null ? 0 : mData.size() + 1;
    }

    @Override
    public Mall getItem(int position) {
        // Shifts by one past the extra row, so position 3 returns mData.get(2).
        return position == 0 ? mMall : mData.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_first_menu, null);

            viewHolder = new ViewHolder();
            viewHolder.regionName = (TextView) convertView.findViewById(R.id.region_title);
            viewHolder.regionBg = convertView.findViewById(R.id.region_bg);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Mall mall = getItem(position);

        viewHolder.regionName.setText(mall.getName());

        if (position == mSelection) {
            viewHolder.regionBg.setBackgroundResource(R.drawable.bg_region_hover);
        } else {
            viewHolder.regionBg.setBackgroundResource(R.drawable.selector_region_list);
        }

        return convertView;
    }

    private class ViewHolder {

        TextView regionName;
        View regionBg;
    }

}
