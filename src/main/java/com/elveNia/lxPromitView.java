/*
 * Shows a modal two-button prompt inside a semi-transparent backdrop that covers its own bounds
 * and consumes touches. init builds the whole view tree in code, setLayoutParams sizes every part
 * from the pixel width and height it is given, and show fills in the texts, optionally starts a
 * timeout and makes the overlay visible. The button choice or the timeout is delivered to the
 * PromptListener passed to show, while dismiss hides the overlay and cancels the timeout.
 */
package com.elveNia;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.CommonUtil;
import app.util.LayoutUtil;

public class lxPromitView extends LinearLayout implements View.OnClickListener
{
    /**
     * Result passed to onResult: TimOut when the delay given to show elapses, No for the left
     * button and Ok for the right one.
     */
    public enum PromptResult
    {
        TimOut, No, Ok
    }

    public interface PromptListener
    {
        /**
         * Called from show before the overlay becomes visible, with the message TextView, so its
         * text or gravity can still be adjusted; whether that text ends up empty decides if the
         * message row is shown.
         */
        void    onShow( lxPromitView view, TextView tipV);
        void    onResult( lxPromitView view, PromptResult result);
    }

    private PromptListener listener = null;
    private int accentColor = 0xFFFFFFFF;
    private int textColor   = 0xFF303030;
    private int dividerColor= 0x80999999;
    private Handler handler = new Handler();
    private Context context = null;
    private LinearLayout contentLayout = null;
    private TextView titleView = null;
    private TextView messageView = null;
    private FrameLayout buttonBar = null;
    private TextView negativeButton = null;
    private TextView positiveButton = null;
    private FrameLayout topDivider = null;
    private FrameLayout middleDivider = null;
    private boolean showing = false;
    /**
     * Runs on the handler after the delay given to show: it reports TimOut first, then hides the
     * prompt.
     */
    private final Runnable dismissTask = new Runnable() {
        @Override
        public void run()
        {
            if (lxPromitView.this.listener != null)
            {
                lxPromitView.this.listener.onResult(lxPromitView.this,PromptResult.TimOut);
            }
            lxPromitView.this.dismiss();
        }
    };

    /**
     * Builds a content column of title, message and a frame holding both buttons and two dividers;
     * the dividers are added after the buttons so they draw on top of them. No sizes are set here;
     * they come from setLayoutParams.
     */
    private void init( Context ctx)
    {
        context = ctx;
        contentLayout = createLinear(0,true,this);
        titleView = createText(null,textColor,0,contentLayout);
        messageView = createText(null,textColor,0,contentLayout);
        buttonBar = createFrame(0,contentLayout);
        negativeButton = createText(null,textColor,0,buttonBar);
        negativeButton.setOnClickListener(this);
        positiveButton = createText(null,textColor,0,buttonBar);
        positiveButton.setOnClickListener(this);
        topDivider = createFrame(dividerColor,buttonBar);
        middleDivider = createFrame(dividerColor,buttonBar);
        messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
        setLeftButtonStyle(textColor,0xFF999999);
        setRightButtonStyle(0xFFDD5555,0xFF999999);

        // A clickable backdrop consumes touches, so views behind the prompt do not receive them
        // while it is shown; the prompt starts hidden.
        setClickable(true);
        setBackgroundColor(0x80000000);
        setVisibility(GONE);
        setGravity(Gravity.CENTER);
    }

    private FrameLayout createFrame( int bg, ViewGroup parent)
    {
        FrameLayout view = new FrameLayout(context);
        view.setBackgroundColor(bg);
        parent.addView(view);
        return view;
    }

    private LinearLayout createLinear( int bg, boolean vert, ViewGroup parent)
    {
        LinearLayout view = new LinearLayout(context);
        view.setBackgroundColor(bg);
        view.setOrientation(vert ? LinearLayout.VERTICAL: LinearLayout.HORIZONTAL);
        parent.addView(view);
        return view;
    }

    /**
     * hugging picks the alignment by its sign: negative aligns to the start, positive to the end,
     * and zero centers; every caller here passes 0.
     */
    private TextView createText( String text, int fgColor, int hugging, ViewGroup parent)
    {
        int alignment = Gravity.CENTER;
        if (hugging < 0) alignment = Gravity.START | Gravity.CENTER_VERTICAL;
        else if (hugging > 0) alignment = Gravity.END | Gravity.CENTER_VERTICAL;
        TextView view = new TextView(context);
        view.setBackgroundColor(0);
        view.setPadding(0,0,0,0);
        view.setAllCaps(false);
        view.setSingleLine(false);
        view.setText(text);
        view.setTextColor(fgColor);
        view.setGravity(alignment);
        view.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        parent.addView(view);
        return view;
    }

    /**
     * Derives all sizes from the overlay's pixel size and returns early for non-positive values
     * such as MATCH_PARENT or WRAP_CONTENT. Example: 1080 x 1920 gives a 756 px wide dialog, rows
     * of min(144, 120) = 120 px, 30 px padding, a message between 240 and 600 px tall, 39.6 px
     * title text, and 48 px message and button text.
     */
    private void layoutSizes( float w, float h)
    {
        if (w <= 0 || h <= 0) return;

        float viewWidth = Math.min(w,h) * 0.7f;
        float rowHeight = Math.min(0.075f * Math.max(w,h),120);
        float dialogHeight = rowHeight * 2;
        int radius = (int)(rowHeight / 4);

        messageView.setMinHeight((int)(dialogHeight));
        messageView.setMaxHeight((int)Math.min(rowHeight * 5,h * 0.8f));
        LayoutUtil.setFrameSize(viewWidth,LayoutParams.WRAP_CONTENT, contentLayout);
        LayoutUtil.setFrameSize(viewWidth,rowHeight, titleView);
        LayoutUtil.setFrameSize(viewWidth,LayoutParams.WRAP_CONTENT, messageView);
        LayoutUtil.setFrameSize(viewWidth,rowHeight, buttonBar);

        // The buttons split the bar into two equal halves.
        LayoutUtil.setFrame(0,0,viewWidth / 2,rowHeight, negativeButton);
        LayoutUtil.setFrame(viewWidth / 2,0,viewWidth / 2,rowHeight, positiveButton);

        // The top divider is a 1px line across the top of the button bar. The middle divider is a
        // 1px vertical line between the buttons.
        LayoutUtil.setFrame(0,0,viewWidth,1, topDivider);
        LayoutUtil.setFrame(viewWidth / 2,0,1,rowHeight, middleDivider);

        titleView.setPadding(radius,0,radius,0);
        messageView.setPadding(radius,0,radius,radius);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,0.33f * rowHeight);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX,0.4f * rowHeight);
        negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,0.4f * rowHeight);
        positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,0.4f * rowHeight);

        CommonUtil.setViewBackground(accentColor,2,0x80FFFFFF,rowHeight / 4, contentLayout);
    }

    /**
     * Only acts while showing, so a second call does nothing; it also removes any pending timeout.
     */
    public void dismiss()
    {
        do{
            if (!showing) break;
            handler.removeCallbacks(dismissTask);
            showing = false;
            setVisibility(View.GONE);

        }while (false);
    }

    public void setLeftButtonStyle( int nmlColor, int pssColor)
    {
        CommonUtil.setTextColorState(context,negativeButton,nmlColor, pssColor);
    }

    public void setRightButtonStyle( int nmlColor, int pssColor)
    {
        CommonUtil.setTextColorState(context,positiveButton,nmlColor, pssColor);
    }

    /**
     * Each call replaces the listener and cancels any earlier timeout, then schedules a new one
     * only for a positive delayMS. Message gravity is reset to center before onShow, so a
     * setTextGy call made before show is overridden, while one made from onShow or after show
     * takes effect.
     */
    public void show( int titleColor,String title, String content, String leftBtn, String rightBtn, long delayMS, PromptListener listener)
    {
        this.listener = listener;
        titleView.setText(title);
        titleView.setTextColor(titleColor);
        messageView.setText(content);

        negativeButton.setText(leftBtn);
        positiveButton.setText(rightBtn);

        handler.removeCallbacks(dismissTask);
        messageView.setGravity(Gravity.CENTER);
        if (listener != null) listener.onShow(this,messageView);
        if (delayMS > 0) handler.postDelayed(dismissTask,delayMS);

        showing = true;
        lxPromitView.this.bringToFront();
        // The message row is hidden when its text is empty after onShow has had its chance to
        // change it.
        messageView.setVisibility(TextUtils.isEmpty(messageView.getText()) ? View.GONE: View.VISIBLE);
        setVisibility(View.VISIBLE);
    }

    public void showWithDefaultColor(String title, String content, String leftBtn, String rightBtn, long delayMS, PromptListener listener)
    {
        show(textColor,title,content,leftBtn,rightBtn,delayMS,listener);
    }

    public lxPromitView(Context ctx, AttributeSet attrs)
    {
        super(ctx,attrs);
        init(ctx);
    }

    public TextView getTipV()
    {
        return messageView;
    }

    /**
     * With no listener neither button does anything. The left button hides the prompt and then
     * reports No; the right button reports Ok and leaves the prompt visible, with any timeout
     * still pending, until dismiss is called.
     */
    public void onClick( View view)
    {
        do{
            PromptResult result = PromptResult.No;
            if (view == negativeButton)
            {
                if (listener == null) break;
                dismiss();
                result = PromptResult.No;
            }
            else
            {
                if (view != positiveButton) break;
                if (listener == null) break;
                result = PromptResult.Ok;
            }
            listener.onResult(this,result);
        }while (false);
    }

    private float viewWidth = 0,viewHeight = 0;

    /**
     * Every layout-params change re-runs layoutSizes, so the prompt is sized only when it is given
     * an explicit pixel width and height.
     */
    public void setLayoutParams( ViewGroup.LayoutParams params)
    {
        super.setLayoutParams(params);
        float w = viewWidth = params.width, h = viewHeight = params.height;
        layoutSizes(w,h);
    }

    /**
     * Uses the same sign rule as createText: negative aligns the message to the start, positive to
     * the end, and zero centers it.
     */
    public void setTextGy( int gravity)
    {
        int alignment = Gravity.CENTER;
        if (gravity < 0) alignment = Gravity.START | Gravity.CENTER_VERTICAL;
        else if (gravity > 0) alignment = Gravity.END | Gravity.CENTER_VERTICAL;
        messageView.setGravity(alignment);
    }

}
