/*
 * A Future for the reply to one request, with all state guarded by its own monitor. The first of
 * setResult, setThrowable or cancel completes it and wakes every waiter; later calls change
 * nothing. Waiting threads loop on done, then report gives a cancellation, an execution failure or
 * the result, in that order.
 */
package de.bellero.adept2.base.communication.netty.common;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Waits for the response to the request with the given ID. The I/O thread completes it with
 * {@link #setResult(Object)} or {@link #setThrowable(Throwable)}; the requesting thread waits in
 * {@link #get()} or {@link #get(long, TimeUnit)}.
 *
 * @param <O> type of the response
 */
public class NettyResponseHandler<O> implements Future<O> {

    private final long id;

    /**
     * Fields are read and written only under this object's monitor, so the plain fields are safe
     * to share between threads.
     */
    private O result;

    private Throwable throwable;

    private boolean done;

    private boolean cancelled;

    public NettyResponseHandler(long id) {
        this.id = id;
    }

    public long getId() {
        return this.id;
    }

    /**
     * Completes this handler with a result. Only the first completion counts.
     */
    public synchronized void setResult(O result) {
        // A late reply after a timeout-driven cancel, or a second reply, is dropped here.
        if (!this.done) {
            this.result = result;
            this.done = true;
            this.notifyAll();
        }
    }

    /**
     * Completes this handler exceptionally. Only the first completion counts.
     */
    public synchronized void setThrowable(Throwable throwable) {
        if (!this.done) {
            this.throwable = throwable;
            this.done = true;
            this.notifyAll();
        }
    }

    /**
     * @return the result if one has arrived, else null (does not wait)
     */
    public synchronized O getResult() {
        // Does not wait. It is also null after an exceptional or cancelled completion, and when
        // the reply value itself is null.
        return this.result;
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        // cancel fails once completed; mayInterruptIfRunning is not used, since no task runs here.
        if (this.done) {
            return false;
        }
        this.cancelled = true;
        this.done = true;
        this.notifyAll();
        return true;
    }

    @Override
    public synchronized boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public synchronized boolean isDone() {
        return this.done;
    }

    @Override
    public synchronized O get() throws InterruptedException, ExecutionException {
        // The loop guards against spurious wake-ups.
        while (!this.done) {
            this.wait();
        }
        return this.report();
    }

    @Override
    public synchronized O get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // The deadline is fixed once, so each wake-up waits only for the time left. Example: a 5 s
        // timeout woken after 2 s waits 3 s more.
        long end = System.nanoTime() + unit.toNanos(timeout);
        while (!this.done) {
            long left = end - System.nanoTime();
            if (left <= 0) {
                throw new TimeoutException(String.format("No response for request %d in time.", this.id));
            }
            // timedWait releases the monitor while waiting, which lets the I/O thread call
            // setResult.
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return this.report();
    }

    private O report() throws ExecutionException {
        // Cancellation is checked first, so a cancelled handler never returns a result.
        if (this.cancelled) {
            throw new CancellationException(String.format("Request %d has been cancelled.", this.id));
        }
        if (this.throwable != null) {
            // The cause is the throwable given to setThrowable, unwrapped.
            throw new ExecutionException(this.throwable);
        }
        return this.result;
    }
}
