/*
 * Runs Executor tasks either on new threads in per-queue ticket order or by posting them to a
 * handler. dispatchAsync and dispatchSync each take a ticket from the queue's index counter, then
 * start a thread that waits until no task is running and the queue's execute counter equals its
 * ticket. That thread runs the task, then advances the counter and wakes the other waiters. Tasks
 * on one queue therefore run one at a time, in the order their tickets were taken, whichever
 * thread the scheduler starts first. dispatchSync also blocks its caller until the task ends.
 */
package com.calvitix.avachat.components.thread;

import com.calvitix.avachat.components.subclasses.GDHandler;

import java.util.concurrent.CountDownLatch;

public class Dispatch {
    private static GDHandler mainHandler = new GDHandler();

    public interface Executor {
        void execute();
    }

    public static void dispatchAsync(final DispatchQueue queue, final Executor executor) {
        // The ticket is taken on the caller's thread before the worker starts, so call order, not
        // thread scheduling, fixes run order.
        final int currentIndex = takeIndex(queue);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                executeInTurn(queue, currentIndex, executor);
            }
        });
        thread.start();
    }

    public static void dispatchSync(final DispatchQueue queue, final Executor executor) {
        final CountDownLatch latch = new CountDownLatch(1);

        final int currentIndex = takeIndex(queue);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    executeInTurn(queue, currentIndex, executor);
                } finally {
                    latch.countDown();
                }
            }
        });
        thread.start();

        try {
            // The finally in the worker counts down even when the task throws. If this wait is
            // interrupted, the trace is printed and the caller returns without waiting further.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // the queue's next place in line, taken under its lock
    private static int takeIndex(DispatchQueue queue) {
        synchronized (queue) {
            int index = queue.getIndex();
            queue.setIndex(queue.getIndex() + 1);
            return index;
        }
    }

    // waits for the task's turn on the queue, runs it, and releases the queue even when the task throws
    private static void executeInTurn(DispatchQueue queue, int currentIndex, Executor executor) {
        synchronized (queue) {
            // notifyAll wakes every waiter, so each waiter rechecks in a loop and only the one
            // holding the current ticket proceeds. Interrupts are swallowed so a waiting task is
            // never dropped, since a dropped ticket would stall every later one.
            while (queue.isRunning() || queue.getCurrentExecuteIndex() != currentIndex) {
                try {
                    queue.wait();
                } catch (InterruptedException ignored) {
                }
            }
            queue.setRunning(true);
        }

        try {
            // The task runs outside the monitor, so other callers can take tickets while it runs.
            executor.execute();
        } finally {
            synchronized (queue) {
                queue.setRunning(false);
                // For example, when ticket 3 finishes the counter becomes 4, and only the thread
                // holding ticket 4 leaves the wait.
                queue.setCurrentExecuteIndex(queue.getCurrentExecuteIndex() + 1);
                queue.notifyAll();
            }
        }
    }

    public static void dispatchDelay(int seconds, final Executor executor) {
        GDHandler handler = new GDHandler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                executor.execute();
            }
        }, seconds * 1000);
    }

    public static void dispatchMainQueue(final Executor executor) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                executor.execute();
            }
        });
    }
}
