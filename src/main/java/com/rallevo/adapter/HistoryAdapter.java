/*
 * Shows order or booking history as a sectioned list. Each section pairs a HeaderBean with its
 * bills, and list positions run through all sections' rows in order. getCount, getItem,
 * getSectionForPosition, getPositionForSection and the delete button all map positions the same
 * way, walking data with a running offset. In edit mode each row shows a delete button: it may ask
 * for confirmation first, then calls LogicManager on AsyncExecuter and updates the row lists,
 * header counts and adapter on the main thread. The type given to the constructor selects booking
 * or bill behaviour throughout.
 */
package com.rallevo.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallevo.entry.BaseBill;
import com.rallevo.entry.BookInfo;
import com.rallevo.entry.HeaderBean;
import com.rallevo.entry.ResultBean;
import com.rallevo.manager.AppManager;
import com.rallevo.pengpeng.OrderHistoryActivity;
import com.rallevo.pengpeng.R;
import com.rallevo.util.AsyncExecuter;
import com.rallevo.util.LogicManager;
import com.rallevo.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends AmazingAdapter {
	/**
	 * Sections in display order: each pair's first is the header and its second holds the rows.
	 * mCategories holds the same headers and is indexed by section number, so both lists must stay
	 * in step. Deletion removes an emptied section from both.
	 */
	private List<Pair<HeaderBean, List<BaseBill>>> data;

	/**
	 * When true, every row shows its delete button. It is set through changeModel.
	 */
	private boolean editTag = false;
	private List<HeaderBean> mCategories;
	LayoutInflater mInflater;
	Context context;
	/**
	 * Compared against OrderHistoryActivity.TAG_BOOK and TAG_BILL. It picks the status display,
	 * the confirmation text and which LogicManager call deletes a row.
	 */
	int type;

	public HistoryAdapter(Context appContext, List<HeaderBean> category,
			List<Pair<HeaderBean, List<BaseBill>>> data, int billType) {
		this.mInflater = LayoutInflater.from(appContext);
		context = appContext;
		mCategories = category;
		type = billType;
		this.data = data;
	}

	@Override
	public int getCount() {
		// Counts the rows across all sections, without counting headers as positions. Returns 0
		// when either list is null.
		int count = 0;
		if (mCategories != null && data != null) {
			for (int i = 0; i < data.size(); i++) {
				count += data.get(i).second.size();
			}
		}
		return count;
	}

	/**
	 * Redraws at once, so buttons appear or vanish on the rows already visible.
	 */
	public void changeModel(boolean model) {
		editTag = model;
		this.notifyDataSetChanged();
	}

	@Override
	public BaseBill getItem(int position) {
		// Walks the sections, keeping the offset of each section's first row. With section sizes 3
		// and 2, position 4 misses the first range 0 to 2. The offset then becomes 3, and 4 falls
		// in 3 to 4, giving index 1 of the second section. Positions past the end return null.
		int count = 0;
		for (int i = 0; i < data.size(); i++) {
			if (position >= count && position < count + data.get(i).second.size()) {
				return data.get(i).second.get(position - count);
			}
			count += data.get(i).second.size();
		}
		return null;

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	protected void onNextPageRequested(int page) {
	}

	@Override
	protected void bindSectionHeader(View view, final int position, boolean displaySectionHeader) {
		// The ViewHolder is set in getAmazingView, so this must run on a view that has already
		// been bound there.
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		if (displaySectionHeader) {
			view.findViewById(R.id.layout_adapter_history_header).setVisibility(
					View.VISIBLE);
			TextView month = (TextView) view.findViewById(R.id.label_month);
			TextView countTextView = (TextView) view.findViewById(R.id.bill_count);
			// The header shows the title and count from mCategories at the row's section. The top
			// line is hidden only above the very first row.
			int section = getSectionForPosition(position);
			month.setText(mCategories.get(section).getTitle());
			countTextView.setText(mCategories.get(section).getCount() + "个订单");
			if (position == 0) {
				view.findViewById(R.id.top_line).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}
			viewHolder.topView.setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.layout_adapter_history_header).setVisibility(
					View.GONE);
			viewHolder.topView.setVisibility(View.GONE);
		}
	}

	@Override
	public View getAmazingView(final int position, View view, ViewGroup parent) {
		ViewHolder viewHolder;
		if (view == null) {
			view = mInflater.inflate(R.layout.adapter_histroy, null);
			viewHolder = new ViewHolder();
			viewHolder.dayTextView = (TextView) view.findViewById(R.id.day_text);
			viewHolder.weekTextView = (TextView) view.findViewById(R.id.week_text);
			viewHolder.nameTextView = (TextView) view.findViewById(R.id.name_text);
			viewHolder.nameTextView.setSelected(true);
			viewHolder.detailTextView = (TextView) view.findViewById(R.id.detail_text);
			viewHolder.order_status_text = (TextView) view.findViewById(R.id.order_status_text);
			viewHolder.pay_status_text = (TextView) view.findViewById(R.id.pay_status_text);
			viewHolder.bottomView = view.findViewById(R.id.bottom_line);
			viewHolder.topView = view.findViewById(R.id.head_bottom_line);
			viewHolder.button = (ImageButton) view.findViewById(R.id.right_btn);
			viewHolder.cicyeBottomLine = view.findViewById(R.id.cicye_bottom_line);
			viewHolder.statusImageView = (ImageView) view
					.findViewById(R.id.status_text);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		final BaseBill bill = getItem(position);
		setSatus(viewHolder.statusImageView, bill.getState(), bill.getPayState(), viewHolder.order_status_text,
				viewHolder.pay_status_text);
		viewHolder.nameTextView.setText(bill.getName());
		viewHolder.dayTextView.setText(bill.getMonth());
		viewHolder.weekTextView.setText(bill.getWeek());
		viewHolder.detailTextView.setText(bill.getDetail());
		// tag marks the last row of a section, which gets the rounded line drawable instead of the
		// plain divider. With sizes 3 and 2, position 2 looks up position 3, which is in section 1
		// starting at 3, so tag becomes true. The last row overall is handled by the next check,
		// because getSectionForPosition falls back to 0 past the end.
		boolean tag = false;
		int section = getSectionForPosition(position + 1);
		if (getPositionForSection(section) == position + 1) {
			tag = true;
		}
		if ((position + 1) >= getCount())
			tag = true;
		// The cicye line is hidden only under the very last row.
		if (position >= getCount() - 1) {
			viewHolder.cicyeBottomLine.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.cicyeBottomLine.setVisibility(View.VISIBLE);
		}
		if (tag) {
			viewHolder.bottomView.setBackgroundResource(R.drawable.bg_circle_line);
		} else {
			viewHolder.bottomView.setBackgroundResource(R.color.divider_line);
		}
		if (editTag) {
			viewHolder.button.setVisibility(View.VISIBLE);
		} else {
			viewHolder.button.setVisibility(View.GONE);
		}
		// Set on every bind so the closure holds this row's position rather than that of a
		// recycled row.
		viewHolder.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Repeats the offset walk of getItem to find the section pair and its list.
				// deleteItem needs these to update the header count and drop an emptied section.
				int count = 0;
				Pair<HeaderBean, List<BaseBill>> pair = null;
				for (int i = 0; i < data.size(); i++) {
					if (position >= count && position < count + data.get(i).second.size()) {
						pair = data.get(i);
						break;
					}
					count += data.get(i).second.size();
				}
				if (pair == null) {
					return;
				}
				final List<BaseBill> list = pair.second;
				final HeaderBean headerBean = pair.first;
				final BaseBill item = list.get(position - count);
				final Pair<HeaderBean, List<BaseBill>> pairTemp = pair;
				// A confirmation dialog appears only for bookings in the booked state and for
				// bills whose state is below BILL_STATE_CANCEL. All other rows are deleted at
				// once.
				if ((type == OrderHistoryActivity.TAG_BOOK && item.getState() == AppManager.BOOK_STATE_BOOKED) || 
					(type == OrderHistoryActivity.TAG_BILL && item.getState() < AppManager.BILL_STATE_CANCEL)) {
					String alerString = "确定删除订单？";
					String titleString = "删除订单";
					if (type == OrderHistoryActivity.TAG_BOOK) {
						titleString = "删除预定";
						alerString = "删除将取消该预定";
					}
					final AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(context)
							.setTitle(titleString)
							.setMessage(alerString)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											int bookId = item.getId();
											deleteItem(list, item, pairTemp,  bookId, headerBean, v);
										}
									}).setNegativeButton("取消", null);

					builder.show();
				} else {
					int bookId = item.getId();
					deleteItem(list, item, pairTemp, bookId, headerBean,  v);
				}
			}

			private void deleteItem(final List<BaseBill> list,
									final BaseBill item,
									final Pair<HeaderBean, List<BaseBill>> pairTemp,
									final int bookId, final HeaderBean headerBean,
									final View v) {
				// Booked and arrived bookings get the cancelling text in the progress toast. Every
				// other row gets the deleting text.
				String tempTipString = "正在删除";
				if (type == OrderHistoryActivity.TAG_BOOK && (item.getState() == AppManager.BOOK_STATE_BOOKED || item.getState() == AppManager.BOOK_STATE_ARRIVED)) {
					tempTipString = "正在取消预定";
				}
				ToastUtil.showToast(tempTipString, context);
				// The request runs on AsyncExecuter. The list changes, toasts and
				// notifyDataSetChanged are posted through v.post so they run on the main thread.
				AsyncExecuter.getInstance().execute(new Runnable() {
					@Override
					public void run() {
						final ResultBean resultBean;
						// Booked or arrived bookings are cancelled with cancelBook, and other
						// bookings go to deleteBook. Bills always go to deleteBill. Each call
						// receives the item's id.
						if (type == OrderHistoryActivity.TAG_BOOK) {
							if (item.getState() == AppManager.BOOK_STATE_BOOKED || item.getState() == AppManager.BOOK_STATE_ARRIVED) {
								resultBean = LogicManager.getInstance().cancelBook(
										bookId);
							} else {
								resultBean = LogicManager.getInstance().deleteBook(
										bookId);
							}
						} else {
							resultBean = LogicManager.getInstance().deleteBill(
									bookId);
						}
						// A result of 0 means success. A cancelled state-1 booking stays listed
						// with state 3; any other item is removed. The header count follows the
						// list size, and a section left empty is dropped from data and mCategories.
						// The lists change on the main thread, where the list view reads them.
						if (resultBean != null && resultBean.getResult() == 0) {
							// Computed before the post because the runnable sets a booked item's
							// state to cancel before choosing the message. Reading the state
							// afterwards would lose the cancelling text.
							final boolean cancelled = type == OrderHistoryActivity.TAG_BOOK && (item.getState() == AppManager.BOOK_STATE_BOOKED || item.getState() == AppManager.BOOK_STATE_ARRIVED);
							v.post(new Runnable() {
								@Override
								public void run() {
									if (type == OrderHistoryActivity.TAG_BOOK && item.getState() == AppManager.BOOK_STATE_BOOKED) {
										((BookInfo)item).setState(AppManager.BOOK_STATE_CANCEL);
									} else {
										list.remove(item);
									}
									headerBean.setCount(list.size());
									if (list.size() == 0) {
										data.remove(pairTemp);
										mCategories.remove(headerBean);
									}
									String tipString = "删除成功";
									if (cancelled) {
										tipString = "取消预定成功";
									}
									ToastUtil.setMessage(tipString);
									ToastUtil.dismissDelay(400);
									HistoryAdapter.this.notifyDataSetChanged();
								}
							});
						} else {
							// A null result gets the fixed network-error text. A non-zero result
							// shows the message carried in the ResultBean.
							String temp = "网络异常";
							if (resultBean != null) {
								temp = resultBean.getMsg();
							}
							final String tempString = temp;
							v.post(new Runnable() {
								@Override
								public void run() {
									ToastUtil.setMessage(tempString);
									ToastUtil.dismissDelay(500);
								}
							});
						}
					}
				});
			}
		});
		return view;
	}

	class ViewHolder {
		TextView dayTextView, weekTextView, nameTextView, detailTextView, order_status_text, pay_status_text;
		View bottomView, topView, cicyeBottomLine;
		ImageButton button;
		ImageView statusImageView;// 状态
	}

	/**
	 * Bookings always show a status image chosen by state, and any state not listed gets
	 * tag_uncome. Bills show two texts, one for the order state and one for the pay state. Each
	 * text is orange for the pending states and gray for the others.
	 */
	void setSatus(ImageView statusImageView, int status, int PayState, TextView order_status_text,
				  TextView pay_status_text) {
		if (type == OrderHistoryActivity.TAG_BOOK) {
			if (status == AppManager.BOOK_STATE_BOOKED) {
				statusImageView.setVisibility(View.VISIBLE);
				statusImageView.setImageResource(R.drawable.tag_booking);
			} else if (status == AppManager.BOOK_STATE_ARRIVED) {
				statusImageView.setVisibility(View.VISIBLE);
				statusImageView.setImageResource(R.drawable.tag_come);
			} else if (status == AppManager.BOOK_STATE_CANCEL) {
				statusImageView.setVisibility(View.VISIBLE);
				statusImageView.setImageResource(R.drawable.tag_cancel);
			} else if (status == AppManager.BOOK_STATE_CONFIRM_PHONE) {
				statusImageView.setVisibility(View.VISIBLE);
				statusImageView.setImageResource(R.drawable.tag_sure);
			} else if (status == AppManager.BOOK_STATE_PASSED) {
				statusImageView.setVisibility(View.VISIBLE);
				statusImageView.setImageResource(R.drawable.tag_past_due);
			} else {
				statusImageView.setVisibility(View.VISIBLE);
				statusImageView.setImageResource(R.drawable.tag_uncome);
			}
		} else if (type == OrderHistoryActivity.TAG_BILL) {
			order_status_text.setVisibility(View.VISIBLE);
			pay_status_text.setVisibility(View.VISIBLE);

			if (status == AppManager.BILL_STATE_BILL) {
				order_status_text.setText(context.getResources()
						.getString(R.string.order_status_pending));
				order_status_text.setTextColor(context.getResources().getColor(R.color.orange));
			} else if (status == AppManager.BILL_STATE_ORDERED) {
				order_status_text.setText(context.getResources()
						.getString(R.string.order_status_complete));
				order_status_text.setTextColor(context.getResources().getColor(R.color.gray));
			} else if (status == AppManager.BILL_STATE_CANCEL) {
				order_status_text.setText(context.getResources()
						.getString(R.string.order_status_cancle));
				order_status_text.setTextColor(context.getResources().getColor(R.color.gray));
			}  else if (status == AppManager.BILL_STATE_PASSED) {
				order_status_text.setText(context.getResources()
						.getString(R.string.order_status_past_due));
				order_status_text.setTextColor(context.getResources().getColor(R.color.gray));
			}

			if (PayState == AppManager.NOT_PAID) {
				pay_status_text.setText(context.getResources().getString(
						R.string.pay_status_pending));
				pay_status_text.setTextColor(context.getResources().getColor(R.color.orange));
			} else if (PayState == AppManager.PAID) {
				pay_status_text.setText(context.getResources().getString(
						R.string.pay_status_complete));
				pay_status_text.setTextColor(context.getResources().getColor(R.color.gray));
			} else if (PayState == AppManager.REFUND) {
				pay_status_text.setText(context.getResources()
						.getString(R.string.pay_status_refund));
				pay_status_text.setTextColor(context.getResources().getColor(R.color.gray));
			}
		}
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
	}

	/**
	 * Clamps the section into range, then returns the offset of its first row. With sizes 3 and 2,
	 * section 1 gives 3, and section 5 is clamped to 1, also giving 3. With no sections the clamp
	 * yields -1, the loop does not run, and 0 is returned.
	 */
	@Override
	public int getPositionForSection(int section) {
		if (section < 0)
			section = 0;
		if (section >= data.size())
			section = data.size() - 1;
		int count = 0;
		for (int i = 0; i < data.size(); i++) {
			if (section == i) {
				return count;
			}
			count += data.get(i).second.size();
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		int count = 0;
		for (int i = 0; i < data.size(); i++) {
			if (position >= count && position < count + data.get(i).second.size())
				return i;
			count += data.get(i).second.size();
		}
		return 0;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <HeaderBean> ArrayList<HeaderBean> getSections() {
		return (ArrayList<HeaderBean>) mCategories;
	}

}
