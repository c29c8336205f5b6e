// Stand-in for budiyev code-scanner (com.budiyev.android:code-scanner): auto-focus mode (accepted; the image-file camera has no focus).
package com.budiyev.android.codescanner;

public enum AutoFocusMode {
    SAFE
}
