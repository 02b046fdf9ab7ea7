/*
 * Lists the logged-in member's order history or booking history, chosen by the "tag" extra and
 * grouped into month sections. loadData fetches the records on the AsyncExecuter thread, parseData
 * derives display fields and month groups, and the adapter is then set through mHandler. The right
 * header button and the back key toggle an edit mode that is passed to the adapter. Tapping an
 * order opens BillDetailActivity, and the instance is held in AppManager.orderHistoryActivity from
 * onCreate until onDestroy.
 */
package com.rallevo.pengpeng;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;

import com.rallevo.adapter.HistoryAdapter;
import com.rallevo.entry.BaseBill;
import com.rallevo.entry.BillInfo;
import com.rallevo.entry.BookInfo;
import com.rallevo.entry.HeaderBean;
import com.rallevo.entry.ResponseBean;
import com.rallevo.manager.AppManager;
import com.rallevo.util.AsyncExecuter;
import com.rallevo.util.LogicManager;
import com.rallevo.view.AmazingListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 点餐记录
 */
public class OrderHistoryActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	public static final int TAG_BILL = 1; // 已下单
	public static final int TAG_BOOK = 2; // 已预约
	String[] weekDays;

	private HistoryAdapter mAdapter;
	AmazingListView mListView;
	
	private boolean editModel = false; // 预约或者点餐点击编辑时候, 可以进行删除操作
	private int tag;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_history);
		setRightButton(R.drawable.selector_btn_edit_green, R.drawable.selector_bg_btn);
		findView();
		mListView = (AmazingListView)findViewById(R.id.order_history_list);
		mListView.setOnItemClickListener(this);
		// The intent must carry extras, because getExtras() is dereferenced directly. Any tag
		// other than TAG_BOOK gets the order title, but loadData only fetches for TAG_BOOK or
		// TAG_BILL.
		tag = getIntent().getExtras().getInt("tag");
		if(tag == TAG_BOOK){
			setNavTitle("预订记录");
		}else{
			setNavTitle("点餐记录");
		}
		// parseData indexes this array with Calendar.DAY_OF_WEEK minus one, so index 0 is used for
		// Sunday.
		weekDays = getResources().getStringArray(R.array.week_day);
		showLoading(getString(R.string.tip_loading), true);
		AppManager.orderHistoryActivity = this;
		loadData();
	}
	
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.img_btn_right:
			{
				changeModel(v);
			}
			
			break;

		default:
			break;
		}
		
		
	}
	
	private void changeModel(View v){
		if(mAdapter!=null){
			// The toggle is ignored until an adapter exists, and the argument is never read, which
			// lets onBackPressed pass null.
			editModel = !editModel;
			mAdapter.changeModel(editModel);
			if(editModel){
				setRightButton(R.drawable.selector_btn_complete, R.drawable.selector_bg_btn);
			}else{
				setRightButton(R.drawable.selector_btn_edit_green, R.drawable.selector_bg_btn);
			}
		}
	}

	
	private void loadData(){
		// The member id is read on the UI thread before the task starts, so a user must be logged
		// in.
		final String memberId = AppManager.currentUser.getId()+""; 
		AsyncExecuter.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				if(tag == TAG_BOOK){
					ResponseBean<BookInfo> bookBean = LogicManager.getInstance().getBookList(1, 50, memberId);
					// A missing response replaces the loading text with a network error message,
					// and no adapter is created.
					if(bookBean == null){
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								showLoading("网络异常", false);
							}
						});
					}else {
						hiddenLoading();
						// The header list and the grouped data are built off the UI thread, and
						// only the finished lists are handed to the adapter inside the posted
						// Runnable.
						final List<HeaderBean> category = new ArrayList<HeaderBean>(); 
						final List<Pair<HeaderBean, List<BaseBill>>> data = new ArrayList<Pair<HeaderBean,List<BaseBill>>>();
						parseData(bookBean.getData(), category, data);
						
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								mAdapter = new HistoryAdapter(OrderHistoryActivity.this, category, data,tag);
								mListView.setAdapter(mAdapter);		
							}
						});
						
					}
				} else if(tag == TAG_BILL) {
					List<BillInfo> bean =LogicManager.getInstance().getMBillList(1, 50, memberId);
					if(bean == null){
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								showLoading("网络异常", false);
							}
						});
					}else {
						hiddenLoading();
						final List<HeaderBean> category = new ArrayList<HeaderBean>(); 
						final List<Pair<HeaderBean, List<BaseBill>>> data = new ArrayList<Pair<HeaderBean,List<BaseBill>>>();
						parseData(bean, category, data);
						
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								mAdapter = new HistoryAdapter(OrderHistoryActivity.this, category, data,tag);
								mListView.setAdapter(mAdapter);		
							}
						});
						
					}
				}
					
			}
			
			private void parseData(List<? extends BaseBill> baseBeans, List<HeaderBean> category, 
					List<Pair<HeaderBean, List<BaseBill>>> data){
				// For each record the start time is parsed as "yyyy-MM-dd HH:mm". From it the
				// record gets its day-of-month text (via setMonth), its weekday name, and a detail
				// string from appendDetail applied to the full Chinese-style date. Records are
				// grouped under a "yyyy-MM" header in the order their months first appear.
				// Example: three records in month X, Y, X give headers X (count 2) and Y (count
				// 1).
				SimpleDateFormat foramt = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.CHINESE);
				SimpleDateFormat foramt2 = new SimpleDateFormat("yyyy-MM",Locale.CHINESE);	

				SimpleDateFormat foramt4 = new SimpleDateFormat("yyyy年MM月dd日",Locale.CHINESE);
				List<? extends BaseBill> infos = baseBeans;
				Log.v("TAG", infos.size()+ " ______");
				SimpleDateFormat ft = new SimpleDateFormat("dd",Locale.CHINESE);
				Calendar calendar = Calendar.getInstance(Locale.CHINESE);
				for(BaseBill bookInfo : infos){
					String arriveTime = null;
					arriveTime = bookInfo.getStartTime();
					Log.v("TAG", arriveTime);
					try {
						String month = null;
						// A time that fails to parse only prints the stack trace, and that record
						// is left out of every group.
						Date date = foramt.parse(arriveTime.trim());
						calendar.setTime(date);
						String day = ft.format(date);
						bookInfo.setMonth(day);
						int j = calendar.get(Calendar.DAY_OF_WEEK);
						String week = weekDays[j - 1];
						bookInfo.setWeek(week);
						String detailStart = foramt4.format(date) ;
						String detailTime = bookInfo.appendDetail(detailStart);
						bookInfo.setDetail(detailTime);
						
						
						month = foramt2.format(date);	
						
						// contains is a linear scan of the headers built so far, so each month
						// gets exactly one header.
						if(!contains(category, month)){
							// 不包含这个头信息
							List<BaseBill> bookInfos = new ArrayList<BaseBill>();
							bookInfos.add(bookInfo);
							HeaderBean headerBean = new HeaderBean();
							headerBean.setTitle(month);
							headerBean.setCount(bookInfos.size());
							Pair<HeaderBean, List<BaseBill>> pair = new Pair<HeaderBean, List<BaseBill>>(headerBean, bookInfos);
							category.add(headerBean);
							data.add(pair);
						}else {
							// 已经包含 
							
							for(Pair<HeaderBean, List<BaseBill>> pair : data){
								// Titles are unique, so only one pair matches, and its header
								// count is reset to the new list size.
								if(month.equals(pair.first.getTitle())){
									List<BaseBill> bookInfos = pair.second;
									bookInfos.add(bookInfo);
									pair.first.setCount(bookInfos.size());
								}
							}
						}
						
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// In edit mode the first back press only leaves edit mode, and a second press closes the
		// screen.
		if(!editModel){
			super.onBackPressed();
		}else{
			changeModel(null);
		}
	}
	
	private boolean contains(List<HeaderBean> headerBeans, String month){
		for(HeaderBean headerBean : headerBeans){
			if(month.equals(headerBean.getTitle())){
				return true;
			}
		}
		return false;
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only order records open a detail screen, and tapping a booking does nothing.
		if(tag==  TAG_BILL){
			Intent intent = new Intent(this,BillDetailActivity.class);
			BaseBill baseBill = mAdapter.getItem(position);
			intent.putExtra("billId", baseBill.getId());
			intent.putExtra("state", baseBill.getState());
			intent.putExtra("canPay",baseBill.getCanPayment());
			intent.putExtra("payState",baseBill.getPayState());
			intent.putExtra("type", 2);
			startActivity(intent);
		}
	
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.orderHistoryActivity = null;
	}

}
