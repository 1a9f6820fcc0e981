/*
 * Plain holder for a label, an index, a running flag and a current-execute index; it runs no work
 * and has no locking, so callers keep these values consistent.
 */
package com.calvitix.avachat.components.thread;

public class DispatchQueue {
    private String label;
    private int index;
    private boolean running;
    private int currentExecuteIndex;

    public DispatchQueue(String label) {
        this.label = label;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public int getCurrentExecuteIndex() {
        return currentExecuteIndex;
    }

    public void setCurrentExecuteIndex(int currentExecuteIndex) {
        this.currentExecuteIndex = currentExecuteIndex;
    }
}
