/*
 * Keeps process-wide state in a static singleton: the application context, the id of the
 * constructing thread, the debuggable flag, and whether this is the app's main process. Call init
 * before getInstance, getApplication or isDebuggable, because those dereference the instance. The
 * Application overload also refreshes the stored context on repeat calls. Process details come
 * from AppUtils once, at construction.
 */
package club.cynotor.base;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import club.cynotor.base.util.AppUtils;

/**
 * 应用程序上下文
 */
public class AppContext {
	/** 全局单例 */
	private static AppContext instance;
	/** 主线程ID */
	private static long mainThreadId;
	/** Application Context */
	private static Context appContext;
	/** Application */
	private Application application;
	/** 标记是否是在主进程中 */
	private boolean isMainProcess = false;
	/** 当前进程的名字 */
	private String processName = null;
	/** 当前进程的进程号 */
	private int pid = -1;
	/** 标记是否允许调试 */
	private boolean debuggable;

	private AppContext(Context context) {
		appContext = context;
		// This records whichever thread calls init first, so it is the main thread only if init
		// runs there.
		mainThreadId = Thread.currentThread().getId();
		debuggable = AppUtils.isDebuggable(context);
		ActivityManager.RunningAppProcessInfo processInfo = AppUtils
				.getCurrentProcessInfo(context);
		if (processInfo == null) {
			isMainProcess = false;
			// With no process info, pid stays -1 and processName is empty rather than null.
			processName = "";
		} else {
			pid = processInfo.pid;
			String packageName = context.getPackageName();
			String appProcessName = processInfo.processName;
			if (!appProcessName.contains(packageName)) {
				// 如果当前进程的进程名字不包含程序的包名，说明这是第三方进程
				isMainProcess = false;
				processName = appProcessName;
				return;
			}
			// 找到冒号在名字中的第一次出现的位置
			int index = appProcessName.indexOf(":");
			if (index == -1) {
				// 如果不包含冒号，说明是主进程
				isMainProcess = true;
			} else {
				processName = appProcessName.substring(index + 1);
			}
		}
	}

	/**
	 * 取得单例
	 * 
	 * @return AppContext
	 */
	public static AppContext getInstance() {
		return instance;
	}

	public static void init(Application application) {
		if (instance != null) {
			instance.application = application;
			appContext = instance.application.getApplicationContext();
		} else {
			instance = new AppContext(application);
			instance.application = application;
		}
	}

	/**
	 * This overload leaves application null, so getApplication returns null until the Application
	 * overload runs.
	 */
	public static void init(Context context) {
		if (instance == null) {
			instance = new AppContext(context);
		}
	}

	public static Application getApplication() {
		return instance.application;
	}

	public static Context getContext() {
		return appContext;
	}

	/**
	 * 是否是Debuggable
	 * 
	 * @return true:debug版本 false:release版本
	 */
	public static boolean isDebuggable() {
		return getInstance().debuggable;
	}
}
