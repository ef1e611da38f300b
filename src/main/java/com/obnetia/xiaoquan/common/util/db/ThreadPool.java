/*
 * Runs background work on two fixed-size executors reached through a lazily built singleton: 2
 * threads for database tasks and 3 for the other pool. Each executor queues tasks without bound in
 * first-in, first-out order. Its threads come from RunThreadFactory, which names them and sets
 * their priority. Before handing over a task, each submit method recreates its executor if it has
 * been shut down.
 */
package com.obnetia.xiaoquan.common.util.db;

import com.obnetia.xiaoquan.common.util.LogUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {

	public static final String TAG = "liyao";

	private static ThreadPool mSelf = null;

	private Executor mDBExecutor;
	private Executor mMainExecutor;

	private static final int mDBThreadPoolSize = 2;

	private static final int mMainThreadPoolSize = 3;

	/**
	 * Java thread priorities run from 1 to 10, with 5 as normal, so 9 is just under the maximum
	 * and 4 just under normal.
	 */
	private final int mMaxPriority = 9;

	private final int mNormPriority = 4;

	private final QueueProcessingType mTasksProcessingType = QueueProcessingType.FIFO;

	public static int runIndex = 0;
	public static int mainIndex = 0;

	private enum QueueProcessingType {
		FIFO, LIFO
	}

	private ThreadPool() {
		if (mDBExecutor == null) {
			mDBExecutor = createExecutor("hao123DBThread", mDBThreadPoolSize, mNormPriority, mTasksProcessingType);
		}

		if (mMainExecutor == null) {
			mMainExecutor = createExecutor("hao123MainThread", mMainThreadPoolSize, mMaxPriority,
					mTasksProcessingType);
		}
	}

	public static synchronized ThreadPool getSelf() {
		if (mSelf == null) {
			mSelf = new ThreadPool();
		}

		return mSelf;
	}

	private static Executor createExecutor(String name, int threadPoolSize, int threadPriority,
			QueueProcessingType tasksProcessingType) {
		boolean lifo = tasksProcessingType == QueueProcessingType.LIFO;
		BlockingQueue<Runnable> taskQueue = lifo ? new LIFOLinkedBlockingDeque<Runnable>()
				: new LinkedBlockingQueue<Runnable>();
		// Core and maximum sizes are equal, so the pool never grows past threadPoolSize and the
		// zero keep-alive has no effect. With an unbounded queue, extra tasks wait instead of
		// being rejected.
		return new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 0L, TimeUnit.MILLISECONDS, taskQueue,
				new RunThreadFactory(name, threadPriority));
	}

	public void submitDBRun(ThreadRunnable tRun, String title) {
		// The cast holds because createExecutor always returns a ThreadPoolExecutor.
		if (mDBExecutor == null || ((ExecutorService) mDBExecutor).isShutdown()) {
			mDBExecutor = createExecutor("hao123DBThread", mDBThreadPoolSize, mNormPriority, mTasksProcessingType);
		}

		// runIndex only numbers submissions for the log line.
		runIndex++;
		LogUtil.d("liyao", "========= submitDBRun postIndex : " + runIndex + ", value: " + title);

		mDBExecutor.execute(tRun);

	}

	public void submitMainRun(ThreadRunnable tRun, String title) {
		if (mMainExecutor == null || ((ExecutorService) mMainExecutor).isShutdown()) {
			mMainExecutor = createExecutor("hao123MainThread", mMainThreadPoolSize, mMaxPriority, mTasksProcessingType);
		}
		mainIndex++;
		LogUtil.d("liyao", "========= submitMainRun postIndex : " + mainIndex + ", value: " + title);
		mMainExecutor.execute(tRun);

	}

	private static class RunThreadFactory implements ThreadFactory {

		private static final AtomicInteger poolNumber = new AtomicInteger(1);
		private final ThreadGroup group;
		private final AtomicInteger threadNumber = new AtomicInteger(1);
		private final String namePrefix;
		private final int threadPriority;

		public RunThreadFactory(String name, int threadPriority) {

			this.threadPriority = threadPriority;

			SecurityManager s = System.getSecurityManager();
			group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
			// poolNumber is shared by every factory. The DB executor, built first, names its
			// threads <name>-pool-1-thread-1, -2 and so on; the main executor gets pool-2, and a
			// recreated executor takes the next number.
			namePrefix = name + "-pool-" + poolNumber.getAndIncrement() + "-thread-";
			LogUtil.d("liyao", "HttpThreadFactory namePrefix" + ": " + namePrefix);
		}

		@Override
		public Thread newThread(Runnable r) {
			// A stack size of 0 leaves the stack size to the platform default.
			Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);

			// A new thread inherits daemon status from the thread that creates it, so this clears
			// it to keep pool threads non-daemon.
			if (t.isDaemon()) {
				t.setDaemon(false);
			}

			LogUtil.d("liyao", "newThread ---------- : " + t.getName());

			t.setPriority(threadPriority);
			return t;

		}

	}

	private static class LIFOLinkedBlockingDeque<T> extends LinkedBlockingDeque<T> {

		private static final long serialVersionUID = -4114786347960826192L;

		@Override
		public boolean offer(T e) {
			// ThreadPoolExecutor enqueues through offer, so inserting at the head makes the newest
			// waiting task the next to run.
			return super.offerFirst(e);
		}

		@Override
		public T remove() {
			return super.removeFirst();
		}

	}

}
