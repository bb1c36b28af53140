// Stand-in for Google Play services (a sign-in service not served here): a task that is already done.
package com.google.android.gms.tasks;

public final class Task<T> {
    final T result;

    Task(T result) { this.result = result; }
}
