/* Stand-in for the Android-wheel library: listener told when a WheelView's current item changes (stubs/, not the real library). */
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
