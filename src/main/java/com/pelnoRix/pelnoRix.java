/*
 * Builds a drag-and-drop programming canvas: a first column lists action groups, a second column
 * shows the open group's action buttons, and buttons dropped on the drawing area become nodes of a
 * program. Nodes are LxImgButton objects linked as a grid: headItem starts a vertical chain
 * through vNext, and each row continues sideways through hNext, with relayoutItems recomputing
 * every position from those links. Palette drops arrive through onDrag, while nodes already on the
 * canvas are moved, reinserted or deleted through onTouchEvent; both call findDropTarget to choose
 * the insertion point and draw the guide line. Programs are saved to and loaded from
 * SharedPreferences as JSON, with the saved names kept under "ListKey". PlayThread walks the chain
 * on a background thread and posts fades and scrolling to the UI thread. setLayoutParams must
 * receive exact sizes before any layout is meaningful.
 */
package com.pelnoRix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelnoRix.LxImgButton.Bounds;
import com.pelnoRix.LxImgButton.Point2;
import com.xxh.syubea.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the drag listener of the drawing area, the item click listener of the group list and the
 * click listener of the play and clean buttons; initViews wires all three.
 */
public class pelnoRix extends FrameLayout implements View.OnDragListener,
        AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = "pelnoRix";
    /**
     * When false, onTouchEvent consumes every event without acting, so canvas nodes can be neither
     * tapped nor moved.
     */
    public boolean touchEnabled = true;                        //触摸事件

    private Context context;
    /**
     * First node of the vertical chain; null means an empty program, which isEmpty reports. Every
     * chain walk in this class starts here.
     */
    private LxImgButton headItem;                              //头节点
    /**
     * Laid out over the whole view; startPlayback shows it and the play thread's first UI post
     * hides it again.
     */
    private FrameLayout emptyView;                             //空白区域（播放用）
    private ImageView deleteBtn;                               //删除按钮视图
    private FrameLayout drawView;                              //项目区域
    private TextView drawText;                                 //向导线信息
    private lxDrawView lineView;                               //向导线
    /**
     * Parent of all canvas node views; clearItems empties it, while loadCoding and onDrag add to
     * it.
     */
    private FrameLayout drawItemView;
    private ListView mainList;                                 //主分组列表视图
    private ScrollView itemScroll;
    /**
     * Holds the open group's palette buttons, rebuilt by setChildItemView; the enable helpers and
     * setSelChildItem scan its children.
     */
    private FrameLayout itemContainer;
    private Button playBtn;
    private Button cleanBtn;
    private CodeAptAdapter groupAdapter;                       //主分组适配器
    /**
     * Opened in initViews from "prefsData"; null when no Context was given, in which case saving,
     * loading, deleting and listing return early.
     */
    SharedPreferences prefs = null;

    /**
     * Width and height of the drawing area as set by setDrawViewLayout; autoScroll and
     * moveAllItems clamp against it.
     */
    private final Point2 viewSize = new Point2();              //项目区域尺寸（计算相对坐标用）

    private long baseTime = 1588049709638L;
    /**
     * Seconds since the press started, used to turn a press into a drag and in the move log.
     */
    private float elapsedSec;
    private float viewWidth = 0;                               //视图宽度
    private float viewHeight = 0;                              //视图高度
    /**
     * These sizes stay 0 until setLayoutParams gets non-negative sizes; e.g. a width of 1000 gives
     * columnWidth 185, itemWidth 148, itemHeight 49.95 and itemOffsetX 18.5.
     */
    private float columnWidth = 0;                             //分栏宽度
    private float itemWidth = 0;                               //子项宽度
    private float itemHeight = 0;                              //子项高度
    private float itemOffsetX = 0;                             //子项偏移
    private float deleteHeight = 0;                            //删除按钮高度
    private float deleteWidth = 0;                             //删除按钮宽度
    /**
     * Height factor for sideways items and Vend rows, and also the vertical step between rows in
     * relayoutItems, so rows overlap by the remaining part of their height.
     */
    private final float itemScaleRatio = 0.8352941f;           //向下缩放系数
    /**
     * Fraction of a node's height by which the guide line sits above the node's bottom edge.
     */
    private final float lineRatio = 0.16470589f;               //提示线位置偏移系数

    /**
     * Fixed palette with one ItemGroup for each GroupType except Nil, in this order; it is handed
     * to CodeAptAdapter for the first column. Items built with the nine-argument ActionItem
     * constructor get kind VaddHadd, which lets them be stacked sideways on an add-type row.
     */
    private final List groupList = new ArrayList<ItemGroup>() {{
        add(new ItemGroup(GroupType.UpDown, R.mipmap.m00updown0, R.mipmap.m00updown1,
                new ActionItem(ActionCmd.Standby,3.1888113f, R.mipmap.m01standby0, R.mipmap.m01standby1, ItemKind.Vstart, false),
                new ActionItem(ActionCmd.Takeoff,3.1888113f, R.mipmap.m02takeoff0, R.mipmap.m02takeoff1, ItemKind.Nil, false),
                new ActionItem(ActionCmd.Land,   3.1888113f, R.mipmap.m03land0   , R.mipmap.m03land1   , ItemKind.Vend, false)
        ));

        add(new ItemGroup(GroupType.Speed, R.mipmap.m10speed0, R.mipmap.m10speed1,
                new ActionItem(ActionCmd.Speedx,3.1888113f, R.mipmap.m11speedx0, R.mipmap.m11speedx1, ItemKind.Nil, true, 4, 0.4198976f)
        ));

        add(new ItemGroup(GroupType.Height, R.mipmap.m20height0, R.mipmap.m20height1,
                new ActionItem(ActionCmd.THROadd,3.1888113f, R.mipmap.m21throadd0, R.mipmap.m21throadd1, ItemKind.StartAdd, true, 9, 0.4198976f),
                new ActionItem(ActionCmd.THROsub,3.1888113f, R.mipmap.m22throsub0, R.mipmap.m22throsub1, ItemKind.StartAdd, true, 9, 0.4198976f),
                new ActionItem(ActionCmd.THROmid,3.1888113f, R.mipmap.m23thromid0, R.mipmap.m23thromid1, ItemKind.StartAdd, true, 9, 0.5442575f)
        ));

        add(new ItemGroup(GroupType.Move, R.mipmap.m30move0, R.mipmap.m30move1,
                new ActionItem(ActionCmd.ELEVup,3.6988235f, R.mipmap.m31elevup0, R.mipmap.m31elevup1, R.mipmap.m31elevup2, R.mipmap.m31elevup3, true, 9, 0.7379135f),
                new ActionItem(ActionCmd.ELEVdown,3.1888113f, R.mipmap.m32elevdown0, R.mipmap.m32elevdown1, R.mipmap.m32elevdown2, R.mipmap.m32elevdown3, true, 9, 0.7267356f),
                new ActionItem(ActionCmd.AILEright,3.6329412f, R.mipmap.m33aileleft0, R.mipmap.m33aileleft1, R.mipmap.m33aileleft2, R.mipmap.m33aileleft3, true, 9, 0.71243525f),
                new ActionItem(ActionCmd.AILEleft,3.1888113f, R.mipmap.m34aileright0, R.mipmap.m34aileright1, R.mipmap.m34aileright2, R.mipmap.m34aileright3, true, 9, 0.6728213f)
        ));

        add(new ItemGroup(GroupType.Rotate, R.mipmap.m40rotate0, R.mipmap.m40rotate1,
                new ActionItem(ActionCmd.RUDDright,3.1888113f, R.mipmap.m41ruddleft0, R.mipmap.m41ruddleft1, R.mipmap.m41ruddleft2, R.mipmap.m41ruddleft3, true, 9, 0.51207024f),
                new ActionItem(ActionCmd.RUDDleft,3.1888113f, R.mipmap.m42ruddright0, R.mipmap.m42ruddright1, R.mipmap.m42ruddright2, R.mipmap.m42ruddright3, true, 9, 0.51207024f)
        ));

        add(new ItemGroup(GroupType.Roll, R.mipmap.m50rool0, R.mipmap.m50rool1,
                new ActionItem(ActionCmd.Rollup,4.2658825f, R.mipmap.m51rollup0, R.mipmap.m51rollup1, ItemKind.Nil, false, 0, 1.0f),
                new ActionItem(ActionCmd.Rolldown,4.2658825f, R.mipmap.m52rolldown0, R.mipmap.m52rolldown1, ItemKind.Nil, false, 0, 1.0f),
                new ActionItem(ActionCmd.Rollright,4.8917646f, R.mipmap.m53rollleft0, R.mipmap.m53rollleft1, ItemKind.Nil, false, 0, 1.0f),
                new ActionItem(ActionCmd.Rollleft,4.5547786f, R.mipmap.m54rollright0, R.mipmap.m54rollright1, ItemKind.Nil, false, 0, 1.0f)
        ));

        add(new ItemGroup(GroupType.Loop, R.mipmap.m60loop0, R.mipmap.m60loop1,
                new ActionItem(ActionCmd.LoopSt,3.1888113f, R.mipmap.m61loopst0, R.mipmap.m61loopst1, ItemKind.LoopSt, true, 9, 0.6656913f),
                new ActionItem(ActionCmd.LoopEn,3.1888113f, R.mipmap.m62loopen0, R.mipmap.m62loopen1, ItemKind.LoopEn, false),
                new ActionItem(ActionCmd.LedFilt,3.1888113f, R.mipmap.m63ledfirt0, R.mipmap.m63ledfirt1, ItemKind.Nil, false),
                new ActionItem(ActionCmd.TakePhoto,3.1888113f, R.mipmap.m64photo0, R.mipmap.m64photo1, ItemKind.Nil, false),
                new ActionItem(ActionCmd.NoHandle,3.1888113f, R.mipmap.m65nohandle0, R.mipmap.m65nohandle1, ItemKind.Nil, false)
        ));
    }};

    /**
     * One palette group: a header image pair plus its ordered ActionItems. The JSON form with keys
     * mCmd, NorId, SelId, isSel and mList is written by toJson and read back by the String
     * constructor.
     */
    public static class ItemGroup {
        public GroupType cmd = GroupType.Nil;               //分组指令
        public final List items = new ArrayList<ActionItem>();
        public int norId = 0;                               //Normal Layout ID
        public int selId = 0;                               //Selected Layout ID
        public boolean selected = false;                    //选中状态

        /**
         * Copies the non-null items in order; a null or empty array leaves items empty. The lock
         * on items is the same one setChildItemView takes while reading them.
         */
        public ItemGroup(GroupType type, int nor, int sel, ActionItem... list) {
            cmd = type; norId = nor; selId = sel;
            if (null != list && list.length > 0) {
                synchronized (items) {
                    items.clear();
                    for (ActionItem item : list) {
                        if (item != null) items.add(item);
                    }
                }
            }
        }

        /**
         * Parses the toJson layout, each missing key falling back to its default. Any exception,
         * including an unknown mCmd name from valueOf, is swallowed and keeps whatever was read so
         * far: e.g. a bad mCmd keeps the ids and selected flag but loads no items and leaves cmd
         * Nil.
         */
        public ItemGroup(String json) {
            cmd = GroupType.Nil;
            String cmdName;
            try {
                JSONObject o = new JSONObject(json);
                cmdName = o.has("mCmd") ? o.getString("mCmd") : null;
                norId = o.has("NorId") ? o.getInt("NorId") : 0;
                selId = o.has("SelId") ? o.getInt("SelId") : 0;
                selected = o.has("isSel") && o.getBoolean("isSel");
                JSONArray list = o.has("mList") ? o.getJSONArray("mList") : null;
                cmd = !TextUtils.isEmpty(cmdName) ? GroupType.valueOf(cmdName) : GroupType.Nil;
                if (list != null) {
                    items.clear();
                    for (int i = 0; i < list.length(); i++) {
                        items.add(new ActionItem(list.getJSONObject(i).toString()));
                    }
                }
            }
            catch (Exception e) {
            }
        }
        /**
         * Each child's JSON text is parsed back into an object so mList holds nested objects
         * rather than strings; any JSON failure yields "{}".
         */
        public String toJson() {
            try {
                JSONArray list = new JSONArray();
                for (Object obj: items) {
                    ActionItem item = (ActionItem)obj;
                    list.put(new JSONObject(item.toJson()));
                }
                JSONObject o = new JSONObject();
                o.put("mCmd", cmd.name());
                o.put("NorId", norId);
                o.put("SelId", selId);
                o.put("isSel", selected);
                o.put("mList", list);
                return o.toString();
            } catch (Exception e) {
                return "{}";
            }
        }

        @Override
        public String toString() {
            // Group name left aligned and padded to 10 characters.
            return String.format(Locale.ENGLISH, "%-10s", cmd);
        }
    }

    /**
     * One action a palette button or canvas node carries: command, kind, image ids,
     * width-to-height ratio and the value settings used when the item is clickable.
     */
    public static class ActionItem {
        /**
         * relayoutItems makes a node's width itemHeight times this value.
         */
        public float whScale;                       //宽高比率
        public ActionCmd cmd = ActionCmd.Nil;
        public int norId = 0;                       //Normal Layout ID
        public int selId = 0;                       //Selected Layout ID
        public int norId1 = 0;                      //Normal Layout ID 1
        public int selId1 = 0;                      //Selected Layout ID 1
        public boolean clickable = false;           //是否可点击
        public ItemKind kind = ItemKind.Nil;
        public float timeScale = 1.0F;              //参数与时间系数
        public int maxValue = 9;                    //修改参数范围
        public boolean selected = false;            //选中状态

        public ActionItem(ActionCmd act, float scale, int nor, int sel, ItemKind kind, boolean clk) {
            cmd = act; whScale = scale; norId = nor; selId = sel; this.kind = kind; clickable = clk;
        }

        public ActionItem(ActionCmd act, float scale, int nor, int sel, ItemKind kind, boolean clk, int max, float timeScale) {
            cmd = act; whScale = scale; norId = nor; selId = sel; this.kind = kind; clickable = clk; this.timeScale = timeScale; maxValue = max;
        }

        /**
         * Items built here always get kind VaddHadd plus a second image pair.
         */
        public ActionItem(ActionCmd act, float scale, int nor, int sel, int nor1, int sel1, boolean clk, int max, float timeScale) {
            cmd = act; whScale = scale; norId = nor; selId = sel; norId1 = nor1; selId1 = sel1; kind = ItemKind.VaddHadd; clickable = clk; this.timeScale = timeScale; maxValue = max;
        }

        /**
         * Defaults are set before parsing, so a failure still leaves a Nil command and kind. A
         * missing tMax gives maxValue 0 here rather than the field initialiser 9, and an unknown
         * cCmd throws before the kind is read, so kind also stays Nil.
         */
        public ActionItem(String json) {
            cmd = ActionCmd.Nil; kind = ItemKind.Nil;
            whScale = 3.1888113f;
            String cmdName, kindName;
            try {
                JSONObject o = new JSONObject(json);
                cmdName = o.has("cCmd") ? o.getString("cCmd") : null;
                norId = o.has("NorId") ? o.getInt("NorId") : 0;
                selId = o.has("SelId") ? o.getInt("SelId") : 0;
                norId1 = o.has("NorId1") ? o.getInt("NorId1") : 0;
                selId1 = o.has("SelId1") ? o.getInt("SelId1") : 0;
                clickable = o.has("Clickable") && o.getBoolean("Clickable");
                kindName = o.has("mItType") ? o.getString("mItType") : null;
                whScale = o.has("whscl") ? (float)o.getDouble("whscl") : 3.1888113f;

                timeScale = o.has("tPdsl") ? (float)o.getDouble("tPdsl") : 1.0f;
                maxValue = o.has("tMax") ? o.getInt("tMax") : 0;
                selected = o.has("isSel") && o.getBoolean("isSel");
                cmd = !TextUtils.isEmpty(cmdName) ? ActionCmd.valueOf(cmdName) : ActionCmd.Nil;
                kind = !TextUtils.isEmpty(kindName) ? ItemKind.valueOf(kindName) : ItemKind.Nil;
            }
            catch (Exception e) {
            }
        }
        /**
         * Writes the same keys the String constructor reads; any JSON failure yields "{}".
         */
        public String toJson() {
            try {
                JSONObject o = new JSONObject();
                o.put("cCmd", cmd.name());
                o.put("NorId", norId);
                o.put("SelId", selId);
                o.put("NorId1", norId1);
                o.put("SelId1", selId1);
                o.put("Clickable", clickable);
                o.put("mItType", kind.name());
                o.put("whscl", whScale);
                o.put("tPdsl", timeScale);
                o.put("tMax", maxValue);
                o.put("isSel", selected);
                return o.toString();
            } catch (Exception e) {
                return "{}";
            }
        }
        /**
         * Add-type rows accept VaddHadd items stacked beside them; findDropTarget checks this on
         * the row under the pointer.
         */
        public boolean isAddType() {
            return kind == ItemKind.VaddHadd || kind == ItemKind.StartAdd;
        }
        @Override
        public String toString() {
            // e.g. a VaddHadd ELEVup item prints as "[VaddHadd ELEVup    ]", the kind right
            // aligned in 8 characters and the command left aligned in 10.
            return String.format(Locale.ENGLISH,"[%8s %-10s]", kind, cmd);
        }
    }

    /**
     * Called from onTouchEvent when a canvas node is released before the press turned into a drag.
     */
    public ItemSelectListener itemListener = null;        //子项选中回调接口

    public enum GroupType{
        Nil,
        UpDown, //起飞 降落
        Speed,  //速度大小
        Height, //上升 下降 满量程
        Move,   //前进 后退 左移 右移
        Rotate, //左旋 右旋
        Roll,   //前后左右翻滚
        Loop,   //循环 灯光频闪 拍照 无手
    }

    /**
     * Placement rules come from the kind: Vstart goes above all rows, Vend below them, LoopSt and
     * LoopEn must stay paired, and StartAdd or VaddHadd rows take VaddHadd items sideways.
     */
    public enum ItemKind{
        Nil,
        Vstart,       //起降
        Vend,         //起降
        StartAdd,       //添加
        VaddHadd,
        LoopSt,         //循环
        LoopEn,         //循环
    }

    public enum ActionCmd{
        Nil,
        Standby,	//ACC In Standby
        Takeoff,	//Takeoff	        //起飞
        Land,		//Land	            //降落
        Speedx,		//Speed multiplying power  //速度倍率
        THROadd,	//THROTTLE UP    //升高
        THROsub,	//THROTTLE DOWN //下降
        THROmid,	//THROTTLE MID //满量程
        ELEVup,		//ELEVATOR UP	//前进
        ELEVdown,	//ELEVATOR DOWN	//后退
        AILEleft,	//AILERON LEFT	//向左
        AILEright,	//AILERON RIGNT	//向右
        RUDDleft,	//RUDDER LEFT	//左旋
        RUDDright,	//RUDDER RIGNT	//右旋
        Rollup,		//Roll up	    //前空翻
        Rolldown,	//Roll down	    //后空翻
        Rollleft,	//Roll Left	    //左空翻
        Rollright,	//Roll Rignt	//右空翻
        LoopSt,		//Cycle Signal	//开始循环
        LoopEn,		//Loop Signal	//结束循环
        LedFilt,	//Flasher Light	//灯光频闪
        TakePhoto,	//Take a Photo	//拍照
        NoHandle,	//No-handle Mode//无手模式
    }

    /**
     * Snapshot handed to PlayListener for each item running at that moment; with no item getCmd
     * gives Nil and getLoopTotal gives -1.
     */
    public static class ActiveItem {
        private LxImgButton item;
        public ActionCmd getCmd() {
            return item!=null && item.action!=null ? item.action.cmd : ActionCmd.Nil;
        }
        public LxImgButton getItem() {
            return item;
        }
        public int getLoopTotal() {
            return item !=null ? item.value : -1;
        }
        public ActiveItem(LxImgButton p) { item = p; }
    }

    /**
     * Stick values start centered at 0.5; reset restores exactly the field initialisers.
     */
    public static class ViewState {
        public float throttle = 0.5f;
        public float rudder = 0.5f;
        public float aileron = 0.5f;
        public float elevator = 0.5f;
        public boolean standby = false;           //待机
        public boolean takeOff = false;           //起飞
        public boolean land = false;              //降落
        public boolean stop = false;              //急停
        public boolean roll = false;              //翻滚
        public boolean auxFlag = false;           //辅助位
        public boolean noHeadToggle = false;      //无头模式切换
        public boolean gyroCalibrate = false;     //陀螺仪校准
        public boolean highMode = true;           //定高
        public int speedLevel = 1;                //速度档位
        public boolean ledFlash = false;          //频闪
        public int pendingPhotos = 0;             //待拍照数
        public LxImgButton lastPhotoItem = null;  //上一个拍照项
        public LxImgButton lastNoHeadItem = null; //上一个无头项

        public void reset() {
            throttle = 0.5f;
            rudder = 0.5f;
            aileron = 0.5f;
            elevator = 0.5f;
            standby = false;
            takeOff = false;
            land = false;
            stop = false;
            roll = false;
            auxFlag = false;
            noHeadToggle = false;
            gyroCalibrate = false;
            highMode = true;
            speedLevel = 1;
            ledFlash = false;
            pendingPhotos = 0;
            lastPhotoItem = null;
            lastNoHeadItem = null;
        }
    }

    public interface ItemSelectListener {
        void onItemSelected(LxImgButton item);
    }

    /**
     * Places v by left and top margins inside its FrameLayout parent; positions and sizes are
     * truncated to int, e.g. x 18.9 becomes 18.
     */
    public static void layoutView(float x, float y, float w, float h, View v) {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams((int) w, (int) h);
        p.setMargins((int)x, (int)y, 0, 0);
        v.setLayoutParams(p);
    }

    /**
     * Counts only while the delete button is visible, and the test is strict, so a point on its
     * edge is outside. It also switches the button image to match, so every caller during a drag
     * updates the highlight.
     */
    private boolean isOverDelete(Point2 pt) {
        boolean b = false;
        if (pt != null && deleteBtn != null && deleteBtn.getVisibility() == View.VISIBLE) {
            float left = deleteBtn.getLeft();
            float right = deleteBtn.getRight();
            float top = deleteBtn.getTop();
            float bottom = deleteBtn.getBottom();
            b = pt.x > left && pt.x < right && pt.y > top && pt.y < bottom;
            setDeleteHighlight(b);
        }
        return b;
    }

    /**
     * Finds the node with the largest center x across all rows; because the search starts at 0 it
     * returns null when no node lies right of x 0.
     */
    private LxImgButton getMaxX() {
        float maxX = 0; LxImgButton max = null;
        for (LxImgButton item = headItem; item != null; item = item.vNext) {
            float x = item.getPt().x;
            if (x > maxX) { maxX = x; max = item; }
            for (LxImgButton n = item.hNext; n != null; n = n.hNext) {
                x = n.getPt().x;
                if (x > maxX) { maxX = x; max = n; }
            }
        }
        return max;
    }

    /**
     * The edge band g is 10% of the drawing area's smaller side. Scrolling stays off while
     * dragState is 0, as onDrag sets it at drag start, until the pointer once reaches x g or more.
     * Inside a band the content moves by a tenth of the depth into it, e.g. g 40 and y 10 move
     * everything down by 3.
     */
    private void autoScroll(Point2 pt) {
        float g = Math.min(viewSize.x, viewSize.y) * 0.1f;
        if (pt.x >= g) dragState = 1;
        if (dragState != 0) {
            if (pt.y < g) moveAllItems(new Point2(0, (g-pt.y) * 0.1f));
            else if (pt.y > viewSize.y - g) moveAllItems(new Point2(0, (viewSize.y-g-pt.y) * 0.1f));
            if (pt.x < g) moveAllItems(new Point2((g-pt.x) * 0.1f, 0));
            else if (pt.x > viewSize.x - g) moveAllItems(new Point2((viewSize.x-g-pt.x) * 0.1f, 0));
        }
    }

    /**
     * After dropping the chain, refreshVerticalEnable re-enables the start button if the UpDown
     * group is open.
     */
    private void clearItems() {
        drawItemView.removeAllViews();
        headItem = null;
        refreshVerticalEnable();
    }

    private void playCode() {
    }

    private void setDeleteHighlight(boolean b) {
        deleteBtn.setBackgroundResource(b ? R.mipmap.item_del_sel : R.mipmap.item_del_nor);
    }

    /**
     * Start and end flags come from headItem.matchesKind; with no head both are false.
     */
    private void refreshVerticalEnable() {
        if (headItem != null) {
            updateVerticalEnable(headItem.matchesKind(ItemKind.Vstart), headItem.matchesKind(ItemKind.Vend));
        } else {
            updateVerticalEnable(false, false);
        }
    }

    /**
     * Acts only while the UpDown group is open: the Vstart button is enabled when no start exists,
     * the Vend button when a start exists and no end does. E.g. an empty program enables Vstart
     * and disables Vend.
     */
    private void updateVerticalEnable(boolean hasStart, boolean hasEnd) {
        if (itemContainer == null || groupAdapter == null) return;
        ItemGroup grpItem = groupAdapter.getSelected();
        if (grpItem != null && grpItem.cmd == GroupType.UpDown) {
            for (int i = 0; i < itemContainer.getChildCount(); i++) {
                View v = itemContainer.getChildAt(i);
                if (v instanceof LxImgButton) {
                    LxImgButton btn = (LxImgButton)v;
                    ActionItem action = btn.action;
                    if (action != null) {
                        boolean enable;
                        if (action.kind == ItemKind.Vstart) enable = !hasStart;
                        else if (action.kind == ItemKind.Vend) enable = hasStart && !hasEnd;
                        else continue;
                        btn.setEnable(enable);
                    }
                }
            }
        }
    }

    /**
     * Counts loop kinds along the vertical chain only, not sideways items. Equal counts give Nil,
     * more starts give LoopSt and more ends LoopEn, e.g. two starts and one end give LoopSt.
     */
    private ItemKind getUnpairedLoopType() {
        int stCount = 0, enCount = 0;
        for (LxImgButton item = headItem; item != null; item = item.vNext) {
            if (item.action == null) continue;
            switch (item.action.kind) {
                case LoopSt: stCount++; break;
                case LoopEn: enCount++; break;
            }
        }
        return stCount == enCount ? ItemKind.Nil : stCount > enCount ? ItemKind.LoopSt : ItemKind.LoopEn;
    }

    /**
     * First row of the vertical chain with that kind, or null.
     */
    private LxImgButton findFirstByType(ItemKind typ) {
        for (LxImgButton item = headItem; item != null; item = item.vNext) {
            if (item.action != null && item.action.kind == typ) return item;
        }
        return null;
    }

    /**
     * Returns the row just above the last row of that kind, e.g. for rows A, LoopEn, B, LoopEn it
     * returns B. The head itself is never a match because only successors are tested.
     */
    private LxImgButton findPrevByType(ItemKind typ) {
        LxImgButton found = null;
        for (LxImgButton item = headItem; item != null; item = item.vNext) {
            LxImgButton next = item.vNext;
            if (next != null && next.action!=null && next.action.kind == typ) { found = item; }
        }
        return found;
    }

    /**
     * Same pattern as updateVerticalEnable for the Loop group: with an open start the LoopSt
     * button is disabled, with an extra end the LoopEn button; when balanced both are enabled.
     */
    private void updateLoopEnable() {
        ItemKind k = getUnpairedLoopType();
        if (itemContainer == null || groupAdapter == null) return;
        ItemGroup grpItem = groupAdapter.getSelected();
        if (grpItem != null && grpItem.cmd == GroupType.Loop) {
            for (int i = 0; i < itemContainer.getChildCount(); i++) {
                View v = itemContainer.getChildAt(i);
                if (v instanceof LxImgButton) {
                    LxImgButton btn = (LxImgButton)v;
                    ActionItem action = btn.action;
                    if (action != null) {
                        boolean enable;
                        if (action.kind == ItemKind.LoopSt) enable = k != ItemKind.LoopSt;
                        else if (action.kind == ItemKind.LoopEn) enable = k != ItemKind.LoopEn;
                        else continue;
                        btn.setEnable(enable);
                    }
                }
            }
        }
    }

    /**
     * Result of findDropTarget: target is the row to insert after or beside, prevTarget the
     * sideways item left of the pointer, and horizontal selects a sideways insert.
     */
    public static class DropTarget {
        public LxImgButton target = null;
        public LxImgButton prevTarget = null;
        public boolean horizontal = false;
        public void setTarget(LxImgButton t, boolean h) {
            target = t;
            horizontal = h;
        }
    }

    /**
     * Chooses where an item of the given kind would land at pt, and as a side effect draws the
     * guide line and writes its ends to drawText.
     */
    private DropTarget findDropTarget(Point2 pt, ItemKind kind) {
        DropTarget dt = new DropTarget();
        dt.target = headItem;
        LxImgButton item;
        //获取拖动活动区域竖向落点
        for (item = headItem; item != null && item.action.kind != ItemKind.Vend; item = item.vNext) {
            Point2 zeroPt = item.getPt();
            Bounds rct = item.getRect();
            if (pt.y > zeroPt.y) {
                //获取输入节点有水平关系的竖向节点
                boolean stacked = pt.x > (zeroPt.x + rct.halfWidth) && item.action!=null && item.action.isAddType() && ItemKind.VaddHadd == kind;
                dt.setTarget(item, stacked);
            }
        }

        LxImgButton loopItem = null;
        //循环未配对时：循环开始落在最后一个循环结束之前的节点，循环结束落在第一个循环开始
        ItemKind loopType = getUnpairedLoopType();
        // With loops unbalanced, a LoopSt dropped below the row above the last LoopEn snaps onto
        // that row, so the start stays above the end; a LoopEn dropped above the first LoopSt
        // snaps to just after it.
        if (loopType != ItemKind.Nil) {
            Log.d(TAG, "getMinDisItem: "+loopType);
            if (kind == ItemKind.LoopSt) {
                loopItem = findPrevByType(ItemKind.LoopEn);
                if (loopItem != null) {
                    Point2 loopPt = loopItem.getPt();
                    if (pt.y > loopPt.y) dt.setTarget(loopItem, false);
                }
            } else if (kind == ItemKind.LoopEn) {
                loopItem = findFirstByType(ItemKind.LoopSt);
                if (loopItem != null) {
                    Point2 loopPt = loopItem.getPt();
                    if (pt.y < loopPt.y) dt.setTarget(loopItem, false);
                }
            }
        }

        //绘制输入可插入的当前区域
        float off;
        Point2 lineBg = new Point2(), lineEd = new Point2(); //向导线（可插入提示）
        String log;
        if (dt.target != null) {
            //在水平子项中寻找落点之前的节点
            for (item = dt.target.hNext; item != null; item = item.hNext) {
                if (pt.x > item.getPt().x) dt.prevTarget = item;
            }
            Point2 b; Bounds c;
            // Sideways insert: a vertical guide on the right edge of the item to follow, from its
            // top down to lineRatio of its height above its bottom.
            if (dt.horizontal) {
                b = dt.target.getPt();
                c = dt.target.getRect();
                if (dt.prevTarget != null) {
                    b = dt.prevTarget.getPt();
                    c = dt.prevTarget.getRect();
                }
                off = lineRatio + 0.0f;
                lineBg.copyFrom(b.addXY(c.halfWidth, -c.halfHeight));
                lineEd.copyFrom(b.addXY(c.halfWidth, (c.halfHeight-c.height * off)));
            } else {
                b = dt.target.getPt();
                c = dt.target.getRect();
                off = lineRatio + 0.0f;
                lineBg.copyFrom(b.addXY(-c.halfWidth, (c.halfHeight-c.height * off)));  //提示线
                lineEd.copyFrom(b.addXY(c.halfWidth, (c.halfHeight-c.height * off)));
            }
            lineView.setLine(lineBg, lineEd);
        } else {
            lineView.hide();
        }
        log = String.format(Locale.ENGLISH, "线:[%s]{%s,%s}", dt.horizontal?"H":"V", lineBg.toString(), lineEd.toString());
        // drawText is hidden in initViews, so this text is only seen if that view is made visible.
        drawText.setText(log);
        return dt;
    }

    /**
     * Recomputes every node's size and position from the links, anchored on the head's top-left
     * corner. Row heads get itemHeight, or the reduced height for a Vend row; sideways items get
     * the reduced height and follow left to right. Every width is itemHeight times whScale. Row
     * heads are set to selection mode false and sideways items to true, and the start and end
     * flags found along the way go to updateVerticalEnable.
     */
    private void relayoutItems() { //重排顺序
        Point2 startPt = new Point2();
        Point2 nextPt = new Point2();
        Point2 scaledPt = new Point2();
        LxImgButton item = headItem;
        int i = 0; boolean hasStart = false, hasEnd = false;
        while (item != null) {
            if (item.action!=null) {
                if (item.action.kind == ItemKind.Vstart) hasStart = true;
                else if (item.action.kind == ItemKind.Vend) hasEnd = true;
            }
            item.setSelMode(false);
            Point2 zeroPt = item.getPt();
            Bounds rct = item.getRect();
            // The anchor is read from the head before its size is recomputed, so the head's old
            // top-left corner stays fixed and all row heads share its left edge.
            if (0 == i) { startPt.set(zeroPt.x, zeroPt.y); scaledPt.set(rct.halfWidth, rct.halfHeight);}
            i++;
            rct.height = item.action.kind == ItemKind.Vend ? itemHeight * itemScaleRatio : itemHeight;
            rct.width = itemHeight * item.action.whScale;
            layoutView(startPt.x-scaledPt.x, startPt.y-scaledPt.y, rct.width, rct.height, item);
            item.setBounds(startPt.x-scaledPt.x+rct.width/2,startPt.y-scaledPt.y+rct.height/2, rct.width, rct.height);
            // Sideways items start at the row head's right edge and share its top.
            nextPt.x = startPt.x - scaledPt.x + rct.width;
            nextPt.y = startPt.y + 0 - scaledPt.y;
            for (LxImgButton nx = item.hNext; nx != null; nx = nx.hNext) {
                if (nx.action!=null){
                    if (nx.action.kind == ItemKind.Vstart) hasStart = true;
                    else if (nx.action.kind == ItemKind.Vend) hasEnd = true;
                }
                nx.setSelMode(true);
                Bounds ctr = nx.getRect();
                ctr.height = itemHeight * itemScaleRatio;
                ctr.width = itemHeight * nx.action.whScale;
                layoutView(nextPt.x, nextPt.y, ctr.width, ctr.height, nx);
                nx.setBounds(nextPt.x+ctr.width/2,nextPt.y+ctr.height/2, ctr.width, ctr.height);
                nextPt.x += ctr.width;
            }
            // The row step is truncated to whole pixels, e.g. itemHeight 50 steps 41, so
            // consecutive rows overlap by 9.
            startPt.y += (int)(rct.height * itemScaleRatio);
            item = item.vNext;
        }
        updateVerticalEnable(hasStart, hasEnd);
    }

    /**
     * Removing and re-adding puts the item and its sideways followers last among drawItemView's
     * children, so they are drawn above the other nodes while dragged.
     */
    private void addItemViews(LxImgButton item) {
        LxImgButton h = item;
        while (h != null) {
            drawItemView.removeView(h);
            drawItemView.addView(h);
            h = h.hNext;
        }
    }
    /**
     * The next link is read before each removal; only views are removed here, the links stay as
     * they are.
     */
    private void removeItemViews(LxImgButton item) {
        LxImgButton h = item;
        while (h != null) {
            LxImgButton next = h.hNext;
            drawItemView.removeView(h);
            h = next;
        }
    }
    /**
     * Detaches item from the chain and leaves it untouched if it is not found. A row head is
     * bypassed in the vertical chain and keeps its sideways items. For a sideways item its
     * predecessor's hNext becomes null, so everything after it leaves with it; the cut tail stays
     * linked to the item, and the group moves as one while dragged.
     */
    private void unlinkItem(LxImgButton item) {
        if (item == null) return;
        if (headItem != item) {
            LxImgButton h = headItem;
            while (true) {
                if (h == null) return;
                if (h.vNext == item) {
                    h.vNext = item.vNext;
                    break;
                }
                LxImgButton n = h.hNext;
                if (n == item) {
                    h.hNext = null;
                    return;
                }
                LxImgButton next;
                for (; n != null; n = next) {
                    next = n.hNext;
                    if (next == item) {
                        n.hNext = null;
                        return;
                    }
                }
                h = h.vNext;
            }
        }
        else { headItem = item.vNext; }
        item.vNext = null;
    }

    /**
     * Shifts every node by mv after clamping it, and returns true when any clamp changed it. The
     * head may not pass the right or bottom edge minus its half size; the rightmost node, or the
     * last row if getMaxX finds none, may not leave on the left; the last row may not leave at the
     * top. mv is changed in place, e.g. viewSize.x 800, head half width 50, head x 700 and mv.x
     * 100 become mv.x 50.
     */
    private boolean moveAllItems(Point2 mv) {
        boolean b = false;
        if (headItem != null) {
            Point2 pt1 = headItem.getPt();
            Bounds rct1 = headItem.getRect();
            LxImgButton tail = headItem.getVLast();
            if (tail == null) tail = headItem;
            Point2 pt2 = tail.getPt();
            Bounds rct2 = tail.getRect();

            if (pt1.add(mv).x > viewSize.x-rct1.halfWidth) { mv.x = viewSize.x-rct1.halfWidth-pt1.x; b = true; }
            LxImgButton maxX = getMaxX();
            if (maxX != null) {
                Point2 ptmax = maxX.getPt();
                Bounds rctmax = maxX.getRect();
                if (ptmax.add(mv).x < rctmax.halfWidth) { mv.x = rctmax.halfWidth - ptmax.x; b = true; }
            } else {
                if (pt2.add(mv).x < rct2.halfWidth) { mv.x = rct2.halfWidth - pt2.x; b = true; }
            }
            if (pt1.add(mv).y > viewSize.y-rct1.halfHeight) { mv.y = viewSize.y-rct1.halfHeight-pt1.y; b = true; }
            if (pt2.add(mv).y < rct2.halfHeight) { mv.y = rct2.halfHeight - pt2.y; b = true; }
            LxImgButton hy, vy = headItem;
            while (vy != null) {
                vy.addOffset(mv); Point2 pt = vy.getPt(); Bounds rct = vy.getRect();
                layoutView(pt.x - rct.halfWidth,pt.y - rct.halfHeight,rct.width,rct.height, vy);
                hy = vy.hNext;
                while (hy != null) {
                    hy.addOffset(mv); pt = hy.getPt(); rct = hy.getRect();
                    layoutView(pt.x - rct.halfWidth,pt.y - rct.halfHeight,rct.width,rct.height, hy);
                    hy = hy.hNext;
                }
                vy = vy.vNext;
            }
        }
        return b;
    }

    /**
     * Stops any running playback first, closes the group column and widens the drawing area, then
     * starts a new PlayThread; act receives the thread's UI posts and lis its events. Must run on
     * the UI thread because it changes views.
     */
    public void startPlayback(Activity act, PlayListener lis) {
        stopPlayback(false);
        if (playThread == null) {
            emptyView.setVisibility(View.VISIBLE);
            groupAdapter.setSelection(-1);
            itemScroll.setVisibility(View.GONE);
            setDrawViewLayout(true);
            playThread = new PlayThread(act, lis);
            playThread.start();
        }
    }
    /**
     * Sets stopped and interrupts, so a sleeping thread wakes and its loops end; the thread still
     * sends End before finishing.
     */
    public void stopPlayback(boolean popup) {
        if (playThread != null) {
            playThread.stopped = true;
            playThread.interrupt();
            playThread = null;
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Start and End pass a null list, and SendCmd the ActiveItems running at that moment; every
     * event is sent from the play thread, not the UI thread.
     */
    public interface PlayListener {
        enum PlayEvent {
            Start,      //开始播放
            SendCmd,    //运行指令
            End,        //结束播放
        }
        void onEvent(pelnoRix view, PlayEvent ev, List acs);
    }

    public boolean isEmpty() { return headItem == null; }
    /**
     * Removes the program and its entry in the "ListKey" array in one commit. Returns -1 for an
     * empty name or no prefs, otherwise the number of names left; an unknown name commits no
     * change and returns the unchanged count.
     */
    public int deleteCoding(String name) {
        if (TextUtils.isEmpty(name) || prefs == null) return -1;
        Log.d(TAG, "saveCoding: "+name);
        List<String> lst = getNameList();
        try {
            SharedPreferences.Editor editor = prefs.edit();
            if (lst == null) lst = new ArrayList<>();
            if (lst.contains(name)) {
                lst.remove(name);
                editor.remove(name);

                //刷新列表
                JSONArray array = new JSONArray();
                for(String n: lst) array.put(n);
                editor.putString("ListKey", array.toString());
            }
            boolean committed = editor.commit();
            Log.d(TAG, "删除 保存:"+(committed?1:-1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lst != null ? lst.size() : 0;
    }
    /**
     * Replaces the canvas with the program saved under name. Each array element is one row:
     * "vnext" holds the row head's JSON, "hlist" its sideways items in order. An unknown name
     * reads "[]" and leaves the canvas empty. Returns -1 for bad input, 0 on success and 1 on a
     * parse error, in which case rows built so far remain.
     */
    public int loadCoding(String name) {
        if (TextUtils.isEmpty(name) || prefs == null) return -1;
        Log.d(TAG, "loadCoding: "+name);

        clearItems();
        // Always null after clearItems; it then tracks the last row head as rows are appended.
        LxImgButton tail = headItem;
        try {
            JSONArray list = new JSONArray(prefs.getString(name, "[]"));
            Log.d(TAG, "QueryJs 加载: "+list.toString());
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                String vJson = item.has("vnext") ? item.getString("vnext") : null;
                JSONArray v = item.has("hlist") ? item.getJSONArray("hlist") : null;
                LxImgButton row = new LxImgButton(this.context, vJson, itemWidth, itemHeight, touchCallback);
                drawItemView.addView(row);
                if (headItem == null) { headItem = tail = row; }
                else { tail.vNext = row; tail = row; }

                LxImgButton prev = tail;
                for (int j = 0; j < (v != null ? v.length() : 0); j++) {
                    // A bad sideways entry is skipped and the rest of its row still loads.
                    try {
                        JSONObject t = v.getJSONObject(j);
                        LxImgButton next = new LxImgButton(this.context, t.toString(), itemWidth, itemHeight, touchCallback);
                        prev.hNext = next;
                        prev = next;
                        drawItemView.addView(next);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            //刷新
            groupAdapter.setSelection(-1);
            itemScroll.setVisibility(View.GONE);
            setDrawViewLayout(true);
            relayoutItems();
            return 0;
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace(); return 1;
        }
    }

    /**
     * Saved names in insertion order from the "ListKey" array; null when there are no prefs or the
     * stored text fails to parse, an empty list when nothing was saved.
     */
    public List getNameList() {
        if (prefs == null) return null;
        try {
            List<String> lst = new ArrayList<String>();
            JSONArray list = new JSONArray(prefs.getString("ListKey","[]"));
            for (int i = 0; i < list.length(); i++) lst.add(list.getString(i));
            Log.d(TAG, "NameList 加载["+list.length()+"]:"+list.toString());
            return lst;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the chain in the layout loadCoding reads and adds the name to the list if it is new,
     * both in one commit; an existing name is overwritten. Returns -1 for bad input, 0 for an
     * empty canvas with nothing written, 1 when committed and -2 on a failed commit or JSON error.
     */
    public int saveCoding(String name) {
        if (TextUtils.isEmpty(name) || prefs == null) return -1;
        Log.d(TAG, "saveCoding: "+name);

        if (headItem == null) return 0;
        try {
            JSONArray coding = new JSONArray();
            LxImgButton vp = headItem;
            while (vp != null) {
                JSONArray hcs = new JSONArray();
                LxImgButton hp = vp.hNext;
                while (hp != null) {
                    // Parsing getJson's text nests real objects in the stored array instead of
                    // strings.
                    JSONObject t = new JSONObject(hp.getJson());
                    hcs.put(t);
                    hp = hp.hNext;
                }

                JSONObject item = new JSONObject();
                item.put("vnext", new JSONObject(vp.getJson()));
                item.put("hlist", hcs);

                coding.put(item);
                vp = vp.vNext;
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(name, coding.toString());

            //添加到列表
            List<String> lst = getNameList();
            if (lst == null) lst = new ArrayList<String>();
            if (!lst.contains(name)) {
                lst.add(name);

                //刷新列表
                JSONArray array = new JSONArray();
                for(String n: lst) array.put(n);
                editor.putString("ListKey", array.toString());
                Log.d(TAG, "NameList 保存:"+array.toString());
            }
            boolean committed = editor.commit();
            Log.d(TAG, "QueryJs 保存:"+(committed?1:-1)+"  "+coding.toString());
            return committed ? 1 : -2;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return -2;
        }
    }

    /**
     * Inflates the layout into this view and wires the listeners; every panel except the group
     * list starts hidden, and sizes stay zero until setLayoutParams.
     */
    private void initViews(Context c) {
        context = c;

        prefs = context != null ? context.getSharedPreferences("prefsData", Context.MODE_PRIVATE) : null; // 存取Json文件

        LayoutInflater inf = LayoutInflater.from(c);
        View view = inf.inflate(R.layout.lx_coding_view, this, true);
        emptyView = findViewById(R.id.pelnoRixEmptyV);
        emptyView.setVisibility(View.GONE);

        drawView = findViewById(R.id.pelnoRixDrawView);
        drawView.setOnDragListener(this);

        drawText = findViewById(R.id.pelnoRixDrawText);
        drawText.setVisibility(View.GONE);
        drawItemView = findViewById(R.id.pelnoRixDrawItemView);
        lineView = (lxDrawView)findViewById(R.id.pelnoRixDrawLineView);

        deleteBtn = findViewById(R.id.pelnoRixDeleteBtn);
        deleteBtn.setVisibility(View.GONE);
        setDeleteHighlight(false);

        // The adapter receives groupList itself, the same objects whose selected flag onItemClick
        // toggles.
        groupAdapter = new CodeAptAdapter(this.context, groupList);
        mainList = findViewById(R.id.pelnoRixMainLV);
        mainList.setVerticalScrollBarEnabled(true);
        mainList.setDividerHeight(0);
        mainList.setOnItemClickListener(this);
        mainList.setAdapter(groupAdapter);

        itemScroll = findViewById(R.id.pelnoRixScrollView);
        itemContainer = findViewById(R.id.pelnoRixItemView);
        itemContainer.setVerticalScrollBarEnabled(true);
        itemScroll.setVisibility(View.GONE);

        playBtn = view.findViewById(R.id.pelnoRixPlayBtn);
        playBtn.setOnClickListener(this);
        cleanBtn = view.findViewById(R.id.pelnoRixCleanBtn);
        cleanBtn.setOnClickListener(this);
        playBtn.setVisibility(View.GONE);
        cleanBtn.setVisibility(View.GONE);
    }

    /**
     * Layout sizes are not known here; they arrive later through setLayoutParams.
     */
    public pelnoRix(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Holds the view through a weak reference, so a pending delayed message does not keep it
     * alive.
     */
    private static class WeakHandler extends Handler {
        private WeakReference viewRef;
        public WeakHandler(pelnoRix cd) {
            super();
            viewRef = new WeakReference(cd);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            pelnoRix view = (pelnoRix)viewRef.get();
            if (msg != null && view != null) {
                // Message 100 is posted 200 ms after a palette drag starts and clears the palette
                // highlight.
                if (msg.what == 100) {
                    view.setSelChildItem(null);
                    Log.i(TAG, "handleMessage: 复位");
                }
            }
        }
    }

    private WeakHandler handler = new WeakHandler(this);
    /**
     * Plays the program off the UI thread. run walks the vertical chain from headItem: ordinary
     * rows go to runChain, LoopSt rows are pushed onto loopStack, and LoopEn rows jump back to the
     * innermost open start until its count is used up. View changes are posted to activity; with a
     * null activity nothing is drawn but the sequence still runs.
     */
    private class PlayThread extends Thread {
        public PlayThread(Activity act, PlayListener lis) {
            activity = act;
            listener = lis;
        }
        /**
         * Set by stopPlayback; every loop in this thread tests it.
         */
        public boolean stopped = false; // 播放器是否停止
        private LxImgButton current = null;
        private PlayListener listener = null;
        Activity activity = null;
        /**
         * Open loop starts, innermost last.
         */
        private final List<LxImgButton> loopStack = new ArrayList<>();
        /**
         * Plays one row: every item in it runs at once, each timed against its own timestamp, and
         * the row head's stamp is set to now on entry. Returns -1 for a null row, otherwise 0 once
         * all items have finished or playback stopped.
         */
        private int runChain(final LxImgButton item) {
            if (item == null) return -1;
            item.setTimestamp(System.currentTimeMillis()); long sendTime = 0;
            String sendDesc = null; boolean running = false;
            do {
                long nowTime = System.currentTimeMillis();
                // Passes are at least 50 ms apart; a skipped pass jumps to the loop condition,
                // where running keeps its previous value. The first pass always runs because
                // sendTime starts at 0.
                if (nowTime - sendTime < 50) continue;

                running = false;
                StringBuilder sb = new StringBuilder();
                final List<ActiveItem> ac = new ArrayList<>();
                LxImgButton curItem = item;
                while (curItem != null) {
                    if (curItem.action != null) {
                        boolean isRoll = curItem.action.cmd == ActionCmd.Rollup || curItem.action.cmd == ActionCmd.Rolldown
                                || curItem.action.cmd == ActionCmd.Rollleft || curItem.action.cmd == ActionCmd.Rollright;
                        // Clickable items run value seconds and the rest 1 second, e.g. a
                        // clickable ELEVup with value 3 runs 3000 ms; Speedx always runs 1000 ms.
                        long ms = ((curItem.action.clickable && curItem.action.cmd != ActionCmd.Speedx) ? curItem.value : 1) * 1000;
                        long tm = System.currentTimeMillis() - curItem.timestamp;
                        if (tm < ms) {
                            // scale is the finished fraction, e.g. 1500 ms into 3000 gives 0.5,
                            // which the UI post turns into alpha 0.8 × 0.5 + 0.1 = 0.5.
                            curItem.scale = (tm*1.0f)/ms;
                            // Roll items reach the listener only during their first 500 ms, though
                            // they keep the row running for their full time.
                            if (!isRoll || tm <= 500) {
                                ac.add(new ActiveItem(curItem)); //项节点,项总时间,已经用时
                            }
                            sb.append(String.format(Locale.ENGLISH,"%s ", curItem.action.cmd));
                            running = true;
                        } else {
                            curItem.scale = 1;
                        }
                    }
                    curItem = curItem.hNext;
                }
                if (activity != null) {
                    // Fades by progress: active items get alpha between 0.1 and 0.9, all others in
                    // non-loop rows full opacity, while loop rows keep the alpha set in run.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LxImgButton x = headItem;
                            while (x != null) {
                                if (x.action != null && (x.action.cmd == ActionCmd.LoopSt || x.action.cmd == ActionCmd.LoopEn)) {
                                    x = x.vNext; continue;
                                }
                                LxImgButton hl = x;
                                while (hl != null) {
                                    float alpha = 1f;
                                    for (ActiveItem active: ac) {
                                        if (hl.equals(active.getItem())) {
                                            alpha = 0.8f * hl.scale + 0.1f; break;
                                        }
                                    }
                                    hl.setAlpha(alpha);
                                    hl = hl.hNext;
                                }
                                x = x.vNext;
                            }
                        }
                    });
                }
                // Logs only when the set of running commands changes.
                if (sb.toString().length() > 0 && !sb.toString().equals(sendDesc)) {
                    sendDesc = sb.toString();
                    Log.d(TAG, "执行: "+sb.toString());
                }
                // Sent on every pass, including a last one with an empty list once every item has
                // finished.
                if (listener != null) listener.onEvent(pelnoRix.this,PlayListener.PlayEvent.SendCmd, ac);
                sendTime = nowTime;
                if (running) {
                    try { Thread.sleep(5); } catch (InterruptedException e) { break; }
                }
            } while (!stopped && running);
            // After a Takeoff row the thread waits another 5 s, unless stopped already (the sleep
            // above may have taken the interrupt). An interrupt ends that wait early, and the
            // caller then checks stopped.
            if (item.action.cmd == ActionCmd.Takeoff && !stopped) {
                try { Thread.sleep(5000); } catch (InterruptedException e) { }
            }
            return 0;
        }
        @Override
        public void run() {
            Log.w(TAG, "解析: 开始");
            if (listener != null) listener.onEvent(pelnoRix.this,PlayListener.PlayEvent.Start, null);
            current = headItem;
            loopStack.clear();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        emptyView.setVisibility(View.GONE);
                        LxImgButton x = headItem;
                        while (x != null) {
                            LxImgButton hl = x;
                            while (hl != null) {
                                hl.setAlpha(1f);
                                hl = hl.hNext;
                            }
                            // Each loop start's counter is reset to its full value before the walk
                            // begins.
                            if (x.action.cmd == ActionCmd.LoopSt) x.loopValue = x.value;
                            x = x.vNext;
                        }
                    }
                });
            }
            while (!stopped && current != null) {
                // A 2 ms pause between rows; an interrupt here ends playback.
                try { Thread.sleep(2); } catch (InterruptedException e) { break; }
                if (activity != null) {
                    final LxImgButton head = current;
                    // Keeps the current row at least two row heights from the top and bottom, e.g.
                    // viewHeight 600, row height 50 and center y 560 move everything up by 60.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Point2 pt = head.getPt();
                            float item_height = head.getRect().height;
                            float ry;
                            if (pt.y < item_height * 2) {
                                ry = item_height * 2 - pt.y;
                                Point2 mv = new Point2(0, ry);
                                moveAllItems(mv);
                            } else if (pt.y > viewHeight - item_height * 2) {
                                ry = (viewHeight - item_height * 2) - pt.y;
                                Point2 mv = new Point2(0, ry);
                                moveAllItems(mv);
                            }
                        }
                    });
                }
                if (current.action != null) {
                    // A start is pushed once per entry into its loop: a repeating LoopEn sets
                    // current to the start and the vNext step below then moves past it.
                    if (current.action.cmd == ActionCmd.LoopSt) {
                        current.loopValue = current.value;
                        loopStack.add(current); if (activity != null) {
                            final LxImgButton last = current;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    last.updateLoopText();
                                    // e.g. value 4: loopValue 4 gives alpha 0.1, and after one
                                    // repeat loopValue 3 gives 0.1 + 0.25 × 0.8 = 0.3.
                                    last.setAlpha((0.1f + (1f * (last.value - last.loopValue)/ last.value) * 0.8f));
                                    Log.d(TAG, "run0: "+last.getAlpha());
                                }
                            });
                        }
                        String msg = String.format(Locale.ENGLISH,"----------------------------------开始%d循环:%d", loopStack.indexOf(current), current.loopValue);
                        Log.i(TAG, msg);
                    } else if (current.action.cmd == ActionCmd.LoopEn) {
                        // A LoopEn with no open start is ignored. Otherwise it counts down the
                        // innermost start: above zero, play resumes after that start; at zero the
                        // start is popped and play continues past this end. E.g. value 2: the
                        // first end gives 1 and jumps back, the second gives 0 and pops, so the
                        // body runs twice.
                        if (loopStack.size() > 0) {
                            final LxImgButton loopEnd = current;
                            LxImgButton last = loopStack.get(loopStack.size() - 1);
                            int idx = loopStack.indexOf(last);
                            last.loopValue--;
                            if (last.loopValue <= 0) loopStack.remove(last); else current = last;
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        last.updateLoopText();
                                        last.setAlpha((0.1f + (1f * (last.value - last.loopValue)/ last.value) * 0.8f));
                                        loopEnd.setAlpha(last.getAlpha());
                                        Log.d(TAG, "run1: "+last.getAlpha());
                                    }
                                });
                            }
                            String msg = String.format(Locale.ENGLISH,"----------------------------------%s%d循环:%d", last.loopValue <= 0 ? "结束":"再次", idx, last.loopValue);
                            Log.i(TAG, msg);
                        }
                    } else {
                        // Blocks this thread until all items of the row finish, plus the extra
                        // wait after a Takeoff row.
                        runChain(current);
                    }
                }
                // After a repeating LoopEn, current is the loop start, so this step resumes at the
                // first row inside the loop.
                current = current.vNext;
            }
            // End is sent even after stopPlayback; the listener is then dropped so no later event
            // reaches it.
            if (listener != null) listener.onEvent(pelnoRix.this,PlayListener.PlayEvent.End, null);
            listener = null; Log.w(TAG, "解析: 结束");
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        emptyView.setVisibility(View.GONE);
                        LxImgButton x = headItem;
                        while (x != null) {
                            LxImgButton hl = x;
                            while (hl != null) {
                                hl.setAlpha(1f);
                                hl = hl.hNext;
                            }
                            x = x.vNext;
                        }
                    }
                });
            }
        }
    }

    private PlayThread playThread = null;

    /**
     * Receives touches from LxImgButton. Buttons with index 1 start a system drag carrying the
     * button as local state, with the highlight reset scheduled 200 ms later; any other node is
     * stored in touchItem for onTouchEvent to move.
     */
    private final LxImgButton.TouchCallback touchCallback = new LxImgButton.TouchCallback() {
        @Override
        public void onTouch(LxImgButton item) {
            if (item != null && item.action != null) {
                Log.d(TAG, "触碰: lxImgBtn[Uid:"+item.index+"]{"+item.toString()+"}");
                if (item.index == 1) {
                    handler.removeMessages(100);
                    setSelChildItem(item);
                    View.DragShadowBuilder shadow = new View.DragShadowBuilder(item);
                    item.startDrag(null, shadow, item, 0);
                    handler.sendEmptyMessageDelayed(100, 200);
                }
                else {
                    touchItem = item;
                }
            }
        }
    };

    /**
     * onDrag resets this at drag start and autoScroll sets it to 1.
     */
    private int dragState = 0;  //拖动时自动滚动开关（0:关）
    private int deleteCount = 0;
    /**
     * Handles drags started from the palette. Drags whose local state is not an LxImgButton with
     * an action are consumed unchanged. Returning true for every event keeps the drawing area
     * receiving the rest of the drag.
     */
    @Override // View.OnDragListener
    public boolean onDrag(View view, DragEvent ev) {
        Object state = ev.getLocalState();
        LxImgButton item = state instanceof LxImgButton ? (LxImgButton)state : null;
        if (item == null || item.action == null) return true;

        Point2 ownerPt = new Point2(ev.getX(), ev.getY());
        if (ev.getAction() == DragEvent.ACTION_DRAG_LOCATION) {      //ACTION = 2
            autoScroll(ownerPt);

            LxImgButton guideRow = null;
            // Start and end kinds skip findDropTarget since their position is fixed: the guide
            // runs along the head's top edge or the last row's lower guide line.
            switch (item.action.kind) {
                case Vstart: //开始
                    guideRow = headItem;
                    break;
                case Vend: //结束
                    guideRow = headItem != null ? headItem.getVLast() : null;
                    break;
                default:
                    findDropTarget(ownerPt, item.action.kind);
                    break;
            }
            if (guideRow != null) {
                Point2 center = guideRow.getPt();
                Bounds size = guideRow.getRect();
                // Vertical offset from the row center: the top edge for a start, lineRatio of the
                // height above the bottom edge for an end.
                float a = item.action.kind == ItemKind.Vstart ? -size.halfHeight : size.halfHeight - size.height * lineRatio;
                Point2 lineStart = new Point2(center.addXY(-size.halfWidth, a));
                Point2 lineEnd = new Point2(center.addXY(size.halfWidth, a));
                lineView.setLine(lineStart, lineEnd);
            }
        }
        else if (ev.getAction() == DragEvent.ACTION_DRAG_ENDED) {    //ACTION = 4
            lineView.hide();
            setSelChildItem(null);
        }
        else if (ev.getAction() == DragEvent.ACTION_DRAG_STARTED) {  //ACTION = 1
            handler.removeMessages(100);
            dragState = 0;
        }
        else if (ev.getAction() == DragEvent.ACTION_DROP) {         //ACTION = 3
            // A new canvas node is made from the dragged button's action and item at the drop
            // point; the palette button itself stays in place.
            LxImgButton p = new LxImgButton(context, item.action, item.item, ownerPt, itemWidth, itemHeight, touchCallback);
            ItemKind kind = item.action.kind;
            if      (kind == ItemKind.Vstart) { // 前节点
                // A start becomes the new head, above any existing rows.
                if (headItem != null) p.vNext = headItem;
                headItem = p;
            }
            else if (kind == ItemKind.Vend  ) { // 后节点
                if (headItem != null) {
                    // A null getVLast result is taken to mean the head is the last row.
                    LxImgButton last = headItem.getVLast();
                    if (last == null) last = headItem;
                    last.vNext = p;
                } else {
                    headItem = p;
                }
            }
            else { //中间节点（可插入关联）
                // Other kinds go after the target row, or into its row after prevTarget, or
                // straight after the row head when there is none.
                DropTarget dt = findDropTarget(ownerPt, kind);

                if (dt.target != null) {
                    if (dt.horizontal) {
                        if (dt.prevTarget == null) {
                            p.hNext = dt.target.hNext;
                            dt.target.hNext = p;
                        } else {
                            p.hNext = dt.prevTarget.hNext;
                            dt.prevTarget.hNext = p;
                        }
                    }
                    else {
                        p.vNext = dt.target.vNext;
                        dt.target.vNext = p;
                    }
                } else {
                    // dt.target is null only when the chain is empty, since findDropTarget starts
                    // from headItem, so the new node becomes the first row.
                    if (headItem != null) return true;
                    headItem = p;
                }
            }
            lineView.hide();
            drawItemView.addView(p);
            // Layout and the loop buttons' enabled state are refreshed after every drop.
            relayoutItems();
            updateLoopEnable();
        }
        return true;
    }

    /**
     * Toggles the tapped group: opening shows its buttons in the second column and narrows the
     * drawing area by one column, closing hides them and widens it again.
     */
    @Override // AdapterView.OnItemClickListener
    public void onItemClick(AdapterView adView, View view, int idx, long id) {
        if (adView == null) return;
        if (adView.getId() == R.id.pelnoRixMainLV) {
            Object obj = adView.getAdapter().getItem(idx);
            if (obj instanceof ItemGroup) {
                ItemGroup item = (ItemGroup)obj;
                item.selected = !item.selected;
                itemScroll.setVisibility(item.selected ? View.VISIBLE : View.GONE);
                setDrawViewLayout(!item.selected);
                if (item.selected) {
                    setChildItemView(item);
                    if (groupAdapter != null) groupAdapter.setSelection(idx);
                } else {
                    if (groupAdapter != null) groupAdapter.setSelection(-1);
                }
            }
        }
    }

    /**
     * show true leaves one column on the left and false two, e.g. viewWidth 1000 and columnWidth
     * 185 give a drawing area 815 or 630 wide.
     */
    private void setDrawViewLayout(boolean show) {
        float lx = show ? columnWidth : columnWidth * 2;
        viewSize.set(viewWidth - lx, viewHeight);
        float off = Math.min(viewSize.x, viewSize.y) * 0.1f;
        layoutView(lx, 0, viewSize.x, viewSize.y, drawView);
        // The delete button sits at the lower right, inset by 10% of the smaller side.
        layoutView(viewSize.x - off - deleteWidth, viewSize.y - off - deleteHeight, deleteWidth, deleteHeight, deleteBtn);
        layoutView(0, 0, viewSize.x, itemHeight, drawText);
    }

    private LxImgButton touchItem = null; //移动节点
    private int touchStep = 0; //0:按下  <10:点击  10:开始拖动  >10:移动
    /**
     * Last pointer position in drawing-area coordinates, used for per-move deltas.
     */
    private Point2 lastTouch = new Point2();
    /**
     * 0 when touchItem was not set before the press reached this view, so the first move already
     * exceeds 0.25 s and reaches the drag step.
     */
    private long touchDownTime = 0;
    /**
     * Moves canvas nodes and pans the canvas. A press becomes a drag on the tenth move or after
     * 0.25 s, and before that a release counts as a tap. On the drag step a node other than a
     * start or end is unlinked with its sideways tail and brought to the front. Releasing over the
     * delete button removes its views; elsewhere it is reinserted at the drop target.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
        if (!touchEnabled) return true;
        // Converts to drawing-area coordinates by subtracting the width of the visible columns.
        float lx = itemScroll.getVisibility() == View.VISIBLE ? columnWidth * 2 : columnWidth;
        Point2 evPt = new Point2(ev.getX() - lx, ev.getY());
        switch (ev.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // The dragged chain was already unlinked on the drag step, so removing its views
                // discards it.
                if (isOverDelete(evPt)) {
                    if (touchItem != null) {
                        removeItemViews(touchItem);
                    }
                } else if (touchStep < 10) {
                    Log.d(TAG, "onTouchEvent: 点击:"+(touchItem!=null ? touchItem.toString() : "null"));
                    if (itemListener != null && touchItem != null) itemListener.onItemSelected(touchItem);
                } else if (touchItem != null) {
                    DropTarget dt = findDropTarget(evPt, touchItem.action != null ? touchItem.action.kind : ItemKind.Nil);
                    // dt.target is null only for an empty chain, in which case the dragged node
                    // becomes the head.
                    if (dt.target != null || headItem == null)
                    {
                        if (dt.target != null) {
                            if (dt.horizontal) {
                                if (dt.prevTarget != null) dt.prevTarget.insertNext(touchItem, true);
                                else dt.target.insertNext(touchItem, true);
                            } else {
                                dt.target.insertNext(touchItem, false);
                            }
                        } else {
                            headItem = touchItem;
                        }
                        autoScroll(evPt);
                        relayoutItems();
                    } else {
                        removeItemViews(touchItem);
                    }
                }
                Log.d(TAG, "onTouchEvent: 抬起 ("+touchStep+")");
                deleteBtn.setVisibility(View.GONE);
                touchItem = null;
                lineView.hide();
                touchStep = 0;
                // Refreshed on every release, since a reinsert or delete can change the loop
                // pairing.
                updateLoopEnable();
                break;
            case MotionEvent.ACTION_DOWN:
                lastTouch.copyFrom(evPt);
                touchDownTime = touchItem != null ? System.currentTimeMillis() : 0;
                touchStep = 0;
                Log.d(TAG, "onTouchEvent: 按下:"+touchStep);
                break;
            case MotionEvent.ACTION_MOVE:
                // Capped at 1000 so a long drag cannot overflow the counter.
                if (touchStep < 1000) touchStep++;
                if (touchStep < 10) {
                    elapsedSec = (System.currentTimeMillis()-touchDownTime) / 1000f;
                    if (elapsedSec > 0.25f) touchStep = 10;
                }
                Log.d(TAG, "onTouchEvent: 移动 ("+touchStep+")  timems:"+elapsedSec);
                // Reached once per press, whether by count or by time. Start and end nodes are not
                // draggable: touchItem is cleared and later moves pan the canvas instead.
                if (touchStep == 10) {
                    if (touchItem != null) {
                        if (touchItem.action != null && touchItem.action.kind != ItemKind.Vstart && touchItem.action.kind != ItemKind.Vend) {
                            deleteBtn.setVisibility(View.VISIBLE);
                            unlinkItem(touchItem);
                            addItemViews(touchItem);
                            relayoutItems();
                            findDropTarget(evPt, touchItem.action.kind);
                            Log.w(TAG, "onTouchEvent: 删除:"+deleteCount);
                            break;
                        }
                        touchItem = null;
                    }
                } else if (touchStep > 10) {
                    // mv is the pointer's move since the last event; without a node it pans
                    // everything through moveAllItems, otherwise it is passed to shiftChain for
                    // the dragged node.
                    Point2 mv = evPt.subtract(lastTouch);
                    if (touchItem == null) moveAllItems(mv);
                    else {
                        if (!isOverDelete(evPt)) {
                            autoScroll(evPt);
                            findDropTarget(evPt, touchItem.action != null ? touchItem.action.kind : ItemKind.Nil);
                        } else {
                            lineView.hide();
                        }
                        touchItem.shiftChain(mv);
                    }
                    lastTouch.copyFrom(evPt);
                }
                break;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Clean empties the canvas.
        if (id == R.id.pelnoRixCleanBtn) {
            clearItems();
        } else if (id == R.id.pelnoRixPlayBtn) {
            playCode();
        }
    }

    /**
     * Fills the second column with one palette button per action, centered and spaced itemHeight +
     * itemOffsetX apart, e.g. itemHeight 50 and offset 18.5 put the second button at y 87. Vend
     * buttons get the reduced height. Afterwards the UpDown and Loop groups refresh which buttons
     * may be dragged.
     */
    private void setChildItemView(ItemGroup item) {
        if (item == null) return;
        synchronized (item.items) {
            itemContainer.removeAllViews();
            int i = 0;
            for (Object obj : item.items) {
                ActionItem child = (ActionItem) obj;
                if (child == null) continue;
                LxImgButton btn = new LxImgButton(context, child, item, 1, touchCallback);
                itemContainer.addView(btn);
                float h = child.kind == ItemKind.Vend ? itemHeight * itemScaleRatio : itemHeight;
                layoutView((columnWidth-itemWidth) / 2, (itemHeight + itemOffsetX) * (i++) + itemOffsetX, itemWidth, h, btn);
            }
        }
        if (item.cmd == GroupType.UpDown) {
            refreshVerticalEnable();
        }
        else if (item.cmd == GroupType.Loop) {
            updateLoopEnable();
        }
    }
    /**
     * Highlights only the given palette button, plus any sideways items linked from it; null
     * clears every highlight, as the delayed reset and drag end do.
     */
    private void setSelChildItem(LxImgButton item) {
        if (itemContainer == null) return;
        for (int i = 0; i < itemContainer.getChildCount(); i++) {
            View v = itemContainer.getChildAt(i);
            if (v instanceof LxImgButton) {
                LxImgButton btn = (LxImgButton)v;
                btn.setSel(btn == item);
                LxImgButton h = btn.hNext;
                while (h != null) {
                    h.setSel(btn == item);
                    h = h.hNext;
                }
            }
        }
    }

    /**
     * Derives every size from the new width and height and lays out all panels; negative values
     * such as match or wrap constants skip this and keep the earlier sizes. Nothing else sets
     * viewWidth, so exact sizes must arrive here before the view is usable.
     */
    @Override // 设定视图尺寸
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        int w = params.width, h =params.height;
        if (w < 0 || h < 0) return;
        float u;
        viewWidth = w;
        viewHeight = h;
        columnWidth = viewWidth * 0.185f;       //各列
        itemWidth = columnWidth * 0.8f;         //状态图标尺寸
        itemHeight = columnWidth * 0.27f;       //分组项高度
        itemOffsetX = (columnWidth-itemWidth)/2;//分组项X间距
        // The guide stroke is a tenth of itemHeight.
        lineView.configurePaint(Color.RED, itemHeight * 0.1f, Paint.Style.STROKE);

        layoutView(0, 0, viewWidth, viewHeight, emptyView);           //空白区域
        layoutView(0, 0, columnWidth, viewHeight, mainList);          //一级列表
        layoutView(columnWidth, 0, columnWidth, viewHeight, itemScroll);  //二级列表
        // e.g. viewHeight 450 gives u 10, the play button's right margin; the clean button sits
        // one button width further left, with a gap of u between the two.
        u = viewHeight / 9 / 5;
        layoutView(viewWidth-u-itemHeight*2, itemHeight, itemHeight*2, itemHeight, playBtn);
        layoutView(viewWidth-(u+itemHeight*2)*2, itemHeight, itemHeight*2, itemHeight, cleanBtn);

        deleteHeight = itemHeight * 2;
        // e.g. deleteHeight 100 gives deleteWidth ≈ 81.4.
        deleteWidth = deleteHeight * 136 / 167;
        setDrawViewLayout(true);

        drawText.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemHeight/2.5f);
        playBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemHeight/2.5f);
        cleanBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemHeight/2.5f);
    }
}
