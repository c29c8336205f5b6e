// Stand-in for budiyev code-scanner (com.budiyev.android:code-scanner): scan mode; SINGLE decodes once per startPreview.
package com.budiyev.android.codescanner;

public enum ScanMode {
    SINGLE
}
