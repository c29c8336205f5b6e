// Stand-in for budiyev code-scanner (com.budiyev.android:code-scanner): the camera is a device, so
// its frames come from an image file named by the system property "codescanner.image" (a PNG or
// JPEG path). startPreview reads that file with BitmapFactory and decodes it with zxing's
// MultiFormatReader on a background thread, once (single scan mode):
//  - setting missing or file unreadable -> errorCallback.onError(exception)
//  - a code found in the formats set    -> decodeCallback.onDecoded(result)
//  - no code in the image               -> nothing (like a camera that sees no code)
// releaseResources stops a preview in progress: its result is then not delivered.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class CodeScanner {
    private static final String TAG = "CodeScannerStandIn";

    /** System property naming the image file that stands in for the camera. */
    public static final String IMAGE_PROPERTY = "codescanner.image";

    public static final int CAMERA_BACK = -1;
    public static final List<BarcodeFormat> ALL_FORMATS =
            Collections.unmodifiableList(Arrays.asList(BarcodeFormat.values()));

    private int camera = CAMERA_BACK;
    private List<BarcodeFormat> formats = ALL_FORMATS;
    private AutoFocusMode autoFocusMode = AutoFocusMode.SAFE;
    private ScanMode scanMode = ScanMode.SINGLE;
    private boolean autoFocusEnabled = true;
    private boolean flashEnabled;
    private volatile DecodeCallback decodeCallback;
    private volatile ErrorCallback errorCallback;

    /** Raised by releaseResources and startPreview; a preview delivers only while it is current. */
    private volatile int generation;

    /**
     * Both arguments are ignored here; the real scanner binds to the view and shows the camera
     * preview in it.
     */
    public CodeScanner(Context context, CodeScannerView scannerView) {
    }

    public int getCamera() {
        return camera;
    }

    public void setCamera(int camera) {
        this.camera = camera;
    }

    public List<BarcodeFormat> getFormats() {
        return formats;
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
    }

    public AutoFocusMode getAutoFocusMode() {
        return autoFocusMode;
    }

    public void setAutoFocusMode(AutoFocusMode autoFocusMode) {
        this.autoFocusMode = autoFocusMode;
    }

    public ScanMode getScanMode() {
        return scanMode;
    }

    public void setScanMode(ScanMode scanMode) {
        this.scanMode = scanMode;
    }

    public boolean isAutoFocusEnabled() {
        return autoFocusEnabled;
    }

    public void setAutoFocusEnabled(boolean autoFocusEnabled) {
        this.autoFocusEnabled = autoFocusEnabled;
    }

    public boolean isFlashEnabled() {
        return flashEnabled;
    }

    public void setFlashEnabled(boolean flashEnabled) {
        // Only stored here; the real scanner switches the camera torch.
        this.flashEnabled = flashEnabled;
    }

    public DecodeCallback getDecodeCallback() {
        return decodeCallback;
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public ErrorCallback getErrorCallback() {
        return errorCallback;
    }

    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    public void startPreview() {
        final int current;
        synchronized (this) {
            current = ++generation;
        }
        final String path = System.getProperty(IMAGE_PROPERTY);
        final List<BarcodeFormat> wanted = formats;
        Thread thread = new Thread(() -> scan(current, path, wanted), "CodeScanner");
        thread.setDaemon(true);
        thread.start();
    }

    public void releaseResources() {
        synchronized (this) {
            generation++;
        }
    }

    private void scan(int current, String path, List<BarcodeFormat> wanted) {
        Result result;
        try {
            result = decodeImage(path, wanted);
        } catch (IOException e) {
            Log.w(TAG, "camera error: " + e.getMessage());
            ErrorCallback callback = errorCallback;
            if (callback != null && current == generation) {
                callback.onError(e);
            }
            return;
        }
        // A real preview keeps decoding new frames until a code appears; this one stops after the
        // single image.
        if (result == null) {
            Log.i(TAG, "no code found in " + path);
            return;
        }
        DecodeCallback callback = decodeCallback;
        if (callback != null && current == generation) {
            callback.onDecoded(result);
        }
    }

    /** The code in the image file, or null if it has none; IOException if the "camera" is unusable. */
    private static Result decodeImage(String path, List<BarcodeFormat> wanted) throws IOException {
        if (path == null || path.isEmpty()) {
            throw new IOException("no camera: system property " + IMAGE_PROPERTY + " is not set");
        }
        if (!new File(path).canRead()) {
            throw new FileNotFoundException("no camera: image file " + path + " can't be read");
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IOException("no camera: image file " + path + " is not a readable image");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(binaryBitmap, hints);
        } catch (NotFoundException e) {
            return null;
        }
    }
}
