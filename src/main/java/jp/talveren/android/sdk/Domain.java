/*
 * Builds every platform URL and host from one root, which getRoot takes from the jp.talveren.root
 * system property or else forms from a scheme and ROOT_DOMAIN. The http and https roots feed the
 * API, OAuth and log paths. The host helpers parse those URLs back to a bare host name for cookies
 * and URL checks.
 */
package jp.talveren.android.sdk;

import android.net.Uri;

/**
 * プラットフォームの URL。すべて一つのルートから導く。
 * システムプロパティ jp.talveren.root (例 http://127.0.0.1:8080) を与えると、その機械に向く。
 */
public class Domain {
	private static final String ROOT_DOMAIN = "talveren.jp";

	/**
	 * When the property is set, its value is used for both schemes, so getSnsUrl and
	 * getSnsSecureEndpoint then return the same string.
	 */
	private static String getRoot(String aScheme) {
		return System.getProperty("jp.talveren.root", aScheme + "://" + ROOT_DOMAIN);
	}

	public static String getRootDomain() {
		return Uri.parse(getSnsUrl()).getHost();
	}

	public static String getSnsUrl() {
		return getRoot("http");
	}

	public static String getSnsSecureEndpoint() {
		return getRoot("https");
	}

	public static String getApiEndpoint() {
		return getSnsUrl() + "/api/rest";
	}

	public static String getOauthRootPath() {
		return getSnsSecureEndpoint() + "/oauth";
	}

	public static String getOAuthFqdn() {
		return Uri.parse(getOauthRootPath()).getHost();
	}

	public static String getSsoApplistAction() {
		return "action=sso_applist";
	}

	public static String getHomePageQueryString() {
		return "mode=home";
	}

	public static String getLoginPageQueryString() {
		return "action=login";
	}

	public static String getTavatarFqdn() {
		return "tavatar." + getRootDomain();
	}

	public static String getLogPollingUrl() {
		return getSnsUrl() + "/log/polling";
	}

	/**
	 * Only the host is compared, so a URL on the host built by getTavatarFqdn returns false.
	 */
	public static boolean isMainBrowserUrl(String aUrl) {
		return getRootDomain().equals(Uri.parse(aUrl).getHost());
	}
}
