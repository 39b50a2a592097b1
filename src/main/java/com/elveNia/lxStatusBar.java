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

/**
 * The top bar: the logo and its text on the left, the connection state icon and text in the
 * middle, and a text on the right whose tap reaches the listener.
 */
public class lxStatusBar extends FrameLayout implements View.OnClickListener {
    public interface StatusBarListener {
        void onStatusBarClicked(lxStatusBar bar);
    }

    public StatusBarListener listener = null;
    public boolean codingRunning = false;

    private Context context = null;
    private ImageView logoImage = null;
    private TextView logoText = null;
    private ImageView stateImage = null;
    private TextView stateText = null;
    private TextView rightText = null;
    private float width = -1,height = -1;

    private void initViews(Context context){
        this.context = context;
        View view = LayoutInflater.from(this.context)
                .inflate(R.layout.lx_status_bar,this,true);
        logoImage = view.findViewById(R.id.lxStatusBarLogoImg);
        logoText = view.findViewById(R.id.lxStatusBarLogoText);
        stateImage = view.findViewById(R.id.lxStatusBarStateImg);
        stateText = view.findViewById(R.id.lxStatusBarStateText);
        rightText = view.findViewById(R.id.lxStatusBarRText);
        rightText.setOnClickListener(this);
    }
    public lxStatusBar(Context context, AttributeSet attrs){
        super(context, attrs);
        initViews(context);
    }
    @Override
    public void onClick(View view) {
        if(view == rightText && listener != null){
            listener.onStatusBarClicked(this);
        }
    }

    public void setLogo(int resId, String text){
        logoImage.setImageResource(resId);
        logoText.setText(text);
        layoutContent(this.width,this.height);
    }

    public void setState(int resId, String text){
        stateImage.setImageResource(resId);
        stateText.setText(text);
        layoutContent(this.width,this.height);
    }

    public void setRText(String text){
        rightText.setText(text);
        layoutContent(this.width,this.height);
    }

    public void setRightVisible(boolean visible){
        rightText.setVisibility(visible ? VISIBLE : GONE);
    }

    //重载 设置大小
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // MATCH_PARENT and WRAP_CONTENT are negative and are ignored.
        if(params.width < 0 || params.height < 0)
            return;
        width = params.width;
        height = params.height;
        layoutContent(width,height);
    }

    /**
     * Icons are 0.7 and texts 0.4 of the height, each text one icon gap after its icon. The logo
     * sits at the left edge, the state is centred and the right text ends one gap before the right
     * edge. Texts change width, so every setter lays out again.
     */
    private void layoutContent(float width,float height){
        if(width < 0 || height < 0){
            return;
        }
        float iSize = 0.7f * height, tSize = 0.4f * height, gap = 0.3f * height;
        logoText.setTextSize(TypedValue.COMPLEX_UNIT_PX,tSize);
        stateText.setTextSize(TypedValue.COMPLEX_UNIT_PX,tSize);
        rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX,tSize);
        // Text frames get one gap more than the text, so the cut to whole pixels never wraps it.
        float logoW = CommonUtil.getTextWidth(logoText) + gap,
                stateW = CommonUtil.getTextWidth(stateText) + gap,
                rightW = CommonUtil.getTextWidth(rightText) + gap;
        float iY = (height - iSize) / 2;
        CommonUtil.setViewFrame(gap,iY,iSize,iSize,logoImage);
        CommonUtil.setViewFrame(gap + iSize + gap,0,logoW,height,logoText);
        float sX = (width - (iSize + gap + stateW)) / 2;
        CommonUtil.setViewFrame(sX,iY,iSize,iSize,stateImage);
        CommonUtil.setViewFrame(sX + iSize + gap,0,stateW,height,stateText);
        CommonUtil.setViewFrame(width - gap - rightW,0,rightW,height,rightText);
    }
}
