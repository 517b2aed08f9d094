/*
 * Scans QR codes from the camera preview and turns a scanned code into saved app records or a
 * collaboration screen. Opening the camera waits for the camera permission and for the preview
 * surface. The surface callback opens, sizes, starts and releases the camera, and each preview
 * frame goes to the frame callback for decoding. The first frame that decodes to non-empty text
 * stops the preview and hands the parsed URI to handleUri on a new thread. handleUri resolves the
 * URI through resolveCode and posts its dialog back to the UI thread. The camera field is shared
 * by all these callbacks and is null whenever no camera is open.
 */
package com.dralazo.passclip.local.Activity.QRReader;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import app.AppConfig;
import app.collaboration.CollaborationActivity;
import app.sync.ImageCache;
import app.sync.PassLogicClient;
import app.store.AppRecord;
import app.store.SettingStore;

import com.dralazo.passclip.local.Activity.Main.SchemeActivity;
import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.Utilties.ClipSettings;
import com.dralazo.passclip.local.Utilties.Totp;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.PPRTitleBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CameraActivity extends Activity implements View.OnClickListener, PPRTitleBar.TitleBarListener {
    private SurfaceView surfaceView;
    /**
     * Null until surfaceCreated opens a camera, and set back to null in surfaceDestroyed; the
     * surface handlers and the tap handler check it for null before use.
     */
    private Camera camera;

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        // Picks the preview size whose portrait aspect ratio is closest to the surface view's,
        // taking an exact pixel match at once, then applies it with a 90-degree display rotation;
        // it must run while the camera is open and before startPreview.
        private void configurePreviewSize() {
            Camera.Parameters params = camera.getParameters();       // プレビューフレームサイズを決定
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();    // 取得(サポートされているサイズ一覧)
            List<Camera.Size> sortedSizes = new ArrayList<>(sizes);

            // Largest area first, so among sizes with equal aspect error the larger one is kept,
            // because a later size replaces the choice only on a strictly smaller error.
            Collections.sort(sortedSizes, new Comparator<Camera.Size>() {        // サイズの降順にソート
                @Override
                public int compare(Camera.Size lhs, Camera.Size rhs) {
                    int a = lhs.width * lhs.height;
                    int b = rhs.width * rhs.height;
                    return Integer.compare(b,a);
                }
            });
            Point selectedSize = null;

            int surfaceViewWidth = surfaceView.getWidth();
            int surfaceViewHeight = surfaceView.getHeight();

            float aspectRatio = (float)surfaceViewWidth / (float)surfaceViewHeight;

            float prevErrRatio = Float.POSITIVE_INFINITY;

            for(Camera.Size size : sortedSizes) {
                int width = size.width;
                int height = size.height;
                boolean isPortrait = (width < height);

                // The preview is shown rotated by 90 degrees, so each size is turned to portrait
                // (short side as width) before comparing; e.g. 1920x1080 becomes 1080x1920 and
                // matches a 1080x1920 view exactly.
                int w = isPortrait ? width : height;
                int h = isPortrait ? height : width;

                if (w == surfaceViewWidth && h == surfaceViewHeight) {
                    selectedSize = new Point(width, height);
                    break;
                }

                // Example: for a 1080x1920 view (ratio 0.5625), a 1280x960 size gives 960/1280 =
                // 0.75, error 0.1875, while a 1280x720 size gives 0.5625, error 0, and wins.
                float currAspectRatio = (float)w / (float)h;

                float currErrAbsoluteRatio = Math.abs(currAspectRatio - aspectRatio);

                if (currErrAbsoluteRatio < prevErrRatio) {
                    selectedSize = new Point(width, height);
                    prevErrRatio = currErrAbsoluteRatio;
                }
            }

            // Reached when the size list is empty or when the view height is 0, which makes the
            // view ratio infinite or NaN so that no error beats the starting infinity.
            if (selectedSize == null) {
                // スクリーンとの比が一番近いものが見つからなければ、
                // 既定のサイズを選択
                Camera.Size defaultSize = params.getPreviewSize();
                selectedSize = new Point(defaultSize.width, defaultSize.height);
            }

            // 選択サイズを設定
            params.setPreviewSize(selectedSize.x, selectedSize.y);
            // setPreviewSize only changes the Parameters object returned by getParameters; the
            // size reaches the camera through setParameters.
            camera.setParameters(params);
            // Rotates only the shown preview for portrait; the frames given to the preview
            // callback keep the sensor orientation.
            camera.setDisplayOrientation(90);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                // Camera.open() opens the first back-facing camera and returns null when there is
                // none; an exception here, such as a denied permission, shows a message whose OK
                // finishes the activity.
                camera = Camera.open(); // カメラを取得
            } catch(Exception e) {
                showMessage(getString(R.string.LS_RCM_NoPermission), finishListener);
            }
            if(camera != null) {
                try {
                    // Binds the preview to the view's surface; on failure the error is only
                    // printed, and surfaceChanged still starts a preview.
                    camera.setPreviewDisplay(holder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Runs after surfaceCreated and again on every size or format change, each time
            // reapplying the size and restarting the preview; the size must be set before
            // startPreview, and autofocus needs a running preview.
            if(camera != null) {
                // プレビューフレームサイズ、フォーカスを設定
                configurePreviewSize();
                camera.setPreviewCallback(previewCallback);
                // プレビュー開始
                camera.startPreview();
                //オートフォーカス開始
                camera.autoFocus(null);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Callbacks and focus are stopped before release, and the field is nulled so later
            // taps and surface changes skip the released camera.
            if(camera != null) {
                // プレビュー停止
                camera.stopPreview();
                camera.setPreviewCallback(null);
                // オートフォーカス停止
                camera.cancelAutoFocus();
                // カメラを破棄
                camera.release();
                camera = null;
            }
        }
    };

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] bytes, Camera camera) {
            // 読み取り用サイズ
            int width = camera.getParameters().getPreviewSize().width;
            int height = camera.getParameters().getPreviewSize().height;
            // 読み取り画像作成
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(bytes, width, height,
                    0, 0, width, height, false);
            // 読み取りデータ作成
            BinaryBitmap bmp = new BinaryBitmap(new HybridBinarizer(src));
            MultiFormatReader reader = new MultiFormatReader();
            Result rslt = null;
            // Limits decoding to QR codes; the reader and hints are rebuilt for every frame.
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class); // 読み取り設定
            Vector<BarcodeFormat> formats = new Vector<>();
            formats.add(BarcodeFormat.QR_CODE);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
            try {
                // MultiFormatReader reports a frame with no QR code by NotFoundException, which
                // leaves rslt null so this frame is dropped and the next one is tried.
                rslt = reader.decode(bmp, hints);
            } catch(NotFoundException ignored) {
            }
            // QRコード読み取りに失敗した場合は、次回を待つ
            String code = (rslt != null ? rslt.getText() : null);
            if(code == null || code.isEmpty()) return;
            /**
             * ------以下QRコード読み取り成功時に実行------
             */
            // プレビュー停止
            CameraActivity.this.camera.stopPreview();
            CameraActivity.this.camera.setPreviewCallback(null);
            // オートフォーカス停止
            CameraActivity.this.camera.cancelAutoFocus();
            // コードの解析
            Uri uri = Uri.parse(code);
            // A null from normalizeUri sends the code to the error branch below.
            if(uri != null) uri = SchemeActivity.normalizeUri(uri);
            if(uri != null) {
                final Uri scanned = uri;
                // The code may be resolved on the server, so handleUri runs on a background thread
                // and posts its screen and dialog back to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handleUri(scanned);
                    }
                }).start();
            } else {
                // The message depends on the app mode: Master reports an incorrect code and Local
                // a PassLogic-specific string; OK on the dialog finishes the activity.
                String errMessage = null;
                if(AppConfig.AppMode.current == AppConfig.AppMode.Mode.Master) {
                    errMessage = getString(R.string.LS_RCM_IncorrectCode);
                }
                if(AppConfig.AppMode.current == AppConfig.AppMode.Mode.Local) {
                    errMessage = getString(R.string.LS_CSE_PassLogic_s);
                }
                showMessage(errMessage, CameraActivity.this.finishListener);
            }
        }
    };

    /**
     * Turns a code's query into saved app records and returns the message to show, which is never
     * null. In Master mode the query is posted to the server and, on success, the service list is
     * loaded; in Local mode it is parsed on the device into one record. A null message after each
     * step means success, so any failure skips the later steps and its text is returned.
     */
    private String resolveCode(@NonNull String query) {
        PassLogicClient client = new PassLogicClient(this);
        // APIで解決する場合
        String message = null;
        ArrayList<AppRecord> records = null;
        if(AppConfig.AppMode.current == AppConfig.AppMode.Mode.Master) {
            message = client.postData("passlogic", query);
            if(message == null) records = client.loadServices();
        }
        // APIで解決しない場合
        if(AppConfig.AppMode.current == AppConfig.AppMode.Mode.Local) {
            AppRecord record = client.parseServiceData(query);
            if(record != null) {
                records = new ArrayList<>(); records.add(record);
            } else {
                message = getString(R.string.LS_CSE_PassLogic_s);
            }
        }
        if(message == null && records != null) {
            // Runs only when the previous step succeeded; a non-null return stops the saving below
            // and is shown as the message.
            message = client.fetchFirstUrl(records);
        }
        boolean hasRecord = false;
        if(message == null && records != null) {
            // Records are saved in order, and saving stops at the first failure; records saved
            // before it stay saved and still set RESULT_OK. Example: with three records where the
            // second fails, the first is saved, the third is skipped and the second's error is
            // returned.
            for (AppRecord record : records) {
                ClipSettings clipSettings = new ClipSettings(record);
                // Only records whose settings carry a non-empty name get a generated TOTP password
                // before saving.
                if (clipSettings.name != null && !clipSettings.name.isEmpty()) {
                    record.password = Totp.generate(clipSettings);
                }
                message = AppRecord.saveApp(this, record);
                if (message == null) {
                    // The image is cached only after its record is saved; cacheImage skips an
                    // empty URL.
                    cacheImage(record.image);
                    hasRecord = true;
                } else {
                    break;
                }
            }
        }
        // With no error the fixed success string is shown; this also covers a null or empty record
        // list, which saves nothing and leaves the result unset.
        if(message == null) message = getString(R.string.LS_LST_CreatePassLogicSlot);
        // Tells the caller that at least one record was saved, even if a later one failed.
        if(hasRecord) setResult(RESULT_OK);
        return message;
    }

    /**
     * Runs on a background thread and routes by URI host according to the app mode; the
     * collaboration route shows no dialog, and its result comes back through onActivityResult.
     */
    private void handleUri(@NonNull Uri uri) {
        // Stays null only on the collaboration route, so no dialog is posted and the activity
        // stays open for that screen's result.
        String message = null;
        if(AppConfig.AppMode.current == AppConfig.AppMode.Mode.Master) {
            // getHost() is null for a URI without an authority part (passclip:/?q); such a code
            // is incorrect.
            if("passlogic".equals(uri.getHost())) {
                message = resolveCode(uri.getQuery());
            } else if("collaboration".equals(uri.getHost())) {
                // The query is passed as "code" with "without_auth" true; request 1001 is matched
                // in onActivityResult.
                final Intent intent = new Intent(this,CollaborationActivity.class);
                intent.putExtra("code", uri.getQuery());
                intent.putExtra("without_auth",true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivityForResult(intent, 1001);
                    }
                });
            } else {
                message = getString(R.string.LS_RCM_IncorrectCode);
            }
        }
        // Local mode accepts only the passlogic host; any other host gets the PassLogic-specific
        // error.
        if(AppConfig.AppMode.current == AppConfig.AppMode.Mode.Local) {
            if("passlogic".equals(uri.getHost())) {
                message = resolveCode(uri.getQuery());
            } else {
                message = getString(R.string.LS_CSE_PassLogic_s);
            }
        }
        final String shown = message;
        // The dialog is posted to the UI thread because this method runs on a background thread;
        // OK on it finishes the activity.
        if(message != null) runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessage(shown, finishListener);
            }
        });
    }

    private void showMessage(String message, DialogInterface.OnClickListener handler) {
        ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.showOk(message, handler);
    }

    private void cacheImage(@NonNull String url) {
        if(url.isEmpty()) return;
        ImageCache imageCache = new ImageCache(this);
        imageCache.fetch(url, true);
    }

    @Override
    public void onRightClick() {
    }

    /**
     * Called from onCreate when permission is already granted, or after the permission request;
     * the callback is added before the view becomes visible, so surfaceCreated is not missed once
     * the surface exists.
     */
    public void startCamera() {
        surfaceView.getHolder().addCallback(surfaceCallback);
        surfaceView.setVisibility(View.VISIBLE);
    }

    private final DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface di, int id) {
            finish();
        }
    };

    @Override
    public void onLeftClick() {
        finish();
    }
    @Override
    protected void onActivityResult(int req, int res, Intent data){
        super.onActivityResult(req, res, data);
        // Only a successful collaboration result is passed on as this activity's result, and the
        // activity stays open.
        if(req != 1001 || res != RESULT_OK) return;
        setResult(RESULT_OK);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.surfaceReader:
                // Tapping the preview runs autofocus again; it is skipped while no camera is open.
                if (camera != null) camera.autoFocus(null);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.init(getApplicationContext());
        setContentView(R.layout.activity_camera);

        // 設定ストアを初期化
        new SettingStore(this);

        PPRTitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setOnTitleBarListener(this);
        titleBar.setTitle(getString(R.string.LS_RCM_Title));
        titleBar.setButtonLeft(R.drawable.navigation_back);

        surfaceView = findViewById(R.id.surfaceReader); // カメラプレビュー表示用
        surfaceView.setOnClickListener(this);

        // Request code 1 is matched in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    1);
        }
        else{
            startCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // startCamera runs for request 1 whatever grantResults holds; if the camera cannot then be
        // opened, surfaceCreated shows the no-permission message.
        switch (requestCode) {
            case 1: {
                startCamera();
            }
        }
    }
}
