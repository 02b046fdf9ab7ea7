/* Stand-in for the Aliyun location library: receives a location fix, or null when there is none (stubs/, not the real library). */
package com.aliyun.map.location;

public interface IAliLocationListener {
	void onReceive(AliLocation location);
}
