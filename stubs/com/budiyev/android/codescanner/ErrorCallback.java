// Stand-in for budiyev code-scanner (com.budiyev.android:code-scanner): called when the camera can't be used, on a background thread.
package com.budiyev.android.codescanner;

public interface ErrorCallback {
    void onError(Throwable error);
}
