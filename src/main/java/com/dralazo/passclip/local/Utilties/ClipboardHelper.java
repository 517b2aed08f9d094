/*
 * Process-wide singleton that puts text on the system clipboard and, about a minute later, clears
 * the clipboard if it still holds that same text. copyText writes the clip with the change
 * listener detached and re-attached, then after a one-second delay starts a one-shot timer whose
 * finish calls clearClipboardIfUnchanged. The copying flag and copiedText are shared by these
 * steps and the clipboard listener: while copying is true, changes are ignored; after that, any
 * clipboard change cancels the pending clear and forgets copiedText.
 */
package com.dralazo.passclip.local.Utilties;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;

import app.AppConfig;
import app.store.SettingStore;

public class ClipboardHelper {
    /**
     * Created eagerly when the class loads; getInstance always returns this same object.
     */
    private final static ClipboardHelper instance = new ClipboardHelper();

    /**
     * True from the start of copyText until its delayed runnable runs, so the listener ignores
     * clipboard changes caused by this helper's own write.
     */
    private Boolean copying;

    /**
     * Text this helper last wrote; compared with the clipboard before clearing, and null means no
     * clear is pending.
     */
    private String copiedText;
    private CountDownTimer clearTimer;

    private ClipboardHelper() {
        this.copying = false;
    }

    /**
     * 取消定时器
     */
    private void cancelTimer() {
        // Nulling the field after cancelling makes a second call a no-op.
        if (this.clearTimer != null) {
            this.clearTimer.cancel();
            this.clearTimer = null;
        }
    }

    /**
     * Gets clipboard manager.
     *
     * @return the clipboard manager
     */
    private ClipboardManager getClipboardManager() {
        final var context = AppConfig.getContext();
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * 取得实例
     *
     * @return 一个对象
     */
    public static ClipboardHelper getInstance() {
        return instance;
    }

    private String readClipboardText() {
        String text = "";
        var manager = getClipboardManager();
        // Any failure here, such as no primary clip or an item whose text is null, is swallowed
        // and the empty string is returned, so callers never get null.
        try {
            var item = manager.getPrimaryClip().getItemAt(0);
            text = item.getText().toString();
        } catch (Exception ex) {

        }
        return text;
    }

    private final ClipboardManager.OnPrimaryClipChangedListener clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            // A change made outside copyText's window means the user copied something else, so the
            // pending clear is dropped.
            if (!copying) {
                cancelTimer();
                copiedText = null;
            }
        }
    };

    /**
     * 清除剪贴板上的文本。
     */
    private void clearClipboardIfUnchanged() {
        var currentText = readClipboardText();
        // readClipboardText never returns null, so equals is safe; when copiedText is null the
        // test is false and nothing is cleared.
        if (currentText.equals(this.copiedText)) {

            var manager = getClipboardManager();
            if (manager != null) {

                // Replaces the clip with an empty plain-text clip.
                var clipData = ClipData.newPlainText("", "");
                manager.setPrimaryClip(clipData);
            }

        }
        // Reset whether or not the clipboard was cleared, so a later clear needs a new copyText.
        this.copiedText = null;
    }

    /**
     * Start clear timer.
     */
    private void startClearTimer() {
        cancelTimer();

        // Total and interval are both 60000 ms, so the timer only serves as a one-minute delay;
        // onTick does nothing and onFinish does the clearing.
        this.clearTimer = new CountDownTimer(60000, 60000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                clearClipboardIfUnchanged();
            }
        };

        clearTimer.start();
    }

    /**
     * 检验是否允许向剪切板里写东西
     *
     * @return 允许返回true，反之返回false
     */
    public boolean isEnabled() {
        // Read from the current context at each call: the helper outlives the context it was made with.
        return new SettingStore(AppConfig.getContext()).getClipboard().equals("1");
    }

    /**
     * 向剪切板写入指定的值
     *
     * @param content 要写入的文本
     */
    public void copyText(final String content) {
        this.copying = true;
        this.copiedText = content;
        // A null content writes nothing and starts no clear timer.
        if (content == null) {
            return;
        }

        var clipData = ClipData.newPlainText("text_data", content);

        var manager = getClipboardManager();
        if (manager == null) {
            return;
        }

        // Removing before adding keeps one registration of the listener across repeated copies,
        // and keeps this write from reaching it.
        manager.removePrimaryClipChangedListener(clipListener);
        manager.setPrimaryClip(clipData);
        manager.addPrimaryClipChangedListener(clipListener);


        // The no-argument Handler uses the calling thread's Looper, so copyText must run on a
        // thread that has one, such as the main thread; after 1000 ms the clear timer is
        // (re)started and copying is reset.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                startClearTimer();
                copying = false;
            }
        }, 1000);
    }
}
