/*
 * Shows a code as both text and a scaled QR image in a full-screen translucent overlay that is
 * added directly to the window manager. show detaches any current overlay, fills in the code,
 * attaches the overlay and only then stores the listener. hide and the close path clear the
 * listener and detach. The close button and the back key share one click handler. Copy either lets
 * the listener handle it, or copies the shown text itself and leaves the overlay up.
 */
package com.dralazo.passclip.local.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.Utilties.ClipboardHelper;

/**
 * Overlay showing a collaboration code as text and QR code
 */
public class CollaborationCodeView extends FrameLayout {
    /**
     * Callbacks for the overlay's two actions. onCopy returns true when it has handled the copy
     * itself, or false to let the view copy the shown text to the clipboard.
     */
    public interface CodeListener {
        void onClose();
        boolean onCopy();
    }
    private CodeListener listener;
    /**
     * Side length in pixels for the QR bitmap, set once in initView from the display size.
     */
    private int codeSize = 0;
    private final View.OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            CodeListener l = listener;
            boolean copy = false;
            int id = v.getId();

            // Any view other than the copy button counts as close, including the close button
            // passed in from dispatchKeyEvent.
            if (id != R.id.buttonCopy) {
                if (l != null) {
                    l.onClose();
                }
            }
            else {
                if (l != null) {
                    copy = l.onCopy();
                }
                // With no listener, or a listener that returns false, the text view's content is
                // copied here; a true from onCopy skips this.
                if (!copy) {
                    TextView textCode = (TextView) findViewById(R.id.textCode);
                    String code = textCode.getText().toString();

                    ClipboardHelper.getInstance().copyText(code);
                    copy = true;
                }
            }
            // The view stays shown after a copy
            if (!copy) {
                // listener is cleared before detaching, so a repeated close does not call onClose
                // again.
                listener = null;
                removeFromWindow();
            }
        }
    };

    public CollaborationCodeView(Context context) {
        this(context, null);
    }

    public CollaborationCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void addToWindow() {
        // Guarded so a second call while attached does not add the same view twice.
        if (this.getParent() == null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.gravity = Gravity.CENTER;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.format = PixelFormat.TRANSLUCENT;
            getWindowManager().addView(this, params);
        }
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.collaboration_code, this);

        ImageButton buttonClose = (ImageButton) findViewById(R.id.buttonClose);
        Button buttonCopy = (Button) findViewById(R.id.buttonCopy);

        buttonClose.setOnClickListener(this.clickListener);
        buttonCopy.setOnClickListener(this.clickListener);

        Point size = new Point();

        getWindowManager().getDefaultDisplay().getSize(size);

        // Uses the shorter screen side so the square image fits in either orientation.
        int minSize = (size.x > size.y) ? size.y : size.x;

        // Integer division comes first: a 1080 by 1920 display gives 1080 / 100 = 10, times 65 =
        // 650 pixels.
        this.codeSize = (minSize / 100) * 65;
    }

    private Bitmap createQrBitmap(String code) {
        // The code is appended as the query value of a fixed URL, so the QR image encodes that
        // whole link while the text view shows only the code.
        String url = "https://appscheme.passclip.com/?mode=collaboration&query=" + code;
        Bitmap bitmap = null;

        try {
            // Low error correction keeps the matrix small, and each matrix cell becomes one pixel
            // before scaling.
            ByteMatrix matrix = Encoder.encode(url, ErrorCorrectionLevel.L).getMatrix();
            int width = matrix.getWidth();
            int height = matrix.getHeight();

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int color = (matrix.get(x, y) == 1) ? Color.BLACK : Color.WHITE;

                    bitmap.setPixel(x, y, color);
                }
            }
            // Scaling without filtering keeps module edges sharp instead of blending them into
            // gray.
            bitmap = Bitmap.createScaledBitmap(bitmap, this.codeSize, this.codeSize, false);
        }
        catch (WriterException e) {
            // On an encoding failure the method returns null, which leaves the image view empty
            // while the text still shows.
            bitmap = null;
        }
        return bitmap;
    }

    private WindowManager getWindowManager() {
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    private void removeFromWindow() {
        if (this.getParent() != null) {
            getWindowManager().removeView(this);
        }
    }

    private void setViewCode(String code) {
        ImageView imageCode = (ImageView) findViewById(R.id.imageCode);
        TextView textCode = (TextView) findViewById(R.id.textCode);
        Bitmap qrBitmap = createQrBitmap(code);

        textCode.setText(code);
        imageCode.setImageBitmap(qrBitmap);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Each back-key event, press or release, runs the close path. Once the listener is cleared
        // and the view detached, a repeat finds nothing to call or remove.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.clickListener.onClick(findViewById(R.id.buttonClose));
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void hide() {
        this.listener = null;
        this.removeFromWindow();
    }

    public void show(String code, CodeListener listener) {
        // Detaching first lets show be called while the overlay is already visible, replacing the
        // code.
        this.removeFromWindow();
        this.setViewCode(code);
        this.addToWindow();
        // The listener is stored last, after the view is attached.
        this.listener = listener;
    }
}
