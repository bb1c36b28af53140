// Stand-in for Google Play services (a sign-in service not served here): completed tasks only.
package com.google.android.gms.tasks;

import java.util.concurrent.TimeUnit;

public final class Tasks {
    private Tasks() { }

    public static <T> Task<T> forResult(T result) { return new Task<>(result); }

    public static <T> T await(Task<T> task, long timeout, TimeUnit unit) { return task.result; }
}
