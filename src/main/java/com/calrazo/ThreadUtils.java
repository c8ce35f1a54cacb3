/*
 * Keeps a process-wide count and list of running named tasks under one lock, plus a permission
 * check; IncThreadCount adds an entry for the calling thread and DecThreadCount removes one by
 * name.
 */
package com.calrazo;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class ThreadUtils {

	public static boolean checkPermissions(Context ctx, String permission) {
		int res = ctx.checkCallingOrSelfPermission(permission);
		if (res == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	private static int _threadCounter;
	private static List<ThreadItem> _threads = new ArrayList<ThreadItem>();
	private static Object _lock = new Object();

	public static void IncThreadCount(String threadName) {
		synchronized (_lock) {
			_threadCounter++;
			ThreadItem item = new ThreadItem();
			item.Name = threadName;
			item.TID = android.os.Process.myTid();
			ThreadUtils._threads.add(item);
		}
	}

	/**
	 * Removes the first entry with that name, possibly another thread's when names repeat; the
	 * counter drops even if none matches.
	 */
	public static void DecThreadCount(String threadName) {
		synchronized (_lock) {
			_threadCounter--;
			for (int i = 0; i < _threads.size(); i++) {
				if (_threads.get(i).Name.equals(threadName)) {
					_threads.remove(i);
					break;
				}
			}
		}
	}

	public static int GetThreadCount() {
		synchronized (_lock) {
			return _threadCounter;
		}
	}

	/**
	 * Returns an array copied under the lock, safe to iterate while tasks start and finish.
	 */
	public static ThreadItem[] GetThreadList() {
		synchronized (_lock) {
			ThreadItem[] arr = new ThreadItem[_threads.size()];
			arr = _threads.toArray(arr);
			return arr;
		}
	}
}
