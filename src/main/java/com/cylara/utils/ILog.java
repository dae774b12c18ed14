/*
 * Logging sink with one method per severity, each taking a tag and message.
 */
package com.cylara.utils;

public interface ILog {
	public void debug(String tag, String msg);
	public void info(String tag, String msg);
	public void warn(String tag, String msg);
	public void error(String tag, String msg);
}
