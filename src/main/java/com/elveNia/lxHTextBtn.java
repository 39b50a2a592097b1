/*
 * A row that holds an icon and a text label, centred together inside the view with a gap between
 * them. setLayoutParams supplies the sizes; layoutContent derives the icon and text size from the
 * shorter side and places both views. The gap and text-scale setters rerun layoutContent.
 * setEnableTouch dims the row and detaches its click handler.
 */
package com.elveNia;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xxh.syubea.R;

import app.util.CommonUtil;

public class lxHTextBtn  extends FrameLayout implements View.OnClickListener {
    private Context context = null;
    private View mainView = null;
    private ImageView imageView = null;
    private TextView textView = null;
    private boolean selectable = false;

    private int widthHint = -1,heightHint = -1;
    private int offsetX = 0,offsetY = 0;
    /**
     * These stay -1 until a layout with real sizes arrives, so scale changes made before then make
     * layoutContent return early.
     */
    private float width = -1,height = -1;
    private float iconSize = 0f,textSize = 0f;
    private float textScale = 0.66f;// * iconSize
    private float indicatorScale = 0.25f;

    private void initViews(Context context){
        this.context = context;
        View view = LayoutInflater.from(this.context)
                .inflate(R.layout.lx_h_text_btn,this,true);
        mainView = view.findViewById(R.id.lxHTextBtn_mainView);
        imageView = view.findViewById(R.id.lxHTextBtn_img);
        textView = view.findViewById(R.id.lxHTextBtn_text);
        //监听
        mainView.setOnClickListener(this);
    }
    public lxHTextBtn(Context context, AttributeSet attrs){
        super(context, attrs);
        initViews(context);
    }
    @Override
    public void onClick(View view) {
        // A click on the main view is received, but no action is taken.
        switch (view.getId()){
            case R.id.lxHTextBtn_mainView:
                break;
        }
    }

    //可触摸
    public void setEnableTouch(boolean enable){
        if(this.mainView != null){
            this.mainView.setAlpha(enable ? 1 : 0.3f);
        }
        if(this.mainView != null){
            this.mainView.setOnClickListener(enable ? this : null);
        }
        if(this.textView != null){
            this.textView.setEnabled(enable);
        }
        if(this.imageView != null){
            this.imageView.setEnabled(enable);
        }
    }
    //设置指示点比例 gap = iSize * indicatorScale
    public void setIndScl(float indicatorScale){
        this.indicatorScale = indicatorScale;
        layoutContent(this.width,this.height);
    }
    //重载 设置大小
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if(params.width < 0 || params.height < 0)
            return;
        width = params.width;
        height = params.height;
        layoutContent(width,height);
    }
    //设置文字大小比例 textSize = iconSize * textScale
    public void setTextScl(float textScale){
        this.textScale = textScale;
        layoutContent(this.width,this.height);
    }
    //按大小布局内容
    private void layoutContent(float width,float height){
        if(this.imageView == null || this.textView == null){
            return;
        }
        if(width < 0 || height < 0){
            return;
        }
        //宽高
        float iSize = Math.min(this.width/2,0.5f * Math.min(width,height));
        // The icon side is half the shorter side, e.g. 30 for 200 by 60. The text is set to
        // iconSize × textScale pixels, 19.8 here, before its width is measured.
        iconSize = textSize = iSize;
        this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize * this.textScale);
        float tW = CommonUtil.getTextWidth(this.textView),
                nS = iSize,
                iH = iSize,
                tH = textSize;
        // pL centres icon and text as one block: with text 60 wide, (200 − 90) / 2 = 55.
        float pL = (width - (nS + tW))/2;
        // A gap separates icon and text, gap/2 taken from each. 30 × 0.25 gives 7.5.
        float gap = iSize * this.indicatorScale;
        CommonUtil.setViewFrame(pL - gap/2,
                (height-iH)/2,
                    nS,iH,imageView);
        CommonUtil.setViewFrame(pL + nS + gap/2,
                (height-tH)/2,
                tW,tH,textView);
        // A negative top padding of a fifth of the text size, truncated, lifts the text; for 19.8
        // it is −3.
        this.textView.setPadding(0,(int)(-0.2f * textSize * this.textScale),0,0);
    }
}
