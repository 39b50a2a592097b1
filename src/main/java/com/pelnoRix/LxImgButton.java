/*
 * A FrameLayout button that shows a background image and a number label, placed by a centre point
 * and a size, and linked to other buttons in two singly linked chains. A button gets its
 * ActionItem and ItemGroup from a constructor, either directly or parsed from JSON written by
 * getJson. applyConfig then copies the four background ids and setValue fills the label.
 * setLayoutParams stores the given size and lays out the icon and label inside it. setBounds and
 * shiftChain place buttons, and the background follows the selected flag and selection mode.
 */
package com.pelnoRix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xxh.syubea.R;

import java.util.Locale;

import org.json.JSONObject;

import app.util.CommonUtil;

/// /////////////////////////////////////////////////////////////////////////
// LxImgButton类：图文按钮
/// /////////////////////////////////////////////////////////////////////////
public class LxImgButton extends FrameLayout {
    /**
     * Receives the button when a finger goes down on it; see onTouchEvent.
     */
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    public interface TouchCallback {
        @SuppressWarnings("unused")
        void onTouch(LxImgButton btn);
    }

    // 位置点
    public static class Point2 {
        /**
         * Coordinates are in pixels. addXY, add and subtract return new points and leave this one
         * unchanged, while set and copyFrom change it in place.
         */
        float x = 0, y = 0;

        public Point2() {
        }

        public Point2(float x, float y) {
            this.x = x;
            this.y = y;
        }

        /**
         * A null source leaves the point at (0, 0).
         */
        public Point2(Point2 pt) {
            if (pt == null) return;
            this.x = pt.x;
            this.y = pt.y;
        }

        public Point2 addXY(float dx, float dy) {
            return new Point2(x + dx, y + dy);
        }

        public Point2 add(Point2 v) {
            // A null vector counts as (0, 0), so the result is a copy of this point.
            float vx = (v == null ? 0 : v.x), vy = (v == null ? 0 : v.y);
            return new Point2(x + vx, y + vy);
        }

        public void set(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public void copyFrom(Point2 pt) {
            if (pt == null) return;
            this.x = pt.x;
            this.y = pt.y;
        }

        public Point2 subtract(Point2 v) {
            float vx = (v == null ? 0 : v.x), vy = (v == null ? 0 : v.y);
            return new Point2(x - vx, y - vy);
        }

        @Override
        public String toString() {
            // Prints each coordinate with one decimal in a five-character field, e.g. [ 12.5,
            // -3.0].
            return String.format(Locale.ENGLISH, "[%5.1f, %5.1f]", x, y);
        }
    }

    // 宽度/高度
    public static class Bounds {
        /**
         * The constructor and setSize recompute halfWidth and halfHeight together with the size;
         * setting width or height directly would leave the halves stale.
         */
        float width = 0, height = 0;
        float halfWidth = 0, halfHeight = 0;

        public Bounds(float width, float height) {
            this.width = width;
            this.height = height;

            // 预计算：尺寸2等分平衡点
            this.halfWidth = width / 2;
            this.halfHeight = height / 2;
        }

        public void setSize(float width, float height) {
            this.width = width;
            this.height = height;

            // 预计算：尺寸2等分平衡点
            this.halfWidth = width / 2;
            this.halfHeight = height / 2;
        }
    }

    private Context context = null;                         // 本按钮的上下文

    private final Point2 pt = new Point2();                 // 本按钮的中心位置（根据窗体动态改变的）
    public final Bounds rect = new Bounds(0, 0);            // 本按钮的宽度/高度（根据窗体动态改变的）

    private View root = null;
    private ImageView icon = null;
    private TextView label = null;

    private boolean enabled = true;                         // 有效标志
    private boolean selectMode = false, selected = false;   // 是否是选中按钮
    private int normalBg = 0, selectedBg = 0;               // 背景类型
    private int normalModeBg = 0, selectedModeBg = 0;       // 背景类型
    public long selectTime = 0;                           // 选中当前按钮的时间

    public pelnoRix.ActionItem action = null;          // 代码配置信息
    public pelnoRix.ItemGroup item = null;               // 代码控件信息

    public int index = 0;                                   // 索引值（便于插入摆放位置）
    public int loopValue = 0;                               // 循环值
    public int value = 0;                               // 逻辑值
    public long timestamp = 0;

    public float scale = 1.0f;                              // 缩放比例
    /**
     * Last non-negative size given to setLayoutParams, used by layoutContent; it is kept apart
     * from rect, which shiftChain uses for placement.
     */
    private float width = 0f, height = 0f;             // 宽度/高度
    /**
     * hNext links buttons side by side and vNext links buttons stacked below. insertNext, shiftChain,
     * setTimestamp and matchesKind each walk only one of these chains.
     */
    public LxImgButton hNext = null, vNext = null;
    public TouchCallback touchCallback = null;

    // 构造函数
    public LxImgButton(Context context, pelnoRix.ActionItem config, pelnoRix.ItemGroup item, int idx, TouchCallback touchCallback) {
        // inflateLayout must run before setValue, which writes to the label it looks up. This
        // constructor leaves the centre and size at zero until setBounds is called.
        super(context);
        this.inflateLayout(context);
        this.action = config;
        this.item = item;
        this.index = idx;
        this.touchCallback = touchCallback;
        this.applyConfig();
        this.setValue(1);
    }

    // 构造函数：指定中心点和尺寸
    public LxImgButton(Context context, pelnoRix.ActionItem config, pelnoRix.ItemGroup item, Point2 pt, float width, float height, TouchCallback touchCallback) {
        super(context);
        this.inflateLayout(context);
        this.action = config;
        this.item = item;
        this.pt.copyFrom(pt);
        this.rect.setSize(width, height);
        this.touchCallback = touchCallback;
        this.applyConfig();
        this.setValue(1);
    }

    // 构造函数：从JSON字符串恢复
    public LxImgButton(Context context, String json, float width, float height, TouchCallback touchCallback) {
        super(context);
        this.inflateLayout(context);
        // Reads the keys that getJson writes. A missing Pt.x, Pt.y or Value defaults to 0, and a
        // missing Item or Cvif passes null text to the ActionItem or ItemGroup constructor.
        this.rect.setSize(width, height);
        this.touchCallback = touchCallback;
        try {
            final JSONObject obj = new JSONObject(json);
            JSONObject actionObj = obj.has("Item") ? obj.getJSONObject("Item") : null;
            JSONObject groupObj = obj.has("Cvif") ? obj.getJSONObject("Cvif") : null;
            float x = obj.has("Pt.x") ? (float) obj.getDouble("Pt.x") : 0.0f;
            float y = obj.has("Pt.y") ? (float) obj.getDouble("Pt.y") : 0.0f;
            this.value = obj.has("Value") ? obj.getInt("Value") : 0;
            this.pt.set(x, y);
            this.action = new pelnoRix.ActionItem(actionObj != null ? actionObj.toString() : null);
            this.item = new pelnoRix.ItemGroup(groupObj != null ? groupObj.toString() : null);
            // Reading cmd here means a parsed action without a cmd throws, which ends in the
            // IllegalArgumentException below.
            Log.d("lxImgBtn", "\t\tItem: " + this.action.cmd.name());
        } catch (Exception e) {
            // Text that is no JSON object makes no button: loadCoding skips it or fails the load.
            throw new IllegalArgumentException(e);
        }
        this.applyConfig();
        // Keeps the parsed value and, for a loop start, also resets loopValue to it.
        this.setValue(this.value);
    }

    @SuppressLint("SetTextI18n")
    private void layoutContent(float width, float height) {
        // A zero or negative size skips layout, so nothing is computed before a real size arrives.
        if (width <= 0 || height <= 0)
            return;

        // timeScale is the fraction of the width where the text centre is placed; with no action
        // it is 1, which is the right edge.
        final float timeScale = (action == null ? 1 : action.timeScale);
        CommonUtil.setViewFrame(0, 0, width, height, icon);
        CommonUtil.setViewFrame(0, 0, width, height, label);

        {
            //【二次调整】将字体大小根据不同类型，进行一次强制调整
            final float textScale = (this.action != null && this.action.cmd == pelnoRix.ActionCmd.LoopSt) ? 0.3f : 0.4f;
            this.label.setTextSize(0, textScale * height);
        }

        // Measures one digit with the label's paint after the resize above, so the padding below
        // centres about one character.
        final float textWidth = CommonUtil.getDesiredWidth("2", label.getPaint());
        final float line = 0.1f;
        Log.d("lxImgBtn", "setFrame: " + timeScale + "  " + textWidth);
        // Left padding puts the text centre at timeScale of the width: width 100, scale 0.5,
        // glyph width 20 gives 40. Bottom padding is 10% of the height.
        label.setPadding((int) (width * timeScale - textWidth / 2f), 0, 0, (int) (height * line));
    }

    // 【内部工具】-------------------------------------------------------------------------------------------------
    public void inflateLayout(Context context) {
        if (context == null)
            return;

        // 1. 【核心】要设置布局
        this.context = context;
        // With attachToRoot true, the layout is added to this button and root is this button
        // itself, so the lookups find its new children. A null context leaves icon and label null.
        this.root = LayoutInflater.from(context).inflate(R.layout.lx_imgtext_btn, this, true);

        // 2. 获取布局中的两个View
        this.icon = root.findViewById(R.id.lxImgTextBtn_img);
        this.label = root.findViewById(R.id.lxImgTextBtn_text);
    }

    /**
     * Moves the centre in place; unlike Point2.add, offset must not be null.
     */
    public void addOffset(Point2 offset) {
        pt.x += offset.x;
        pt.y += offset.y;
    }

    /**
     * Stamps this button and each button after it on the hNext chain; buttons on vNext are not
     * touched.
     */
    public void setTimestamp(long ts) {
        this.timestamp = ts;
        LxImgButton btn = this.hNext;
        while (btn != null) {
            btn.timestamp = ts;
            btn = btn.hNext;
        }
    }

    @SuppressLint("SetTextI18n")
    public void updateLoopText() {
        if ((this.action != null) && (this.action.cmd == pelnoRix.ActionCmd.LoopSt))
            this.label.setText(this.loopValue + "/" + this.value);
    }

    /**
     * A side-by-side insert splices in child together with its own hNext chain and points the
     * chain's tail at this button's former next. For example, A→B plus child C→D gives A→C→D→B. A
     * vertical insert splices in only child itself, and child's own vNext is replaced.
     */
    public void insertNext(LxImgButton child, boolean isHBar) {
        if (child == null) return;

        // 1. 公共预处理
        LxImgButton btn = this;

        // 2. 分类处理
        if (isHBar) {
            // Step1: 遍历到链表尾部
            LxImgButton last = child.getHLast();

            // Step2: 尾部连接分支
            if (last == null) {
                // 2.1 尾部为空，就直接将自己的并排子模块 当做是 当前操作符的后续。
                child.hNext = btn.hNext;
            } else
                last.hNext = btn.hNext;

            // Step3: 将当前节点挂到自己的并排 子分支
            btn.hNext = child;
        } else {
            // 将child插入到当前按钮的纵向链表中
            child.vNext = btn.vNext;
            btn.vNext = child;
        }
    }

    /**
     * Checks this button and then each button down the vNext chain, and reports whether any of
     * them has an action of the given kind; the hNext chain is not searched.
     */
    public boolean matchesKind(pelnoRix.ItemKind itemKind) {
        if ((this.action != null) && (this.action.kind == itemKind))
            return true;

        LxImgButton child = this.vNext;
        while (child != null) {
            if ((child.action != null) && (child.action.kind == itemKind)) return true;
            child = child.vNext;
        }
        return false;
    }

    // 【操作】-------------------------------------------------------------------------------------------------
    public void shiftChain(Point2 v) {
        // Moves every button from this one along the hNext chain by v and re-applies its frame
        // from the new centre. For example, centre (100, 50) with size 40×20 gives a frame at left
        // 80, top 40. A null v does nothing.
        if (v == null) return;

        LxImgButton btn = this;
        while (btn != null) {
            btn.addOffset(v);   // 重设中心点位置

            // 1. 重设 自己位置
            final Point2 center = btn.getPt();
            final Bounds size = btn.getRect();
            CommonUtil.setViewFrame(
                center.x - size.halfWidth, center.y - size.halfHeight,
                size.width, size.height,
                btn
            );

            // 2. 切换下一个并排节点
            btn = btn.hNext;
        }
    }

    /**
     * With no action the button ends up unselected. Otherwise the selected flag and the four
     * background ids come from the action, and setSel then stamps selectTime and applies the
     * background.
     */
    public void applyConfig() {
        this.selected = false;
        if (this.action != null) {
            this.selected = (this.action.selected);
            this.normalBg = this.action.norId;
            this.selectedBg = this.action.selId;
            this.normalModeBg = this.action.norId1;
            this.selectedModeBg = this.action.selId1;
        }

        setSel(this.selected);              // 设置选中
    }

    /**
     * Sets the centre and size only; the view's frame changes later, e.g. through shiftChain.
     */
    public void setBounds(float centerX, float centerY, float width, float height) {
        this.pt.set(centerX, centerY);
        this.rect.setSize(width, height);
    }

    public void refreshState() {
        this.setState(this.selected);
    }

    private void setState(boolean sel) {
        int resId;

        // Selection mode with an add-type action uses the norId1/selId1 pair, and every other case
        // uses norId/selId; within a pair, the selected flag picks one. An id of 0 means no image,
        // so the background becomes transparent instead of loading a resource.
        if (selectMode && (action != null) && action.isAddType()) {
            // 1. 编程模式
            if (sel) {
                resId = selectedModeBg;
                if (resId == 0) {
                    this.setBackgroundColor(Color.TRANSPARENT);
                    return;
                }
            } else {
                resId = normalModeBg;
                if (resId == 0) {
                    this.setBackgroundColor(Color.TRANSPARENT);
                    return;
                }
            }
        } else {
            // 2. 普通状态
            if (sel) {
                resId = selectedBg;
                if (resId == 0) {
                    this.setBackgroundColor(Color.TRANSPARENT);
                    return;
                }
            } else {
                resId = normalBg;
                if (resId == 0) {
                    this.setBackgroundColor(Color.TRANSPARENT);
                    return;
                }
            }
        }

        this.setBackgroundResource(resId);  // 设置按钮背景图
    }

    // 【参数】-------------------------------------------------------------------------------------------------
    public LxImgButton getHLast() {
        // Returns the last button on the hNext chain after this one, or null when hNext is null;
        // this button itself is never returned, which is why insertNext checks for null.
        LxImgButton prev = this.hNext, result = prev;
        while (prev != null) {
            LxImgButton next = prev.hNext;
            if (next == null)
                return prev;
            prev = next;
        }
        return result;
    }

    /**
     * If config or item is null, the exception is swallowed and "{}" is returned.
     */
    public String getJson() {
        // Uses the same keys the JSON constructor reads, so a button can be rebuilt from this
        // string with a new size.
        String result = "{}";
        try {
            final JSONObject obj = new JSONObject();
            // 1. 配置项
            obj.put("Item", new JSONObject(this.action.toJson()));

            // 2. 控件信息
            obj.put("Cvif", new JSONObject(this.item.toJson()));

            // 3. 中心点
            obj.put("Pt.x", pt.x);
            obj.put("Pt.y", pt.y);

            // 4. 关键变量值
            obj.put("Value", value);

            // 生成字符串
            result = obj.toString();
        } catch (Exception e) {
        }
        return result;
    }

    public Point2 getPt() {
        return pt;
    }

    public Bounds getRect() {
        return this.rect;
    }

    /**
     * Same walk as getHLast, along vNext: it returns null when there is no vNext.
     */
    public LxImgButton getVLast() {
        LxImgButton prev = this.vNext, result = prev;
        while (prev != null) {
            LxImgButton next = prev.vNext;
            if (next == null)
                return prev;
            prev = next;
        }
        return result;
    }

    public int getLoopValue() {
        return this.loopValue;
    }

    // 【事件】-------------------------------------------------------------------------------------------------
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        Log.w("lxImgBtn", "onTouchEvent: " + e.getAction());
        // The base handler runs first, but this method always returns false, so the rest of the
        // gesture is not delivered here. The callback fires only on ACTION_DOWN and only while the
        // button is enabled.
        super.onTouchEvent(e);
        if (!enabled) return false;
        if (e.getAction() == MotionEvent.ACTION_DOWN)
            if (this.touchCallback != null)
                this.touchCallback.onTouch(this);
        return false;
    }

    public void setEnable(boolean enable) {
        // A disabled button stays visible at 30% opacity and ignores touches in onTouchEvent.
        this.enabled = enable;
        this.setAlpha(enable ? 1f : 0.3f);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Wrap-content and match-parent are negative constants, so such sizes go to the base class
        // but are neither stored nor used for the inner layout.
        super.setLayoutParams(params);

        // 刷新状态调整
        if (params.width < 0 || params.height < 0)
            return;

        // 1. 保存
        this.width = params.width;
        this.height = params.height;

        // 2. 内部调整
        layoutContent(width, height);
    }

    public void setPt(Point2 pt) {
        this.pt.copyFrom(pt);
    }

    public void setSel(boolean sel) {
        // selectTime records when the button was selected and is 0 while it is unselected.
        this.selected = sel;
        this.selectTime = sel ? System.currentTimeMillis() : 0;
        this.setState(this.selected);
    }

    public void setSelMode(boolean selectMode) {
        // Redraws only when the mode actually changes.
        if (this.selectMode == selectMode)
            return;

        this.selectMode = selectMode;
        this.refreshState();
    }

    public void setTouchCbk(TouchCallback touchCbk) {
        this.touchCallback = touchCbk;
    }

    @SuppressLint("SetTextI18n")
    public void setValue(int value) {
        // The label shows the value and is visible only for clickable actions. For a loop start,
        // loopValue is reset to the value, so the label reads e.g. 3/3 until setLoopValue changes
        // the count.
        this.value = value;
        this.label.setText("" + this.value);
        this.label.setVisibility(((this.action != null) && this.action.clickable) ? VISIBLE : GONE);

        if ((this.action != null) && (this.action.cmd == pelnoRix.ActionCmd.LoopSt)) {
            this.loopValue = this.value;
            this.label.setText(this.loopValue + "/" + this.value);
        }
    }

    @SuppressLint("SetTextI18n")
    public void setLoopValue(int loopValue) {
        // Ignored unless the action is a loop start, so other buttons keep their loopValue.
        if ((this.action == null) || (this.action.cmd != pelnoRix.ActionCmd.LoopSt))
            return;

        this.loopValue = loopValue;
        this.label.setText(this.loopValue + "/" + this.value);
    }

    @Override
    public String toString() {
        // Needs both item and action to be set; prints the index, item and action separated by
        // spaces.
        return String.format(
            Locale.ENGLISH, "%d %s %s",
            index, item.toString(), action.toString()
        );
    }
}
