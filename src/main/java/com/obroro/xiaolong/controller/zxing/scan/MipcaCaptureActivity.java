/*
 * Scans QR codes from raw camera preview frames and passes the first decoded text to
 * LockingActivity_ as the "url" extra. The camera is opened in onResume and released in onPause.
 * Preview is started from onResume and again from surfaceCreated, because the surface may not
 * exist yet when onResume runs and setPreviewDisplay then fails. Every frame is decoded with one
 * shared QRCodeReader until a decode succeeds.
 */
package com.obroro.xiaolong.controller.zxing.scan;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obroro.xiaolong.R;
import com.obroro.xiaolong.controller.lock.LockingActivity_;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * 扫码开锁：从相机预览帧中识别二维码，识别到的内容作为 "url" 交给开锁界面
 */
public class MipcaCaptureActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private final QRCodeReader reader = new QRCodeReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
    private Camera camera;
    private SurfaceHolder holder;
    /**
     * Set on the first successful decode, so frames that still arrive before finish takes effect
     * are ignored.
     */
    private boolean decoded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        holder.addCallback(this);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Failures to open, such as a denied camera permission or a camera already in use,
            // arrive as a RuntimeException.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Toast.makeText(this, "无法打开相机，请检查相机权限", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before the camera is stopped and released, so no frame is
            // delivered for a released camera. Setting the field to null keeps surfaceCreated from
            // restarting it.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            // 预览画面不可用时仍可识别预览帧
        }
        camera.setPreviewCallback(this);
        // When called again from surfaceCreated, this sets the now-ready display and restarts the
        // preview.
        camera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (decoded || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Uses the whole frame with no cropping and no mirroring. The first width × height bytes
        // of the default NV21 preview frame are its luminance plane, for example 921600 bytes for
        // 1280 × 720.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
                size.width, size.height, false);
        try {
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
            decoded = true;
            // The decoded text is passed on unchanged. finish then leads to onPause, which
            // releases the camera.
            startActivity(new Intent(this, LockingActivity_.class).putExtra("url", text));
            finish();
        } catch (ReaderException e) {
            // 这一帧里没有可识别的二维码，等下一帧
        }
    }
}
