/*
 * Displays the message-center screen as a list whose adapter always reports four rows. Each row is
 * an inflated adapter_sms layout with no per-row data bound.
 */
package com.rallevo.pengpeng;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class SmsActivity extends BaseActivity {

	private LayoutInflater mInflater;
	private ListView mListView;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_sms);
		findView();
		setNavTitle("消息中心");
		
		// The adapter's getView inflates rows with this inflater, so it is assigned before the
		// adapter is attached.
		mInflater = LayoutInflater.from(this);
		
		mListView = (ListView) this.findViewById(R.id.sms_list);
		
		mListView.setAdapter(new SmsAdapter());
		
		mInflater = LayoutInflater.from(this);
	}
	class SmsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public Object getItem(int location) {
			return null;
		}

		@Override
		public long getItemId(int id) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when the list has no recycled view; since nothing is bound, a
			// recycled row is returned unchanged.
			if (convertView == null) {
				convertView = mInflater
						.inflate(R.layout.adapter_sms, null);
			}

			return convertView;
		}
	}
}
