/*
 * Implements a horizontal slider whose value lies between minValue and maxValue, with a step
 * button on each side. setLayoutParams computes the geometry from explicit pixel sizes, and
 * setValue is the one place that clamps the value and moves the thumb, the fill bar and the hidden
 * title text to match. Values change by button clicks, by dragging the thumb, or by a short tap
 * that steps toward the tapped side; these changes play a sound through SoundManager, and the
 * ValueListener is told when a click or touch gesture finishes, while direct calls to setValue or
 * setRange notify no one.
 */
package com.elveNia;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xxh.syubea.R;

import java.util.Locale;

import app.util.CommonUtil;
import app.util.SoundManager;

public class lxSlider extends FrameLayout implements View.OnClickListener
{
    public interface ValueListener
    {
        void    onValueChanged( lxSlider slider);
    }

    private Context context = null;
    private View root = null;
    private FrameLayout sliderView = null;
    private View bgView = null;
    private View fillView = null;
    private ImageView thumbImage = null;
    private FrameLayout lBtn = null;
    private ImageView limg = null;
    private TextView titleView = null;
    private FrameLayout rBtn = null;
    private ImageView rimg = null;

    public ValueListener listener = null;

    /**
     * Geometry stored by setLayoutParams for setValue: trackWidth is the width between the
     * buttons, trackHeight is the full view height and thumbSize is the thumb diameter; all stay 0
     * until then.
     */
    float viewWidth = 0, viewHeight = 0, trackWidth = 0, trackHeight = 0, thumbSize = 0;

    private void initViews( Context ctx)
    {
        context = ctx;
        root = LayoutInflater.from(ctx).inflate(R.layout.lx_slder,this,true);

        sliderView = root.findViewById(R.id.lxSlderView);
        bgView = root.findViewById(R.id.lxSlderViewBg);
        fillView = root.findViewById(R.id.lxSlderViewQj);
        fillView.setVisibility(VISIBLE);
        thumbImage = root.findViewById(R.id.lxSlderViewThImg);
        lBtn = root.findViewById(R.id.lxSlderViewLBtn);
        limg = root.findViewById(R.id.lxSlderViewLimg);
        titleView = root.findViewById(R.id.lxSlderViewTitle);
        titleView.setVisibility(GONE);
        rBtn = root.findViewById(R.id.lxSlderViewRBtn);
        rimg = root.findViewById(R.id.lxSlderViewRimg);

        lBtn.setOnClickListener(this);
        rBtn.setOnClickListener(this);
    }

    /**
     * Plays MidVl when the whole part of the value equals the whole part of the range midpoint,
     * and AddSubVl otherwise. Example: for 0 to 64 the midpoint is 32, so reaching 32 plays MidVl.
     */
    private void reportValueChange()
    {
        String sound = (int)value == (int)((maxValue - minValue)/2 + minValue) ? "MidVl" : "AddSubVl";
        SoundManager.playSound(sound);
    }

    /**
     * Accepts the bounds in either order and re-applies the current value, so it is clamped into
     * the new range and the thumb is moved.
     */
    public void setRange(float minv, float maxv)
    {
        minValue = Math.min(minv,maxv);
        maxValue = Math.max(minv,maxv);
        setValue(value);
    }

    public lxSlider( Context ctx, AttributeSet attrs)
    {
        super(ctx,attrs);
        initViews(ctx);
    }

    /**
     * Maps an x position in track coordinates to a value, using the measured widths of the track
     * and the thumb, with x clamped to the thumb's travel and read as its left edge. Example: a
     * 402 px track and a 50 px thumb give 352 px of travel, so x = 176 on a 0 to 64 range gives
     * 32.
     */
    private void setOfsetX( float x)
    {
        float thw = thumbImage.getWidth();
        float bgw = bgView.getWidth();
        float travel = bgw - thw;
        if (x <= 0) x = 0;
        else if (x >= travel) x = travel;
        float v = minValue + (maxValue - minValue) * ((x - 0) / (travel - 0));
        setValue(v);
    }

    /**
     * Fraction of the range covered, from 0 at minValue to 1 at maxValue.
     */
    public float getPercent()
    {
        return (value - minValue) / (maxValue - minValue);
    }

    /**
     * Steps by stepValue from the matching side button; clicks from any other view return before
     * anything changes.
     */
    public void onClick( View v)
    {
        float newValue = value;
        do{
            switch (v.getId())
            {
                case R.id.lxSlderViewLBtn:
                    newValue -= stepValue;
                    break;
                case R.id.lxSlderViewRBtn:
                    newValue += stepValue;
                    break;
                default:
                    return;
            }
            setValue(newValue);
            reportValueChange();
            do{
                if (listener == null) break;
                listener.onValueChanged(this);
            }while (false);
        }while (false);
    }

    public boolean onTouchEvent( MotionEvent event)
    {
        do{
            super.onTouchEvent(event);
            // super.onTouchEvent runs first; when the slider is disabled the method returns false,
            // so the gesture is not consumed.
            if(!enabled) return false;

            float x = event.getX();
            // sliderView sits to the right of the left button, so subtracting its left edge
            // converts x into the track coordinates used for the thumb.
            float tx = x - sliderView.getLeft();
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    do{
                    	float thw = thumbImage.getWidth();
                        float thumbCenter = thumbImage.getX() + thw / 2;
                        float reach = thw * 1.5f;
                        // A drag grabs the thumb only when the touch starts within 1.5 thumb
                        // widths of its centre; touchCount restarts with each gesture.
                        dragging = tx > thumbCenter - reach && tx < thumbCenter + reach;
                        touchCount = 0;
                    }while (false);
                    break;
                case MotionEvent.ACTION_MOVE:
                    do{
                        // The first five move events are ignored, so small finger jitter still
                        // counts as a tap rather than a drag.
                        if (touchCount < 5)
                        {
                            touchCount++;
                            break;
                        }
                        if (dragging) setOfsetX(tx);
                    }while (false);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    do{
                        // a short touch steps the value towards the touched half
                        if (touchCount < 5)
                        {
                            // The tap side is judged from the raw x against half of the whole view
                            // width, buttons included; a touch exactly at the middle changes
                            // nothing.
                            float mid = viewWidth / 2;
                            float v = value;
                            if (x < mid)
                            {
                                v -= stepValue;
                                setValue(v);
                                reportValueChange();
                            }
                            else if (x > mid)
                            {
                                v += stepValue;
                                setValue(v);
                                reportValueChange();
                            }
                        }
                        else
                            if (dragging)
                            {
                                // After a drag the final position sets the value once more; a
                                // gesture that did not start near the thumb changes nothing here.
                                setOfsetX(tx);

                                reportValueChange();
                            }

                        Log.d("lxSlider", "onTouchEvent: " + x + "  " + touchCount + "  " + viewWidth);

                        // The listener is told on every up or cancel, even when the value did not
                        // change.
                        do{
                            if (listener == null) break;
                            listener.onValueChanged(this);
                        }while (false);
                    }while (false);
                    break;
            }
            return true;
        }while (false);
    }

    private float stepValue = 1.0f;
    /**
     * value starts at half the span, which is 32 for the default range of 0 to 64.
     */
    public float    maxValue = 64.0f, minValue = 0.0f, value = (maxValue - minValue) / 2;
    public boolean enabled = true, dragging = false;
    private int touchCount = 0;

    /**
     * Disabling dims the slider to 30 % opacity, makes onTouchEvent return false and makes the
     * side buttons unclickable.
     */
    public void setEnable( boolean value)
    {
        enabled = value;
        setAlpha(value ? 1.0f : 0.3f);
        setClickable(enabled);
        lBtn.setClickable(enabled);
        rBtn.setClickable(enabled);
    }

    /**
     * Negative sizes such as MATCH_PARENT and WRAP_CONTENT are skipped, so the slider needs
     * explicit pixels. Example: 600 x 100 gives 99 px buttons with 90 px icons, a 402 px track
     * whose 25 px bar is centred at y 37.5, and a 50 px thumb.
     */
    public void setLayoutParams( ViewGroup.LayoutParams params)
    {
        super.setLayoutParams(params);
        if (params.width < 0 || params.height < 0) return;

        float w = viewWidth = params.width, h = viewHeight = params.height;

        float trackW = w, trackH = h / 4.0f, thumbD = 0.5f * h, titleH = 0.2f * h;
        float iconSize = Math.min(w, h) * 0.9f, btnW = iconSize * 1.1f;
        trackW -= btnW * 2;

        thumbSize = thumbD;
        trackWidth = trackW;
        trackHeight= h;

        CommonUtil.setViewFrame(0,0,w, titleH, titleView);
        CommonUtil.setViewFrame(btnW,(h - h) / 2,trackW,h, sliderView);
        CommonUtil.setViewFrame(0,(h - trackH) / 2,trackW,trackH, bgView);
        CommonUtil.setViewFrame(0,(h - trackH) / 2,trackW,trackH, fillView);
        CommonUtil.setViewFrame(0 + 0,(h - thumbD) / 2,thumbD,thumbD,thumbImage);
        CommonUtil.setViewFrame(0,0,btnW,h, lBtn);
        CommonUtil.setViewFrame(w - btnW,0,btnW,h, rBtn);

        float iconInset = (btnW - iconSize) / 2;
        CommonUtil.setViewFrame(iconInset,(h - iconSize) / 2, iconSize,iconSize,limg);
        CommonUtil.setViewFrame(iconInset,(h - iconSize) / 2, iconSize,iconSize,rimg);

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,0.8f * titleH);
        CommonUtil.setViewBackground(0xFF00ACA9,0,0,thumbD / 2,thumbImage);
        CommonUtil.setViewBackground(0xFFFFffff,0,0,trackH / 2,bgView);
        CommonUtil.setViewBackground(0xFFFF7200,0,0,trackH / 2,fillView);
        // Re-applying the value places the thumb and the fill bar for the new size.
        setValue(value);
    }

    /**
     * Non-positive steps are ignored and the previous step is kept.
     */
    public void setStepValue( float value)
    {
        do{
            if (value <= 0) break;
            stepValue = value;
        }while (false);
    }

    /**
     * Clamps to the range and truncates to an int, so 10.7 becomes 10 and setValue always stores a
     * whole number. The thumb's left edge is then placed in proportion along trackWidth minus
     * thumbSize, and the fill bar runs from the track start to the thumb centre. Example: 32 on 0
     * to 64 with a 402 px track and a 50 px thumb puts the thumb at 176 and makes the fill 201 px
     * wide.
     */
    public void setValue( float v)
    {
        float clamped = (int)(v <= minValue ? minValue: (v >= maxValue ? maxValue: v));
        value = clamped;
        float thw = thumbSize;
        float travel = (trackWidth - thw);
        float thumbX = 0 + (travel - 0) * ((clamped - minValue) / (maxValue - minValue));

        thumbImage.setX(thumbX);

        // The title is hidden by initViews, but its text still follows the value.
        titleView.setText(String.format(Locale.ENGLISH,"%.0f",value));

        CommonUtil.setViewFrame(0,(trackHeight - trackHeight / 4.0f) / 2,thumbX + thw / 2,trackHeight / 4.0f, fillView);
    }

}
