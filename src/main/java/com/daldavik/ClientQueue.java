/*
 * Lets any thread hand work to whichever thread calls drain, which runs the tasks in the order
 * they were posted.
 */
package com.daldavik;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 跨线程投递队列：任意线程放入待执行的工作，由调用 {@link #drain} 的线程依次执行。
 */
public final class ClientQueue {

    private static final Queue<Runnable> PENDING = new ConcurrentLinkedQueue<>();

    private ClientQueue() {}

    /** 任意线程投递一段工作；null 会被忽略。 */
    public static void post(Runnable r) { if (r != null) PENDING.add(r); }

    /** 把积压的工作一次排空；单个任务失败只记日志。 */
    public static void drain() {
        Runnable r;
        // Tasks posted while draining run in the same call, and a task that throws is logged while
        // the rest still run.
        while ((r = PENDING.poll()) != null) {
            try { r.run(); }
            catch (Throwable t) { DaldaVikClient.LOGGER.warn("[DaldaVik] 回调执行失败: {}", t.toString()); }
        }
    }
}
