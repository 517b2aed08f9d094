/*
 * ListView that lets a row be dragged to a new place while editing is on. A touch on a row reaches
 * onTouch when this view is set as that row's touch listener; onTouch draws the row into a bitmap
 * and shows it in a floating window added through WindowManager. ACTION_MOVE events in
 * onTouchEvent move that image and scroll the list near its top and bottom edges, and ACTION_UP
 * drops it. EditDragListener is called at start, on each move and at the end, and the positions it
 * returns are stored in dragPosition, which links the steps of one drag. Item clicks pass through
 * this view, so they can be held back while editing.
 */
package com.dralazo.passclip.local.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

public class PPREditableListView extends ListView implements AdapterView.OnItemClickListener, View.OnTouchListener {

    /**
     * {@link ListView} 編集中のドラッグ＆ドロップ動作を通知するリスナ
     */
    public interface EditDragListener {
        /**
         * ドラッグ＆ドロップ開始通知
         * @param from 移動元のポジション
         * @return 新しいポジション
         */
        int onDragStart(int from);

        /**
         * ドラッグ＆ドロップ更新通知
         * @param from 移動元のポジション
         * @param to 移動先のポジション
         * @return 新しいポジション
         */
        int onDragMove(int from, int to);

        /**
         * ドラッグ＆ドロップ完了通知
         * @param from 移動元のポジション
         * @param to 移動先のポジション
         * @return 指定されたポジションへの値の変更を行ったか
         */
        boolean onDragEnd(int from, int to);
    }

    /**
     * ドラッグ時のイメージのビットマップ変換時に使用するビットマップ設定
     */
    private static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    /**
     * Holds the caller's listener, because setOnItemClickListener is overridden; the listener
     * ListView actually calls is this object, set in the constructor.
     */
    private OnItemClickListener itemClickListener = null;
    private EditDragListener editDragListener = null;
    /**
     * editing turns on drag handling; dragging is true from startDrag until endDrag.
     */
    private boolean editing = false;
    private boolean dragging = false;
    /**
     * Default background of the drag image is white at alpha 0x80, about half transparent;
     * setBackgroundColor replaces it.
     */
    private int dragBackgroundColor = Color.argb(0x80, 0xFF, 0xFF, 0xFF);
    private Bitmap dragBitmap = null;
    private ImageView dragImageView = null;
    private WindowManager.LayoutParams dragLayoutParams = null;
    /**
     * Adapter position of the dragged row, rewritten with whatever the listener returns;
     * INVALID_POSITION (-1) when no row is set.
     */
    private int dragPosition = AdapterView.INVALID_POSITION;

    public PPREditableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calls the super version because this class's override only stores the listener, so this
        // object becomes the real click listener and onItemClick can filter clicks.
        super.setOnItemClickListener(this);
    }

    /**
     * 表示領域外へドラッグされた場合のスクロール処理
     * @param event {@link MotionEvent}
     */
    private boolean handleDrag(MotionEvent event) {
        // Stays false unless a drag image exists, which tells onTouchEvent whether to consume the
        // move.
        boolean result = false;
        if (dragging && (dragImageView != null)) {
            int x = (int)event.getX();
            int y = (int)event.getY();

            int height = getHeight();
            int halfHeight = height / 2;
            int ninthHeight = height / 9;
            int quarterHeight = height / 4;
            // Auto-scroll starts only after the gesture is at least 500 ms old (event time minus
            // down time), so a quick early move does not scroll.
            if ((event.getEventTime() - event.getDownTime()) >= 500) {
                int speed = 0;
                // Example with height 900: ninth 100, quarter 225; y=50 gives -25, y=150 gives -8,
                // y from 225 to 675 gives 0, y=700 gives 8, y=850 gives 25.
                if (y < quarterHeight) {
                    speed = ((y < ninthHeight) ? -25 : -8);

                } else if (y > (height - quarterHeight)) {
                    speed = ((y > (height - ninthHeight)) ? 25 : 8);
                }
                if (speed != 0) {
                    // Uses the row under the vertical middle as the anchor; if that point hits a
                    // divider or gap, it tries again 64 px plus the divider height lower.
                    int position = pointToPosition(0, halfHeight);
                    if (position == AdapterView.INVALID_POSITION) {
                        position = pointToPosition(0, halfHeight + getDividerHeight() + 64);
                    }

                    View view = getViewAtPosition(position);
                    if (view != null) {
                        // Moving the anchor's top by -speed scrolls the list: speed -25 puts the
                        // row 25 px lower, which brings earlier rows into view.
                        setSelectionFromTop(position, view.getTop() - speed);
                    }
                }
            }
            if (dragImageView.getHeight() < 0) {
                dragImageView.setVisibility(View.INVISIBLE);
            } else {
                dragImageView.setVisibility(View.VISIBLE);
            }

            // Raw coordinates are screen-based, like the floating window's; only y is used by
            // updateDragPosition.
            updateDragPosition((int)event.getRawX(), (int)event.getRawY());
            getWindowManager().updateViewLayout(dragImageView, dragLayoutParams);

            if (editDragListener != null) {
                // The target uses view-local x/y, and pointToPosition can give INVALID_POSITION
                // over empty space; the listener receives that value unchanged.
                dragPosition = editDragListener.onDragMove(dragPosition, pointToPosition(x, y));
            }
            result = true;
        }
        return result;
    }

    private int getPositionFromEvent(MotionEvent event) {
        return pointToPosition((int)event.getX(), (int)event.getY());
    }

    /**
     * ドラッグ&ドロップ完了
     * @param event {@link MotionEvent}
     * @param drop trueの場合ドラッグ位置を見て、ドロップを実行する
     * @return true ドラッグ中のイメージを削除した
     */
    private boolean endDrag(MotionEvent event, boolean drop) {
        boolean result = false;
        if (dragging) {
            // The drop is reported only when drop is true (ACTION_UP); cancel and outside events
            // end the drag without telling the listener.
            if ((drop) && (editDragListener != null)) {
                editDragListener.onDragEnd(dragPosition, getPositionFromEvent(event));
            }
            // dragging is cleared even when there is no image, so a second end call, such as UP
            // reaching both onTouch and onTouchEvent, does nothing.
            dragging = false;
            if (dragImageView != null) {
                getWindowManager().removeView(dragImageView);
                dragImageView = null;
                dragBitmap = null;
                // True only when an image was removed; onTouchEvent consumes the event only in
                // that case.
                result = true;
            }
        }
        return result;
    }

    /**
     * 指定位置のViewを取得
     * @param position ポジション
     * @return {@link View} 位置にviewが無ければnull
     */
    private View getViewAtPosition(final int position) {
        // Turns an adapter position into a child index; children exist only for visible rows, so a
        // position off screen gives null.
        return getChildAt(position - getFirstVisiblePosition());
    }

    /**
     * {@link WindowManager.LayoutParams} を生成
     */
    private void createDragLayoutParams() {
        // Built once and reused by every later drag. The window cannot take focus or touches, so
        // touches still reach the list; it keeps the screen on and may be placed past screen
        // limits. x stays at the list's left from creation, and only y is updated later.
        dragLayoutParams = new WindowManager.LayoutParams();
        dragLayoutParams.gravity = Gravity.TOP | Gravity.START;
        dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        dragLayoutParams.format = PixelFormat.TRANSLUCENT;
        dragLayoutParams.windowAnimations = 0;
        dragLayoutParams.x = getLeft();
        dragLayoutParams.y = getTop();
    }

    /**
     * Expects dragPosition to name a visible row, as set by onTouch from the touched view.
     */
    private boolean startDrag(final MotionEvent event) {
        dragging = true;

        // ドラッグするViewを取得
        View dragView = getViewAtPosition(dragPosition);

        // ドラッグ中のビューを保存するビットマップを生成
        Canvas canvas = new Canvas();
        WindowManager windowManager = getWindowManager();
        // The bitmap matches the row's size; ARGB_8888 keeps translucent pixels.
        dragBitmap = Bitmap.createBitmap(dragView.getWidth(), dragView.getHeight(), bitmapConfig);
        canvas.setBitmap(dragBitmap);
        dragView.draw(canvas);

        // ドラッグ中のViewを削除
        if (dragImageView != null) {
            // Takes down an image left from an earlier drag before the reference is replaced, so
            // no floating view is left orphaned.
            windowManager.removeView(dragImageView);
        }

        if (dragLayoutParams == null) {
            createDragLayoutParams();
        }

        // ドラッグ中のイメージを生成
        dragImageView = new ImageView(getContext());
        dragImageView.setBackgroundColor(dragBackgroundColor);
        dragImageView.setImageBitmap(dragBitmap);

        // ドラッグ中のイメージの位置を更新
        updateDragPosition((int)event.getRawX(), (int)event.getRawY());

        // ドラッグ中のイメージを表示
        windowManager.addView(dragImageView, dragLayoutParams);

        // 編集ドラッグリスナー
        if (editDragListener != null) {
            // The listener may remap the start position; the value it returns is what onDragMove
            // and onDragEnd receive as from.
            dragPosition = editDragListener.onDragStart(dragPosition);
        }

        return true;
    }

    /**
     * ドラッグ中のイメージの位置を更新
     * @param x x
     * @param y y
     */
    private void updateDragPosition(int x, int y) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // 64 dp converted to pixels: at density 2.0 that is 128 px, so a finger at raw y 800 puts
        // the image top at 672.
        int height = (int)(64 * metrics.density);
        dragLayoutParams.y = (y - height);
    }

    private WindowManager getWindowManager() {
        return (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks are dropped while editing, so a tap that starts a drag does not also open the
        // item.
        if ((!editing) && (itemClickListener != null)) {
            itemClickListener.onItemClick(parent, view, position, id);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (editing) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A negative position means the view is not a row of this list, so the event
                    // is left unconsumed and no drag starts.
                    dragPosition = getPositionForView(view);
                    if (dragPosition < 0) {
                        return false;
                    } else {
                        return startDrag(event);
                    }
                case MotionEvent.ACTION_UP :
                    return endDrag(event, true);
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (editing) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 動作なし(onTouchへ委譲)
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves are consumed only during a drag; otherwise ListView scrolls as usual.
                    if (handleDrag(event)) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // ドロップ強制
                    if (endDrag(event, true)) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_CANCEL:
                    // ドロップ強制しない
                    if (endDrag(event, false)) {
                        return true;
                    }
                    break;
            }
        }

        // Events not consumed above, and every event when not editing, go to ListView.
        return super.onTouchEvent(event);
    }

    /**
     * ドラッグ時のイメージ背景を指定
     * setBackgroundColorを上書き
     * @param color 色
     */
    @Override
    public void setBackgroundColor(int color) {
        // Does not call super, so the list's own background stays as it is; only drag images
        // created later by startDrag use this colour.
        dragBackgroundColor = color;
    }

    /**
     * 編集開始を指定
     * @param editing 編集開始 = true
     */
    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    /**
     * 編集ドラッグリスナーを指定
     * @param listener 編集ドラッグリスナー
     */
    public void setOnEditDragListener(EditDragListener listener) {
        editDragListener = listener;
    }

    /**
     * 通常の {@link OnItemClickListener} を設定(編集中はイベント発生しない)
     * @param listener 通常の {@link OnItemClickListener}
     */
    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }
}
