/*
 * A two-axis stick control. It keeps valueX and valueY, each within its own min–max range, and
 * shows them as a thumb inside a track that is either an ellipse or a rectangle. Touch moves pass
 * pixel positions to moveThumb, which holds the point on the track and derives both values from
 * it. setPosition works the other way: it turns values into a pixel point and hands that point to
 * moveThumb. setLayoutParams sets trackSize, thumbSize and trackOrigin, so positions mean little
 * before it runs. Changes reach the listener as a SliderAction.
 */
package com.elveNia;

import android.content.Context;
import android.util.AttributeSet;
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

public class lgHraeSlider  extends FrameLayout {
    final private String tag = "lgHraeSlider";

    /**
     * setType uses this value to pick the background images and the two axis labels; Nul is the
     * starting type.
     */
    public enum SliderType
    {
        Nul,
        TA,
        TR,
        EA,
        ER
    }
    public interface OnSliderChangeListener
    {
        /**
         * setPosition sends SET, and touch handling sends DOWN, MOVE or UP. MOVE is sent after the
         * thumb has already moved.
         */
        void onChanged(lgHraeSlider slider, SliderAction action);
    }
    //动作
    public enum SliderAction
    {
        NULL,
        DOWN,
        MOVE,
        UP,
        SET
    }

    public lgHraeSlider(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        rootView = layoutInflater.inflate(R.layout.lg_hrae_slider, this, true);
        thumbView = rootView.findViewById(R.id.HraeThView);
        bgView = rootView.findViewById(R.id.HraeBgImg);
        xLabel = rootView.findViewById(R.id.HraeXtext);
        yLabel = rootView.findViewById(R.id.HraeYtext);
        //DEBUG
        debugPx = rootView.findViewById(R.id.HraexDbugPx);
        debugPy = rootView.findViewById(R.id.HraexDbugPy);
        debugPp = rootView.findViewById(R.id.HraexDbugPp);
    }

    //类型
    private SliderType type = SliderType.Nul;

    //回调
    public OnSliderChangeListener listener = null;
    //是否为散圆
    public boolean curvedTrack = true;
    //X是否移动至MAX-MIN中间
    public boolean snapToCenterX = true;
    //Y是否移动至MAX-MIN中间
    public boolean snapToCenterY = true;
    //豁是否可触摸
    public boolean touchEnabled = true;
    //是否显示值文
    public boolean showValues = true;
    //X最大值
    public float maxX = 100.0f;
    /**
     * Gives half the X span without minX added: 50 for 0..100, but 40 for 20..100.
     */
    public float getMidxVl(){
        return (maxX - minX)/2;
    }
    //X最小值
    public float minX = 0.0f;
    //Y最大值
    public  float maxY = 100.0f;
    public float getMidyVl(){
        return (maxY - minY)/2;
    }
    //Y最小值
    public float minY = 0.0f;
    //X标签
    public String labelX = "RUDD";
    //Y标签
    public String labelY = "LEVE";
    //X目前位置
    private float valueX = (maxX-minX)/2+minX;
    //Y目前位置
    private float valueY = (maxY-minY)/2+minY;
    //偏移量
    private FloatPoint offset = new FloatPoint(0f, 0f);
    //豁的源点
    private FloatPoint trackOrigin = new FloatPoint(20f, 20f);
    //豁的大小
    private  FloatPoint trackSize = new FloatPoint(100f, 100f);
    //球大小
    private  FloatPoint thumbSize = new FloatPoint(40f, 40f);
    //X Y
    public float getXPercent() { return (valueX - minX) / (maxX - minX); }
    /**
     * Returns the position as a fraction of its range, from 0 at the minimum to 1 at the maximum;
     * a Y value of 25 in 0..100 gives 0.25.
     */
    public float getYPercent() { return (valueY - minY) / (maxY - minY); }
    public SliderType getType() { return type; }

    //根视图
    private View rootView = null;
    //背景
    private ImageView bgView = null;
    //球
    private ImageView thumbView = null;
    //X标签
    private TextView xLabel = null;
    //Y标签
    private TextView yLabel = null;
    //DEBUG
    private ImageView debugPx = null;
    private ImageView debugPy = null;
    private ImageView debugPp = null;


    //点
    private class FloatPoint
    {
        /**
         * A mutable pair. trackSize, thumbSize, trackOrigin and offset are changed in place
         * through setValues rather than replaced.
         */
        FloatPoint(float x,float y)
        {
            this.x = x;
            this.y = y;
        }
        float x;
        float y;

        public void setValues(float newx,float newy){
            this.x = newx; this.y = newy;
        }
    }
    //转成圆周点
    private FloatPoint projectOntoEllipse(FloatPoint point, FloatPoint radius)
    {
        //焦距
        float fc = (float) Math.sqrt(Math.abs(Math.pow(radius.x, 2) - Math.pow(radius.y, 2)));
        // point is measured from the ellipse centre with y pointing up, and radius holds the two
        // half-axes. A point inside or on the ellipse comes back unchanged; a point outside is
        // pulled along its line through the centre onto the curve.
        float x1 = point.x, y1 = point.y;
        float dist, a, b;
        //定位
        if (radius.x > radius.y)
        {
            //到两焦点的距离之和
            dist = (float) Math.sqrt(
                    Math.pow(point.x + fc, 2) + Math.pow(point.y, 2)
            ) + (float) Math.sqrt(
                    Math.pow(point.x - fc, 2) + Math.pow(point.y, 2));
            // Only points outside the ellipse have a focal distance sum above 2a. With radius
            // (40,30), fc is √700 ≈ 26.46, and point (80,0) gives 106.46 + 53.54 = 160 > 80, so it
            // is projected.
            a = radius.x;
            b = radius.y;
            //超出椭圆时投影到椭圆上
            if (dist > 2 * a && point.x != 0)
            {
                float k = point.x > 0 ? 1 : -1;
                // With slope m = y/x, the ray y = m·x meets x²/a² + y²/b² = 1 at |x| = ab/√(b² +
                // a²m²), and k restores the side. For (80,0), m is 0, so x1 = 1200/30 = 40 and y1
                // = 0.
                x1 = (float)( a * b / Math.sqrt(
                    Math.pow(b, 2) + Math.pow(a, 2) * Math.pow(point.y / point.x, 2)) * k);
                y1 = point.y / point.x * x1;
            }
            // On the minor axis the slope is not defined: the point goes to that axis's end.
            else if (dist > 2 * a) y1 = point.y > 0 ? b : -b;
        }
        else
        {
            // Here the major axis is vertical, so the foci lie on the y axis and x and y swap
            // roles. With equal radii fc is 0, and each term is just the distance to the centre.
            dist = (float) Math.sqrt(Math.pow(point.x, 2) + Math.pow(point.y + fc, 2))
                    + (float) Math.sqrt(Math.pow(point.x, 2) + Math.pow(point.y - fc, 2));
            a = radius.y;
            b = radius.x;
            if (dist > 2 * a && point.y != 0)
            {
                float k = point.y > 0 ? 1 : -1;
                y1 = (float)( a * b / Math.sqrt(
                        Math.pow(b, 2) + Math.pow(a, 2) * Math.pow(point.x / point.y, 2)) * k);
                x1 = point.x / point.y * y1;
            }
            else if (dist > 2 * a) x1 = point.x > 0 ? b : -b;
        }
        return new FloatPoint(x1, y1);
    }
    //保留1位小数点 符号[x]
    private void updateLabels(float x, float y)
    {
        String tmpX,tmpY;
        // Locale.ENGLISH keeps a dot as the decimal mark, so 50 shows as RUDD[50.0]. With
        // showValues off, only the label names remain.
        tmpX = showValues ? String.format(Locale.ENGLISH,"[%.1f]", x) : "";
        tmpY = showValues ? String.format(Locale.ENGLISH,"[%.1f]", y) : "";
        xLabel.setText(this.labelX+tmpX);
        yLabel.setText(this.labelY+tmpY);
    }
    //移动球
    private void moveThumb(float x,float y)
    {
        // pS is the span the thumb centre may travel: the track minus trackOrigin on each side. A
        // 200-pixel track with origin 25 gives 150.
        FloatPoint pS = new FloatPoint(trackSize.x - trackOrigin.x * 2, trackSize.y - trackOrigin.y * 2);
        // The curved track holds the point inside its ellipse, the straight one inside its
        // rectangle; valueX and valueY then follow the point.
        if (curvedTrack)
        {
            //圆点
            FloatPoint center = new FloatPoint(trackSize.x / 2, trackSize.y / 2);
            //变换坐标
            FloatPoint relPoint = new FloatPoint(x - center.x, -y + center.y);
            //半轴
            FloatPoint radius = new FloatPoint(pS.x / 2, pS.y / 2);
            // projectOntoEllipse measures y upward from the centre, so relPoint flips y and the
            // result is flipped back afterwards.
            FloatPoint p = projectOntoEllipse(relPoint, radius);

            x = p.x + center.x;//还原
            y = -p.y + center.y;

            //region DEBUG
            //仅调试
            if(debugPx.getVisibility() == VISIBLE){
                // Debug markers are 6 by 6 pixels and centred on their spot: one at the projected
                // x on the horizontal centre line, one at the projected y on the vertical centre
                // line, and one at the point itself. Each is placed only while it is visible.
                setViewBounds(p.x + center.x-3, center.y - 3, 6, 6, debugPx);
            }
            if(debugPy.getVisibility() == VISIBLE){
                setViewBounds(center.x - 3, -p.y + center.y - 3, 6, 6, debugPy);
            }
            if(debugPp.getVisibility() == VISIBLE){
                setViewBounds(p.x + center.x - 3, -p.y + center.y - 3, 6, 6, debugPp);
            }
            //endregion
        }
        else
        {
            // Each coordinate is clamped to the range from trackOrigin to trackOrigin + pS.
            x = Math.max(trackOrigin.x, Math.min(x, trackOrigin.x + pS.x));
            y = Math.max(trackOrigin.y, Math.min(y, trackOrigin.y + pS.y));
        }
        // With origin 25 and span 150, x = 100 gives 50 in 0..100. Y is inverted because screen y
        // grows downward: y = 25 gives maxY and y = 175 gives minY. maxX must differ from minX and
        // pS must be nonzero, otherwise the divisions give NaN or infinity.
        valueX = ((x - trackOrigin.x) / pS.x) * (maxX - minX) + minX;
        valueY = (-((y - trackOrigin.y) / pS.y) * (maxY - minY)) + (maxY - minY) + minY;

        //移动
        // Centres the thumb on the point.
        setViewBounds(x - thumbSize.x / 2f, y - thumbSize.y / 2f, thumbSize.x, thumbSize.y, thumbView);

        //标签
        updateLabels(valueX, valueY);
    }

    /**
     * Places a FrameLayout child by its left and top margins. All four numbers are truncated to
     * int.
     */
    private static void setViewBounds(float x, float y, float w, float h, View view)
    {
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams((int)w, (int)h); //此处为视图的宽度和高度
        lp.setMargins((int)x, (int)y, 0, 0); //这里是视图的顶部和左边位置
        view.setLayoutParams(lp);
    }
    //按区间修正值
    public void clampAndApply()
    {
        // Values are clamped first. Then each axis whose snap flag is set is replaced by its
        // midpoint, e.g. 50 for 0..100. setPosition clamps again and reports SET.
        float dX = valueX,dY = valueY;
        if(valueX < minX) dX = minX;
        else if(valueX > maxX) dX = maxX;
        if(valueY < minY) dY = minY;
        else if(valueY > maxY) dY = maxY;
        if(snapToCenterX) dX = (maxX - minX)/2f + minX;
        if(snapToCenterY) dY = (maxY - minY)/2f + minY;
        setPosition(dX,dY);
    }
    //设置位置
    public void setPosition(float xValue,float yValue)
    {
        // Clamping keeps the pixel point inside the track's box, but on the curved track a corner
        // value is still moved onto the ellipse, which changes the values. With a 150 span centred
        // at 100, (100,100) maps to pixel (175,25), is projected to (153.03,46.97), and reads back
        // as about (85.4,85.4).
        if(xValue < minX) xValue = minX;
        else if(xValue > maxX) xValue = maxX;
        if(yValue < minY) yValue = minY;
        else if(yValue > maxY) yValue = maxY;
        valueX = xValue;
        valueY = yValue;
        FloatPoint pS = new FloatPoint(
                (trackSize.x - trackOrigin.x * 2),(trackSize.y - trackOrigin.y * 2));
        // Inverts moveThumb's pixel-to-value mapping. Y is flipped so that maxY lands at the top,
        // at trackOrigin.y.
        FloatPoint p = new FloatPoint((valueX - minX) / (maxX - minX) * pS.x + trackOrigin.x,
                ((maxY - minY - (valueY - minY)) / (maxY - minY)) * pS.y + trackOrigin.y);
        moveThumb(p.x, p.y);
        // SET is sent on every call, including calls from clampAndApply, setLayoutParams and
        // setOffset.
        if (listener != null) listener.onChanged(this, SliderAction.SET);
    }
    //region Touch
    //重载 触摸事件处理
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning true always consumes the event, so this view keeps receiving the rest of a
        // gesture even while touch is disabled.
        super.onTouchEvent(event);
        if(!touchEnabled){return true;}
        float x = event.getX();//触摸的X坐标
        float y = event.getY();//触摸的Y坐标
        SliderAction action = SliderAction.NULL;//动作
        switch (event.getAction()){
            case MotionEvent.ACTION_MOVE:
                action = SliderAction.MOVE;
                moveThumb(x,y);
                break;
            // A press only reports DOWN; the thumb starts following from the first MOVE.
            case MotionEvent.ACTION_DOWN:
                action = SliderAction.DOWN;
                break;
            // A drag that the parent takes over ends as a lift does.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                action = SliderAction.UP;
                // On release, each axis whose snap flag is set goes back to its midpoint. The
                // thumb moves only if that changes a value, and this path reports UP, not SET.
                float dX = valueX,dY = valueY;
                if(snapToCenterX) dX = (maxX - minX)/2f + minX;
                if(snapToCenterY) dY = (maxY - minY)/2f + minY;
                if(dX != valueX || dY != valueY){
                    FloatPoint pS = new FloatPoint(
                            (trackSize.x - trackOrigin.x * 2),(trackSize.y - trackOrigin.y * 2));
                    FloatPoint p = new FloatPoint((dX - minX) / (maxX - minX) * pS.x + trackOrigin.x,
                            ((maxY - minY - (dY - minY)) / (maxY - minY)) * pS.y + trackOrigin.y);
                    moveThumb(p.x, p.y);
                }
                break;
        }
        // Pointer actions map to NULL and are not reported.
        if (listener != null && action != SliderAction.NULL) listener.onChanged(this, action);
        return true;
    }
    //设置能否触摸状态并回正
    public void setEnableTouch(boolean enable){
        // clampAndApply recentres the flagged axes and sends SET, whether touch is being turned on
        // or off.
        this.touchEnabled = enable;
        clampAndApply();
    }
//endregion
    //重载 设置大小
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params)
    {
        super.setLayoutParams(params);
        // Negative sizes are the MATCH_PARENT and WRAP_CONTENT constants. In that case nothing is
        // measured and the geometry stays as it was.
        if (params.width < 0 || params.height < 0) return;
        //大小
        trackSize.setValues(params.width,params.height);
        // The thumb is a quarter of each side, using integer division (202 gives 50). dR, a tenth
        // of the shorter side, is the thickness of the label strips.
        thumbSize.setValues((params.width / 4),(params.height / 4));
        float dR = Math.min(trackSize.y, trackSize.x)/10;
        //高度
        yLabel.setRotation(-90f);
        //region Set Size
        setViewBounds(0, 0,
                trackSize.x, dR, xLabel);
        // The Y label is laid out horizontally, trackSize.y long and dR high, then rotated about
        // its centre. These offsets put that centre at (dR/2, height/2), so after rotation the
        // label runs up the left edge as a dR-wide strip.
        setViewBounds(-(trackSize.y - dR) / 2, (trackSize.y - dR) / 2,
                trackSize.y, dR, yLabel);
        //endregion
        xLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,  dR / 3);
        yLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,  dR / 3);

        // trackOrigin depends on thumbSize, so it must be set after it. It keeps the whole thumb
        // inside the background, which is inset by offset on every side.
        trackOrigin.setValues(offset.x + thumbSize.x / 2,offset.y + thumbSize.y / 2);
        setViewBounds(offset.x, offset.y,
                trackSize.x - 2 * offset.x,
                trackSize.y - 2 * offset.y,
                bgView);
        // Re-places the thumb for the new geometry while keeping the current values.
        setPosition(valueX, valueY);
    }
    //偏移量
    public void setOffset(FloatPoint off)
    {
        // Uses the thumbSize from the last layout; before any layout, that is the 40 by 40
        // default.
        offset.setValues(off.x,off.y);
        trackOrigin.setValues(offset.x + thumbSize.x / 2,offset.y + thumbSize.y / 2);
        setViewBounds(offset.x, offset.y,
                trackSize.x - 2 * offset.x,
                trackSize.y - 2 * offset.y,
                bgView);
        clampAndApply();
    }
    //文字是否显示
    public void setTextHidden(boolean hid)
    {
        // Only visibility changes; updateLabels keeps rewriting the text while the labels are
        // hidden.
        xLabel.setVisibility(hid ? GONE : VISIBLE);
        yLabel.setVisibility(hid ? GONE : VISIBLE);
    }
    public void setType(SliderType t)
    {
        //region Icon Label
        if(bgView == null)
            return;
        if(t == SliderType.Nul){
            bgView.setBackgroundResource(R.mipmap.bgview);
            thumbView.setBackgroundResource(R.mipmap.bgview);
            labelX = "RUDD";
            labelY = "LEVE";
        }else if(t == SliderType.TA){
            bgView.setBackgroundResource(R.mipmap.udrl_slider_bg);
            thumbView.setBackgroundResource(R.mipmap.udrl_slider_th);
            labelX = "AILE";
            labelY = "THRO";
        }else if(t == SliderType.TR){
            bgView.setBackgroundResource(R.mipmap.udrl_slider_bg);
            thumbView.setBackgroundResource(R.mipmap.udrl_slider_th);
            labelX = "RUDD";
            labelY = "THRO";
        }else if(t == SliderType.EA){
            bgView.setBackgroundResource(R.mipmap.udrl_slider_bg);
            thumbView.setBackgroundResource(R.mipmap.udrl_slider_th);
            labelX = "AILE";
            labelY = "ELEV";
        }else if(t == SliderType.ER){
            bgView.setBackgroundResource(R.mipmap.udrl_slider_bg);
            thumbView.setBackgroundResource(R.mipmap.udrl_slider_th);
            labelX = "RUDD";
            labelY = "ELEV";
        }else{
            // Reached only for a null type, which leaves everything unchanged.
            return;
        }
        //endregion
        type = t;
        // type is stored only for a recognised value. The labels are then rewritten at once so the
        // new names show.
        updateLabels(valueX, valueY);
    }
}
