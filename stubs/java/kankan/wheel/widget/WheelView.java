/* Stand-in for the Android-wheel library: a vertical picker showing the current item between its neighbours, stepped by a drag or a tap (stubs/, not the real library). */
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends LinearLayout {
	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private final int mTouchSlop;
	private AbstractWheelTextAdapter mAdapter;
	private int mCurrentItem;
	private boolean mCyclic;
	private Interpolator mInterpolator;
	private float mDownY;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		mAdapter = adapter;
		updateView();
	}

	public AbstractWheelTextAdapter getViewAdapter() {
		return mAdapter;
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/** Clamps (or wraps when cyclic) the index; a real change rebuilds the rows and notifies the listeners. Not animated. */
	public void setCurrentItem(int index, boolean animated) {
		int count = mAdapter == null ? 0 : mAdapter.getItemsCount();
		if (count == 0) {
			return;
		}
		index = mCyclic ? (index % count + count) % count : Math.max(0, Math.min(index, count - 1));
		if (index == mCurrentItem) {
			return;
		}
		int old = mCurrentItem;
		mCurrentItem = index;
		updateView();
		for (OnWheelChangedListener listener : mChangingListeners) {
			listener.onChanged(this, old, index);
		}
	}

	public void setCyclic(boolean cyclic) {
		mCyclic = cyclic;
		updateView();
	}

	public void setInterpolator(Interpolator interpolator) {
		mInterpolator = interpolator;
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	/** Rebuilds the three rows; a row with no item (past an end when not cyclic) is kept invisible to hold its place. */
	public void updateView() {
		removeAllViews();
		int count = mAdapter == null ? 0 : mAdapter.getItemsCount();
		if (count == 0) {
			return;
		}
		for (int i = mCurrentItem - 1; i <= mCurrentItem + 1; i++) {
			int index = mCyclic ? (i % count + count) % count : i;
			boolean shown = index >= 0 && index < count;
			View row = mAdapter.getItem(shown ? index : 0, null, this);
			row.setVisibility(shown ? VISIBLE : INVISIBLE);
			addView(row);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return true;
	}

	/** A drag up shows the next item and a drag down the previous one; a tap on the upper or lower row selects it. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			float distance = event.getY() - mDownY;
			if (Math.abs(distance) > mTouchSlop) {
				setCurrentItem(mCurrentItem + (distance < 0 ? 1 : -1));
			} else {
				for (int i = 0; i < getChildCount(); i++) {
					View row = getChildAt(i);
					if (i != 1 && mDownY >= row.getTop() && mDownY < row.getBottom()) {
						setCurrentItem(mCurrentItem + i - 1);
						break;
					}
				}
			}
		}
		return true;
	}
}
