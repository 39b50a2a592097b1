/*
 * A Button that tracks a selected state and switches between two background resources through
 * CommonUtil.setStateBackground, passing the current state's resource first. setStyle and toggle
 * both go through setSel, which also stamps selectedAt. setEnable dims the button and blocks
 * clicks without changing the selection.
 */
package com.elveNia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import app.util.CommonUtil;

public class lxBtn extends Button {

    private boolean selected = false;
    private int normalBg = 0, selectedBg = 0;
    public long selectedAt = 0;//选中时的ms时间
    public boolean highlighted = false;
    //style
    public void setStyle(boolean selected, int normalBg, int selectedBg){
        // The restyle is skipped only when the state is unchanged and both resources are the same;
        // otherwise setSel reapplies the backgrounds.
        boolean needChange = true;
        if(this.selected == selected){
            needChange = false;
        }
        if(this.normalBg != normalBg){
            this.normalBg = normalBg;
            needChange = true;
        }
        if(this.selectedBg != selectedBg){
            this.selectedBg = selectedBg;
            needChange = true;
        }
        if(needChange){
            setSel(selected);
        }
    }
    //切换选中状态
    public boolean toggle(){
        setSel(!this.selected);
        return this.selected;
    }
    private Context context = null;
    public lxBtn(Context context){
        super(context);
        this.context = context;
    }
    public lxBtn(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context = context;
    }
    public boolean getSel(){
        return this.selected;
    }
    public void setEnable(boolean enable){
        setClickable(enable);
        setAlpha(enable ? 1.0f : 0.3f);
        if(enable){
            if(this.selected){
                CommonUtil.setStateBackground(context,this,
                        selectedBg,normalBg);
            }else{
                CommonUtil.setStateBackground(context, this,
                        normalBg, selectedBg);
            }
        }else{
            // While disabled, the button gets the plain resource of its current state.
            setBackgroundResource(this.selected ? selectedBg : normalBg);
        }
    }
    public void setSel(boolean sel){
        this.selected = sel;
        selectedAt = sel ? System.currentTimeMillis() : 0;
        // Backgrounds are applied only once both resources are set. While either is still 0, only
        // the state and the time change.
        if(this.context != null && this.normalBg != 0 && this.selectedBg != 0){
            if(selected){
                CommonUtil.setStateBackground(context, this,
                        selectedBg, normalBg);
            }else{
                CommonUtil.setStateBackground(context,this,
                        normalBg, selectedBg);
            }
        }
    }
}
