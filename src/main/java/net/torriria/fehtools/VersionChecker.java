/*
 * Reads this app's own version name and version code from the package manager for the stored
 * context. Both getters look up the package info again on each call; if the lookup fails, they
 * fall back to an empty name or a code of 0, and the exception is only printed.
 */
package net.torriria.fehtools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * バージョンチェック
 * インストール済みアプリのバージョン情報を取得する
 */
public class VersionChecker {

	private Context context;

	public VersionChecker(Context context) {
		this.context = context;
	}

	private PackageInfo getPackageInfo() {
		PackageInfo packInfo = null;

		try {
			packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return packInfo;
	}

	public String getInstalledVersionName() {
		String versionName = "";

		PackageInfo packInfo = getPackageInfo();
		if (packInfo != null) {
			versionName = packInfo.versionName;
		}

		return versionName;
	}

	public int getInstalledVersionCode() {
		int versionCode = 0;

		PackageInfo packInfo = getPackageInfo();
		if (packInfo != null) {
			versionCode = packInfo.versionCode;
		}

		return versionCode;
	}
}
