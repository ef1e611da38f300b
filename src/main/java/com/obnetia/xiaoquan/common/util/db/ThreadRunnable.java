/*
 * A Runnable with an empty run: the task type ThreadPool accepts.
 */
package com.obnetia.xiaoquan.common.util.db;

public class ThreadRunnable implements Runnable {

	private static String TAG = "ThreadRunnable";

	@Override
	public void run() {
	}

}
