/*
 * Labelled input row: inflates R.layout.personal_item, shows one title in both the label and the
 * field's hint, and hides the soft keyboard when Enter is pressed in the field. The text accessors
 * return "" or do nothing when the layout has no field with that id.
 */
package com.dralazo.passclip.local.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralazo.passclip.local.R;

public class PPRPersonalItemView extends LinearLayout {
    private TextView titleView = null;
    private EditText editText = null;

    public PPRPersonalItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.personal_item, this);

        titleView = findViewById(R.id.textTitle);

        editText = findViewById(R.id.editValue);
        editText.setHintTextColor(getResources().getColor(R.color.LightGray));
        editText.setNextFocusDownId(R.id.editValue);
        // keyListener is set by a field initializer, which Java runs right after super() returns
        // and before initView, so it is not null here.
        editText.setOnKeyListener(keyListener);
    }

    private final OnKeyListener keyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Enter's down event is consumed, so it does not reach the field and only closes the
            // keyboard; its up event and all other keys pass through.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // The window token ties the hide request to the field's window.
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                return true;
            }
            return false;
        }
    };

    /**
     * テキストエリアに現在値を取得
     * @see {@link EditText#getText()}
     */
    public String getText() {
        return editText != null ? editText.getText().toString() : "";
    }

    /**
     * 値の表示
     * @see {@link EditText#setText(CharSequence)}
     * @param text 値
     */
    public void setText(final String text) {
        if (editText != null) {
            editText.setText(text);
        }
    }

    /**
     * タイトル表示エリアとテキストエリアヒントにタイトルを設定
     * @param titleRes リソースID
     */
    public void setTitle(int titleRes) {
        if (titleView != null) {
            titleView.setText(titleRes);
        }
        if (editText != null) {
            // The same resource fills the hint, so an empty field still shows its title.
            editText.setHint(titleRes);
        }
    }

    /**
     * タイトル表示エリアとテキストエリアヒントにタイトルを設定
     * @param title タイトル
     */
    public void setTitle(final String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
        if (editText != null) {
            // The same string fills the hint, so an empty field still shows its title.
            editText.setHint(title);
        }
    }
}
