/*
 * Wraps a scheduled future together with a random id and the name of the job it runs, and passes
 * every Future and Delayed call straight to the wrapped future. hasNextTime separates repeating
 * schedules from single runs.
 */
package com.lorridex.etl.model;

import java.util.UUID;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class JobFuture implements ScheduledFuture<Object> {
    /**
     * A new UUID is made for each wrapper, so two wrappers around the same future get different
     * ids.
     */
    private final String id = UUID.randomUUID().toString();
    private final String jobName;
    private final ScheduledFuture<?> future;

    public JobFuture(String jobName, ScheduledFuture<?> future) {
        this.jobName = jobName;
        this.future = future;
    }

    public String getId() {
        return id;
    }
    public String getJobName() {
        return jobName;
    }

    // false for a one-shot run, true for a cron future
    public boolean hasNextTime() {
        // A future that is not a RunnableScheduledFuture counts as repeating. Only a
        // RunnableScheduledFuture whose isPeriodic is false gives false.
        return !(future instanceof RunnableScheduledFuture) || ((RunnableScheduledFuture<?>) future).isPeriodic();
    }

    public long getDelay(TimeUnit unit) {
        return future.getDelay(unit);
    }
    public int compareTo(Delayed o) {
        return future.compareTo(o);
    }
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }
    public boolean isCancelled() {
        return future.isCancelled();
    }
    public boolean isDone() {
        return future.isDone();
    }
    public Object get() throws InterruptedException, ExecutionException {
        return future.get();
    }
    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }
}
