/* Stand-in for the Android-wheel library: adapter that builds a WheelView row from a layout holding a TextView (stubs/, not the real library). */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {
	protected Context context;
	private final int itemResource;
	private final int itemTextResource;

	/** itemTextResource is the id of the TextView inside itemResource, or 0 when the layout's root is the TextView. */
	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.itemResource = itemResource;
		this.itemTextResource = itemTextResource;
	}

	public abstract int getItemsCount();

	public abstract CharSequence getItemText(int index);

	public View getItem(int index, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(itemResource, parent, false);
		TextView text = (TextView) (itemTextResource == 0 ? view : view.findViewById(itemTextResource));
		text.setText(getItemText(index));
		configureTextView(text);
		return view;
	}

	/** Hook for subclasses to style a row's text; does nothing by default. */
	protected void configureTextView(TextView view) {
	}
}
