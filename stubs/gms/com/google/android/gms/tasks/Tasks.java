// Stand-in for Google Play services (a sign-in service not served here): completed tasks only.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public final class Tasks {
    private Tasks() { }

    public static <T> Task<T> forResult(T result) { return new Task<>(result, null); }

    public static <T> Task<T> forException(Exception error) { return new Task<>(null, error); }

    public static <T> T await(Task<T> task, long timeout, TimeUnit unit) throws ExecutionException {
        if (!task.isSuccessful()) throw new ExecutionException(task.getException());
        return task.getResult();
    }
}
