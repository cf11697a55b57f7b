// Stand-in for Google Play services' Tasks: already-finished tasks and whenAll, which ends on the main thread once every task has ended.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        Task<TResult> task = new Task<>();
        task.finish(result, null);
        return task;
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        Task<TResult> task = new Task<>();
        task.finish(null, e);
        return task;
    }

    // Fails with the first failed task's exception; the counter is only touched on the main thread.
    public static Task<Void> whenAll(final Task<?>... tasks) {
        final Task<Void> all = new Task<>();
        final int[] left = {tasks.length};
        if (tasks.length == 0) {
            all.finish(null, null);
        }
        for (Task<?> task : tasks) {
            task.whenDone(() -> {
                if (--left[0] == 0) {
                    Exception failure = null;
                    for (Task<?> t : tasks) {
                        if (failure == null) {
                            failure = t.getException();
                        }
                    }
                    all.finish(null, failure);
                }
            });
        }
        return all;
    }
}
