/*
 * Wraps android.util.Log, tagging each message with the caller's class name or a given tag, and
 * drops all output when DEBUG is false.
 */
package roman10.utils;

import android.util.Log;

public class Logger {
	private static final boolean DEBUG = true;
	@SuppressWarnings("unused")
	public static void e(Object pObj, String pMsg) {
		if (DEBUG)
			Log.e(pObj.getClass().getName(),pMsg);
	}
	@SuppressWarnings("unused")
	public static void d(Object pObj, String pMsg) {
		if (DEBUG)
			Log.d(pObj.getClass().getName(),pMsg);
	}
	@SuppressWarnings("unused")
	public static void d(String objName, String pMsg) {
		if (DEBUG)
			Log.d(objName,pMsg);
	}
	@SuppressWarnings("unused")
	public static void i(Object pObj, String pMsg) {
		if (DEBUG)
			Log.i(pObj.getClass().getName(),pMsg);
	}
}
