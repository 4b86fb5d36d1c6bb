/*
 * Keeps one Runnable in a final field set at construction.
 */
package app.sqlite;

public final class TaskHolder {
    public final Runnable task;

    public TaskHolder(Runnable task) {
        this.task = task;
    }
}
