package com.belrino.gvphone.callstaff;

import android.app.Activity;

import com.tormerio.chatlib.Data;
import com.tormerio.chatlib.util.ThreadPoolManager;
import com.belrino.gvphone.common.CommonUtils;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final CrashHandler INSTANCE = new CrashHandler();
	Activity activity;

	private CrashHandler() {

	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void register(Activity activity) {
		this.activity = activity;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			ThreadPoolManager.getInstance().addTask(new Runnable() {

				@Override
				public void run() {
					CallLauncher.instance.setDirection(CallDirection.Ended);
					CommonUtils.showBackNotification(activity, 0);
					activity.finish();
					if (Data.isDebugging()) {
						System.out.println("uncaughtException");
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
