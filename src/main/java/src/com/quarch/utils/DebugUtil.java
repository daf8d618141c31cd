/*
 * Prints messages to standard output only while their flag is set: debug or developer debug. Both
 * flags are static volatile fields, so a setter call on one thread is seen by printing threads.
 */
package src.com.quarch.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Console debug output, switched by two flags: debug and developer debug.
 */
public class DebugUtil {

	private static volatile boolean enableDebug = false;
	private static volatile boolean enableDevDebug = false;

	public static String dateStr() {
		// Makes a new SimpleDateFormat on each call, so concurrent callers never share an
		// instance.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ").format(new Date());
	}

	public static void debugMsg(String msg) {
		// Adds no timestamp or newline, so it can continue a line.
		if (enableDebug) System.out.print(msg);
	}

	public static void debugMsgln(String msg) {
		if (enableDebug) System.out.println(dateStr() + msg);
	}

	public static void devDebugMsgln(String msg) {
		if (enableDevDebug) System.out.println(dateStr() + msg);
	}

	public static boolean isEnableDebug() {
		return enableDebug;
	}

	public static void setEnableDebug(boolean enable) {
		enableDebug = enable;
	}

	public static boolean isEnableDevDebug() {
		return enableDevDebug;
	}

	public static void setEnableDevDebug(boolean enable) {
		enableDevDebug = enable;
	}
}
