package com.cylara.utils;

/**
 * Keeps the package name that a "join" request names (PlayerService sets it from the request's
 * "s" field).
 */
public final class PackageHelper {
	/**
	 * Volatile, so a value set on one thread is seen by readers on others.
	 */
	private static volatile String packageName;
	private PackageHelper() {
	}
	public static void setPackageName(String value) {
		packageName = value;
	}
}
