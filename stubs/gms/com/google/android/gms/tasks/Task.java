// Stand-in for Google Play services (a sign-in service not served here): a task that is already done.
package com.google.android.gms.tasks;

public final class Task<T> {
    private final T result;
    private final Exception error;

    Task(T result, Exception error) { this.result = result; this.error = error; }

    public boolean isSuccessful() { return error == null; }

    public T getResult() { if (error != null) throw new IllegalStateException(error); return result; }

    public Exception getException() { return error; }
}
