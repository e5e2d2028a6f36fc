// Stand-in for Google Play services' Task: an already finished task, whose success listeners run
// as they are added.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        // Called at once on the caller's thread, whereas Play services posts it to the main
        // thread.
        listener.onSuccess(result);
        return this;
    }
}
