// Stand-in for budiyev code-scanner (com.budiyev.android:code-scanner): called with a decoded code, on a background thread.
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(Result result);
}
