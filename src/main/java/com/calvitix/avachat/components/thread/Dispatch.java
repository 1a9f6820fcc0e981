package com.calvitix.avachat.components.thread;

import com.calvitix.avachat.components.subclasses.GDHandler;

import java.util.concurrent.CountDownLatch;

public class Dispatch {
    private static GDHandler mainHandler = new GDHandler();

    public interface Executor {
        void execute();
    }

    public static void dispatchAsync(final DispatchQueue queue, final Executor executor) {
        final int currentIndex;
        synchronized (queue) {
            currentIndex = queue.getIndex();
            queue.setIndex(queue.getIndex() + 1);
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (queue) {
                    while (queue.isRunning() || queue.getCurrentExecuteIndex() != currentIndex) {
                        try {
                            queue.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }
                    queue.setRunning(true);
                }

                try {
                    executor.execute();
                } finally {
                    synchronized (queue) {
                        queue.setRunning(false);
                        queue.setCurrentExecuteIndex(queue.getCurrentExecuteIndex() + 1);
                        queue.notifyAll();
                    }
                }
            }
        });
        thread.start();
    }

    public static void dispatchSync(final DispatchQueue queue, final Executor executor) {
        final CountDownLatch latch = new CountDownLatch(1);

        final int currentIndex;
        synchronized (queue) {
            currentIndex = queue.getIndex();
            queue.setIndex(queue.getIndex() + 1);
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (queue) {
                    while (queue.isRunning() || queue.getCurrentExecuteIndex() != currentIndex) {
                        try {
                            queue.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }
                    queue.setRunning(true);
                }

                try {
                    executor.execute();
                } finally {
                    synchronized (queue) {
                        queue.setRunning(false);
                        queue.setCurrentExecuteIndex(queue.getCurrentExecuteIndex() + 1);
                        queue.notifyAll();
                    }
                    latch.countDown();
                }
            }
        });
        thread.start();

        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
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
