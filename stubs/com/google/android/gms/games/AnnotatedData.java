// Stand-in for Google Play Games Services v1 AnnotatedData (play-services-games, not served).
package com.google.android.gms.games;

/**
 * A loaded result.
 */
public class AnnotatedData<T> {
    private final T data;

    public AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
