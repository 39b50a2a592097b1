/*
 * Flies a remote device from on-screen sticks, the gravity sensor, a drawn path or a stored coding
 * playback, and shows its video stream in an lxEglView. A ControlThread wakes about every 5 ms. On
 * each tick at least 50 ms after the last send, it fills the shared ControlFrame, either from the
 * coding state (while the coding view is shown) or from the sticks and buttons. It then encodes
 * the frame and hands it to the SdkManager player. The same loop releases pulse-style buttons
 * after about 1200 ms and posts UiHandler messages for the record timer, the background image and
 * queued photos. onResume attaches every listener and starts the thread, and onPause stops the
 * thread and detaches them, so callbacks arrive only between those two calls. Prompt ids 100 to
 * 104 tie each dialog to its branch in onConfirm.
 */
package com.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnoRix.LxImgButton;
import com.pelnoRix.pelnoRix;
import com.briviLio.lxEglView;
import com.briviLio.lxPro;
import com.elveNia.DialogHelper;
import com.elveNia.lgHraeSlider;
import com.elveNia.lgInputView;
import com.elveNia.lxBtn;
import com.elveNia.lxDigitalKeyboard;
import com.elveNia.lxPathView;
import com.elveNia.lxPromitView;
import com.elveNia.lxSlider;
import com.elveNia.lxStatusBar;
import com.xxh.syubea.R;

import app.permission.PermissionChecker;
import app.util.CommonUtil;
import app.util.FileUtil;
import app.util.LogUtil;
import app.util.MediaSaver;
import app.util.PrefsUtil;

import base.DeviceBase;

import device.DeviceController;
import device.SdkManager;
import device.UavSdkManager;

import frame.ControlFrame;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ActivityAerocraft extends DeviceBase implements lxEglView.GestureCbk, SdkManager.DataListener, SdkManager.ConfigListener, SdkManager.StateListener, SdkManager.StreamListener, DialogHelper.DialogCallback, lxStatusBar.StatusBarListener, pelnoRix.ItemSelectListener, lxPathView.PathListener, lgHraeSlider.OnSliderChangeListener, SensorEventListener {
    public static SimpleDateFormat dateFormatDay = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    public static SimpleDateFormat dateFormatTime = new SimpleDateFormat("HHmmssSSS", Locale.ENGLISH);
    public static SimpleDateFormat dateFormatFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    /**
     * Shared by showMenu and showCodingList. Each call clears and refills this same list, and the
     * MenuAdapter keeps a reference to it, so opening a second menu replaces the items the first
     * adapter was showing.
     */
    private static final List menuItems = new ArrayList<>();
    private SensorManager sensorManager;

    /**
     * The SdkManager singleton. Its four listener fields are set in onResume and set back to null
     * in onPause, so stream and config callbacks only arrive while the activity is resumed.
     */
    private SdkManager player = SdkManager.getInstance();
    /**
     * Written only inside ControlThread on each send tick and encoded right away by
     * sendControlFrame, so every field reflects the latest 50 ms snapshot.
     */
    private ControlFrame streamSource = new ControlFrame();
    /**
     * Ranges 0 to 50 in steps of 5 and is saved to preferences on every change. During coding
     * playback its value divided by 100 sets how far a command moves a channel from centre.
     */
    private lxSlider speedSlider = null;

    private FrameLayout keyboardMainView = null;
    private lxDigitalKeyboard keyboard = null;

    private FrameLayout mainView = null;
    private lxStatusBar statusBar = null;
    private lxEglView plyView = null;
    private TextView debugText = null;
    private pelnoRix codingView = null;
    private FrameLayout ctrlView = null;
    private lxPathView pathView = null;
    private lgHraeSlider leftStick = null;
    private lgHraeSlider rightStick = null;
    private lxSlider leftSlider = null;
    private lxSlider middleSlider = null;
    private lxSlider rightSlider = null;
    private FrameLayout ctrlBtnView = null;

    private lxBtn checkBtn = null;
    private lxBtn stopBtn = null;
    private lxBtn takeOffBtn = null;
    private lxBtn landingBtn = null;
    private lxBtn highBtn = null;
    private TextView recText = null;
    private lxBtn returnBtn = null;
    private lxBtn photoBtn = null;
    private lxBtn recordBtn = null;
    private ImageView speedBtn = null;
    private lxBtn rollBtn = null;
    private lxBtn gyroBtn = null;
    private lxBtn onOffBtn = null;
    private lxBtn pathBtn = null;
    private lxBtn mirrorBtn = null;
    private lxBtn vrBtn = null;
    private lxBtn moreBtn = null;

    private Bitmap backgroundBitmap = null;
    private lxPromitView promitView = null;

    /**
     * The gravity sensor type. onSensorChanged ignores events from any other sensor type.
     */
    private int sensorType = Sensor.TYPE_GRAVITY;
    private Sensor accelSensor;
    private float[] accelValues = new float[3];
    private float[] gyroValues = new float[3];

    private int spareCounter = 0;
    private OrientationEventListener orientationListener = null;

    /**
     * Both states become 1 when onRequestPermissionsResult sees a grant for request code 100
     * (location) or 101 (storage). The storage state is also overwritten by every
     * checkStoragePermission call.
     */
    private int locationPermissionState = 0;
    private int storagePermissionState = 0;

    /**
     * Start and End clear the coding state and switch the status bar between its start and stop
     * texts. SendCmd turns one batch of active coding items into stick positions and flags in
     * controlThread.codingState, which the thread picks up on its next send tick.
     */
    pelnoRix.PlayListener codingCallback = new pelnoRix.PlayListener() {
        @Override
        public void onEvent(pelnoRix view, pelnoRix.PlayListener.PlayEvent event, List data) {
            switch (event) {
                case Start:
                    if (controlThread != null) {
                        controlThread.codingState.reset();
                    }
                    setCodingRunningUi(true);
                    break;
                case End:
                    if (controlThread != null) {
                        controlThread.codingState.reset();
                    }
                    setCodingRunningUi(false);
                    break;
                case SendCmd:
                    // A SendCmd without data leaves the previous coding state in place, so the
                    // thread keeps sending the last batch.
                    if (data == null) {
                        return;
                    }

                    boolean ledFlag = false;
                    boolean standbyFlag = false;
                    boolean takeoffFlag = false;
                    boolean landFlag = false;
                    boolean rollFlag = false;

                    LxImgButton takePhotoItem = null;
                    LxImgButton noHandle = null;


                    // Keeps the previous speed level unless this batch holds a Speedx item.
                    // Without a thread it starts at 1, but nothing is stored then anyway.
                    int speedLevel = controlThread != null ? controlThread.codingState.speedLevel : 1;
                    // With the slider at 25, uiSpeed is 0.25, so plusSpeed is 0.25 and minusSpeed
                    // 0.75, a quarter away from centre. At 0 the commands reach 0 and 1, and at 50
                    // both become 0.5, so direction commands then leave the channel centred.
                    float uiSpeed = speedSlider.value / 100.0f;
                    float plusSpeed = (uiSpeed + 0f);
                    float minusSpeed = (1f - uiSpeed);

                    // Every channel starts at centre 0.5, so a channel with no command in this
                    // batch returns to centre instead of keeping its last value.
                    float throX = 0.5f;
                    float ruddY = 0.5f;
                    float aileX = 0.5f;
                    float elevY = 0.5f;


                    Iterator iterator = data.iterator();

                    // The outer loop body runs once: the inner loop drains the iterator, then the
                    // state is written and the method returns.
                    while (true) {
                        while (iterator.hasNext()) {
                            pelnoRix.ActiveItem item = (pelnoRix.ActiveItem) iterator.next();
                            // When several items in one batch set the same channel, the last one
                            // in the list wins. Commands not listed here leave the state
                            // unchanged.
                            switch (item.getCmd()) {
                                case Standby:
                                    standbyFlag = true;
                                    break;
                                case Takeoff:
                                    takeoffFlag = true;
                                    break;
                                case Land:
                                    landFlag = true;
                                    break;
                                case Speedx:
                                    speedLevel = item.getLoopTotal();
                                    break;

                                // "add" maps to the smaller 1 - uiSpeed and "sub" to uiSpeed. The
                                // same inversion holds for ELEVup, AILEright and RUDDright. With
                                // the slider at 25, THROadd sends 0.75 and THROsub 0.25.
                                case THROadd:
                                    throX = minusSpeed;
                                    break;
                                case THROsub:

                                    throX = plusSpeed;
                                    break;
                                case THROmid:

                                    throX = 0.5f;
                                    break;


                                case ELEVup:
                                    elevY = minusSpeed;
                                    break;
                                case ELEVdown:
                                    elevY = plusSpeed;
                                    break;


                                case AILEleft:
                                    aileX = plusSpeed;
                                    break;
                                case AILEright:
                                    aileX = minusSpeed;
                                    break;


                                case RUDDleft:
                                    ruddY = plusSpeed;
                                    break;
                                case RUDDright:
                                    ruddY = minusSpeed;
                                    break;


                                // Roll commands ignore the speed slider and push one channel fully
                                // to 0 or 1. Rollup gives elevator 1, the same value the thread
                                // sends for gesture direction 2.
                                case Rollup:

                                    rollFlag = true;

                                    elevY = 1f;
                                    break;
                                case Rolldown:
                                    rollFlag = true;
                                    elevY = 0f;
                                    break;
                                case Rollleft:
                                    rollFlag = true;
                                    aileX = 0f;
                                    break;
                                case Rollright:
                                    rollFlag = true;
                                    aileX = 1f;
                                    break;

                                case LedFilt:
                                    ledFlag = true;
                                    break;
                                // The item object is kept rather than a flag, so the identity
                                // checks below can tell a new photo or no-head item from one
                                // already seen in an earlier batch.
                                case TakePhoto:
                                    takePhotoItem = item.getItem();
                                    break;
                                case NoHandle:
                                    noHandle = item.getItem();
                                    break;
                            }
                        }
                        // With no control thread, for example between onPause and onResume, the
                        // whole batch is discarded.
                        if (controlThread != null) {
                            controlThread.codingState.throttle = throX;
                            controlThread.codingState.rudder = ruddY;
                            controlThread.codingState.aileron = aileX;
                            controlThread.codingState.elevator = elevY;

                            controlThread.codingState.standby = standbyFlag;
                            controlThread.codingState.takeOff = takeoffFlag;
                            controlThread.codingState.land = landFlag;
                            // stop, auxFlag and gyroCalibrate are always false from coding
                            // playback. highMode is always true.
                            controlThread.codingState.stop = false;
                            controlThread.codingState.roll = rollFlag;
                            controlThread.codingState.auxFlag = false;
                            controlThread.codingState.gyroCalibrate = false;
                            controlThread.codingState.highMode = true;

                            controlThread.codingState.speedLevel = speedLevel; //保存当前变速倍数，会在发给无人机时使用
                            controlThread.codingState.ledFlash = ledFlag; //是否开启频闪

                            // noHeadToggle flips once per distinct item. Repeated batches with the
                            // same item change nothing. A batch without one stores null, so the
                            // same item showing up again later flips it again.
                            if (noHandle != controlThread.codingState.lastNoHeadItem) {
                                controlThread.codingState.lastNoHeadItem = noHandle;
                                if (noHandle != null) {
                                    controlThread.codingState.noHeadToggle = !controlThread.codingState.noHeadToggle;
                                }
                            }
                            // Each newly seen take-photo item adds one pending photo. The thread
                            // takes one per tick and posts HANDLER_TAKEPHOTO, so the photo itself
                            // is taken on the UI thread.
                            if (takePhotoItem != controlThread.codingState.lastPhotoItem) {
                                controlThread.codingState.lastPhotoItem = takePhotoItem;
                                if (takePhotoItem != null) {
                                    controlThread.codingState.pendingPhotos++;
                                }
                            }
                        }
                        return;
                    }
                default:
                    break;
            }
        }
    };


    /**
     * Set to 7% of screen height by layoutLandscape. showMenu and showCodingList also use it to
     * place their popups below the status bar.
     */
    private float topBarHeight = 0;

    /**
     * Milliseconds the control thread waits before posting HANDLER_CLOSE_IMG to show the
     * background image. onResume sets 100, a disconnect sets 2000, and any shown stream frame sets
     * 0. The thread clears it once the image is posted, so it fires at most once per setting.
     */
    private long idleDelay = 0;
    private Bitmap frameBitmap = null;
    /**
     * Last known picture size, used as the recording size. It starts at 640x480, becomes the
     * background image size in onResume when nothing plays, and follows each stream frame
     * afterwards.
     */
    private final PointF videoSize = new PointF(640, 480);
    /**
     * Path-mode stick offset, each axis already clamped to -1..1 by onPointUpdated. The control
     * thread reads it only while path mode is on and zeroes it otherwise.
     */
    private final PointF joystickPos = new PointF(0, 0);
    private ControlThread controlThread = null;
    private int spareCount = 10;
    private boolean spareFlag = true;
    /**
     * Created on the activity's thread, so messages sent by ControlThread are handled there and
     * may touch views.
     */
    private final UiHandler uiHandler = new UiHandler(this);
    private long lastBackPressTime = 0;
    private final boolean initialFlag = false;
    private String recordPath = null;
    private int speedMode = 0;
    /**
     * Multiplies the tilt applied to the right stick. setGyroMode sets -1 for ROTATION_90 and 1
     * for ROTATION_270, and leaves the value as it was for the other rotations.
     */
    private int rotationSign = 1;
    /**
     * Count of incoming stream frames still to drop. toggleMirror sets it to 4 after sending a
     * mirror command.
     */
    private int skipFrames = 0;

    /**
     * Flight-mode high and lock states, saved by setFlightMode when the coding view is shown and
     * restored when flight mode returns.
     */
    private boolean highModeSaved = false;
    private boolean onOffSaved = false;

    /**
     * Roll gesture chosen on the right stick: 0 none, -1/1 aileron to 0/1, -2/2 elevator to 0/1.
     * onChanged sets it, and the control thread clears it through resetGestureState 500 ms later.
     */
    private int gestureDirection = 0;

    private PopupWindow spareMenuPopup = null;
    private PopupWindow menuPopup = null;
    private MenuAdapter menuAdapter = null;
    /**
     * uid of the last item tapped in the main menu.
     */
    private int menuAction = 0;
    private List codingList = null;

    private DialogHelper dialogHelper = DialogHelper.getInstance();
    /**
     * selectedFile is the name a long press asks to delete (dialog 103). pendingFile is the name
     * whose overwrite dialog 104 confirms.
     */
    private String selectedFile = null;
    private String pendingFile = null;


    @Override
    public void lxEglViewScaleChangeCbk(lxEglView view, int mode) {

    }

    @Override
    public void lxEglViewTouchEvenCbk(lxEglView view, int type) {
        // VR mode hides the control overlay, so a touch event of type 1 on the video shows or
        // hides it again. Outside VR the event is ignored.
        if (type == 1 && vrBtn.getSel()) {
            ctrlView.setVisibility(ctrlView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onBackPressed() {
        this.onReturnClicked();
    }

    /**
     * Click handler bound from the layout. The default case sits among the others, but Java still
     * matches the specific ids first, so its position changes nothing.
     */
    public void onBtnClick(View view) {
        switch (view.getId()) {
            case R.id.AerocraftCheckBtn:
                this.toggleCheck();
                return;
            case R.id.AerocraftGyroBtn:
                this.toggleGyro();
                return;
            default:
                return;
            case R.id.AerocraftHighBtn:
                this.setHighMode(!this.highBtn.getSel());
                return;
            case R.id.AerocraftLandingBtn:
                this.onLandingClicked();
                return;
            case R.id.AerocraftMirrorBtn:
                this.toggleMirror();
                return;
            case R.id.AerocraftMoreBtn:
                this.toggleMoreMenu();
                return;
            case R.id.AerocraftOnOffBtn:
                this.toggleOnOff();
                return;
            case R.id.AerocraftPathBtn:
                this.togglePath();
                return;
            case R.id.AerocraftPhotoBtn:
                this.takePhoto();
                return;
            case R.id.AerocraftRecordBtn:
                this.toggleRecord();
                return;
            case R.id.AerocraftReturnBtn:
                this.onReturnClicked();
                return;
            case R.id.AerocraftRollBtn:
                this.onRollClicked();
                return;
            case R.id.AerocraftSpeedBtn:
                // Cycles the speed mode 0, 1, 2 and back to 0.
                this.setSpeedMode((this.speedMode + 1) % 3);
                return;
            case R.id.AerocraftStopBtn:
                this.onStopClicked();
                return;
            case R.id.AerocraftTakeOffBtn:
                this.onTakeOffClicked();
                return;
            case R.id.AerocraftVrBtn:
                // Uses the view's actual VR state rather than the button's selection to decide the
                // new mode.
                this.setVrMode(!this.plyView.getVr3d());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        // Recomputes every view frame from the current display metrics, because the layout uses
        // absolute positions that depend on screen size.
        this.layoutForOrientation();
        super.onConfigurationChanged(conf);
        boolean portrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        Log.i("ActivityAerocraft", "onConfigurationChanged: " + portrait);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Keeps the screen on while this window is visible.
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.activity_aerocraft);
        // Registers with lgApplication's activity list. onDestroy removes it, and onConfirm(100)
        // calls exitApp on the same application object.
        lgApplication.getInstance().addActivity(this);
        this.sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        // Looked up once here. The listener is registered only while gyro mode is on.
        accelSensor = this.sensorManager.getDefaultSensor(this.sensorType);
        this.backgroundBitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.background_main);
        // bindViews must run before layoutForOrientation, because the layout positions the view
        // fields bindViews assigns.
        this.bindViews();
        this.layoutForOrientation();
        // Runs after bindViews. There, setFlightMode(false) already stored the high and on/off
        // states; the two lines below overwrite those stored values with the state after this
        // call.
        this.setControlsLocked(false);
        this.highModeSaved = this.highBtn.getSel();
        this.onOffSaved = this.onOffBtn.getSel();
        Log.i("ActivityAerocraft", "onCreate dev: " + this.streamSource.toString());
        // Initialises and connects the player here rather than in onResume. The state listener is
        // set before connect so the first connection change updates the status bar.
        this.player.init(this);
        this.player.onRestore(state);
        this.player.stateListener = this;
        this.player.connect();

        // Checks storage access without asking. On APIs 23 to 28 without the permission the state
        // becomes 0, and the dialog appears only when a photo or recording is tried.
        checkStoragePermission(false);
    }

    @Override
    protected void onDestroy() {
        Log.i("ActivityAerocraft", "onDestroy: ");
        lgApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }

    public void onDismissKeyboardMainView(View view) {
        this.keyboardMainView.setVisibility(View.GONE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            this.setIntent(intent);
        }

    }

    @Override
    protected void onPause() {
        // Stops the thread before the listeners and views are detached below, so it does not keep
        // encoding and sending control frames while the activity is paused.
        this.stopControlThread();
        this.player.onPause();
        this.player.stateListener = null;
        this.player.streamListener = null;
        this.player.configListener = null;
        this.player.dataListener = null;
        this.plyView.mGestureCbk = null;
        this.player.setMute(false);
        this.player.stopPlay();
        // Unlocking clears every one-shot button and turns gyro and path mode off through
        // setGyroMode(false) and setPathMode(false).
        this.setControlsLocked(false);
        this.pathView.listener = null;
        this.statusBar.listener = null;
        this.codingView.itemListener = null;
        this.leftStick.listener = null;
        this.rightStick.listener = null;
        // Releases the gravity sensor whether or not gyro mode was on. unregisterListener with
        // only the listener removes it from every sensor.
        this.sensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);

        // Only the first granted entry counts: it sets the state for the request code, then the
        // loop stops. Denied entries are skipped and leave the state at its previous value.
        for (int i = 0; i < permissions.length; ++i) {
            if (results[i] != PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            switch (code) {
                case 100:
                    this.locationPermissionState = 1;
                    break;
                case 101:
                    this.storagePermissionState = 1;
                    break;
            }
            break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reattaches, in the reverse order of onPause, every listener that onPause cleared.
        this.plyView.mGestureCbk = this;
        this.player.onResume();
        this.player.stateListener = this;
        this.player.streamListener = this;
        this.player.configListener = this;
        this.player.dataListener = this;

        // Starts the stream when the player reports isPlaying(). Otherwise the background image
        // is shown, and its size becomes videoSize, so a recording started now uses that size.
        if (this.player.isPlaying()) {
            this.player.startPlay();
        }
        if (!this.player.isPlaying() && this.plyView != null) {
            this.plyView.set(this.backgroundBitmap);
            this.videoSize.set(this.backgroundBitmap.getWidth(), this.backgroundBitmap.getHeight());
            this.plyView.setRotate(0.0F);
            this.plyView.requestRender();
        }

        this.setStatusText(this.player.getConnState());
        this.pathView.listener = this;
        this.codingView.itemListener = this;
        this.leftStick.listener = this;
        // Reapplies each stick's position once its listener is attached again.
        this.leftStick.clampAndApply();
        this.rightStick.listener = this;
        this.rightStick.clampAndApply();
        this.statusBar.listener = this;
        // startControlThread first stops any thread still running, so at most one thread per
        // activity sends control frames.
        this.startControlThread();
        // Registers the sensor again only when the gyro button is still selected.
        if (gyroBtn.getSel()) {
            sensorManager.registerListener(this, accelSensor, sensorType);
        }
        // The new thread starts its idle count on creation. The background image is therefore
        // posted after about 100 ms, unless a stream frame clears the delay first.
        this.idleDelay = 100;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings between -1 and 1 are treated as 0 so the stick does not drift while the device
        // lies still. x and y are then clamped to ±7 before scaling.
        if (event.sensor.getType() == sensorType) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            if (Math.abs(x) < 1) {
                x = 0.0f;
            }
            if (Math.abs(y) < 1) {
                y = 0.0f;
            }
            if (Math.abs(z) < 1) {
                z = 0.0f;
            }
            float maxTilt = 7;
            float minTilt = -maxTilt;
            float x2 = x < minTilt ? minTilt : x > maxTilt ? maxTilt : x;
            float y2 = y < minTilt ? minTilt : y > maxTilt ? maxTilt : y;
            // Only moves the stick while its touch is disabled, which setGyroMode does when gyro
            // mode is on. With touch enabled the reading is dropped.
            if (!this.rightStick.touchEnabled) {
                Log.i("ActivityAerocraft", String.format(Locale.ENGLISH, "重力:[%d] %8.2f  %8.2f  %8.2f", event.values.length, x, y, z));
                float stickW = this.rightStick.maxX - this.rightStick.minX;
                float stickH = this.rightStick.maxY - this.rightStick.minY;
                // tilt along the device y axis drives the stick x, tilt along x drives the stick y
                this.rightStick.setPosition(stickW / 2 - (y2 / maxTilt) * stickW * this.rotationSign, stickH / 2 + (x2 / maxTilt) * stickH * this.rotationSign);
            }
        }
    }


    @Override
    protected void onStop() {
        // Ends any recording when the activity leaves the screen. With nothing recording, only the
        // record button and time text are reset.
        this.stopRecording();
        super.onStop();
        Log.i("ActivityAerocraft", "onStop: ");
    }

    private void startControlThread() {
        // Stopping first drops any thread that is already running. The null check below is then
        // always true, so a fresh thread starts each time.
        this.stopControlThread();
        if (this.controlThread == null) {
            this.controlThread = new ControlThread();
            this.controlThread.start();
        }
    }

    private void stopControlThread() {
        // Sets the stop flag and interrupts the sleep. run then breaks at once, and the reference
        // is cleared without waiting for the thread to finish its current tick.
        if (this.controlThread != null) {
            this.controlThread.stopRequested = true;
            this.controlThread.interrupt();
            this.controlThread = null;
        }
    }

    /**
     * Limits a value to -1..1. onPointUpdated uses it for the path offset.
     */
    private float clampUnit(float value) {
        if (value < -1.0f) {
            return -1.0f;
        }
        return value > 1.0f ? 1.0f : value;
    }

    /**
     * Limits a channel value to 0..1 before it goes into the control frame.
     */
    private float clampPercent(float value) {
        if (value < 0.0f) {
            return 0.0f;
        }
        return value > 1.0f ? 1.0f : value;
    }

    /**
     * Always true below API 23. checkSelfPermission is used only when the app targets 23 or higher
     * and the device is not exactly API 23. Otherwise PermissionChecker decides. An unknown package
     * counts as not granted.
     */
    private boolean hasPermission(Context ctx, String perm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            int checkResult = pi.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT != Build.VERSION_CODES.M ? ctx.checkSelfPermission(perm) : PermissionChecker.checkOwnPermission(ctx, perm);
            return checkResult == PackageManager.PERMISSION_GRANTED;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Chooses the layout from the orientation stored in the current configuration. Both branches
     * end in layoutLandscape.
     */
    private void layoutForOrientation() {
        DisplayMetrics outMetrics = this.getResources().getDisplayMetrics();
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.layoutPortrait(outMetrics);
        } else {
            this.layoutLandscape(outMetrics);
        }
    }


    /**
     * Called from ControlThread. The direction field is cleared directly, and the roll button is
     * deselected on the UI thread.
     */
    private void resetGestureState() {
        this.gestureDirection = 0;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rollBtn.setSel(false);
            }
        });
    }

    /**
     * Two presses within 2000 ms open the exit prompt with id 100, and onConfirm(100) performs the
     * exit. A slower second press only restarts the window.
     */
    private void onExitRequested() {
        if (System.currentTimeMillis() - this.lastBackPressTime > 2000L) {
            this.lastBackPressTime = System.currentTimeMillis();
            CommonUtil.showToast(this, this.getString(R.string.ShowMsg_DClickExit));
        } else {
            CommonUtil.cancelToast();
            this.dialogHelper.showPromptDialog(this, this, 100, this.getString(R.string.lgDPrompt_IsExitApp));
        }
    }


    @Override
    public void onChanged(lgHraeSlider slider, lgHraeSlider.SliderAction action) {
        // while roll is armed, a strong swipe on the right stick picks the roll direction
        if (slider == this.rightStick && action.equals(lgHraeSlider.SliderAction.MOVE) && this.gestureDirection == 0 && this.rollBtn.getSel()) {
            float dx = this.rightStick.getXPercent() - 0.5F;
            float dy = this.rightStick.getYPercent() - 0.5F;
            int direction;
            // A horizontal move beyond 0.25 of centre wins even when the vertical move is larger.
            // At x 0.8 and y 0.95, dx 0.3 gives direction 1 although dy is 0.45. Moves within 0.25
            // on both axes set nothing.
            if (Math.abs(dx) > 0.25F) {
                direction = dx > 0.0F ? 1 : -1;
            } else {
                if (!(Math.abs(dy) > 0.25F)) {
                    return;
                }
                direction = dy > 0.0F ? 2 : -2;
            }
            this.gestureDirection = direction;
        }
    }

    @Override
    public void onConfig(DeviceController controller, int code, String message) {

    }

    @Override
    public void onStateChanged(DeviceController controller, DeviceController.ConnState state) {
        this.setStatusText(state);
        if (state == DeviceController.ConnState.Ed) {
            if (this.player.hasImageFunction()) {
                this.mirrorBtn.highlighted = this.player.getMode(true) == 3;
            }

            int res = this.player.startPlay();

            Log.i("ActivityAerocraft", String.format(Locale.ENGLISH, "流打开: 0x%x", res));
        } else {
            // On disconnect the thread posts the background image 2000 ms later, unless a frame
            // arrives first and clears the delay.
            if (state == DeviceController.ConnState.Dis) {
                this.idleDelay = 2000L;
            }
        }
    }

    @Override
    public void onTypeChanged(SdkManager.SdkType type) {

    }

    @Override
    public void onTimeout(int id) {

    }

    /**
     * While a coding runs, a tap stops it and selects landing, so about 1200 ms of landing is
     * sent. Otherwise it asks first, and onConfirm(101) starts playback.
     */
    @Override
    public void onStatusBarClicked(lxStatusBar bar) {
        if (this.statusBar == bar) {
            if (bar.codingRunning){
                this.setCodingEnabled(false);
                landingBtn.setSel(true);


            }
            else {
                this.dialogHelper.showPromptDialog(this, this, 101, this.getString(R.string.lgDPrompt_IsStartCoding));

            }


        }
    }

    @Override
    public void onOutData(DeviceController controller, byte[] data) {

    }

    /**
     * Looks up the views, restores the speed slider from preferences and styles the buttons. It
     * ends in coding mode with the controls locked, speed 0 and high mode on. setFlightMode is
     * reached here before any control thread exists, so its reset of the coding state is skipped.
     */
    private void bindViews() {

        this.keyboardMainView = this.findViewById(R.id.AerocraftKeyboardMainView);
        this.keyboard = (lxDigitalKeyboard) this.findViewById(R.id.AerocraftKeyboardView);
        this.promitView = (lxPromitView) this.findViewById(R.id.promitView);


        this.mainView = this.findViewById(R.id.AerocraftMainView);
        this.statusBar = (lxStatusBar) this.findViewById(R.id.AerocraftStatusBar);
        this.plyView = (lxEglView) this.findViewById(R.id.AerocraftPlyView);

        this.plyView.bAutoRander = true;
        this.plyView.setLimtScale(1.0F, 5.9F);


        // The saved slider value is read before the slider is found. A missing key gives 25, the
        // middle of the 0 to 50 range.
        SharedPreferences sp = this.getSharedPreferences("eSpeedSliderKey", MODE_PRIVATE);
        float defValue = 25.0f;
        float speedValue = sp.getFloat("eSpeedValueKey", defValue);

        this.codingView = (pelnoRix) this.findViewById(R.id.ActAerocraftCodingView);
        this.speedSlider = (lxSlider) this.findViewById(R.id.mlxSlider);
        this.speedSlider.setRange(0f, 50f);
        speedSlider.setValue(speedValue);

        this.speedSlider.setStepValue(5f);
        this.speedSlider.listener = new lxSlider.ValueListener() {


            @Override
            public void onValueChanged(lxSlider slider) {
                // Each change is written with commit, which writes synchronously and returns
                // whether the write succeeded. The result is only logged.
                SharedPreferences mySharePreferences =
                        ActivityAerocraft.this.getSharedPreferences("eSpeedSliderKey", MODE_PRIVATE);
                //得到 SharedPreferences.Editor 对象
                SharedPreferences.Editor editor = mySharePreferences.edit();
                editor.putFloat("eSpeedValueKey", slider.value);
                //提交当前数据
                boolean result = editor.commit();
                Log.d(ActivityAerocraft.class.getSimpleName(), "onlxSliderValueChange: " + (result ? "1" : "0") + " : " + slider.value);
            }
        };

        this.debugText = this.findViewById(R.id.AerocraftDbugText);
        this.debugText.setVisibility(View.GONE); //不显示 调试信息


        this.ctrlView = this.findViewById(R.id.AerocraftCtrlView);
        this.pathView = (lxPathView) this.findViewById(R.id.AerocraftPathView);
        this.leftStick = (lgHraeSlider) this.findViewById(R.id.AerocraftHraeSlL);
        this.rightStick = (lgHraeSlider) this.findViewById(R.id.AerocraftHraeSlR);
        this.leftSlider = (lxSlider) this.findViewById(R.id.AerocraftLSlider);
        this.middleSlider = (lxSlider) this.findViewById(R.id.AerocraftMSlider);
        this.rightSlider = (lxSlider) this.findViewById(R.id.AerocraftRSlider);
        this.ctrlBtnView = this.findViewById(R.id.AerocraftCtrlBtnView);

        this.stopBtn = (lxBtn) this.findViewById(R.id.AerocraftStopBtn);
        this.takeOffBtn = (lxBtn) this.findViewById(R.id.AerocraftTakeOffBtn);
        this.landingBtn = (lxBtn) this.findViewById(R.id.AerocraftLandingBtn);
        this.checkBtn = (lxBtn) this.findViewById(R.id.AerocraftCheckBtn);
        this.speedBtn = this.findViewById(R.id.AerocraftSpeedBtn);
        this.highBtn = (lxBtn) this.findViewById(R.id.AerocraftHighBtn);
        this.recText = this.findViewById(R.id.AerocraftRecText);
        this.returnBtn = (lxBtn) this.findViewById(R.id.AerocraftReturnBtn);
        // The return button stays hidden. The back key still reaches onReturnClicked through
        // onBackPressed.
        this.returnBtn.setVisibility(View.GONE);

        this.photoBtn = (lxBtn) this.findViewById(R.id.AerocraftPhotoBtn);
        this.recordBtn = (lxBtn) this.findViewById(R.id.AerocraftRecordBtn);
        this.gyroBtn = (lxBtn) this.findViewById(R.id.AerocraftGyroBtn);
        this.rollBtn = (lxBtn) this.findViewById(R.id.AerocraftRollBtn);

        this.onOffBtn = (lxBtn) this.findViewById(R.id.AerocraftOnOffBtn);
        this.pathBtn = (lxBtn) this.findViewById(R.id.AerocraftPathBtn);
        this.mirrorBtn = (lxBtn) this.findViewById(R.id.AerocraftMirrorBtn);
        this.vrBtn = (lxBtn) this.findViewById(R.id.AerocraftVrBtn);
        this.moreBtn = (lxBtn) this.findViewById(R.id.AerocraftMoreBtn);

        this.leftStick.setType(lgHraeSlider.SliderType.TR);
        this.leftStick.setTextHidden(true);
        this.rightStick.setType(lgHraeSlider.SliderType.EA);
        this.rightStick.setTextHidden(true);


        this.returnBtn.setStyle(false, R.mipmap.return_nor, R.mipmap.return_sel);

        this.recordBtn.setStyle(false, R.mipmap.record_nor, R.mipmap.record_sel);
        this.photoBtn.setStyle(false, R.mipmap.photo_nor, R.mipmap.photo_sel);
        this.vrBtn.setStyle(false, R.mipmap.vr_nor, R.mipmap.vr_sel);
        this.rollBtn.setStyle(false, R.mipmap.roll_nor, R.mipmap.roll_sel);
        this.pathBtn.setStyle(false, R.mipmap.path_nor, R.mipmap.path_sel);
        this.gyroBtn.setStyle(false, R.mipmap.gyro_nor, R.mipmap.gyro_sel);
        this.takeOffBtn.setStyle(false, R.mipmap.takeoff_nor, R.mipmap.takeoff_sel);
        this.landingBtn.setStyle(false, R.mipmap.land_nor, R.mipmap.land_sel);
        this.highBtn.setStyle(false, R.mipmap.high_nor, R.mipmap.high_sel);
        this.onOffBtn.setStyle(false, R.mipmap.onoff_nor, R.mipmap.onoff_sel);
        this.mirrorBtn.setStyle(false, R.mipmap.mirror_nor, R.mipmap.mirror_sel);
        this.moreBtn.setStyle(false, R.mipmap.menu_nor, R.mipmap.menu_sel);
        this.checkBtn.setStyle(false, R.mipmap.check_nor, R.mipmap.check_sel);
        this.stopBtn.setStyle(false, R.mipmap.stop_nor, R.mipmap.stop_sel);
        // Starts in coding mode: the coding view is shown, the sticks are hidden and the lock
        // state is saved.
        this.setFlightMode(false);

        this.statusBar.setLogo(R.mipmap.logo, this.getString(R.string.app_name));
        this.setCodingEnabled(false);
        this.setStatusText(DeviceController.ConnState.Dis);
        this.setSpeedMode(0);
        this.setHighMode(true);
    }


    /**
     * Places every view in absolute pixels. On a 1920x1080 screen the top bar is 75.6 px, the more
     * button min(162, 200) = 162, and each button min(135, 120) = 120. That leaves a 1758 px
     * toolbar, a gap of (1758 - 13 * 120) / 14 ≈ 14.1 px and sticks of 507.6 px.
     */
    private void layoutLandscape(DisplayMetrics metrics) {


        float screenWidth = metrics.widthPixels;  //屏幕宽度

        float screenHeight = metrics.heightPixels;  //屏幕高度

        this.topBarHeight = screenHeight * 0.07f;

        float moreButtonSize = Math.min(screenHeight * 0.15f, 200f); //更多按钮大小
        float buttonSize = Math.min(screenHeight / 8f, 120f); //按钮的宽和高，等宽等高。


        float toolBarWidth = screenWidth - moreButtonSize;
        float buttonCount = 13;  //按钮数量
        // Thirteen equal buttons with fourteen equal gaps fill the toolbar width to the left of
        // the more button. The nth button sits at marginX + n * (buttonSize + marginX).
        float marginX = (toolBarWidth - buttonSize * buttonCount) / (buttonCount + 1);
        // 控制杆大小
        float stickSize = Math.min(screenHeight * 0.47f, 600f); //控制杆大小

        float marginR = buttonSize * 0.5f;
        float marginY = Math.min(marginX, 35f);


        Log.d(ActivityAerocraft.class.getSimpleName(), "lgSetLayoutLand: " + stickSize + "  " + screenHeight);

        float keyboardSize = Math.min(screenWidth, screenHeight) * 0.7f;

        CommonUtil.setViewFrame(0, 0, screenWidth,
                screenHeight, keyboardMainView);
        CommonUtil.setViewFrame(0, 0, screenWidth,
                screenHeight, promitView);
        CommonUtil.setViewFrame((screenWidth - keyboardSize) / 2, (screenHeight - keyboardSize) / 2, keyboardSize,
                keyboardSize, keyboard);

        CommonUtil.setViewFrame(0, 0, screenWidth, (topBarHeight), statusBar);
        CommonUtil.setViewFrame(0, 0, screenWidth,
                screenHeight, plyView);

        CommonUtil.setViewFrame(0, topBarHeight, screenWidth,
                screenHeight - topBarHeight, ctrlView);

        CommonUtil.setViewFrame(0, topBarHeight, screenWidth,
                screenHeight - topBarHeight, ctrlBtnView);
        CommonUtil.setViewFrame(0, topBarHeight, screenWidth,
                screenHeight - topBarHeight, pathView);
        CommonUtil.setViewFrame(0, topBarHeight, screenWidth,
                screenHeight - topBarHeight, codingView);
        float ctrlHeight = (screenHeight - topBarHeight);

        float centerX = screenWidth / 2;
        // Each stick is centred in its half of the screen and vertically within the area below the
        // top bar. At 1920 wide, the left stick x is (960 - 507.6) / 2 = 226.2.
        CommonUtil.setViewFrame((centerX - stickSize) / 2, (ctrlHeight - stickSize) / 2, stickSize,
                stickSize, leftStick);
        CommonUtil.setViewFrame((centerX - stickSize) / 2 + centerX, (ctrlHeight - stickSize) / 2, stickSize,
                stickSize, rightStick);

        float sliderHeight = topBarHeight * 1f;

        float sliderWidth = stickSize * 1f;
        float sliderX = ((centerX - sliderWidth) / 2);
        // The left and right sliders sit 0.6 of a stick size below the centre line, under their
        // sticks.
        float sliderY = ctrlHeight / 2 + stickSize * 0.6f;

        CommonUtil.setViewFrame(sliderX, sliderY, sliderWidth,
                sliderHeight, leftSlider);
        CommonUtil.setViewFrame((screenWidth - sliderWidth) / 2, (ctrlHeight - sliderHeight) / 2, sliderWidth,
                sliderHeight, middleSlider);
        CommonUtil.setViewFrame(centerX + sliderX, sliderY, sliderWidth,
                sliderHeight, rightSlider);
        // The middle slider is laid out horizontally at the screen centre, then rotated to stand
        // upright.
        middleSlider.setRotation(-90);


        gyroBtn.setVisibility(View.VISIBLE);
        onOffBtn.setVisibility(View.VISIBLE);
        pathBtn.setVisibility(View.VISIBLE);

        CommonUtil.setViewFrame(marginX, marginY, buttonSize,
                buttonSize, recordBtn);
        CommonUtil.setViewFrame(marginX + (buttonSize + marginX), marginY, buttonSize,
                buttonSize, photoBtn);
        CommonUtil.setViewFrame(marginX + (buttonSize + marginX) * 2, (marginY), buttonSize,
                buttonSize, vrBtn);
        CommonUtil.setViewFrame(marginX + (buttonSize + marginX) * 3, (marginY), buttonSize,
                buttonSize, mirrorBtn);
        CommonUtil.setViewFrame(marginX + (buttonSize + marginX) * 4, (marginY), buttonSize,
                buttonSize, rollBtn);
        CommonUtil.setViewFrame(marginX + (buttonSize + marginX) * 5, (marginY), buttonSize,
                buttonSize, pathBtn);
        CommonUtil.setViewFrame(marginX + (buttonSize + marginX) * 6, (marginY), buttonSize,
                buttonSize, gyroBtn);
        CommonUtil.setViewFrame(marginX + (buttonSize + marginX) * 7, (marginY), buttonSize,
                buttonSize, speedBtn);
        CommonUtil.setViewFrame(marginX + (buttonSize + marginX) * 8, (marginY), buttonSize,
                buttonSize, highBtn);
        CommonUtil.setViewFrame(marginX + (buttonSize + marginX) * 9, (marginY), buttonSize,
                buttonSize, takeOffBtn);
        CommonUtil.setViewFrame(marginX + (buttonSize + marginX) * 10, (marginY), buttonSize,
                buttonSize, landingBtn);
        CommonUtil.setViewFrame(marginX + (buttonSize + marginX) * 11, (marginY), buttonSize,
                buttonSize, stopBtn);
        CommonUtil.setViewFrame(marginX + (buttonSize + marginX) * 12, (marginY), buttonSize,
                buttonSize, onOffBtn);
        // The check button stays hidden in this layout. Only its slot in the button row is left
        // out.
        this.checkBtn.setVisibility(View.GONE);


        CommonUtil.setViewFrame((toolBarWidth), topBarHeight, moreButtonSize,
                moreButtonSize, moreBtn);


        CommonUtil.setViewFrame(0, (marginY + buttonSize), (buttonSize + 2 * marginX),
                marginR, recText);

        // The recording time sits under the first button, its text at 70% of the half-button row
        // height.
        recText.setTextSize(TypedValue.COMPLEX_UNIT_PX, marginR * 0.7f);

        CommonUtil.setViewFrame(marginX, (marginY + buttonSize), screenWidth - 2 * marginX,
                marginR, debugText);
        debugText.setTextSize(TypedValue.COMPLEX_UNIT_PX, marginR / 1.5f);


        // The speed slider is half the screen height long, rotated 90 degrees and placed near the
        // right edge.
        float v = screenHeight * 0.5f;
        CommonUtil.setViewFrame(((screenWidth - v / 2) - marginR * 1.6f), (screenHeight - marginR) / 2, v,
                marginR, speedSlider);
        speedSlider.setRotation(90);
    }

    /**
     * Uses the landscape layout for portrait as well.
     */
    private void layoutPortrait(DisplayMetrics metrics) {
        layoutLandscape(metrics);
    }

    private void toggleCheck() {
        lxBtn button = this.checkBtn;
        button.setSel(!button.getSel());
    }

    private void toggleGyro() {
        this.setGyroMode(!this.gyroBtn.getSel());
    }

    /**
     * High mode makes the left stick snap to centre vertically and puts it at the middle. Leaving
     * high mode drops its y to minY. The x is set to getMidyVl in both cases.
     */
    private void setHighMode(boolean flag) {
        this.highBtn.setSel(flag);
        this.leftStick.snapToCenterY = flag;
        this.leftStick.setPosition(this.leftStick.getMidyVl(), flag ? this.leftStick.getMidyVl() : this.leftStick.minY);
    }

    /**
     * Only selects or clears the button. The control thread sends the landing flag while it is
     * selected and releases it after about 1200 ms.
     */
    private void onLandingClicked() {
        this.landingBtn.toggle();
    }

    /**
     * The toast is shown when isPlaying() returns false, and then nothing changes. When the
     * device has image functions, the view's mirroring is the device mode bits (bit 0 for X, bit 1
     * for Y), each inverted when the button is highlighted.
     */
    private void toggleMirror() {
        boolean flipX;
        boolean flipY;
        if (!this.player.isPlaying()) {
            CommonUtil.showToast(this, this.getString(R.string.ShowMsg_NotPlaying));
        } else {
            this.mirrorBtn.highlighted ^= true;
            if (this.player.hasImageFunction()) {
                flipX = this.mirrorBtn.highlighted;
                int mode = this.player.getMode(true);
                boolean playFlipX = (mode & 1) != 0;
                boolean playFlipY = (mode & 2) != 0;
                LogUtil.logDebug("ActivityAerocraft", "onMirrorBtn: %b %b   %b  %b", flipX, flipX, playFlipX, playFlipY);
                if (this.plyView != null) {
                    // With mode 3 (both bits) and the button highlighted, both axes become false.
                    // The highlight inverts each axis the device reports.
                    this.plyView.setMirror(flipX ? !playFlipX : playFlipX, flipX ? !playFlipY : playFlipY);
                }
            } else {
                if (this.player.isFldSdk()) {
                    // Devices on this SDK path mirror on the device side. The next four frames are
                    // dropped, apparently to skip pictures still coming from before the change.
                    if (this.player.setMirror(6) > 0) {
                        this.skipFrames = 4;
                    }
                } else if (this.plyView != null) {
                    flipY = this.mirrorBtn.highlighted;
                    this.plyView.setMirror(flipY, flipY);
                }
            }
        }
    }

    private void toggleMoreMenu() {
        // Mode 1 is the coding menu, opened while the coding view is visible. Mode 0 is the flight
        // menu.
        this.showMenu(this.codingView.getVisibility() == View.VISIBLE ? 1 : 0);
    }

    private void toggleOnOff() {
        // The lock state is the on/off button's selection, so each tap inverts it.
        this.setControlsLocked(!this.onOffBtn.getSel());
    }

    private void togglePath() {
        this.setPathMode(!this.pathBtn.getSel());
    }

    private void takePhoto() {
        // On APIs 23 to 28 without permission this may start the system request and return. The
        // user taps again once access is granted.
        if (this.checkStoragePermission(true) != 1) {
            return ;
        }

        if (!this.player.isPlaying()) {
            CommonUtil.showToast(this, this.getString(R.string.ShowMsg_NotPlaying));

        } else {
            int w = 1920;
            int h = 1080;

            this.player.capture(1);
            String dir = FileUtil.getRecordFolder(this, "NimbusPic");
            FileUtil.createDir(dir);

            String picPath = dir + "/" + CommonUtil.formatTime("yyyyMMddHHmmssSSS", System.currentTimeMillis()) + ".jpg";

            // The snapshot size comes from the player scaling 1920x1080. The file name is the
            // capture time down to milliseconds in the NimbusPic folder.
            Point size = this.player.getInterpolatedSize(w, h, true, true);
            this.plyView.snapshot(1, size.x, size.y, picPath);

            this.player.capture(1);
            // The success toast appears right after the snapshot call, without checking whether
            // the file was written.
            Toast.makeText(this, this.getString(R.string.ShowMsg_SaveRecSuccess), Toast.LENGTH_SHORT).show();
            Log.i("ActivityAerocraft", "Main 拍照 "+picPath);
        }
    }

    private void toggleRecord() {
        if (this.checkStoragePermission(true) != 1) {
            return ;
        }

        if (!this.player.isPlaying()) {
            CommonUtil.showToast(this, this.getString(R.string.ShowMsg_NotPlaying));
        } else {
            // Record state 0 means idle, so a tap starts recording. Any other state stops it.
            if (this.plyView.getRecState()== 0) {
                String dir = FileUtil.getRecordFolder(this, "NimbusRec");
                FileUtil.createDir(dir);

                this.recordPath = dir + "/" + CommonUtil.formatTime("yyyyMMddHHmmssSSS", System.currentTimeMillis()) + ".mp4";
                // The recording uses the last known picture size in videoSize, scaled by the
                // player.
                Point size = this.player.getInterpolatedSize((int) this.videoSize.x, (int) this.videoSize.y, false, false);
                int res = this.plyView.startARecord(size.x, size.y, null, this.recordPath, false, null);

                Log.i("ActivityAerocraft", "onRecordBtn: 开始录像: " + res + "  " + this.recordPath);

                // The button is selected only when startARecord returns 0. The record timer
                // follows that selection.
                this.recordBtn.setSel(res == 0);
            } else {

                this.stopRecording();
            }
        }

    }

    private void onReturnClicked() {
        this.onExitRequested();
    }

    private void onRollClicked() {
        this.rollBtn.toggle();
    }

    /**
     * encode runs on every tick. The frame is sent only when sendData is true, isPlaying() is
     * true and getAppStatus() is 1.
     */
    private void sendControlFrame(boolean sendData) {
        // Encodes on every send tick even when nothing is sent. A null frame is never sent.
        byte[] data = this.streamSource.encode();

        if (data != null && this.player.isPlaying() && this.player.getAppStatus() == 1 && sendData) {
            this.player.sendData(data);
        }
    }

    /**
     * flight true shows the sticks and hides the coding and speed views, and false does the
     * reverse. Clearing the coding state first stops old coding commands from reaching a frame
     * after the switch.
     */
    private void setFlightMode(boolean flight) {
        if (this.controlThread != null) {
            this.controlThread.codingState.reset();
        }


        this.speedSlider.setVisibility(flight ? View.GONE : View.VISIBLE);


        this.codingView.setVisibility(flight ? View.GONE : View.VISIBLE);
        this.ctrlView.setVisibility(flight ? View.VISIBLE : View.GONE);
        this.statusBar.setRightVisible(!flight);
        // Entering coding stops any recording and saves the lock and high states, then locks the
        // controls with speed 0 and high mode on. Coding frames are still sent because the
        // thread's coding branch ignores the lock.
        if (this.codingView.getVisibility() == View.VISIBLE) {
            if (this.plyView.getRecState() != 0) {
                this.stopRecording();
            }

            this.rollBtn.setSel(false);
            this.onOffSaved = this.onOffBtn.getSel();
            this.setControlsLocked(true);

            this.setSpeedMode(0);
            this.highModeSaved = this.highBtn.getSel();
            this.setHighMode(true);
        } else {
            // Back in flight mode the saved high mode and lock state return. Unlocking clears the
            // one-shot buttons again.
            this.setHighMode(this.highModeSaved);
            this.setControlsLocked(this.onOffSaved);
        }
    }

    /**
     * Both entering and leaving VR lock the controls. The on/off button is disabled during VR, so
     * the lock cannot be lifted until VR ends.
     */
    private void setVrMode(boolean enabled) {
        if (this.plyView == null) {
            return ;
        }

        this.plyView.setVr3d(enabled);
        this.vrBtn.setSel(enabled);
        this.onOffBtn.setEnable(!enabled);
        this.setControlsLocked(true);
        if (enabled) {
            this.ctrlView.setVisibility(View.GONE);
        }
    }

    private void setSpeedMode(int mode) {
        // Mode 4 becomes 1. The control thread sends speedMode + 1 as the level.
        this.speedMode = mode % 3;
        int[] icons = new int[]{R.mipmap.speed_0, R.mipmap.speed_1, R.mipmap.speed_2};
        this.speedBtn.setBackgroundResource(icons[this.speedMode]);
        Log.i("ActivityAerocraft", "onSpeedBtn: " + mode);
    }

    private void onStopClicked() {
        this.stopBtn.toggle();
        // The stop pulse follows the button's new selection. The thread clears both about 1200 ms
        // after the pulse starts.
        if (this.controlThread != null) {
            this.controlThread.stopPulse =this.stopBtn.getSel();
        }
    }

    /**
     * Can be called when nothing is recording. Then it only resets the record button and the time
     * text. onStop and setFlightMode rely on this.
     */
    private void stopRecording() {
        // Saves only when a recording is active. From API 29 the file goes through MediaSaver.
        // Before that, a media scanner broadcast for the file URI makes it visible to other apps.
        if (this.plyView.getRecState() != 0) {
            this.player.setMute(false);

            this.plyView.stopRecord();
            CommonUtil.showToast(this, this.getString(R.string.ShowMsg_SaveRecSuccess));

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
                Log.i("ActivityAerocraft", "录像 path:[>=29 " + MediaSaver.saveVideo(this, new File(recordPath))+"] "+recordPath);
            }
            else {
                try {
                    Intent recIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + this.recordPath));
                    this.sendBroadcast(recIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d("ActivityAerocraft", "录像 path:[<29] "+recordPath);
            }
        }

        this.recordBtn.setSel(false);

        this.recText.setText("");
        this.recText.setVisibility(View.GONE);
        Log.i("lgHwEncoderStop", "停止录像: " + this.recordPath);
    }

    private void onTakeOffClicked() {
        this.takeOffBtn.toggle();
    }

    /**
     * Returns early while the status bar is still unbound. Each state shows its own icon and text.
     * States other than these three change nothing but the log.
     */
    private void setStatusText(DeviceController.ConnState state) {
        if (this.statusBar == null) {
            return;
        }

        switch (state) {
            case Dis:
                this.statusBar.setState(R.mipmap.cntstate_dis, this.getString(R.string.ActMainSbr_CntStDis));
                break;
            case Ing:
                this.statusBar.setState(R.mipmap.cntstate_ing, this.getString(R.string.ActMainSbr_CntStIng));
                break;
            case Ed:
                this.statusBar.setState(R.mipmap.cntstate_ed, this.getString(R.string.ActMainSbr_CntStEd));
                break;
        }

        Log.i("ActivityAerocraft", "setCntStatus: " + state);
    }

    /**
     * The UI updates at once. codingCallback sets it again when playback reports Start or End.
     */
    private void setCodingEnabled(boolean enabled) {
        this.setCodingRunningUi(enabled);
        if (enabled) {
            this.codingView.startPlayback(this, this.codingCallback);
        } else {
            this.codingView.stopPlayback(true);
        }

    }

    /**
     * Gyro mode turns the right stick over to the gravity sensor: touch is disabled, the screen
     * orientation is locked and the sensor is registered. Path mode is turned off, because path
     * mode and gyro mode both drive the right stick.
     */
    private void setGyroMode(boolean enabled) {
        this.gyroBtn.setSel(enabled);
        // Locking keeps the current rotation, so rotationSign read below stays valid while
        // tilting. Leaving gyro mode returns to sensor-driven landscape.
        this.setRequestedOrientation(enabled ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        this.rightStick.setEnableTouch(!enabled);
        if (enabled) {
            String strRotation;
            WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
            int rotation = wm.getDefaultDisplay().getRotation();

            switch (rotation) {
                case Surface.ROTATION_0:
                    strRotation = "Rotation_0";
                    Log.i("ActivityAerocraft", strRotation);
                    break;
                case Surface.ROTATION_90:
                    strRotation = "ROTATION_90";
                    Log.i("ActivityAerocraft", strRotation);
                    rotationSign = -1;
                    break;
                case Surface.ROTATION_180:
                    strRotation = "ROTATION_180";
                    Log.i("ActivityAerocraft", strRotation);
                    break;
                case Surface.ROTATION_270:
                    strRotation = "ROTATION_270";
                    Log.i("ActivityAerocraft", strRotation);
                    rotationSign = 1;
                    break;
                default:
                    strRotation = "Default Rotation!";
                    Log.i("ActivityAerocraft", strRotation);
                    break;
            }


            this.sensorManager.registerListener(this, this.accelSensor, this.sensorType);
            // setPathMode(false) does not call back into gyro mode, so the two setters cannot
            // recurse.
            this.setPathMode(false);
        } else {
            this.sensorManager.unregisterListener(this);
        }

    }

    /**
     * The lock is the on/off button's selection. While locked, the thread encodes flight frames
     * but does not send them. Both locking and unlocking clear takeoff, landing, stop, roll, path
     * and gyro, so no held action survives the change.
     */
    private void setControlsLocked(boolean locked) {
        boolean sticksVisible = !locked;
        this.onOffBtn.setSel(locked);
        Log.d("ActivityAerocraft", "onSetViewVisibility: " + this.onOffBtn.getSel());
        this.pathBtn.setEnable(!locked);
        if (this.pathBtn.getSel()) {
            this.setPathMode(false);
        }

        this.gyroBtn.setEnable(!locked);
        if (this.gyroBtn.getSel()) {
            this.setGyroMode(false);
        }

        this.highBtn.setEnable(!locked);
        this.rollBtn.setEnable(!locked);
        this.rollBtn.setSel(false);

        this.speedBtn.setEnabled(!locked);
        this.speedBtn.setAlpha(locked ? 0.3F : 1.0F);


        this.takeOffBtn.setEnable(!locked);
        this.takeOffBtn.setSel(false);

        this.landingBtn.setEnable(!locked);
        this.landingBtn.setSel(false);

        this.stopBtn.setEnable(!locked);
        this.stopBtn.setSel(false);



        // The stop pulse is cleared with its button, so a pulse in progress is cut short.
        if (this.controlThread != null) {
            this.controlThread.stopPulse = false;
        }

        // Reapplies the stick positions before hiding or showing them.
        this.leftStick.clampAndApply();
        this.rightStick.clampAndApply();
        this.leftStick.setVisibility(sticksVisible ? View.VISIBLE : View.GONE);
        this.rightStick.setVisibility(sticksVisible ? View.VISIBLE : View.GONE);
        this.leftSlider.setVisibility(sticksVisible ? View.VISIBLE : View.GONE);
        this.middleSlider.setVisibility(sticksVisible ? View.VISIBLE : View.GONE);
        this.rightSlider.setVisibility(sticksVisible ? View.VISIBLE : View.GONE);

    }

    /**
     * The path view takes the right stick's place. The drawn path is cleared on every call, so
     * turning path mode on again starts empty.
     */
    private void setPathMode(boolean enabled) {
        this.pathBtn.setSel(enabled);
        this.rightStick.setVisibility(enabled ? View.GONE : View.VISIBLE);
        this.pathView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        this.pathView.clearPath();
        if (enabled) {
            this.setGyroMode(false);
        }
    }

    /**
     * Calls from the main thread update the views at once. Other threads post the same updates
     * through runOnUiThread.
     */
    private void setCodingRunningUi(final boolean enabled) {
        if (CommonUtil.isMainThread()) {
            this.moreBtn.setEnable(!enabled);
            this.statusBar.codingRunning = enabled;
            this.statusBar.setRText(this.getString(enabled ? R.string.ActMainSbr_CodeStop : R.string.ActMainSbr_CodeStart));
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    moreBtn.setEnable(!enabled);
                    statusBar.codingRunning = enabled;
                    statusBar.setRText(getString(enabled ? R.string.ActMainSbr_CodeStop : R.string.ActMainSbr_CodeStart));
                }
            });
        }
    }

    /**
     * Lists the saved coding names from the last showMenu. An empty or null list opens nothing. A
     * tap loads that coding, and a long press asks whether to delete it.
     */
    private void showCodingList() {
        List names = this.codingList;
        if (names != null && names.size() > 0) {
            menuItems.clear();
            for (String name : (List<String>) this.codingList) {
                menuItems.add(new MenuItem(0, true, name));
            }
            DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
            float screenWidth = displayMetrics.widthPixels;
            float screenHeight = displayMetrics.heightPixels;
            float moreWidth = this.moreBtn.getWidth();
            // On a 1920x1080 screen a row is 390 / 4 = 97 px high and the menu 465 px wide, scaled
            // for other sizes.
            int rowHeight = (int) (390.0F * screenHeight / 1080.0F / 4.0F);
            int menuWidth = (int) (465.0F * screenWidth / 1920.0F);
            float arrowHeight = rowHeight * 0.3F;
            float arrowWidth = 29.0F * arrowHeight / 17.0F;
            List items = menuItems;
            // At most four rows fit, and longer lists scroll. Six names give 4 * 98 + 2 = 394 px.
            // Each row adds 1 px for the divider, plus 2 px for the frame border.
            float listHeight = Math.min(items.size(), 4) * (rowHeight + 1) + 2;
            View view = this.getLayoutInflater().inflate(R.layout.menu_switchdev, null);
            ImageView arrowImg = view.findViewById(R.id.MenuSwitchDevPtImg);
            FrameLayout listFrame = view.findViewById(R.id.MenuSwitchDevZView);
            ListView listView = view.findViewById(R.id.MenuSwitchDevListView);
            float menuW = menuWidth;
            CommonUtil.setViewFrame(menuW - (moreWidth + arrowWidth) / 2.0F + 5.0F, 2.0F, arrowWidth, arrowHeight, arrowImg);
            arrowImg.setVisibility(View.GONE);
            CommonUtil.setViewFrame(0.0F, arrowHeight, menuW, listHeight, listFrame);
            CommonUtil.setViewFrame(1.0F, 1.0F, menuWidth - 2, listHeight - 2.0F, listView);
            CommonUtil.setViewBackground(-13421773, 0, -1710619, 15.0F, listFrame);
            CommonUtil.setViewBackground(Color.WHITE, 0, -1710619, 15.0F, listView);
            this.menuAdapter = new MenuAdapter(this, items, 0, rowHeight);
            listView.setAdapter(this.menuAdapter);
            listView.setDividerHeight(1);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    if (menuAdapter == null) {
                        return;
                    }
                    Object clicked = menuAdapter.getItem(position);
                    if (clicked instanceof MenuItem) {
                        MenuItem menuItem = (MenuItem) clicked;
                        Log.i("ActivityAerocraft", "onItemClick: " + menuItem.toString());
                        codingView.loadCoding(menuItem.text);
                    }
                    menuPopup.dismiss();
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
                    if (menuAdapter == null) {
                        return false;
                    }
                    Object clicked = menuAdapter.getItem(position);
                    if (clicked instanceof MenuItem) {
                        MenuItem menuItem = (MenuItem) clicked;
                        Log.i("ActivityAerocraft", "onItemLongClick: " + menuItem.toString());
                        // The long-press target is kept in selectedFile for onConfirm(103).
                        selectedFile = menuItem.text;
                        dialogHelper.showPromptDialog(ActivityAerocraft.this, ActivityAerocraft.this, 103,
                                String.format(Locale.ENGLISH,
                                        getString(R.string.lgDPrompt_MakeSureDelFile),
                                        selectedFile));
                    }
                    return true;
                }
            });
            this.menuPopup = new PopupWindow(view, menuWidth, (int) (listHeight + arrowHeight));
            this.menuPopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
            this.menuPopup.setFocusable(true);
            this.menuPopup.setOutsideTouchable(true);
            this.menuPopup.update();
            this.menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                }
            });
            // Centres the popup across the screen and in the area below the top bar. The negative
            // y offset lifts it from below mainView to that spot.
            this.menuPopup.showAsDropDown(this.mainView, (int) (screenWidth - menuW) / 2, (int) (-screenHeight + (screenHeight - this.topBarHeight - arrowHeight - listHeight) / 2.0F));
        }
    }

    /**
     * The key mask from the item's action limits which keys are enabled. A key value above 0 is
     * written into the item, and any key closes the keypad.
     */
    private void showKeyboard(LxImgButton item, int keyMask) {
        this.keyboard.setEnable(keyMask);
        this.keyboard.setListener(item, new lxDigitalKeyboard.OnKeyClickListener() {
            @Override
            public void onKeyClick(lxDigitalKeyboard view, int value, Object target) {
                if (value > 0 && target instanceof LxImgButton) {
                    ((LxImgButton) target).setValue(value);
                }
                keyboardMainView.setVisibility(View.GONE);
                Log.i("ActivityAerocraft", "OnlxDigitalKeyboardCbk: " + value);
            }
        });
        this.keyboardMainView.setVisibility(View.VISIBLE);
    }

    /**
     * uid 0 switches to flight mode, 1 sends the calibrate pulse, 2 saves, 3 lists saved codings
     * and 4 returns to coding mode. Save is enabled only when the coding view is not empty, and
     * list only when codings exist.
     */
    private void showMenu(int mode) {
        this.codingList = this.codingView.getNameList();
        boolean canSave = !this.codingView.isEmpty();
        List names = this.codingList;
        boolean hasCodings = names != null && names.size() != 0;
        List items = menuItems;
        items.clear();
        MenuItem lastItem;
        if (mode == 1) {
            items.add(new MenuItem(0, true, this.getString(R.string.ActMainMeun_Udrl)));
            items.add(new MenuItem(1, true, this.getString(R.string.ActMainMeun_Gyo)));
            items.add(new MenuItem(2, canSave, this.getString(R.string.ActMainMeun_Save)));
            // In coding mode there are four items, and in flight mode two. The list height follows
            // the item count.
            lastItem = new MenuItem(3, hasCodings, this.getString(R.string.ActMainMeun_Find));
        } else {
            items.add(new MenuItem(4, true, this.getString(R.string.ActMainMeun_Cord)));
            lastItem = new MenuItem(1, true, this.getString(R.string.ActMainMeun_Gyo));
        }
        items.add(lastItem);
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        float screenWidth = displayMetrics.widthPixels;
        float screenHeight = displayMetrics.heightPixels;
        float moreWidth = this.moreBtn.getWidth();
        int rowHeight = (int) (390.0F * screenHeight / 1080.0F / 4.0F);
        int menuWidth = (int) (465.0F * screenWidth / 1920.0F);
        float arrowHeight = rowHeight * 0.3F;
        float arrowWidth = 29.0F * arrowHeight / 17.0F;
        float listHeight = Math.min(items.size(), 4) * (rowHeight + 1) + 2;
        View view = this.getLayoutInflater().inflate(R.layout.menu_switchdev, null);
        ImageView arrowImg = view.findViewById(R.id.MenuSwitchDevPtImg);
        FrameLayout listFrame = view.findViewById(R.id.MenuSwitchDevZView);
        ListView listView = view.findViewById(R.id.MenuSwitchDevListView);
        float menuW = menuWidth;
        CommonUtil.setViewFrame(menuW - (arrowWidth + moreWidth) / 2.0F + 5.0F, 2.0F, arrowWidth, arrowHeight, arrowImg);
        CommonUtil.setViewFrame(0.0F, arrowHeight, menuW, listHeight, listFrame);
        CommonUtil.setViewFrame(1.0F, 1.0F, menuWidth - 2, listHeight - 2.0F, listView);
        CommonUtil.setViewBackground(-13421773, 0, -1710619, 15.0F, listFrame);
        CommonUtil.setViewBackground(Color.WHITE, 0, -1710619, 15.0F, listView);
        this.menuAdapter = new MenuAdapter(this, items, 0, rowHeight);
        listView.setAdapter(this.menuAdapter);
        listView.setDividerHeight(1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The popup closes before the action runs. A save or list action can then open its
                // own dialog or popup.
                menuPopup.dismiss();
                if (menuAdapter == null) {
                    return;
                }
                Object clicked = menuAdapter.getItem(position);
                if (clicked instanceof MenuItem) {
                    MenuItem menuItem = (MenuItem) clicked;
                    menuAction = menuItem.uid;
                    int uid = menuItem.uid;
                    if (uid == 0) {
                        setFlightMode(true);
                    } else if (uid == 1) {
                        if (controlThread != null) {
                            // The calibrate flag stays set for about 1200 ms. Over 50 ms ticks
                            // that is about 24 frames.
                            controlThread.calibratePulse = true;
                        }
                    } else if (uid == 2) {
                        List inputs = new ArrayList<>();
                        inputs.add(new DialogHelper.InputItem(lgInputView.InputType.TEXT, null));
                        dialogHelper.showInputDialog(ActivityAerocraft.this, ActivityAerocraft.this, 102,
                                getString(R.string.SaveCodingName), inputs);
                    } else if (uid == 3) {
                        showCodingList();
                    } else if (uid == 4) {
                        setFlightMode(false);
                    }
                    Log.i("ActivityAerocraft", "onItemClick: " + menuItem.toString());
                }
            }
        });
        this.menuPopup = new PopupWindow(view, menuWidth, (int) (listHeight + arrowHeight));
        this.menuPopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        this.menuPopup.setFocusable(true);
        this.menuPopup.setOutsideTouchable(true);
        this.menuPopup.update();
        this.menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        // Drops the popup at the right edge, just under the more button.
        this.menuPopup.showAsDropDown(this.mainView, (int) (screenWidth - menuW - 5.0F), (int) (-screenHeight + (this.topBarHeight + moreWidth - arrowHeight)));
    }

    @Override
    public void onItemSelected(int index, Map.Entry entry) {


    }

    @Override
    public void onFrameEvent(int id, UavSdkManager.TrackData data) {

    }

    @Override
    public void onDismissed(int id) {

    }

    @Override
    public void onCancel(int id) {

    }

    /**
     * Only items whose action is clickable open the keypad. Its max value serves as the key mask.
     */
    @Override
    public void onItemSelected(LxImgButton item) {
        if (item != null) {
            pelnoRix.ActionItem config = item.action;
            if (config != null && config.clickable) {
                this.showKeyboard(item, config.maxValue);
            }
        }
    }

    @Override
    public void onConfirm(int id) {
        switch (id) {
            case 100:
                this.dialogHelper.dismiss();
                this.stopControlThread();
                // Stops sending and streaming and releases the sensor before exiting.
                if (this.player.isPlaying()) {
                    this.player.stopPlay();
                }
                this.player.disconnect();
                this.sensorManager.unregisterListener(this);
                CommonUtil.cancelToast();
                lgApplication.getInstance().exitApp();
                break;
            case 101:
                this.dialogHelper.dismiss();
                this.setCodingEnabled(true);
                break;
            case 102:
                List values = this.dialogHelper.getInputValues();
                // Without an input value the dialog stays open and nothing is saved.
                if (values == null || values.size() < 1) {
                    return;
                }

                String codingName = (String) values.get(0);
                if (TextUtils.isEmpty(codingName)) {
                    CommonUtil.showToast(this, this.getString(R.string.IptIsEmpyt));
                    return;
                }

                // codingList is the name list captured by the last showMenu. A matching name goes
                // through the overwrite confirmation first.
                if (this.codingList != null && this.codingList.contains(codingName)) {
                    this.pendingFile = codingName;
                    this.dialogHelper.showConfirmDialog(this, this, 104,
                            String.format(Locale.ENGLISH, this.getString(R.string.lgDPrompt_MakeSureCoverFile), codingName),
                            this.getString(R.string.lgDPrompt_Determine),
                            this.getString(R.string.lgDPrompt_Cancel));
                } else {
                    this.dialogHelper.dismiss();
                    int saveResult = this.codingView.saveCoding(codingName);
                    // 1 means saved and -2 shows the failure toast. Other results stay silent.
                    if (saveResult == 1) {
                        CommonUtil.showToast(this, this.getString(R.string.ShowMsg_SaveRecSuccess));
                    } else {
                        if (saveResult == -2) {
                            CommonUtil.showToast(this, this.getString(R.string.ShowMsg_RecStartFail));
                        }
                    }
                }
                break;
            case 103:
                this.dialogHelper.dismiss();
                this.codingView.deleteCoding(this.selectedFile);
                // The list popup closes, so the next list is rebuilt without the deleted name.
                this.menuPopup.dismiss();
                break;
            case 104:
                this.dialogHelper.dismiss();
                int saveResultConfirmed = this.codingView.saveCoding(this.pendingFile);
                if (saveResultConfirmed == 1) {
                    CommonUtil.showToast(this, this.getString(R.string.ShowMsg_SaveRecSuccess));
                } else {
                    if (saveResultConfirmed == -2) {
                        CommonUtil.showToast(this, this.getString(R.string.ShowMsg_RecStartFail));
                    }
                }
                break;
        }
    }


    @Override
    public void onPointUpdated(lxPathView view, PointF point) {
        // Divides by 20 and clamps to -1..1. A point at x 10 gives 0.5, sent as aileron 0.5 + 0.5
        // * 0.4 = 0.7. At x 40 the value clamps to 1, giving 0.9, so path control stays within 0.1
        // to 0.9.
        this.joystickPos.set(this.clampUnit(point.x / 20.0F), this.clampUnit(point.y / 20.0F));
    }

    /**
     * The thread runs until stopRequested is set or it is interrupted. UI-thread code writes its
     * public flags, and the loop reads them on its next tick.
     */
    private class ControlThread extends Thread {
        public boolean calibratePulse = false;
        public boolean   stopPulse = false;
        public final pelnoRix.ViewState codingState = new pelnoRix.ViewState();
        public boolean stopRequested = false;
        /**
         * Starts at creation. The check below fires once after 4000 ms and then sets it to -1 to
         * turn itself off.
         */
        private long lastCheckTime = System.currentTimeMillis();
        private long lastStatusTime = 0L;
        private long lastPingTime = 0L;
        private long lastSendTime = 0L;
        private long idleStartTime = System.currentTimeMillis();
        private long lastCalibrateTime = 0L;
        private long lastStopTime = 0L;
        private long lastTakeOffTime = 0L;
        private long lastLandingTime = 0L;
        private long lastRollTime = 0L;
        private long lastGestureTime = 0L;

        private ControlThread() {
        }

        /**
         * Returns true when interrupted, which is how stopControlThread ends the loop during a
         * sleep.
         */
        private boolean sleepInterruptible(long millis) {
            try {
                Thread.sleep(millis);
                return false;
            } catch (InterruptedException e) {
                return true;
            }
        }

        @Override
        public void run() {
            while (!this.stopRequested) {
                if (this.sleepInterruptible(5L)) {
                    break;
                }

                long now = System.currentTimeMillis();
                // Posts message 1 about once per second.
                if (now - this.lastPingTime > 1000L) {
                    uiHandler.sendEmptyMessage(1);
                    this.lastPingTime = now;
                }

                // calibratePulse and stopPulse are pulses. Once set, they clear themselves about
                // 1200 ms later. While a flag is false, its timestamp keeps tracking now, so the
                // count starts from the moment the flag is set.
                if (this.calibratePulse) {
                    if (now - this.lastCalibrateTime > 1200L) {
                        this.calibratePulse = false;
                    }
                } else {
                    this.lastCalibrateTime = now;
                }

                if (this.stopPulse) {
                    if (now - this.lastStopTime > 1200L) {
                        this.stopPulse = false;
                        // The stop button is released with its pulse, so the next tap arms a new one.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopBtn.setSel(false);
                            }
                        });
                    }
                } else {
                    this.lastStopTime = now;
                }

                // Takeoff and landing stay selected for about 1200 ms, about 24 frames at 50 ms.
                // Until the UI thread clears the button, each later tick posts another release.
                if (takeOffBtn.getSel()) {
                    if (now - this.lastTakeOffTime > 1200L) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                takeOffBtn.setSel(false);
                            }
                        });
                    }
                } else {
                    this.lastTakeOffTime = now;
                }

                if (landingBtn.getSel()) {
                    if (now - this.lastLandingTime > 1200L) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                landingBtn.setSel(false);
                            }
                        });
                    }
                } else {
                    this.lastLandingTime = now;
                }

                // While a direction is set, the roll timeout keeps restarting. The direction
                // clears 500 ms after it was set, about ten frames of roll.
                if (gestureDirection != 0) {
                    this.lastRollTime = now;
                    if (now - this.lastGestureTime > 500L) {
                        resetGestureState();
                    }
                } else {
                    this.lastGestureTime = now;
                }

                // An armed roll with no gesture is cancelled after 3000 ms.
                if (rollBtn.getSel()) {
                    if (now - this.lastRollTime > 3000L) {
                        resetGestureState();
                    }
                } else {
                    this.lastRollTime = now;
                }


                // One queued photo per tick. Several pending photos are therefore taken about 5 ms
                // apart.
                if (this.codingState.pendingPhotos > 0) {
                    this.codingState.pendingPhotos--;
                    uiHandler.sendEmptyMessage(UiHandler.HANDLER_TAKEPHOTO);
                }

                // Frames go out on the first tick more than 50 ms after the last send.
                if (now - this.lastSendTime > 50L) {
                    this.lastSendTime = now;

                    boolean sendData = true;
                    // The coding branch runs whenever the coding view is not GONE. The sticks are
                    // ignored, but the sliders, landing button, stop pulse and calibrate pulse
                    // still add to the coding values. sendData stays true, because coding mode
                    // keeps the controls locked.
                    if (codingView.getVisibility() != View.GONE) {
                        streamSource.throttle = this.codingState.throttle;
                        streamSource.rudder = this.codingState.rudder;
                        streamSource.aileron = this.codingState.aileron;
                        streamSource.elevator = this.codingState.elevator;


                        streamSource.trim = 0.5F;
                        streamSource.leftSliderValue = leftSlider.getPercent();
                        streamSource.rightSliderValue = rightSlider.getPercent();
                        streamSource.middleSliderValue = middleSlider.getPercent();

                        streamSource.standby = this.codingState.standby;

                        streamSource.takeOff = this.codingState.takeOff;

                        streamSource.land = this.codingState.land || landingBtn.getSel();

                        streamSource.stop = this.codingState.stop || stopPulse;


                        streamSource.roll = this.codingState.roll;

                        streamSource.auxFlag = this.codingState.auxFlag;
                        streamSource.noHeadToggle = this.codingState.noHeadToggle;
                        streamSource.gyroCalibrate = this.codingState.gyroCalibrate || calibratePulse;

                        streamSource.highMode = this.codingState.highMode;
                        streamSource.speedLevel = this.codingState.speedLevel;

                        streamSource.ledFlash = this.codingState.ledFlash;

                    } else {
                        // Left stick y is throttle and x is rudder. Right stick x is aileron and y
                        // is elevator. All values are 0..1 percents.
                        streamSource.throttle = leftStick.getYPercent();
                        streamSource.rudder = leftStick.getXPercent();
                        streamSource.aileron = rightStick.getXPercent();
                        streamSource.elevator = rightStick.getYPercent();


                        streamSource.trim = 0.5F;
                        streamSource.leftSliderValue = leftSlider.getPercent();
                        streamSource.rightSliderValue = rightSlider.getPercent();
                        streamSource.middleSliderValue = middleSlider.getPercent();

                        streamSource.standby = false;

                        streamSource.takeOff = takeOffBtn.getSel();

                        streamSource.land = landingBtn.getSel();
                        streamSource.stop = stopPulse;


                        streamSource.roll = false;
                        streamSource.auxFlag = false;
                        streamSource.noHeadToggle = false;
                        streamSource.gyroCalibrate = calibratePulse;
                        streamSource.highMode = highBtn.getSel();
                        streamSource.speedLevel = speedMode + 1; //1,2,3
                        streamSource.ledFlash = false;

                        // A roll gesture forces its channel to an extreme and overrides the stick
                        // for that channel.
                        switch (gestureDirection) {
                            case -2:
                                streamSource.roll = true;
                                streamSource.elevator = 0;
                                break;
                            case -1:
                                streamSource.roll = true;
                                streamSource.aileron = 0;
                                break;
                            case 1:
                                streamSource.roll = true;
                                streamSource.aileron = 1f;
                                break;
                            case 2:
                                streamSource.roll = true;
                                streamSource.elevator = 1f;
                                break;
                        }


                        // Path mode overrides aileron and elevator, including any roll gesture,
                        // with the path offset scaled by 0.4 around centre.
                        if (pathBtn.getSel()) {
                            streamSource.aileron = clampPercent(0.5f + joystickPos.x * 0.4f);
                            streamSource.elevator = clampPercent(0.5f + joystickPos.y * 0.4f);
                        } else {
                            joystickPos.set(0,0);
                        }


                        // Locked controls still encode the frame but stop it from being sent.
                        sendData = !onOffBtn.getSel();

                    }
                    sendControlFrame(sendData);
                }

                if (this.lastCheckTime > 0L) {
                    // When the clock goes back, the reference moves back with it, so the 4000 ms
                    // check still counts forward.
                    if (now < this.lastCheckTime) {
                        this.lastCheckTime = now;
                    }

                    if (now - this.lastCheckTime > 4000L) {
                        this.lastCheckTime = -1L;
                        uiHandler.sendEmptyMessage(2);
                    }
                }

                if (now - this.lastStatusTime > 500L) {
                    this.lastStatusTime = now;
                    uiHandler.sendEmptyMessage(UiHandler.HANDLER_UPDATE_STATUS);
                }

                // While no delay is set, the start keeps tracking now. The delay then counts from
                // the moment it is set.
                if (idleDelay > 0L) {
                    if (now - this.idleStartTime > idleDelay) {
                        idleDelay = 0L;
                        uiHandler.sendEmptyMessage(UiHandler.HANDLER_CLOSE_IMG);
                    }
                } else {
                    this.idleStartTime = now;
                }
            }
        }
    }

    /**
     * The weak reference stops a queued message from keeping a finished activity reachable.
     * Messages that arrive after it is collected are dropped.
     */
    private static class UiHandler extends Handler {
        private WeakReference activityRef;
        private static final int HANDLER_TAKEPHOTO = 7;
        private static final int HANDLER_CLOSE_IMG = 6;
        private static final int HANDLER_UPDATE_STATUS = 3;

        private UiHandler(Activity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ActivityAerocraft mThis = (ActivityAerocraft) this.activityRef.get();
            if (mThis != null) {

                switch (msg.what) {
                    case UiHandler.HANDLER_UPDATE_STATUS:
                        if (mThis.player != null) {
                            if (mThis.recordBtn.getSel()) {
                                if (mThis.recText.getVisibility() != View.VISIBLE) {
                                    mThis.recText.setVisibility(View.VISIBLE);
                                }
                                // Shows the recording time as minutes and seconds. 125000 ms gives
                                // 125 s, shown as 02:05.
                                long recTime = mThis.plyView.getRecTimeMs() / 1000L;
                                long minute = recTime / 60L;
                                long second = recTime % 60L;
                                mThis.recText.setText(String.format(Locale.ENGLISH, "%02d:%02d", minute, second));

                            } else {
                                mThis.recText.setText("");
                                if (mThis.recText.getVisibility() != View.GONE) {
                                    mThis.recText.setVisibility(View.GONE);
                                }
                            }
                        }
                        break;
                    // Resets the zoom and shows the background image when no frame has arrived
                    // within idleDelay.
                    case UiHandler.HANDLER_CLOSE_IMG:
                        if (mThis.plyView != null) {
                            mThis.plyView.setScale(1);
                            mThis.plyView.set(mThis.backgroundBitmap);
                            Log.i("ActivityAerocraft", "显示默认图片");
                        }
                        break;
                    case UiHandler.HANDLER_TAKEPHOTO:
                        mThis.takePhoto();
                        break;

                    default:
                }
            }

        }
    }


    /**
     * uid selects the action in showMenu's click handler. enabled greys the row and makes
     * MenuAdapter.isEnabled reject taps on it.
     */
    private static class MenuItem {
        public String text;
        public int uid;
        public int unusedC = 0;
        public int unusedD = 0;
        public boolean enabled;

        public MenuItem(int uid, boolean enabled, String text) {
            this.uid = uid;
            this.enabled = enabled;
            this.text = text;
        }


        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "Uid:%-2d  Text:%s", this.uid, this.text);
        }
    }

    /**
     * Uses the list it is given, not a copy, so it shows whatever menuItems holds at the time.
     */
    private static class MenuAdapter extends BaseAdapter {
        private Context context = null;
        private LayoutInflater inflater = null;
        private List items = new ArrayList();
        private int selectIndex = 0;
        private int rowHeight = 60;

        public MenuAdapter(Context ctx, List items, int selectIndex, int itemHeight) {
            this.context = ctx;
            this.inflater = LayoutInflater.from(ctx);
            this.items = items;
            this.selectIndex = selectIndex;
            this.rowHeight = itemHeight;
        }

        @Override
        public int getCount() {
            return this.items == null ? 0 : this.items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for positions outside the list, and the click handlers treat null as
            // nothing.
            return this.items != null && position >= 0 && position < this.items.size() ? this.items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            float width = parent.getWidth();
            ViewHolder holder;
            // New rows get the parent's current width and the fixed row height, with text at row
            // height / 2.5 (97 px gives 38.8 px). Reused rows keep the size they were created
            // with.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.menu_list_item, null);
                holder = new ViewHolder();
                holder.label = convertView.findViewById(R.id.MenuListItemText);
                convertView.setTag(holder);
                CommonUtil.setViewSize(0F, 0F, width, this.rowHeight, convertView);
                holder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.rowHeight / 2.5F);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Object entry = this.getItem(position);
            if (entry instanceof ActivityAerocraft.MenuItem) {
                ActivityAerocraft.MenuItem item = (ActivityAerocraft.MenuItem) entry;
                holder.label.setText(item.text);
                // Disabled items stay listed but are drawn at 30% opacity.
                holder.label.setAlpha(item.enabled ? 1 : 0.3F);
            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Positions outside the list count as disabled.
            return this.items != null && position >= 0 && position < this.items.size() ? ((MenuItem) this.items.get(position)).enabled : false;
        }

        private static class ViewHolder {
            private TextView label;

            private ViewHolder() {
            }
        }
    }

    /**
     * Drops the first frames after a mirror command. Any later frame cancels the pending
     * background image by zeroing idleDelay, even one that is never drawn.
     */
    @Override
    public void onStreamFrame(DeviceController controller, lxPro.lgFrameInFo info) {
        if(controller==null||info==null){
                return;
        }

        if (this.skipFrames > 0) {
            --this.skipFrames;
        } else {
            idleDelay = 0L;
            int width = info.W;
            int height = info.H;
            boolean rotateFlag;
            switch (info.FrameType) {
                case 0:
                    break;
                case 1:
                    Bitmap decodeRef = null;
                    try {
                        // Type 1 frames hold a compressed image for BitmapFactory. When decoding
                        // fails the frame is dropped and videoSize keeps its old value.
                        byte[] buf = info.FrameBuf;
                        decodeRef = BitmapFactory.decodeByteArray(buf, 0, buf.length);
                    } catch (Exception ignored) {
                    }

                    if (decodeRef == null) {
                        return;
                    }

                    if (this.plyView != null) {
                        this.frameBitmap = decodeRef;
                        width = this.frameBitmap.getWidth();
                        height = this.frameBitmap.getHeight();
                        rotateFlag = false;
                        // A short side under 320 px counts as small. Small frames from a device
                        // that reports a rolled camera are turned -90 degrees with their size
                        // swapped, so 240x320 becomes videoSize 320x240.
                        if (Math.min(height, width) < 320) {
                            rotateFlag = true;
                        }

                        boolean rollCamera = controller.isRollCamera();
                        if (rotateFlag && rollCamera) {
                            this.plyView.setRotate(-90.0f);
                            int tmpw = width;
                            width = height;
                            height = tmpw;
                        } else {
                            this.plyView.setRotate(0.0f);
                        }

                        this.plyView.set(decodeRef);
                        this.plyView.requestRender();
                    }
                    break;
                case 2:
                    if (this.plyView != null) {
                        // Type 2 frames pass the raw buffer with the frame's own width and height.
                        this.plyView.set(info.FrameBuf, width, height);
                        this.plyView.requestRender();
                    }
                    break;
                default:
                    break;
            }

            // Frames of other types are not drawn, but their positive sizes still update
            // videoSize.
            if (width > 0 && height > 0) {
                this.videoSize.set(width, height);
            }
        }
    }

    @Override
    public void onSerialData(DeviceController controller, byte[] bytes) {

    }

    /**
     * Returns 1 when the permission is granted, 0 when it is missing and a request was sent or not
     * allowed, and -1 when a request would not be shown. Below API 23 it returns 1 without
     * checking.
     */
    public int requestPermission(String permission, int requestCode, boolean showDialog) {
        int result = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return 1;
        }
        if (hasPermission(this, permission)) {

            String head = Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) ? "WR" :
                    Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) ? "FL" : "OT";

            LogUtil.logInfo("ActivityAerocraft", "RequestPower[%s]: 有权限", head);
            result = 1;
        } else if (showDialog) {

            // Per-permission preference, true until the first request. The first request therefore
            // goes out even when the system offers no rationale.
            Object value = PrefsUtil.getPref(this, permission, Boolean.TRUE);

            boolean once = value instanceof Boolean && (Boolean) value;

            boolean showExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);

            String head = Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) ? "WR" :
                    Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) ? "FL" : "OT";
            LogUtil.logWarn("ActivityAerocraft", "RequestPower[%s]: 没有权限，向用户申请权限  解释:%d  首次:%d", head, showExplain ? 1 : 0, once ? 1 : 0);

            // Later requests go out only when the system would show a rationale. Otherwise the
            // result is -1.
            if (showExplain || once) {
                if (once) {
                    PrefsUtil.setPref(this, permission, Boolean.FALSE);
                }
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            } else {
                // denied permanently: the caller points the user to the settings
                result = -1;
            }
        }
        return result;
    }

    /**
     * Above API 28 the write permission is never requested and the state is 1; stopRecording saves
     * through MediaSaver there. API 22 and lower also returns 1. Only APIs 23 to 28 go through
     * requestPermission.
     */
    public int checkStoragePermission(boolean requestIfNeed) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return this.storagePermissionState = 1;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int res = this.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 101, requestIfNeed);
            // A result of -1 shows a prompt whose OK button opens the app's settings page. The
            // call still returns -1.
            if (res == -1) {

                promitView.showWithDefaultColor(this.getString(R.string.lgDTitle_Prompt),
                        this.getString(R.string.rwPermissionRqTip),
                        this.getString(R.string.lgDBtn_Cancel),
                        this.getString(R.string.lgDBtn_Determine), -1L, new lxPromitView.PromptListener() {
                            @Override
                            public void onShow(lxPromitView v, TextView msg) {

                            }

                            @Override
                            public void onResult(lxPromitView view, lxPromitView.PromptResult result) {
                                if (result == lxPromitView.PromptResult.Ok) {
                                    view.dismiss();
                                    CommonUtil.openAppSettings(ActivityAerocraft.this);
                                }
                            }
                        });
            }
            // Returns and stores the request result. 0 means not yet granted, so photo and record
            // return without acting.
            return this.storagePermissionState = res;
        } else {
            return this.storagePermissionState = 1;
        }
    }
}
