/*
 * Sits in the chain of default handlers. It records the crash through the singleton, and the
 * finally block hands the throwable on even if recording throws, so the earlier handler always
 * runs when one exists.
 */
package kr.re.etri.dtsc.moaa.common;

import android.util.Log;

import kr.re.etri.dtsc.moaa.MobileActivityAnalytics;

/**
 * Installed as the default handler by MoaaControl: records a crash as an error, then hands the
 * throwable on to the handler that was the default before it.
 */
public class MoaaUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		try {
			MobileActivityAnalytics.sharedInstance().error(throwable.getClass().getName(), throwable.getMessage(), Log.getStackTraceString(throwable));
		} finally {
			if (previousHandler != null)
				previousHandler.uncaughtException(thread, throwable);
		}
	}
}
