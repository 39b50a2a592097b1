/*
 * A square keypad of nine lxBtn keys, numbered 1 to 9 and laid out three by three. Each key
 * carries its KeyItem as its view tag, so onClick can find the key number and pass it, together
 * with the tag from setListener, to the listener. setEnable turns keys on up to a given number,
 * and setLayoutParams sizes the pad and places every key.
 */
package com.elveNia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.xxh.syubea.R;

import java.util.ArrayList;
import java.util.List;

import app.util.CommonUtil;

public class lxDigitalKeyboard extends FrameLayout implements View.OnClickListener {
    private Context context = null;
    private  View contentView = null;
    private FrameLayout bgLayout = null;//全部按键
    private ImageView exitBtn = null;
    /**
     * The order of this list is the grid order, so the first three keys fill the top row.
     */
    private final List keys = new ArrayList(){{
        add(new KeyItem(1,R.mipmap.key1_nor,R.mipmap.key1_sel));
        add(new KeyItem(2,R.mipmap.key2_nor,R.mipmap.key2_sel));
        add(new KeyItem(3,R.mipmap.key3_nor,R.mipmap.key3_sel));
        add(new KeyItem(4,R.mipmap.key4_nor,R.mipmap.key4_sel));
        add(new KeyItem(5,R.mipmap.key5_nor,R.mipmap.key5_sel));
        add(new KeyItem(6,R.mipmap.key6_nor,R.mipmap.key6_sel));
        add(new KeyItem(7,R.mipmap.key7_nor,R.mipmap.key7_sel));
        add(new KeyItem(8,R.mipmap.key8_nor,R.mipmap.key8_sel));
        add(new KeyItem(9,R.mipmap.key9_nor,R.mipmap.key9_sel));
    }};
    public OnKeyClickListener listener = null;
    /**
     * Handed back unchanged with each key click, so one listener can tell several keyboards apart.
     */
    private Object clickTag = null;
    //宽高
    private float boundsWidth = 0,boundsHeight = 0;
    private float keyWidth = 0,keyHeight = 0;
    public static class KeyItem{
        public int keyId;
        public int normalRes,selectedRes;
        public lxBtn button = null;
        public KeyItem(int keyId,int nor,int sel){
            this.keyId = keyId;
            this.normalRes = nor;
            this.selectedRes = sel;
        }
    }
    public interface OnKeyClickListener {
        void onKeyClick(lxDigitalKeyboard keyboard, int keyId, Object tag);
    }
    private void initViews(Context context){
         this.context = context;
         contentView = LayoutInflater.from(this.context)
                 .inflate(R.layout.lx_digitalkeyboard, this, true);
         bgLayout = contentView.findViewById(R.id.lxDigitalKeyBoardBgView);
         exitBtn = contentView.findViewById(R.id.lxDigitalKeyBoardExitBtn);
         // The exit key is hidden and gets no click listener here.
         exitBtn.setVisibility(GONE);
         CommonUtil.setStateBackground(context,
                 exitBtn,
                 R.mipmap.key_exit_nor,R.mipmap.key_exit_sel);
        //按键
        synchronized (this.keys){
            bgLayout.removeAllViews();
            for(Object item:this.keys){
                KeyItem key = (KeyItem)item;
                key.button = new lxBtn(this.context);
                // onClick reads the KeyItem tag to learn the key number, and the item's button
                // field links it back to its view.
                key.button.setTag(key);
                key.button.setStyle(false,key.normalRes,key.selectedRes);
                key.button.setOnClickListener(this);
                bgLayout.addView(key.button);
            }
        }
    }
    public void setListener(Object tag,OnKeyClickListener listener){
        this.clickTag = tag;
        this.listener = listener;
    }
    public lxDigitalKeyboard(Context context, AttributeSet attrs){
        super(context, attrs);
        initViews(context);
    }
    @Override
    public void onClick(View view) {
        // Exceptions from the listener are caught and printed, so a failing handler does not
        // escape the click.
        try{
            Object obj = view.getTag();
            if(obj instanceof KeyItem){
                KeyItem item = (KeyItem)obj;
                if(this.listener != null){
                    this.listener.onKeyClick(this, item.keyId, this.clickTag);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public void setEnable(int idx){
        synchronized (this.keys){
            for(Object item:this.keys){
                KeyItem key = (KeyItem)item;
                // Keys numbered up to idx are enabled. idx 4 leaves 1–4 active and dims 5–9; 0
                // disables every key, and 9 or more enables all of them.
                key.button.setEnable(key.keyId <= idx);
            }
        }
    }
    //重载 设置大小
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params)
    {
        super.setLayoutParams(params);
        if(params.width < 0 || params.height < 0)
            return;
        // The pad is square, sized by the shorter side, and each key is a third of that side.
        boundsWidth = Math.min(params.width,params.height);
        boundsHeight = boundsWidth;
        keyWidth =boundsWidth / 3.0f;
        keyHeight =boundsWidth / 3.0f;
        CommonUtil.setViewFrame(0,0,boundsWidth,boundsHeight,bgLayout);
        //3x3 排列按键
        int idx = 0;
        for (Object obj:keys) {
            KeyItem item = (KeyItem) obj;
            // Maps index to cell. For a 300 by 240 request the side is 240 and each key 80, so key
            // 6, at index 5, goes to column 2, row 1, at (160, 80).
            int col = idx % 3,row = idx / 3;
            CommonUtil.setViewFrame(col * keyWidth,row * keyHeight,
                    keyWidth,keyHeight,item.button);
            idx++;
        }
        // The last size passed is a twelfth of the side, 20 for 240.
        CommonUtil.setViewBackground(
                0xff282828,4,
                0xff666666,
                boundsHeight /3.0f/4.0f,
                bgLayout);
    }
}
