package com.elveNia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * The text field of the input dialog. getText gives the typed text as a String.
 */
public class lgInputView extends FrameLayout {
    public enum InputType {
        TEXT
    }

    private Context context = null;
    private EditText editText = null;

    private void initViews(Context context){
        this.context = context;
        editText = new EditText(this.context);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
    public lgInputView(Context context, AttributeSet attrs){
        super(context, attrs);
        initViews(context);
    }

    // A null hint or text leaves the field without one.
    public void setup(InputType type, String hint, String text){
        if(type == InputType.TEXT){
            // A plain text class without the multi-line flag keeps the field on one line.
            this.editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        }
        this.editText.setHint(hint);
        this.editText.setText(text);
    }

    public String getText(){
        return this.editText.getText().toString();
    }
}
