package com.rallevo.config;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rallevo.manager.AppManager;

/**
 * Settings of the app. The server addresses are settings: the system properties
 * "pengpeng.server" and "pengpeng.dianping" when given, else the app's server on this machine.
 */
public class Config {

	/** The app's own server. */
	public static String SERVER_URL = System.getProperty("pengpeng.server", "http://localhost:8090/");

	/** DianPing's open API. */
	public static String DIANPING_URL = System.getProperty("pengpeng.dianping", SERVER_URL + "dianping/");

	/** Pictures: this, the picture key, "_" and the wanted size "width_height". */
	public static String URL_GetImage = SERVER_URL + "image/";

	/** The last location fix the city picker took; 0/0 when there is none. */
	public static double latitude;
	public static double longitude;
	public static String locationCity;

	private static Config instance;

	/**
	 * Readies what the screens rely on (the image loader) the first time it is called, with
	 * AppManager.appContext set.
	 */
	public static synchronized Config getInstance() {
		if (instance == null) {
			instance = new Config();
			if (!ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(AppManager.appContext));
			}
		}
		return instance;
	}
}
