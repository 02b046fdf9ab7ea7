/* Stand-in for the ShareSDK sign-in service: the stored account of a platform (stubs/, not the real library). */
package cn.sharesdk.framework;

public class PlatformDb {
	private final String userId;

	PlatformDb(String userId) {
		this.userId = userId;
	}

	/** The stored user id, or null when the platform has no account. */
	public String getUserId() {
		return userId;
	}
}
