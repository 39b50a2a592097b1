/*
 * Draws one straight line between two points, red and 6 pixels wide by default, or nothing while
 * hidden. setLine copies the endpoints and shows the line, while hide blanks it, and both request
 * a redraw. onDraw reads the shared points and flag.
 */
package com.pelnoRix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class lxDrawView extends View {
    private Context context = null;

    private final Paint paint = new Paint();
    private boolean hidden = false;
    /**
     * The endpoints are copies, so later changes to the caller's points do not move the line until
     * setLine is called again.
     */
    private final LxImgButton.Point2 start = new LxImgButton.Point2(), end = new LxImgButton.Point2();

    public lxDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    // 【内部私有功能】------------------------------------------------------------------------------
    private void init(Context context) {
        this.context = context;
        this.configurePaint(Color.RED, 6, Paint.Style.STROKE);
    }

    public synchronized void hide() {
        this.hidden = true;
        this.invalidate();
    }

    // 【对外重要功能】-------------------------------------------------------------------------------
    public synchronized void setLine(LxImgButton.Point2 start, LxImgButton.Point2 end) {
        // A null endpoint leaves the current line and the hidden state unchanged.
        if ((start == null) || (end == null))
            return;

        this.start.copyFrom(start);
        this.end.copyFrom(end);
        this.hidden = false;
        this.invalidate();
    }

    /**
     * Changes show at the next redraw, because this method does not call invalidate.
     */
    public synchronized void configurePaint(int color, float width, Paint.Style style) {
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStyle(style);
    }

    // Override方法 ----------------------------------------------------------------------------
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (hidden)
            return;
        canvas.drawLine(start.x, start.y, end.x, end.y, paint);
    }
}
