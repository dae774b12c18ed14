/*
 * Static logging front end. Each call compares the level with an android.util.Log priority and
 * forwards to the one ILog set through setLogger. The format overloads call String.format only
 * after that check, so filtered messages are never formatted. mLogger starts null and is called
 * without a check, so setLogger must run before any message passes its level. BSLog.setup installs
 * a BSLog here only when no logger is set.
 */
package com.cylara.utils;

public final class Log {
	private static ILog mLogger;
	private static volatile int mLogLevel = android.util.Log.DEBUG;
	private Log() {
	}
	/**
	 * A message passes when the level is at or below its priority: with INFO (4), debug (3) is
	 * dropped while info, warn and error pass.
	 */
	static public final synchronized void setLevel(int level) {
		mLogLevel = level;
	}
	static public final ILog getLogger() {
		return mLogger;
	}
	static public final synchronized void setLogger(ILog value) {
		mLogger = value;
	}
	static public void debug(String tag,String msg) {
		if (mLogLevel <= android.util.Log.DEBUG) {
			mLogger.debug(tag,msg);
		}
	}
	static public void info(String tag, String msg) {
		if (mLogLevel <= android.util.Log.INFO) {
			mLogger.info(tag,msg);
		}
	}
	static public void warn(String tag, String msg) {
		if (mLogLevel <= android.util.Log.WARN) {
			mLogger.warn(tag,msg);
		}
	}
	static public void error(String tag, String msg) {
		if (mLogLevel <= android.util.Log.ERROR) {
			mLogger.error(tag,msg);
		}
	}
	static public void debug(String tag, String fmt, Object ... args) {
		if (mLogLevel <= android.util.Log.DEBUG) {
			mLogger.debug(tag, String.format(fmt, args));
		}		
	}
	static public void info(String tag, String fmt, Object ... args) {
		if (mLogLevel <= android.util.Log.INFO) {
			mLogger.info(tag, String.format(fmt, args));
		}
	}
	static public void warn(String tag, String fmt, Object ... args) {
		if (mLogLevel <= android.util.Log.WARN) {
			mLogger.warn(tag, String.format(fmt, args));
		}
	}
	static public void error(String tag, String fmt, Object ... args) {
		if (mLogLevel <= android.util.Log.ERROR) {
			mLogger.error(tag, String.format(fmt, args));
		}
	}
}
