/*
 * Process-wide default uncaught-exception handler. When a crash happens, it marks the call ended,
 * shows a notification and finishes the registered activity before handing the exception to the
 * handler that was installed before it.
 */
package com.belrino.gvphone.callstaff;

import android.app.Activity;

import com.tormerio.chatlib.Data;
import com.tormerio.chatlib.util.ThreadPoolManager;
import com.belrino.gvphone.common.CommonUtils;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final CrashHandler INSTANCE = new CrashHandler();
	Activity activity;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {

	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void register(Activity activity) {
		this.activity = activity;
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Skipping itself prevents a repeated register from chaining the handler to itself, which
		// would recurse forever.
		if (previous != this) {
			defaultHandler = previous;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	private void passOn(Thread thread, Throwable ex) {
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	@Override
	public void uncaughtException(final Thread thread, final Throwable ex) {
		try {
			ThreadPoolManager.getInstance().addTask(new Runnable() {

				@Override
				public void run() {
					try {
						CallLauncher.instance.setDirection(CallDirection.Ended);
						CommonUtils.showBackNotification(activity, 0);
						activity.finish();
						if (Data.isDebugging()) {
							System.out.println("uncaughtException");
						}
					} finally {
						// The finally block hands the exception on even if the cleanup throws. If
						// queuing the task fails, the catch block hands it on directly.
						passOn(thread, ex);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			passOn(thread, ex);
		}
	}

}
