/*
 * Keeps one app-wide helper that shows at most one modal dialog at a time. A dialog is a prompt, a
 * confirm or up to three input fields, and the helper routes button taps, list item clicks and
 * timeout messages to the DialogCallback given when it was shown. Every show call ends in
 * showDialog, which first dismisses any current dialog and then stores the callback and
 * targetIndex that later events report. dismiss closes the dialog, calls onDismissed, clears the
 * callback, removes pending timeout messages for the target and resets targetIndex to -1. Confirm
 * leaves the dialog open, while cancel reports and then dismisses.
 */
package com.elveNia;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.CommonUtil;

import com.xxh.syubea.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DialogHelper implements DialogInterface.OnDismissListener,AdapterView.OnItemClickListener
{
    /**
     * Each method receives the targetIndex passed to the show call, so one callback can tell
     * several dialogs apart; onTimeout gets the timeout message's what value instead.
     */
    public interface DialogCallback
    {
        void onItemSelected(int targetIndex, Map.Entry entry);
        void onDismissed(int targetIndex);
        void onConfirm(int targetIndex);
        void onCancel(int targetIndex);

        void onTimeout(int targetIndex);
    }

    /**
     * One field for showInputDialog; the constructor leaves hint null, and callers set it through
     * the public field when needed.
     */
    public static class InputItem
    {
        public lgInputView.InputType type= lgInputView.InputType.TEXT;
        public String    hint = null; // 输入提示，为空使用默认
        public String    text = null; // 输入的文本，为空、使用默认
        public InputItem(lgInputView.InputType type,String defInput)
        {
            this.type = type; this.text = defInput;
        }
    }

    /**
     * Created eagerly at class initialization together with its handler, and the no-argument
     * Handler constructor binds to the Looper of that thread, so the class must first be touched
     * on a thread that has a Looper, such as the main thread.
     */
    private static final DialogHelper INSTANCE = new DialogHelper();
    private DialogCallback callback = null; // 当前对话框消失时的回调
    private StyledDialog dialog = null;     // 当前对话框

    public int targetIndex = -1;            // 当前对话框的目标索引
    /**
     * lgInputView fields registered by the latest input dialog, in display order; prompt and
     * confirm dialogs clear it, so getInputValues then returns null.
     */
    private final List inputViews = new ArrayList(); // 保存多个输入框
    /**
     * Key/value pairs matched against the String that a list click delivers; while this is null,
     * findEntry returns null.
     */
    private List entries = null;            // 保存菜单项

    public static DialogHelper getInstance()
    {
        return INSTANCE;
    }

    // 查找有无指定的键,若有，则返回键值项
    private Map.Entry findEntry(String entryKey)
    {
        // Uses equals against each entry's key and returns the first match, so with duplicate keys
        // the earlier entry wins; a null or empty key, a null list or no match gives null.
        if(entries == null || TextUtils.isEmpty(entryKey))
            return null;
        for(Iterator iter = entries.iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry)iter.next();
            if (entryKey.equals(entry.getKey()))
                return entry;
        }
        return null;
    }

    private int showDialog(Context context, DialogCallback callback, int targetIndex, int gravity, View contentView)
    {
        if(context == null || contentView == null)
            return -1;
        // Replacing a dialog goes through dismiss, so the previous callback gets onDismissed with
        // its own targetIndex before the new callback is stored.
        if(dialog != null)  // 若已存在，则先禁用
            dismiss();
        dialog = new StyledDialog(context, R.style.MyDialogStyle);
        // Neither the back key nor a touch outside closes it; only the buttons or an explicit
        // dismiss do.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(contentView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setOnDismissListener(this);
        // Callback and targetIndex are stored before the window check, so they are already set if
        // the -2 path is taken.
        this.callback = callback;
        this.targetIndex = targetIndex;

        Window window = dialog.getWindow();
        if(window == null)
            return -2;
        WindowManager.LayoutParams lpt = window.getAttributes();
        // Full screen width with height fitted to the content; the gravity then places the panel,
        // for example centered through showCentered.
        lpt.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lpt.height= ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setGravity(gravity);
        window.setAttributes(lpt);
        window.setWindowAnimations(R.style.PopWindowAnimStyle);
        dialog.show();
        return 0;
    }

    private int showCentered(Context context, DialogCallback callback, int targetIndex, View contentView)
    {
        return showDialog(context, callback, targetIndex, Gravity.CENTER, contentView);
    }

    // 隐藏对话框(仅用于立即操作)
    public void dismiss()
    {
        // 保存操作所需变量
        final DialogCallback _callback = callback;
        // Both are copied first because callback is cleared and targetIndex reset below, and
        // onDismissed must still see the values of the dialog being closed.
        final int _targetIndex = targetIndex;

        // 终止所有对话框变量
        if(dialog != null && dialog.isShowing())
            dialog.dismiss();

        if(_callback != null)
        {
            _callback.onDismissed(_targetIndex);
            callback = null;

        }
        // Removes handler messages whose what equals the current target, so a pending timeout for
        // this dialog is not delivered later.
        handler.cancelMessages(targetIndex);
        targetIndex = -1;// 故意设置为负值,这样就无法与现有的目标对象建立关联了
    }
    // 得已弹出多个输入框
    public List getInputValues()
    {
        // Returns null when the last dialog had no inputs; otherwise one string per registered
        // field in display order, so a two-item input dialog yields two strings, text of field 0
        // then field 1.
        if (inputViews.size() < 1)
            return null;
        List values = new ArrayList();
        for(Iterator iter = inputViews.iterator(); iter.hasNext();){
            lgInputView inputView = (lgInputView) iter.next();
            values.add(inputView == null ? "" : inputView.getText());
        }
        return values;
    }
    // 显示输入对话框
    public void showInputDialog(Context context, DialogCallback callback,
                                int targetIndex, String title, List values)
    {
        // Each element must be an InputItem because it is cast below; only the first three are
        // used and any further items are ignored.
        if(context == null || values == null || values.size() < 1)
            return;
        context.getResources().getDisplayMetrics();
        final View contentView = LayoutInflater.from(context).inflate(R.layout.lx_dialog_input, null);
        final LinearLayout linearLayout = contentView.findViewById(R.id.lxDialogInputView);
        final TextView titleView  = contentView.findViewById(R.id.lxDialogInputTitle);
        final lgInputView input0 = contentView.findViewById(R.id.lxDialogInputEdit0);
        final lgInputView input1 = contentView.findViewById(R.id.lxDialogInputEdit1);
        final lgInputView input2 = contentView.findViewById(R.id.lxDialogInputEdit2);
        final TextView cancelView = contentView.findViewById(R.id.lxDialogInputCancelBtn);
        final TextView confirmView= contentView.findViewById(R.id.lxDialogInputCommitBtn);
        cancelView.setOnClickListener(cancelClickListener);
        confirmView.setOnClickListener(confirmClickListener);
        titleView.setText(title);
        // Cleared before refilling so getInputValues reflects only this dialog's fields.
        inputViews.clear();   // 先重置后再添加
        if (values.size() > 0){
            final InputItem inputItem = (InputItem) values.get(0);
            input0.setup(inputItem.type,inputItem.hint,inputItem.text);
            inputViews.add(input0);
        }
        if (values.size() > 1){
            final InputItem inputItem = (InputItem) values.get(1);
            input1.setup(inputItem.type,inputItem.hint,inputItem.text);
            inputViews.add(input1);
        }
        if (values.size() > 2){
            final InputItem inputItem = (InputItem) values.get(2);
            input2.setup(inputItem.type,inputItem.hint,inputItem.text);
            inputViews.add(input2);
        }
        // input0 always stays visible; with two values input1 is visible and input2 GONE, and with
        // three all are visible.
        input1.setVisibility(values.size() > 1? View.VISIBLE:View.GONE);
        input2.setVisibility(values.size() > 2? View.VISIBLE:View.GONE);

        CommonUtil.setViewBackground(Color.WHITE,0,0,20,linearLayout);
        showCentered(context,callback, targetIndex, contentView);
    }

    // 显示对话框
    public void showPromptDialog(Context context, DialogCallback callback,
                                 int targetIndex, String txt)
    {
        if(context == null) return;
        context.getResources().getDisplayMetrics();
        final View contentView = LayoutInflater.from(context).inflate(R.layout.lx_dialog_prompt, null);
        final LinearLayout linearLayout = contentView.findViewById(R.id.lxDialogPromptView);
        final TextView titleView  = contentView.findViewById(R.id.lxDialogPromptTitle);
        final TextView tipsView   = contentView.findViewById(R.id.lxDialogPromptTip);
        final TextView cancelView = contentView.findViewById(R.id.lxDialogPromptCancelBtn);
        final TextView confirmView= contentView.findViewById(R.id.lxDialogPromptCommitBtn);
        cancelView.setOnClickListener(cancelClickListener);
        confirmView.setOnClickListener(confirmClickListener);

        // The prompt layout's title is hidden; only the scrollable tip text shows, with 20 px
        // padding on each side.
        titleView.setText("");
        titleView.setVisibility(View.GONE);
        tipsView.setMovementMethod(ScrollingMovementMethod.getInstance());
        tipsView.setText(txt);
        tipsView.setPadding(20,20,20,20);
        CommonUtil.setViewBackground(Color.WHITE,0,0,20,linearLayout);
        // A prompt has no inputs, so getInputValues returns null while it is up.
        inputViews.clear();
        showCentered(context, callback, targetIndex, contentView);
    }
    // 显示确认对话框
    public void showConfirmDialog(Context context, DialogCallback callback,
                                  int targetIndex, String txt, String cfmTxt, String clcTxt)
    {
        if(context == null) return;
        context.getResources().getDisplayMetrics();
        final View contentView = LayoutInflater.from(context).inflate(R.layout.lx_dialog_prompt, null);
        final LinearLayout linearLayout = contentView.findViewById(R.id.lxDialogPromptView);
        final TextView titleView  = contentView.findViewById(R.id.lxDialogPromptTitle);
        final TextView tipsView   = contentView.findViewById(R.id.lxDialogPromptTip);
        final TextView cancelView = contentView.findViewById(R.id.lxDialogPromptCancelBtn);
        // Same layout as the prompt, but the cancel and confirm labels come from the caller.
        cancelView.setText(clcTxt);
        final TextView confirmView= contentView.findViewById(R.id.lxDialogPromptCommitBtn);
        confirmView.setText(cfmTxt);
        cancelView.setOnClickListener(cancelClickListener);
        confirmView.setOnClickListener(confirmClickListener);

        titleView.setText("");
        titleView.setVisibility(View.GONE);
        tipsView.setMovementMethod(ScrollingMovementMethod.getInstance());
        tipsView.setText(txt);
        tipsView.setPadding(20,20,20,20);
        CommonUtil.setViewBackground(Color.WHITE,0,0,20,linearLayout);
        inputViews.clear();
        showCentered(context, callback, targetIndex, contentView);
    }

    // 当消失时调用
    @Override
    public void onDismiss(DialogInterface dialog)
    {
    }

    // 单击某一项时触发
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        // Only ArrayAdapter lists with String items are handled; the clicked string is looked up
        // as an entry key, so the callback gets a null entry when nothing matches.
        if(parent == null || view == null)
            return;
        Adapter adapter = parent.getAdapter();
        if(adapter instanceof ArrayAdapter)
        {
            Object itemObj = adapter.getItem(position);
            if(itemObj instanceof String)
            {   // 在此相应回调
                String value = (String)itemObj;
                if(callback != null)
                    callback.onItemSelected(targetIndex,findEntry(value));
            }
        }
    }

    //私有化dialog扩展
    private class StyledDialog extends Dialog{
        /**
         * Passes the theme resource to Dialog; showDialog creates it with MyDialogStyle.
         */
        public StyledDialog(Context context, int themeResId) {
            super(context, themeResId);
        }
    }

    //取消点击事件
    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(callback != null)
                callback.onCancel(targetIndex);
            // The callback sees onCancel and then onDismissed, both with the same targetIndex.
            dismiss(); // 点击后自动关闭对话框
        }
    };
    //确认点击事件
    private final View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unlike cancel, confirm does not dismiss: the dialog stays open until the callback or
            // caller calls dismiss, which lets it check getInputValues first.
            if(callback != null)
                callback.onConfirm(targetIndex);
        }
    };

    /**
     * Delivers timeout messages whose what values are treated as target indices; dismiss cancels
     * them through cancelMessages.
     */
    private final DialogHandler handler = new DialogHandler(this);   // 超时处理器

    //超时消息处理，回调onTimeout
    private static class DialogHandler extends Handler
    {
        /**
         * A weak reference so the handler does not keep the helper reachable; once the referent is
         * gone, messages are dropped.
         */
        private WeakReference owner = null;
        private DialogHandler(DialogHelper dialogHelper)
        {owner = new WeakReference(dialogHelper);}
        public void cancelMessages(int targetIndex)
        {this.removeMessages(targetIndex);}
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            DialogHelper dialogHelper = (DialogHelper)owner.get();
            if(dialogHelper == null) return;
            // The callback is read when the message is delivered, so the timeout goes to whichever
            // callback is set at that moment, with the message's what as the target index; with no
            // callback set nothing happens.
            if(dialogHelper.callback != null)
                dialogHelper.callback.onTimeout(msg.what);
        }
    }

}
