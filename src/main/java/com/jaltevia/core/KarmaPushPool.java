/*
 * Queues tasks onto one shared worker thread that runs them in submission order, one at a time;
 * the tests wait for it by queuing a latch.
 */
package com.jaltevia.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 推送任务线程池：按提交顺序在单个后台线程上逐个执行
 */
public class KarmaPushPool {

	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static void execute(Runnable task) {
		executor.execute(task);
	}
}
