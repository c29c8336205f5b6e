/*
 * Scans one code with the back camera, sends its text with the first stored purchase token to a
 * backend login endpoint, and then closes. onCreate sets up the CodeScanner and its callbacks.
 * onResume starts the camera preview and onPause releases it, so the camera is held only while the
 * activity is in the foreground. The decode callback switches to the UI thread before it sends the
 * request and finishes.
 */
package com.ab.veedify.activities

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.ab.veedify.R
import com.ab.veedify.purchase.AppPurchase
import com.budiyev.android.codescanner.AutoFocusMode
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.budiyev.android.codescanner.DecodeCallback
import com.budiyev.android.codescanner.ErrorCallback
import com.budiyev.android.codescanner.ScanMode
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener

class QRScannerActivity : AppCompatActivity() {
    private lateinit var codeScanner: CodeScanner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_q_r_scanner)
        val scannerView = findViewById<CodeScannerView>(R.id.scanner_view);
        codeScanner = CodeScanner(this, scannerView)
        codeScanner.apply {
            camera = CodeScanner.CAMERA_BACK
            formats = CodeScanner.ALL_FORMATS
            autoFocusMode = AutoFocusMode.SAFE
            // In SINGLE mode, decoding stops after the first result, and tapping the view starts
            // the preview again.
            scanMode = ScanMode.SINGLE
            isAutoFocusEnabled = true
            isFlashEnabled = false
            decodeCallback = DecodeCallback { result ->
                runOnUiThread {
                    // The base URL comes from the backend.url system property, or the built-in
                    // default if the property is not set. Both tokens are sent as body fields, and
                    // the reply is parsed as a Boolean, where true means the login was accepted.
                    AndroidNetworking.post(System.getProperty("backend.url", "https://app-backend.example") + "/api/UserInfo/UserDetails")
                        .addBodyParameter("PurchasedToken", AppPurchase.purchases[0].purchaseToken.toString())
                        .addBodyParameter("ScannedToken", result.text.toString())
                        .setPriority(Priority.IMMEDIATE)
                        .build()
                        .getAsObject(Boolean::class.java, object : ParsedRequestListener<Boolean> {
                            override fun onResponse(response: Boolean) {
                                Log.d("Success", response.toString())
                                Toast.makeText(this@QRScannerActivity, if (response) "Login Successfully" else "Login Failed", Toast.LENGTH_LONG).show()
                            }

                            override fun onError(anError: ANError) {
                                Log.d("Failure",anError.toString())
                                // Network and parse errors are shown to the user the same way as a
                                // false reply.
                                Toast.makeText(this@QRScannerActivity, "Login Failed", Toast.LENGTH_LONG).show()

                            }
                        })
                    // Runs right after the request is queued, so the screen closes without waiting
                    // for the reply, and the toast appears whenever the listener fires.
                    finish()
                }
            }
            errorCallback = ErrorCallback { e ->
                runOnUiThread {
                    Toast.makeText(this@QRScannerActivity, "Camera initialization error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
        scannerView.setOnClickListener { codeScanner.startPreview() }
    }

    override fun onResume() {
        super.onResume()
        codeScanner.startPreview()
    }

    override fun onPause() {
        // Frees the camera before super.onPause so it can be opened again on the next resume.
        codeScanner.releaseResources()
        super.onPause()
    }
    private fun getCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }
}
