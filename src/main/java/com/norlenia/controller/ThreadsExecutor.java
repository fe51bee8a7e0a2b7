/*
 * Runs Request jobs on one process-wide fixed pool sized to the number of available processors,
 * and holds waiting jobs in a PriorityBlockingQueue. addToQueue stamps each request with the next
 * value of an increasing counter before handing it to the pool. stopDispatcher shuts the pool down
 * and clears the singleton, so the next getInstance builds a fresh pool and counter.
 */
package com.norlenia.controller;

import com.norlenia.logger.Logger;
import com.norlenia.request.Request;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadsExecutor {

    /**
     * Read once when the class loads, e.g. an 8-core device gets a pool of 8 threads.
     */
    private static final int DEFAULT_THREAD_POOL_SIZE = getAvailableProcessors();
    private static volatile ThreadsExecutor instance;
    private ThreadPoolExecutor mDispatcher;
    /**
     * Applies only to threads beyond the core size; core and maximum are equal here, so no thread
     * is timed out.
     */
    private final int KEEP_ALIVE_TIME = 10;
    private final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    private AtomicInteger mSequenceGenerator = new AtomicInteger();


    private ThreadsExecutor() {
        this(DEFAULT_THREAD_POOL_SIZE);
    }

    private ThreadsExecutor(int poolSize) {
        // With no comparator, PriorityBlockingQueue uses natural ordering, so every task that has
        // to wait here must be Comparable.
        PriorityBlockingQueue<Runnable> workQueue = new PriorityBlockingQueue<Runnable>();
        mDispatcher = new ThreadPoolExecutor(poolSize, poolSize, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, workQueue);
    }

    private static int getAvailableProcessors() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.availableProcessors();
    }

    public static ThreadsExecutor getInstance() {
        // Reads the volatile field once into a local, so the fast path costs a single volatile
        // read.
        ThreadsExecutor result = instance;
        if (result == null) {
            synchronized (ThreadsExecutor.class) {
                result = instance;
                if (result == null) {
                    result = new ThreadsExecutor();
                    instance = result;
                }
            }
        }

        return result;
    }

    private static void destroyInstance() {
        synchronized (ThreadsExecutor.class) {
            instance = null;
        }
    }


    public void stopDispatcher() {

        Logger.info("NetworkThreadsExecutor : stopDispatcher shutdownNow called");
        // shutdownNow interrupts running requests and returns the unstarted ones, which are
        // dropped here; after this, the pool rejects any further execute.
        mDispatcher.shutdownNow();
        destroyInstance();
    }

    public Request addToQueue(Request request) {

        // The sequence is set before execute, so it is in place before the pool can queue or run
        // the request.
        request.setSequence(getSequenceNumber());
        mDispatcher.execute(request);
        return request;
    }

    public int getSequenceNumber() {
        // Starts at 0, so the first request gets 1; a new instance after stopDispatcher starts
        // counting again.
        return mSequenceGenerator.incrementAndGet();
    }

}
