/*
 * Carries device facts as strings: model, system version, screen width, height and density, device
 * id and app version. Every field has a setter and none has a getter, so no method reads these
 * values back.
 */
package com.rallevo.entry;

/**
 * Numeric values such as width and density are also held as strings.
 */
public class DeviceInfo {
	private String model;
	private String systemVersion;
	private String deviceWidth;
	private String deviceHeight;
	private String deviceDensity;
	private String deviceId;
	private String version;

	public void setModel(String model) {
		this.model = model;
	}

	public void setSystemVersion(String systemVersion) {
		this.systemVersion = systemVersion;
	}

	public void setDeviceWidth(String deviceWidth) {
		this.deviceWidth = deviceWidth;
	}

	public void setDeviceHeight(String deviceHeight) {
		this.deviceHeight = deviceHeight;
	}

	public void setDeviceDensity(String deviceDensity) {
		this.deviceDensity = deviceDensity;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
