/*
 * Overlays location-tagged visions, drawn by an OpenGL view, on a live camera preview, and
 * switches among the four modes coded beside showMode. The first location update sets a world
 * origin and starts a background fetch. Its reply goes through the handler: FIND_VISION_SUC1
 * converts each vision to metres from the origin, then FILTER_VISION_1 keeps the ones within range
 * and hands them to the renderer. The accelerometer and magnetic listeners work out the phone
 * attitude for the renderer, integrate acceleration into speed and displacement, and set the
 * stillness flags that gate camera autofocus. A shutter press stores the pose in visionParams,
 * taskPicSuc passes it to the add screens, and their results come back through onActivityResult.
 * Worker threads and onActivityResult share the jsonObj slot with the handler, which reads it and
 * then clears it.
 */
package com.torvilio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.LineAndPointRenderer;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.torvilio.adapter.ImageAdapter;
import com.torvilio.camera.CameraInterface;
import com.torvilio.camera.CameraInterface.CamOpenOverCallback;
import com.torvilio.camera.CameraSurfaceView;
import com.torvilio.common.ResultCode;
import com.torvilio.common.WindowConstant;
import com.torvilio.util.CaculateUtil;
import com.torvilio.util.DebugUtil;
import com.torvilio.util.DisplayUtil;
import com.torvilio.util.FileUtil;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.PreferenceUtil;
import com.torvilio.util.RoundTool;
import com.torvilio.util.TaskRecordUtil;
import com.torvilio.util.sp.MovingAverage;
import com.torvilio.util.sp.SignalProcess;
import com.torvilio.util.sp.ZeroBackFalseMoveCompensationOfACCSensor;
import com.torvilio.util.sp.kalmanfilter.AcceleraterKalmanFilter;
import com.torvilio.vision.MovingPositionDetector;
import com.torvilio.vision.StepDetector;
import com.torvilio.vision.VisionSurfaceView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("NewApi")
public class VisionActivity extends BaseFragmentActivity implements
		CamOpenOverCallback, OnClickListener {
	static final String LOG_TAG = "VisionActivity";
	/**
	 * Read by onPause, onKeyDown, autoFocus and taskPicSuc to pick their branch. After onCreate,
	 * only changeShowView changes it, and it saves the outgoing value in oldShowMode.
	 */
	private int showMode = 1; // 0:map 1:ces 2:photo 3:record
	/**
	 * The mode that back and show_vision return to from photo or record mode. onCreate sets it to
	 * 0 when fromWhere is 1, so leaving then hands a result to the caller instead of switching
	 * views.
	 */
	private int oldShowMode = 1; // 0 map 1:ces 2:photo 3:record
	/**
	 * Chooses the tip and title that changeShowView shows when it enters photo mode. The
	 * add_vision button sets it to 0.
	 */
	private int photoPurpose = 0; // 0:add vision 1:add record
	private int fromWhere = 0; // 来源: 0:其他，1：track
	/**
	 * Hand-off slot for a parsed reply. findCenterVisions, findRecords and onActivityResult write
	 * it and then post a message. The handler case for that message reads it and sets it back to
	 * null.
	 */
	JSONObject jsonObj = null;
	/**
	 * Every vision from the last fetch plus any added since, each carrying xRelativeValue,
	 * yRelativeValue and zRelativeValue in metres from the origin. FILTER_VISION_1 filters this
	 * list by distance.
	 */
	List<JSONObject> visonVRObjs = new ArrayList<JSONObject>();// 所有的增强现实对象
	/**
	 * The visions within MAX_RADIUS_OF_VISION_SHOWING of the current position, cleared and
	 * refilled on each FILTER_VISION_1 pass. The private requestRender synchronizes on this list.
	 */
	List<JSONObject> visibleVisionObjs = Collections
			.synchronizedList(new ArrayList<JSONObject>());// 即将现实的增强现实对象
	/**
	 * Records of the loaded track, in reverse of the reply's order, so index 0 holds the last
	 * record in the reply. The image grid is built in the same loop, so grid position i maps to
	 * index i here.
	 */
	List<JSONObject> tempRecordDatas = new ArrayList<JSONObject>();
	/**
	 * The vision that record mode aims at. It comes from the launching intent's visionJson or from
	 * the renderer's list on CAPTURE_VISION_SUC, and record mode pins it at (0, 1, 1.5).
	 */
	private JSONObject visionJsonInCapture = null;
	/**
	 * Current position in metres from the origin. FILTER_VISION_1 copies it from totalDirections
	 * at the start of each pass.
	 */
	private double curX = 0f;
	private double curY = 0f;
	private double curZ = 1.5f;
	/**
	 * Index from the previous CAPTURE_VISION_SUC. A repeat of the same index is ignored, so aiming
	 * at one vision switches to record mode only once.
	 */
	private int preVisionIndex;

	VisionSurfaceView visionGLSurfaceView;
	/**
	 * Checked before most render requests. It is cleared in photo mode, when scene mode is left,
	 * and when record mode is left for any mode but scene; changeShowView sets it again for scene
	 * and record.
	 */
	private boolean enableVisionRender = true;
	/**
	 * Order is longitude, latitude, altitude. The first location update sets it, and
	 * FILTER_VISION_1 moves it to reladLocation once the position is more than half of
	 * MAX_RADIUS_OF_VISION_FINDING (100 / 2 = 50 m) away.
	 */
	private float[] locationOfOriginInWorldCoor = new float[] { 0, 0, 0 }; // 原点在虚拟世界中的位置
	private static float DEFAULT_HEIGHT_TO_GROUND = 1.5f;
	private static int MAX_RADIUS_OF_VISION_FINDING = 100; // 搜索最大半径
	private static int MAX_RADIUS_OF_VISION_SHOWING = 100; // 可视最大范围
	/**
	 * Distance in metres that a new location must be from reladLocation before the location
	 * listener posts another filter pass.
	 */
	private static int MIN_RADIUS_OF_VISION_SHOWING = 100; // 可视最小范围
	/**
	 * Metres per degree. Longitude uses the same factor with no latitude term, so an x offset of
	 * 0.001° always becomes 111 m.
	 */
	private static int LAT_TO_METER = 111000; // 约等于
	private static int LNG_TO_METER = 111000; // 约等于

	/**
	 * Set when the shutter is pressed so that autoFocus starts no focus while a picture is being
	 * taken; taskPicSuc clears it.
	 */
	private boolean disableAutoFocusForPhotograph = false;
	/**
	 * True from the moment autoFocus starts a focus until autoFocusCallback reports back, so a
	 * second request cannot overlap the first. onPause and taskPicSuc also clear it.
	 */
	private boolean doAutoFocus = false;
	/**
	 * Set once a focus has been tried in the current still period and cleared as soon as either
	 * stillness flag drops, so each still period starts at most one focus.
	 */
	private boolean singleOneTimeAFInStatic = false;
	/**
	 * Milliseconds that must pass after the last focus completed before autoFocus may start
	 * another.
	 */
	private static final int AUTO_FOCUS_TIME_INTERVAL = 2000;
	/**
	 * Camera index that onResume passes to doOpenCamera. changeCamera toggles it between 0 and 1
	 * each time it switches cameras.
	 */
	private int cameraPosition = 0;
	private CameraSurfaceView surfaceView = null;
	private CameraInterface cameraInterface;
	private DisplayImageOptions options;

	private SensorManager mSensorManager;
	/**
	 * Looked up in onCreate. If the accelerometer, linear acceleration, gyroscope or magnetic
	 * sensor is missing, scene mode is marked unsupported; the gravity and step sensors are
	 * optional.
	 */
	private Sensor aSensor;
	private Sensor lSensor;
	private Sensor gySensor;
	private Sensor gaSensor;
	private Sensor mSensor;

	/**
	 * Time of each listener's previous event, in sensor nanoseconds. Zero means no event has
	 * arrived yet, so the first event only records its time. The accelerometer listener writes
	 * linAcTimestamp.
	 */
	private float gyrosTimestamp;
	private float linAcTimestamp;
	private float gavitTimestamp;
	/**
	 * Wall-clock milliseconds when the last focus finished. It starts at 0, so the first interval
	 * check always passes.
	 */
	private long autoFocusTimeStamp;
	private static final float EPSILON = 0.01f; // for too small value
	/**
	 * Converts a nanosecond gap to seconds. Example: a gap of 20,000,000 ns times NS2S gives 0.02
	 * s.
	 */
	private static final float NS2S = 1.0f / 1000000000.0f;
	/**
	 * Filtered gyroscope magnitude, in rad/s, below which the reading is set to zero before
	 * integration.
	 */
	private static final float THRESHOLD_GYGRO = 0.03f; // N * Unit
	/**
	 * Linear acceleration magnitude, in m/s², below which a reading is set to zero and counts
	 * toward resetting speed.
	 */
	private static final float THRESHOLD_LINE_ACC =0.5f; // M * Unit/Sec2;
	private static final float THRESHOLD_LINE_SPEED =0.017f; // 约1m每分钟的速度
	/**
	 * Compared after Math.toDegrees, which gives about 5.0, with the angle between successive
	 * facing vectors in the magnetic listener.
	 */
	private static final float THRESHOLD_AM_ROTE = 0.0873f; // 表示大约5度

	private float[] lowFreLiAcValue = new float[3];
	private float[] lowFreGyroValue = new float[3];
	/**
	 * Displacement in device axes, built up one step at a time by integrating speed over each
	 * accelerometer interval.
	 */
	private float[] directions = new float[3];
	/**
	 * Position in metres from the origin, which FILTER_VISION_1 reads. The location listener and
	 * lsensorEventListener1 write it, and FILTER_VISION_1 zeroes it when it moves the origin.
	 */
	private float[] totalDirections = new float[] { 0, 0, 0 }; // caculate
																// directions
																// from orign
																// for vision
	private boolean canCaculateDirection = false; // 是否可以进行距离计算
	private float[] lastSpeedValues = new float[] { 0f, 0f, 0f }; // lastSpeedValues
	/**
	 * Speed per axis in m/s from trapezoid integration of acceleration. lastSpeedValues keeps the
	 * value from before the latest step, for the displacement average.
	 */
	private float[] speedValues = new float[] { 0f, 0f, 0f }; // ms
	/**
	 * The previous stored acceleration sample, after small readings were set to zero. It is the
	 * trapezoid's other end and the reference for smoothing.
	 */
	private float[] accValues = new float[] { 0f, 0f, 0f };
	private float[] lastGynRotRateValues = new float[] { 0f, 0f, 0f };
	/**
	 * The previous filtered gyroscope rates, used as the trapezoid's other end when integrating
	 * into rotRateValues.
	 */
	private float[] lastGynRotationValues = new float[] { 0f, 0f, 0f };
	private float[] wholeGynRotationValues = new float[] { 0f, 0f, 0f };
	private float[] calibrations = new float[3];
	/**
	 * Smoothed accelerometer reading. The magnetic listener pairs it with magneticFieldValues to
	 * build the rotation matrix.
	 */
	private float[] accelerometerValues = new float[] { 0, 0, 0 };
	/**
	 * Smoothed magnetic field, passed together with accelerometerValues to
	 * SensorManager.getRotationMatrix.
	 */
	private float[] magneticFieldValues = new float[] { 0, 0, 0 };// 地磁
	private float[] cameraAccuRotationMatrix = new float[16];
	/**
	 * While the initial attitude is being gathered, the magnetic listener clears both flags after
	 * each use, so every attitude sample waits for a fresh reading from each sensor.
	 */
	private boolean hadFirstAccValue = false; // 初始化是否得到了加速度值
	private boolean hadFirstMagValue = false;// 初始化是否得到了地磁值
	/**
	 * Set after ACC_MAG_ATTITUDE_COUNT attitude samples. It enables gyroscope integration and the
	 * per-reading camera rotation updates.
	 */
	private boolean hadGotInitialAttitudeOfPhone = false; // 是否已得到了手机的初始姿态
	/**
	 * autoFocus requires both this flag and gyroAlomostStatic. The accelerometer listeners set
	 * this one; the gyroscope and magnetic listeners set the other.
	 */
	private boolean liAcAlomostStatic = false;// 线加速度是否处于相对静止期
	private boolean gyroAlomostStatic = true;// 角速度是否处于相对静止期
	private float[] avalues = new float[3];// 测试
	/**
	 * Quaternion (x, y, z, w) of the rotation over one gyroscope interval, turned into a matrix
	 * with getRotationMatrixFromVector.
	 */
	private float[] deltaRotationVector = new float[4]; // 陀螺仪返回的Δ旋转矢量矩阵
	/**
	 * The gyroscope listener feeds each reading in as inY and reads the three state values back.
	 * The constructor initializes its recursion input.
	 */
	private AcceleraterKalmanFilter accKalmanFilter = new AcceleraterKalmanFilter();// 参数二维加速度卡尔曼滤波器的参数
	private AcceleraterKalmanFilter speedKalmanFilter = new AcceleraterKalmanFilter();// 参数二维速度卡尔曼滤波器的参数
	private AcceleraterKalmanFilter rotAccKalmanFilter = new AcceleraterKalmanFilter();// 参数二维速度卡尔曼滤波器的参数
	/**
	 * Per-axis compensators. Their finalCompensationSpeed and finalCompensationMove are added at
	 * every integration step, and the z one is restarted whenever speed is reset.
	 */
	private ZeroBackFalseMoveCompensationOfACCSensor zeroBackCompx = new ZeroBackFalseMoveCompensationOfACCSensor();
	private ZeroBackFalseMoveCompensationOfACCSensor zeroBackCompy = new ZeroBackFalseMoveCompensationOfACCSensor();
	private ZeroBackFalseMoveCompensationOfACCSensor zeroBackCompz = new ZeroBackFalseMoveCompensationOfACCSensor();
	/**
	 * Integrated gyroscope angle per axis, in radians, built step by step with the trapezoid rule.
	 */
	float[] rotRateValues = new float[3];
	float eventDXD;
	float totalD;

	private static final float LIN_AC_ALMOSET_STATIC_SCALE = 1f;// 线加速度相对静止误差范围
	/**
	 * Filtered gyroscope magnitude, in rad/s, above which the gyroscope listener marks the phone
	 * as turning for autofocus.
	 */
	private static final float GYROS_ALMOSET_STATIC_SCALE = 0.1f;// 角速度相对静止误差范围

	/**
	 * Angle between successive facing vectors below which the magnetic listener marks the phone as
	 * still; this test decides gyroAlomostStatic there.
	 */
	private static final float MAG_ALMOSET_STATIC_SCALE = 1.3968f;// 地磁测量角度偏差范围

	private int linAcHighPassCount;// 线加速度已经处理的帧数，用于和高处阈值比较，低于阈值的帧不处理。
	/**
	 * The counter is incremented before the >= check, so events one to nine are skipped and the
	 * tenth is the first one used.
	 */
	private static final int HIGH_PASS_LIN_AC_MINIMUM = 10;// 线加速度参与计算的最小帧数
	private int gyrosHighPassCount;// 角速度已经处理的帧数，用于和高处阈值比较，低于阈值的帧不处理。
	private static final int HIGH_PASS_GYROS_MINIMUM = 10;// 角速度参与计算的最小帧数
	/**
	 * Counts attitude samples. On the tenth, the initial attitude counts as settled and the camera
	 * is placed at height 1.5.
	 */
	private int accMagAttitudeCount;// 加速度计算手机姿态的计数
	private static final int ACC_MAG_ATTITUDE_COUNT = 10;// 加速度计算手机姿态的计数

	private int movingAverageCountOfSpeed = 0;
	private MovingAverage SMAOfSpeedAmplitude = new MovingAverage(5);
	private MovingAverage SMAOfSpeedx = new MovingAverage(5);
	private MovingAverage SMAOfSpeedy = new MovingAverage(5);
	private MovingAverage SMAOfSpeedz = new MovingAverage(5);
	/**
	 * Set after two zero-level accelerations in a row. While it is set, each further zero-level
	 * reading keeps speed at 0, and any larger reading clears it.
	 */
	private boolean isNoMovingForSpeed = false;
	private static final int MOV_AVG_COUNT_OF_SPEED = 5;
	/**
	 * Elapsed milliseconds used as the x axis of the debug plots, summed from the gaps between
	 * events.
	 */
	private float linAcTimestart = 0;
	private float gyrosTimestart = 0;
	private float gavitTimestart = 0;

	private boolean isNoRotingForRate = false;
	private MovingAverage SMAOfRotRate = new MovingAverage(5);
	private static final int MOV_AVG_COUNT_OF_ROTE = 5;

	/**
	 * Facing vector from the previous magnetic reading; the angle to the new vector shows how far
	 * the phone turned.
	 */
	private float[] lastPostureVector = new float[] { 0, 0, 0 };
	/**
	 * Gravity in device axes, derived from the latest rotation matrix. The accelerometer listener
	 * subtracts it to leave linear acceleration. It is all zeros until the first attitude sample,
	 * so earlier readings still contain gravity.
	 */
	private float[] gravityVector = new float[4];

	StepDetector stepDetector = new StepDetector();;// 暂时无用
	private Sensor stepDSensor;// 计步传感器
	private int accZeroCount = 0;// 动加速度连续个0加速度次数
	/**
	 * Fed each processed accelerometer step by aSensorEventListener; its fields are read only for
	 * the debug plots.
	 */
	private MovingPositionDetector movingPositionDetector = new MovingPositionDetector();
	private int movingMode;

	/**
	 * Never changed in this class. When true, initUI sets up the plots, and the listeners draw
	 * into them while opXYPlotShow is on.
	 */
	private boolean enableDebugShow = false;
	private XYPlot xyPlotAcc;
	private XYPlot xyPlotKAcc;
	private XYPlot xyPlotSpeed;
	private XYPlot xyPlotPos;
	private XYPlot xyPlotRotAcc;
	private XYPlot xyPlotRotRate;
	private XYPlot xyPlotRotWhole;
	private SimpleXYSeries xAxisSeriesAcc = new SimpleXYSeries("X Axis");
	private SimpleXYSeries yAxisSeriesAcc = new SimpleXYSeries("Y Axis");
	private SimpleXYSeries zAxisSeriesAcc = new SimpleXYSeries("Z Axis");
	private SimpleXYSeries accelerationSeriesAcc = new SimpleXYSeries(
			"Acceleration");
	private SimpleXYSeries xAxisSeriesKAcc = new SimpleXYSeries("X Axis");
	private SimpleXYSeries yAxisSeriesKAcc = new SimpleXYSeries("Y Axis");
	private SimpleXYSeries zAxisSeriesKAcc = new SimpleXYSeries("Z Axis");
	private SimpleXYSeries accelerationSeriesKAcc = new SimpleXYSeries(
			"Acceleration");
	private SimpleXYSeries xAxisSeriesSpeed = new SimpleXYSeries("X Axis");
	private SimpleXYSeries yAxisSeriesSpeed = new SimpleXYSeries("Y Axis");
	private SimpleXYSeries zAxisSeriesSpeed = new SimpleXYSeries("Z Axis");
	private SimpleXYSeries zAxisSeriesSpeedMax = new SimpleXYSeries("Z Max");
	private SimpleXYSeries zAxisSeriesSpeedMin = new SimpleXYSeries("Z Min");
	private SimpleXYSeries accelerationSeriesSpeed = new SimpleXYSeries(
			"Acceleration");
	private SimpleXYSeries xAxisSeriesPos = new SimpleXYSeries("X Axis");
	private SimpleXYSeries yAxisSeriesPos = new SimpleXYSeries("Y Axis");
	private SimpleXYSeries zAxisSeriesPos = new SimpleXYSeries("Z Axis");
	private SimpleXYSeries accelerationSeriesPos = new SimpleXYSeries(
			"Acceleration");

	private SimpleXYSeries xAxisSeriesRotAcc = new SimpleXYSeries("X Axis");
	private SimpleXYSeries yAxisSeriesRotAcc = new SimpleXYSeries("Y Axis");
	private SimpleXYSeries zAxisSeriesRotAcc = new SimpleXYSeries("Z Axis");
	private SimpleXYSeries zAxisSeriesFAccMax = new SimpleXYSeries("Z FMax");
	private SimpleXYSeries zAxisSeriesFAccMin = new SimpleXYSeries("Z FMin");

	private SimpleXYSeries accelerationSeriesRotAcc = new SimpleXYSeries(
			"Acceleration");
	private SimpleXYSeries xAxisSeriesRotRate = new SimpleXYSeries("X Axis");
	private SimpleXYSeries yAxisSeriesRotRate = new SimpleXYSeries("Y Axis");
	private SimpleXYSeries zAxisSeriesRotRate = new SimpleXYSeries("Z Axis");
	private SimpleXYSeries accelerationSeriesRotRate = new SimpleXYSeries(
			"Acceleration");
	private SimpleXYSeries xAxisSeriesRotWhole = new SimpleXYSeries("X Axis");
	private SimpleXYSeries yAxisSeriesRotWhole = new SimpleXYSeries("Y Axis");
	private SimpleXYSeries zAxisSeriesRotWhole = new SimpleXYSeries("Z Axis");
	private SimpleXYSeries accelerationSeriesRotWhole = new SimpleXYSeries(
			"Acceleration");
	/**
	 * Points kept by the three-argument addDataPoint; the oldest point is dropped once a series
	 * holds this many.
	 */
	private static final int MAX_SERIES_SIZE = 30;
	private boolean opXYPlotShow = false;
	DecimalFormat df = new DecimalFormat("#.#");

	/**
	 * Camera height above the ground, in metres, shown in the height box. It is kept equal to
	 * element 14 of the renderer's camera matrix in both directions, depending on who changed it
	 * last.
	 */
	private float customHeight = DEFAULT_HEIGHT_TO_GROUND;
	/**
	 * Track item a new record belongs to. taskPicSuc passes it to AddVisionRecord.
	 */
	private int trackItemId;
	private LocationClient locationClient;
	private BDLocation bdLocation;
	/**
	 * Location at which the last location-driven filter pass ran. Movement is measured from here,
	 * and FILTER_VISION_1 moves the origin to it.
	 */
	private BDLocation reladLocation;
	private MyLocationListener mMyLocationListener;

	private int trackId = 0;
	private String trackContent;
	private String visionDes;
	private int taskId = 0;
	private int taskUserId = 0;
	private int recordUserId = 0;
	private String recordUserName = "";
	/**
	 * Set when findCenterVisions starts a fetch and cleared at the end of a FILTER_VISION_1 pass.
	 */
	private boolean isLoadingVRVision = false;
	private boolean isLoadingMapVision = false;
	/**
	 * True while the height box has focus, so the sensor listeners do not overwrite the text being
	 * typed.
	 */
	boolean isInputFocus = false;
	private int getLocationCount = 0;
	/**
	 * Grid cell height, a third of WindowConstant.displayWidth with integer division: 1080 gives
	 * 360.
	 */
	private int gvImageHeight = WindowConstant.displayWidth / 3;

	/**
	 * Prepares the filter's recursion input before any gyroscope reading can arrive.
	 */
	public VisionActivity() {
		accKalmanFilter.initInputOfRecursionInKalmanFilter();
	}

	/**
	 * Bound to the thread that constructs the activity. Worker threads and callbacks post here so
	 * that views and shared lists are changed on one thread. Each case reads fields that were set
	 * before its message was posted.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Posted by cameraHasOpened. In scene or record mode the renderer first gets the
			// camera's view angle. A new preview surface is then built every time the camera
			// opens, because onPause removes the old one in every mode except map.
			case HAS_OPENED_CAMERA:
				System.out.println("---------------surfaceView:" + surfaceView);
				if (showMode == 1 || showMode == 3) {
					Camera camera = cameraInterface.getmCamera();
					visionGLSurfaceView
							.setCameraVerticalViewAngle(camera.getParameters()
									.getHorizontalViewAngle());
					if (enableVisionRender) {
						visionGLSurfaceView.requestRender();
					}
				}
				surfaceView = new CameraSurfaceView(VisionActivity.this);
				LayoutParams ll = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				camera_wrap.addView(surfaceView, ll);
				// The holder must come from the new surface before the preview is started on it
				// with the screen ratio.
				holder = surfaceView.getSurfaceHolder();
				surfaceView.setZOrderMediaOverlay(false);
				System.out.println("---------------holder:" + holder);
				cameraInterface.doStartPreview(holder, previewRate);
				break;
			// The fetch reply is in jsonObj. The vision list is replaced and the position reset.
			// When both state and size are positive, each vision is placed in metres from the
			// origin; a missing key throws out of the loop and keeps the visions added so far.
			case FIND_VISION_SUC1:
				if (jsonObj != null) {
					visonVRObjs.clear();
					curX = 0f;
					curY = 0f;
					
					try {
						if (jsonObj.getInt("state") > 0
								&& jsonObj
										.getInt("size") > 0) {
							JSONArray visions = jsonObj
									.getJSONArray("visions");
							JSONObject obj;
							for (int i = 0; i < visions.length(); i++) {
								obj = visions.getJSONObject(i);
								placeRelativeToOrigin(obj);
									Log.d(LOG_TAG, "handleMessage,FIND_VISION_SUC1,obj.getDouble('xRelativeValue'):" + obj.getDouble("xRelativeValue"));
									Log.d(LOG_TAG, "handleMessage,FIND_VISION_SUC1,obj.getDouble('yRelativeValue'):" + obj.getDouble("yRelativeValue"));
									Log.d(LOG_TAG, "handleMessage,FIND_VISION_SUC1,obj.getDouble('zRelativeValue'):" + obj.getDouble("zRelativeValue"));

								visonVRObjs.add(obj);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Log.d(LOG_TAG, "handleMessage,FILTER_VISION_1,visonVRObjs:"+visonVRObjs);
				// When there are visions, refiltering is allowed and a first filter pass is posted
				// at once. When there are none, canCaculateDirection keeps its previous value.
				if (visonVRObjs.size() > 0) {
					Log.d(LOG_TAG, "handleMessage,FILTER_VISION_1,visonVRObjs.size():"+visonVRObjs.size());
					canCaculateDirection = true;
					Message message = new Message();
					message.what = FILTER_VISION_1;
					handler.sendMessage(message);
				}
				// Cleared so that a later message cannot act on this reply again.
				jsonObj = null;
				break;
			// Decides between refetching and filtering. Example: a position of (30, 40, 0) is 50 m
			// from the origin, which is not more than 50, so it filters; (30, 40, 1) is about
			// 50.01 m, so the origin moves and a new fetch starts.
			case FILTER_VISION_1:
				curX = totalDirections[0];
				curY = totalDirections[1];
				curZ = totalDirections[2];
				// 原点为中心的圆
				double centerDistance = Math.sqrt(curX * curX + curY
						* curY + curZ * curZ);
				Log.d(LOG_TAG, "-----1----centerDistance:"+centerDistance);
				Log.d(LOG_TAG, "-----1----curX:"+curX+"--curY:"+curY+"--curZ:"+curZ);
				if (centerDistance > MAX_RADIUS_OF_VISION_FINDING / 2) {
					// The position goes back to zero along with moving the origin to
					// reladLocation, so later offsets are measured from the new origin.
					totalDirections[0] = 0;
					totalDirections[1] = 0;
					totalDirections[2] = 0;
					locationOfOriginInWorldCoor[0] = Double.valueOf(
							reladLocation.getLongitude()).floatValue();
					locationOfOriginInWorldCoor[1] = Double.valueOf(
							reladLocation.getLatitude()).floatValue();
					locationOfOriginInWorldCoor[2] = Double.valueOf(
							reladLocation.getAltitude()).floatValue();
					findCenterVisions();
					// A new origin ends record mode. The user returns to the caller or the map
					// screen if they came from the map, or to scene mode if they came from there.
					if (showMode == 3) {
						if (oldShowMode == 0) {
							Intent intent = new Intent();
							if (fromWhere == 1) {
								intent = getIntent();
								setResult(ResultCode.VISION_REALITY_RETURN,
										intent);
								finish();
							} else {
								intent = new Intent(VisionActivity.this,
										VisonMapActivity.class);
								startActivity(intent);
							}
							System.out.println("onKeyDown, user:" + user);
							// Stores map mode for this user under VISION_MODE. ADD_VISION_SUC and
							// ADD_VISION_RECORD_SUC read this value back to choose which mode to
							// show.
							PreferenceUtil.putInt(VisionActivity.this, "userInfo_"
				                    + user.getUserId(), "VISION_MODE", 0);
						} else if (oldShowMode == 1) {
							changeShowView(1);
						}
					}

				} else {
					// visibleVisionObjs is cleared and refilled here, while the renderer gets
					// tempVisionObjs, a new list built in the same loop on every pass.
					visibleVisionObjs.clear();
                    List<JSONObject> tempVisionObjs = Collections
                            .synchronizedList(new ArrayList<JSONObject>());
					for (int i = 0; i < visonVRObjs.size(); i++) {
						try {
							JSONObject obj = visonVRObjs.get(i);
							double x = obj.getDouble("xRelativeValue");
							double y = obj.getDouble("yRelativeValue");
							double z = obj.getDouble("zRelativeValue");
							double distance = Math
									.sqrt((x - curX)
									* (x - curX)
									+  (y - curY)
									* (y - curY)
									 +  (z - curZ) * (z - curZ));
						    Log.d(LOG_TAG, "handleMessage,FILTER_VISION_1,distance:"+distance);
							// The test is inclusive, so a vision exactly 100 m from the position
							// is kept. A vision missing a relative value throws for that entry
							// only, and the loop carries on with the next one.
							if (distance <= MAX_RADIUS_OF_VISION_SHOWING) {
								visibleVisionObjs.add(obj);
					             tempVisionObjs.add(obj);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Log.d(LOG_TAG, "handleMessage,FILTER_VISION_1,visibleVisionObjs:"+visibleVisionObjs);
					if (visibleVisionObjs.size() > 0) {
						Log.d(LOG_TAG, "handleMessage,FILTER_VISION_1,visibleVisionObjs.size():"+visibleVisionObjs.size());
						// Only scene mode replaces the renderer's list; in record mode the
						// renderer keeps the single pinned vision.
						if (showMode == 1) {
	                        visionGLSurfaceView.setVisonVRObjList(tempVisionObjs);
	                        if (enableVisionRender) {
	                                visionGLSurfaceView.requestRender();
	                        }
						}
						Message message = new Message();
						message.what = FILTER_VISION_2;
						handler.sendMessage(message);
					}
					// Re-armed whether or not anything turned out visible, so the next move past
					// MIN_RADIUS_OF_VISION_SHOWING triggers another pass.
					canCaculateDirection = true;
				}
				isLoadingVRVision = false;
				break;
			// Posted by findRecords. The panel is shown even before parsing. Its fields are filled
			// only when state is 1: the track title and time always, and the records and images
			// only when size is positive.
			case FIND_RECORD_SUC:
				Log.d(LOG_TAG, "--------------FIND_RECORD_SUC");
				tempRecordDatas.clear();
				vision_show.setVisibility(View.VISIBLE);
				vision_show.requestFocus();
				if (jsonObj != null) {
					try {
						int state = jsonObj.getInt("state");
						if (state == 1) {
							String createTime = jsonObj
									.getString("createTime");
							trackContent = jsonObj.getString("content");
							taskId = jsonObj.getInt("taskId");

							vision_title.setText(trackContent);
							vision_time.setText(createTime);
							if (jsonObj.getInt("size") > 0) {
								vision_content_wrap.setVisibility(View.VISIBLE);
								no_vision_data.setVisibility(View.GONE);

								JSONArray recordDatas = jsonObj
										.getJSONArray("recordDatas");
								// One image per record, the first id that decodeRecordData
								// returns, collected in the same reversed order as
								// tempRecordDatas.
								List<Integer> imgIds = new ArrayList<Integer>();
								JSONObject obj = null;
								for (int i = recordDatas.length() - 1; i >= 0; i--) {
									obj = recordDatas.getJSONObject(i);
									tempRecordDatas.add(obj);
									List<Integer> objs = TaskRecordUtil
											.decodeRecordData(recordDatas
													.getJSONObject(i)
													.getString("recordData"));
									imgIds.add((Integer) objs.get(0));
								}
								// The panel starts on the record at index 0, the last record in
								// the reply.
								recordUserId = tempRecordDatas.get(0).getInt(
										"userId");
								String userName = tempRecordDatas.get(0)
										.getString("userName");
								recordUserName = userName;
								vision_user_name.setText(userName);
								String recordContent = tempRecordDatas.get(0)
										.getString("recordContent");
								vision_des.setText(recordContent);
								String recordCreateTime = tempRecordDatas.get(
										0).getString("createTime");
								record_time.setText(recordCreateTime);

								// Each id is appended to the image path to form its URL, and the
								// adapter gets the cell height worked out from the screen width.
								if (imgIds.size() > 0) {
									String[] imgURLS = new String[imgIds.size()];
									for (int i = 0; i < imgIds.size(); i++) {
										String imgUrl = "https://www.visionapp.example/img/get/"
												+ String.valueOf(imgIds.get(i));
										imgURLS[i] = imgUrl;
									}
									vision_img_gv.setAdapter(new ImageAdapter(
											VisionActivity.this, imgURLS,
											gvImageHeight));
									vision_img_gv
											.setOnItemClickListener(onImgItemClickListener);
								}
							} else {
								vision_content_wrap.setVisibility(View.GONE);
								no_vision_data.setVisibility(View.VISIBLE);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				jsonObj = null;
				break;
			// jsonObj holds the saved reply, with the new vision under the key vision. The vision
			// is added to this list and to the renderer's list, then the view switches to the
			// user's stored mode, or 0 if none is stored. The toast shows even when parsing
			// failed.
			case ADD_VISION_SUC:
                int changeMode = PreferenceUtil.getInt(VisionActivity.this, "userInfo_"
                        + user.getUserId(), "VISION_MODE",0);
				System.out.println("--------ADD_VISION_SUC changeMode:"
						+ changeMode);
				try {
					JSONObject newVision = jsonObj.getJSONObject("vision");
					// Placed relative to the world origin, as FIND_VISION_SUC1 places the fetched ones.
					placeRelativeToOrigin(newVision);
					visonVRObjs.add(newVision);
					visionGLSurfaceView.getVisonVRObjList().add(newVision);
					changeShowView(changeMode);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jsonObj = null;
				Toast.makeText(VisionActivity.this, "已增加新视角！",
						Toast.LENGTH_SHORT).show();
				break;
			// Only the mode switch and the toast happen here; the record's content is not read.
			case ADD_VISION_RECORD_SUC:
				int changeMode1 = PreferenceUtil.getInt(VisionActivity.this, "userInfo_"
		        		+ user.getUserId(), "VISION_MODE",0);
				System.out.println("--------ADD_VISION_RECORD_SUC changeMode:"
						+ changeMode1);
				changeShowView(changeMode1);
				Toast.makeText(VisionActivity.this, "已新增视角记录！",
						Toast.LENGTH_SHORT).show();
				break;
			// The bundle carries visionIndex, trackItemId and visionDes. Only a new, positive
			// index is acted on, and only scene mode switches to record mode with that vision.
			case CAPTURE_VISION_SUC:
				Bundle bundle = msg.getData();
				// 获取msg里面存储的信息
				int visionIndex = bundle.getInt("visionIndex");
				if (preVisionIndex != visionIndex && visionIndex > 0) {
					trackItemId = bundle.getInt("trackItemId");
					visionDes = bundle.getString("visionDes");
					if (showMode == 1) {
						// visionIndex is the 1-based position in the renderer's list, the one it
						// aims at; it may be older than visibleVisionObjs or hold an added vision.
						visionJsonInCapture = visionGLSurfaceView.getVisonVRObjList().get(visionIndex - 1);
						changeShowView(3);
					}
				}
				preVisionIndex = visionIndex;
				break;
			}
		}
	};

	/**
	 * Shows the record at the tapped position; the grid and tempRecordDatas were filled in the
	 * same loop, so the positions match.
	 */
	AdapterView.OnItemClickListener onImgItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			JSONObject obj = tempRecordDatas.get(position);
			try {
				String userName = obj.getString("userName");
				vision_user_name.setText(userName);
				String recordContent = obj.getString("recordContent");
				vision_des.setText(recordContent);
				String recordCreateTime = obj.getString("createTime");
				record_time.setText(recordCreateTime);
				recordUserId = obj.getInt("userId");
				recordUserName = userName;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * True until a location update sets the origin. findCenterVisions sets it back when a fetch
	 * fails, so the next update sets the origin again and retries.
	 */
	private boolean isFirstLocation = true;

	/**
	 * 实现实位回调监听
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Every update is kept in bdLocation, which findCenterVisions and the shutter read.
			bdLocation = location;

			// The first fix sets the world origin to its longitude, latitude and altitude, then
			// fetches visions around it.
			if (isFirstLocation) {
				System.out.println("----isFirstLocation--");
				isFirstLocation = false;
				reladLocation = bdLocation;
				locationOfOriginInWorldCoor[0] = Double.valueOf(
						bdLocation.getLongitude()).floatValue();
				locationOfOriginInWorldCoor[1] = Double.valueOf(
						bdLocation.getLatitude()).floatValue();
				locationOfOriginInWorldCoor[2] = Double.valueOf(
						bdLocation.getAltitude()).floatValue();
				findCenterVisions();
			} else {
				// Metres moved since the fix of the last filter pass.
				double relaDirection = Math.sqrt(Math.pow((bdLocation.getLongitude() - reladLocation
						.getLongitude()) * LNG_TO_METER, 2)
						+ Math.pow((bdLocation.getLatitude() - reladLocation.getLatitude()) * LAT_TO_METER, 2)
						+ Math.pow(bdLocation.getAltitude() - reladLocation.getAltitude(), 2));
				// A pass is posted only when one is allowed and the location is more than 100 m
				// from reladLocation. Example: 0.0006° north plus 0.0006° east is about √(66.6² +
				// 66.6²) ≈ 94.2 m, so nothing happens, while 0.001° north alone is 111 m and
				// triggers a pass.
				if (canCaculateDirection
						&& relaDirection > MIN_RADIUS_OF_VISION_SHOWING) {
						reladLocation = bdLocation;
						canCaculateDirection = false;
						// The position in metres from the world origin, as the visions' relative values.
						totalDirections[0] = (float) ((bdLocation.getLongitude()
								- locationOfOriginInWorldCoor[0]) * LNG_TO_METER);
						totalDirections[1] = (float) ((bdLocation.getLatitude()
								- locationOfOriginInWorldCoor[1]) * LAT_TO_METER);
						totalDirections[2] = (float) (bdLocation.getAltitude()
								- locationOfOriginInWorldCoor[2]);
						Message message = new Message();
						message.what = FILTER_VISION_1;
						handler.sendMessage(message);
				}
			}
		}
	}

	/**
	 * 初始化位置操作
	 */
	public void initLocation() {
		// onCreate calls this before locationClient.start(), so the options apply from the first
		// request. It asks for an update every 5000 ms with GPS on, plus address text, which the
		// shutter copies into visionParams.addrStr.
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);

		option.setProdName("visionapp");
		option.setLocationMode(LocationMode.Hight_Accuracy);// 设置定位模式
			option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
		option.setScanSpan(5000);// 设置发起定位请求的间隔时间为5000ms
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(true);
		locationClient.setLocOption(option);
	}

	/**
	 * The what codes that handleMessage switches on.
	 */
	static final int HAS_OPENED_CAMERA = 1;
	static final int FIND_VISION_SUC1 = 2;
	static final int FILTER_VISION_1 = 4;
	static final int FILTER_VISION_2 = 5;
	static final int FIND_RECORD_SUC = 6;
	static final int ADD_VISION_SUC = 7;
	static final int CAPTURE_VISION_SUC = 8;
	static final int ADD_VISION_RECORD_SUC = 9;

	private Thread openThread;
	/**
	 * Screen ratio from DisplayUtil, set in initViewParams. It is -1 until then and is passed to
	 * every preview start.
	 */
	float previewRate = -1f;
	private SurfaceHolder holder;
	LinearLayout camera_wrap;
	LinearLayout vision_wrap;
	RelativeLayout camera_oper;
	RelativeLayout vision_show;
	RelativeLayout vision_oper;
	RelativeLayout vision_content_wrap;
	TextView vision_title;
	TextView vision_time;
	TextView vision_des;
	TextView vision_user_name;
	TextView record_time;
	TextView no_vision_data;
	TextView to_our_time;
	GridView vision_img_gv;
	ImageView switch_to_map;
	ImageView show_vision;
	ImageView add_vision;
	ImageButton camera_apply;
	ImageView vision_map;
	ImageView vision_height;
	EditText vision_height_input;
	LinearLayout vision_height_input_top;
	Button goAheadView;
	private String capturePath;
	private double heightToGround;

	private VisionParams visionParams = new VisionParams();
	private Timer getGPSTimer = new Timer();
	private boolean isEnterringApp = true;
	private boolean isNotSupportedOfVisionSceneMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, which comes later in this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The listener is registered before start(), so it receives the first update, and that
		// update sets the origin.
		locationClient = new LocationClient(getApplicationContext());
		mMyLocationListener = new MyLocationListener();
		locationClient.registerLocationListener(mMyLocationListener);
		fromWhere = getIntent().getIntExtra("fromWhere", 0);
		showMode = getIntent().getIntExtra("showMode", 1);
		Log.d(LOG_TAG, "onCreate,showMode:" + showMode);
		// When present, this vision is the one that record mode pins in front of the camera.
		String visionJsonStr = getIntent().getStringExtra("visionJson");
		Log.d(LOG_TAG, "onCreate,visionJsonStr:" + visionJsonStr);
		if (visionJsonStr != null && !visionJsonStr.equals("")) {
			try {
				JSONTokener jsonParser = new JSONTokener(visionJsonStr);
				Log.d(LOG_TAG, "onCreate,jsonParser:" + jsonParser);
				if (jsonParser != null) {
					visionJsonInCapture = (JSONObject) jsonParser.nextValue();
				}
				Log.d(LOG_TAG, "onCreate,visionJsonInIntent:"
						+ visionJsonInCapture);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Opened from a track, the map counts as the previous mode, so leaving returns a result to
		// the caller.
		if (fromWhere == 1) {
			oldShowMode = 0;
		}
		initLocation();
		locationClient.start();

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(false)
				.cacheOnDisk(false).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		Matrix.setIdentityM(cameraAccuRotationMatrix, 0);

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		aSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		lSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
		gySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		gaSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		stepDSensor = mSensorManager
				.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);

		Log.d(LOG_TAG, "------aSensor:" + aSensor);
		Log.d(LOG_TAG, "------lSensor:" + lSensor);
		Log.d(LOG_TAG, "------gySensor:" + gySensor);
		Log.d(LOG_TAG, "------gaSensor:" + gaSensor);
		Log.d(LOG_TAG, "------mSensor:" + mSensor);
		Log.d(LOG_TAG, "------stepDSensor:" + stepDSensor);

		// Without the required sensors, starting in scene mode falls back to map mode and calls
		// finish(); the rest of onCreate still runs after the finish() call.
		if (aSensor == null || lSensor == null || gySensor == null || mSensor == null) {
			isNotSupportedOfVisionSceneMode = true;
			if (showMode == 1) {
				Toast toast = Toast.makeText(this,
						"您手机中的传感器设备不支持现场模式，当前进入地图模式。", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				showMode = 0;
				PreferenceUtil.putInt(this, "userInfo_"
	                    + user.getUserId(), "VISION_MODE", 0);
				if (fromWhere == 1) {
					Intent intent = getIntent();
					setResult(ResultCode.VISION_REALITY_RETURN, intent);
				} else {
					Intent intent = new Intent(VisionActivity.this,
							VisonMapActivity.class);
					startActivity(intent);
				}
				finish();
				Log.d(LOG_TAG,
						"not support vision reality, so change to map mode.");
			}

		}

		// When set, go_ahead opens MainActivity before finishing.
		isEnterringApp = getIntent().getBooleanExtra("enterApp", false);
		setContentView(R.layout.activity_camera);

		initUI();
		initViewParams();

		// The camera is not opened here; onResume opens it on a worker thread.
		cameraInterface = CameraInterface.getInstance(this);

		Log.d(LOG_TAG, "onCreate,init virtual reality");
		visionGLSurfaceView = new VisionSurfaceView(this, handler, 8);
		visionGLSurfaceView.width = WindowConstant.displayWidth;
		visionGLSurfaceView.height = WindowConstant.displayHeight;
		visionGLSurfaceView.showStyle = 0;
		Log.d(LOG_TAG, "onCreate,visionGLSurfaceView.width:" + visionGLSurfaceView.width);
		Log.d(LOG_TAG, "onCreate,visionGLSurfaceView.height:" + visionGLSurfaceView.height);
		// The view draws only when asked. Its translucent surface is ordered above the camera
		// preview as a media overlay, so the preview shows through behind the visions.
		visionGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		visionGLSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		// 获得焦点
		visionGLSurfaceView.requestFocus();
		visionGLSurfaceView.setFocusableInTouchMode(true);
		camera_wrap.setVisibility(View.VISIBLE);
		vision_wrap.setVisibility(View.VISIBLE);
		visionGLSurfaceView.setZOrderMediaOverlay(true);
		LinearLayout layout = (LinearLayout) findViewById(R.id.vision_wrap);
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layout.addView(visionGLSurfaceView, lParams);
		Log.d(LOG_TAG, "had add visionGLSurfaceView");
		visionGLSurfaceView.requestRender();

		// Sets the first layout by mode: scene shows the vision controls, photo hides the vision
		// layer and stops rendering, and record halves the renderer and pins the intended vision.
		if (showMode == 1) {
			vision_oper.setVisibility(View.VISIBLE);
			camera_oper.setVisibility(View.GONE);
			enableVisionRender = true;
		} else if (showMode == 2) {
			vision_oper.setVisibility(View.GONE);
			vision_wrap.setVisibility(View.GONE);
			camera_oper.setVisibility(View.VISIBLE);
			enableVisionRender = false;
		} else if (showMode == 3) {
			// Record mode draws at half the screen size: 1080 × 1920 becomes 540 × 960.
			visionGLSurfaceView.width = WindowConstant.displayWidth / 2;
			visionGLSurfaceView.height = WindowConstant.displayHeight / 2;
			visionGLSurfaceView.showStyle = 1;
			((TextView) findViewById(R.id.camera_tip)).setText(getResources()
					.getString(R.string.camera_tip_in_record));

			((TextView) findViewById(R.id.capture_vision_title))
					.setVisibility(View.VISIBLE);
			vision_oper.setVisibility(View.GONE);
			camera_oper.setVisibility(View.VISIBLE);
			enableVisionRender = true;
			try {
				if (visionJsonInCapture != null) {
					((TextView) findViewById(R.id.capture_vision_title))
							.setText(visionJsonInCapture.getString("description"));
					List<JSONObject> tempVisionObjs = Collections
							.synchronizedList(new ArrayList<JSONObject>());
					visionJsonInCapture.put("xRelativeValue", 0.0d);
					visionJsonInCapture.put("yRelativeValue", 1.0d);
					visionJsonInCapture.put("zRelativeValue", 1.5d);
					tempVisionObjs.add(visionJsonInCapture);
					visionGLSurfaceView.setVisonVRObjList(tempVisionObjs);
					if (enableVisionRender) {
						visionGLSurfaceView.requestRender();
					}
					trackItemId = visionJsonInCapture.getInt("trackItemId");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Keeps the shutter controls above the GL and camera views added earlier.
		camera_oper.bringToFront();
	}

	private void initUI() {
		// Finds the views and sends their clicks to onClick. When enableDebugShow is set, it also
		// prepares the seven debug plots, all hidden at first.
		camera_wrap = (LinearLayout) findViewById(R.id.camera_wrap);
		vision_wrap = (LinearLayout) findViewById(R.id.vision_wrap);
		camera_oper = (RelativeLayout) findViewById(R.id.camera_oper);
		vision_show = (RelativeLayout) findViewById(R.id.vision_show);
		vision_oper = (RelativeLayout) findViewById(R.id.vision_oper);
		vision_content_wrap = (RelativeLayout) findViewById(R.id.vision_content_wrap);
		vision_title = (TextView) findViewById(R.id.vision_title);
		to_our_time = (TextView) findViewById(R.id.to_our_time);
		vision_time = (TextView) findViewById(R.id.vision_time);
		record_time = (TextView) findViewById(R.id.record_time);
		vision_des = (TextView) findViewById(R.id.vision_des);
		vision_user_name = (TextView) findViewById(R.id.vision_user_name);
		no_vision_data = (TextView) findViewById(R.id.no_vision_data);
		vision_img_gv = (GridView) findViewById(R.id.vision_img_gv);
		switch_to_map = (ImageView) findViewById(R.id.switch_to_map);
		show_vision = (ImageView) findViewById(R.id.show_vision);
		add_vision = (ImageView) findViewById(R.id.add_vision);
		camera_apply = (ImageButton) findViewById(R.id.camera_apply);
		vision_height = (ImageView) findViewById(R.id.vision_height);
		vision_height_input = (EditText) findViewById(R.id.vision_height_input);
		vision_height_input_top = (LinearLayout) findViewById(R.id.vision_height_input_top);
		goAheadView = (Button) findViewById(R.id.go_ahead);
		to_our_time.setOnClickListener(this);
		goAheadView.setOnClickListener(this);
		switch_to_map.setOnClickListener(this);
		vision_show.setOnClickListener(this);
		camera_apply.setOnClickListener(this);
		show_vision.setOnClickListener(this);
		add_vision.setOnClickListener(this);
		vision_height.setOnClickListener(this);
		vision_user_name.setOnClickListener(this);
		// On losing focus, the typed height becomes camera matrix element 14, the Z translation in
		// the column-major 4×4 layout of android.opengl.Matrix. Empty text, or text that is not a
		// number such as a lone ".", leaves the height unchanged.
		vision_height_input
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						System.out.println("---vision_height_input hasFocus:"
								+ hasFocus);
						if (!hasFocus) {
							String heightStr = ((EditText) v).getText()
									.toString();
							if (!heightStr.trim().equals("")) {
								try {
									customHeight = Float.parseFloat(heightStr);
								} catch (NumberFormatException e) {
									return;
								}
								Log.d(LOG_TAG, "onFocusChange,customHeight:"
										+ customHeight);
								float[] curPosMatrix = visionGLSurfaceView
										.getCameraPMatrix();
								Log.d(LOG_TAG,
										"onFocusChange,curPosMatrix[14]:"
												+ curPosMatrix[14]);
								curPosMatrix[14] = customHeight;
								visionGLSurfaceView
										.setCameraPMatrix(curPosMatrix);
								isInputFocus = false;
							}
						} else {
							isInputFocus = true;
						}
					}
				});
		// A touch on the vision controls clears focus inside them, which lets a focused height box
		// apply its value, and then hides the keyboard. Returning false lets the touch go on to
		// other handlers.
		vision_oper.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					vision_oper.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					if (imm != null && getCurrentFocus() != null) {
						imm.hideSoftInputFromWindow(
								getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
				return false;
			}

		});
		// Shows the starting height, 1.5, before any sensor data arrives.
		vision_height_input.setText(RoundTool.roundStr(customHeight,2,4));
		if (enableDebugShow) {
			findViewById(R.id.vision_debug_show).setVisibility(View.VISIBLE);
			findViewById(R.id.show_txt).setVisibility(View.VISIBLE);
			xyPlotAcc = (XYPlot) findViewById(R.id.xpplot_acc);
			xyPlotAcc.setDomainLabel("Elapsed Time (ms)");
			xyPlotAcc.setRangeLabel("Acceleration (m/sec^2)");
			xyPlotAcc.setBorderPaint(null);
			xyPlotAcc.setMarkupEnabled(false);
			xyPlotAcc.setRangeBoundaries(-2, 2, BoundaryMode.FIXED);
			if (xyPlotAcc != null) {
				// add the series to the xyPlot:
				xyPlotAcc.addSeries(xAxisSeriesAcc, 
						new LineAndPointFormatter(Color.RED, null, null, null));
				xyPlotAcc.addSeries(yAxisSeriesAcc, 
						new LineAndPointFormatter(Color.GREEN, null, null, null));
				xyPlotAcc.addSeries(zAxisSeriesAcc, 
						new LineAndPointFormatter(Color.BLUE, null, null, null));
				xyPlotAcc.addSeries(accelerationSeriesAcc,
						
						new LineAndPointFormatter(Color.CYAN, null, null, null));
			}

			xyPlotKAcc = (XYPlot) findViewById(R.id.xpplot_kacc);
			xyPlotKAcc.setDomainLabel("Elapsed Time (ms)");
			xyPlotKAcc.setRangeLabel("Kalman Acceleration (m/sec^2)");
			xyPlotKAcc.setBorderPaint(null);
			xyPlotKAcc.setMarkupEnabled(false);
			xyPlotKAcc.setRangeBoundaries(-2, 2, BoundaryMode.FIXED);
			if (xyPlotKAcc != null) {
				// add the series to the xyPlot:
				xyPlotKAcc.addSeries(xAxisSeriesKAcc,
						
						new LineAndPointFormatter(Color.RED, null, null, null));
				xyPlotKAcc.addSeries(yAxisSeriesKAcc,
						
						new LineAndPointFormatter(Color.GREEN, null, null, null));
				xyPlotKAcc.addSeries(zAxisSeriesKAcc,
						
						new LineAndPointFormatter(Color.BLUE, null, null, null));
				xyPlotKAcc.addSeries(accelerationSeriesKAcc,
						
						new LineAndPointFormatter(Color.CYAN, null, null, null));
			}

			xyPlotSpeed = (XYPlot) findViewById(R.id.xpplot_speed);
			xyPlotSpeed.setDomainLabel("Elapsed Time (ms)");
			xyPlotSpeed.setRangeLabel("speed (m/sec)");
			xyPlotSpeed.setBorderPaint(null);
			xyPlotSpeed.setMarkupEnabled(false);
			xyPlotSpeed.setRangeBoundaries(-0.5d, 0.5d, BoundaryMode.FIXED);
			if (xyPlotSpeed != null) {
				// add the series to the xyPlot:
				xyPlotSpeed.addSeries(xAxisSeriesSpeed,
						
						new LineAndPointFormatter(Color.RED, null, null, null));
				xyPlotSpeed.addSeries(yAxisSeriesSpeed,
						
						new LineAndPointFormatter(Color.GREEN, null, null, null));
				xyPlotSpeed.addSeries(zAxisSeriesSpeed,
						
						new LineAndPointFormatter(Color.BLUE, null, null, null));
				xyPlotSpeed.addSeries(accelerationSeriesSpeed,
						
						new LineAndPointFormatter(Color.CYAN, null, null, null));
				xyPlotSpeed.addSeries(zAxisSeriesSpeedMax,
						
						new LineAndPointFormatter(Color.MAGENTA, null, null, null));
				xyPlotSpeed.addSeries(zAxisSeriesSpeedMin,
						
						new LineAndPointFormatter(Color.YELLOW, null, null, null));
			}

			xyPlotPos = (XYPlot) findViewById(R.id.xpplot_position);
			xyPlotPos.setDomainLabel("Elapsed Time (ms)");
			xyPlotPos.setRangeLabel("Position (m)");
			xyPlotPos.setBorderPaint(null);
			xyPlotPos.setMarkupEnabled(false);
			xyPlotPos.setRangeBoundaries(-10, 10, BoundaryMode.FIXED);
			if (xyPlotPos != null) {
				// add the series to the xyPlot:
				xyPlotPos.addSeries(xAxisSeriesPos, 
						new LineAndPointFormatter(Color.RED, null, null, null));
				xyPlotPos.addSeries(yAxisSeriesPos, 
						new LineAndPointFormatter(Color.GREEN, null, null, null));
				xyPlotPos.addSeries(zAxisSeriesPos, 
						new LineAndPointFormatter(Color.BLUE, null, null, null));
				xyPlotPos.addSeries(accelerationSeriesPos,
						
						new LineAndPointFormatter(Color.CYAN, null, null, null));
			}

			xyPlotRotAcc = (XYPlot) findViewById(R.id.xpplot_rotacc);
			xyPlotRotAcc.setDomainLabel("Elapsed Time (ms)");
			xyPlotRotAcc.setRangeLabel("Position (m)");
			xyPlotRotAcc.setBorderPaint(null);
			xyPlotRotAcc.setMarkupEnabled(false);
			xyPlotRotAcc.setRangeBoundaries(-10, 10, BoundaryMode.FIXED);
			if (xyPlotRotAcc != null) {
				// add the series to the xyPlotRotAcc:
				xyPlotRotAcc.addSeries(xAxisSeriesRotAcc,
						
						new LineAndPointFormatter(Color.RED, null, null, null));
				xyPlotRotAcc.addSeries(yAxisSeriesRotAcc,
						
						new LineAndPointFormatter(Color.GREEN, null, null, null));
				xyPlotRotAcc.addSeries(zAxisSeriesRotAcc,
						
						new LineAndPointFormatter(Color.BLUE, null, null, null));
				xyPlotRotAcc.addSeries(accelerationSeriesRotAcc,
						
						new LineAndPointFormatter(Color.CYAN, null, null, null));
				xyPlotRotAcc.addSeries(zAxisSeriesFAccMax,
						
						new LineAndPointFormatter(Color.MAGENTA, null, null, null));
				xyPlotRotAcc.addSeries(zAxisSeriesFAccMin,
						
						new LineAndPointFormatter(Color.YELLOW, null, null, null));
			}

			xyPlotRotRate = (XYPlot) findViewById(R.id.xpplot_rotrate);
			xyPlotRotRate.setDomainLabel("Elapsed Time (ms)");
			xyPlotRotRate.setRangeLabel("Position (m)");
			xyPlotRotRate.setBorderPaint(null);
			xyPlotRotRate.setMarkupEnabled(false);
			xyPlotRotRate.setRangeBoundaries(-10, 10, BoundaryMode.FIXED);
			if (xyPlotRotRate != null) {
				// add the series to the xyPlot:
				xyPlotRotRate.addSeries(xAxisSeriesRotRate,
						
						new LineAndPointFormatter(Color.RED, null, null, null));
				xyPlotRotRate.addSeries(yAxisSeriesRotRate,
						
						new LineAndPointFormatter(Color.GREEN, null, null, null));
				xyPlotRotRate.addSeries(zAxisSeriesRotRate,
						
						new LineAndPointFormatter(Color.BLUE, null, null, null));
				xyPlotRotRate.addSeries(accelerationSeriesRotRate,
						
						new LineAndPointFormatter(Color.CYAN, null, null, null));
			}

			xyPlotRotWhole = (XYPlot) findViewById(R.id.xpplot_rotwhole);
			xyPlotRotWhole.setDomainLabel("Elapsed Time (ms)");
			xyPlotRotWhole.setRangeLabel("Position (m)");
			xyPlotRotWhole.setBorderPaint(null);
			xyPlotRotWhole.setMarkupEnabled(false);
			xyPlotRotWhole.setRangeBoundaries(-10, 10, BoundaryMode.FIXED);
			if (xyPlotRotWhole != null) {
				// add the series to the xyPlot:
				xyPlotRotWhole.addSeries(xAxisSeriesRotWhole,
						
						new LineAndPointFormatter(Color.RED, null, null, null));
				xyPlotRotWhole.addSeries(yAxisSeriesRotWhole,
						
						new LineAndPointFormatter(Color.GREEN, null, null, null));
				xyPlotRotWhole.addSeries(zAxisSeriesRotWhole,
						
						new LineAndPointFormatter(Color.BLUE, null, null, null));
				xyPlotRotWhole.addSeries(accelerationSeriesRotWhole,
						
						new LineAndPointFormatter(Color.CYAN, null, null, null));
			}

			// These bounds replace the ones set above for the same plots.
			xyPlotKAcc.setRangeBoundaries(-3, 3, BoundaryMode.FIXED);
			xyPlotPos.setRangeBoundaries(-6, 6, BoundaryMode.FIXED);
			xyPlotRotAcc.setRangeBoundaries(-2, 2, BoundaryMode.FIXED);
			xyPlotRotRate.setRangeBoundaries(-0.3d, 0.3d, BoundaryMode.FIXED);
			xyPlotRotWhole.setRangeBoundaries(-100, 100, BoundaryMode.FIXED);

			xyPlotAcc.setVisibility(View.GONE);
			xyPlotKAcc.setVisibility(View.GONE);
			xyPlotSpeed.setVisibility(View.GONE);
			xyPlotPos.setVisibility(View.GONE);
			xyPlotRotAcc.setVisibility(View.GONE);
			xyPlotRotRate.setVisibility(View.GONE);
			xyPlotRotWhole.setVisibility(View.GONE);

			((Button) findViewById(R.id.xpplot_op))
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Starts or stops the sensor listeners' feeding of the plots.
							if (opXYPlotShow) {
								opXYPlotShow = false;
							} else {
								opXYPlotShow = true;
							}
						}
					});
			((Button) findViewById(R.id.xpplot_show))
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Shows or hides six plots together, based on xyPlotKAcc's visibility;
							// xyPlotAcc stays hidden either way.
							if (xyPlotKAcc.getVisibility() == View.GONE) {
								xyPlotKAcc.setVisibility(View.VISIBLE);
								xyPlotSpeed.setVisibility(View.VISIBLE);
								xyPlotPos.setVisibility(View.VISIBLE);
								xyPlotRotAcc.setVisibility(View.VISIBLE);
								xyPlotRotRate.setVisibility(View.VISIBLE);
								xyPlotRotWhole.setVisibility(View.VISIBLE);
							} else if (xyPlotKAcc.getVisibility() == View.VISIBLE) {
								xyPlotKAcc.setVisibility(View.GONE);
								xyPlotSpeed.setVisibility(View.GONE);
								xyPlotPos.setVisibility(View.GONE);
								xyPlotRotAcc.setVisibility(View.GONE);
								xyPlotRotRate.setVisibility(View.GONE);
								xyPlotRotWhole.setVisibility(View.GONE);
							}
						}
					});
		}
	}

	private void initViewParams() {
		// Has to be set before the camera opens, since HAS_OPENED_CAMERA passes previewRate to
		// doStartPreview.
		previewRate = DisplayUtil.getScreenRate(this); // 默认全屏的比例预览

	}

	final SensorEventListener lsensorEventListener = null;
	
	/**
	 * Linear-acceleration handler. After nine warm-up events it integrates each smoothed reading
	 * into speed and displacement, updates the autofocus flag, keeps the height box in step with
	 * the camera, and copies the renderer's camera position into totalDirections.
	 */
	final SensorEventListener lsensorEventListener1 = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			float[] values = event.values.clone();
			// Smoothed against accValues, the previous stored sample.
			values = SignalProcess.lowPass(accValues, values, 0.3f); // 滤波器 平滑
																		// 并去尖峰
			float dT = (event.timestamp - linAcTimestamp) * NS2S;
			Log.d(LOG_TAG, "lsensorEventListener,dT:" + dT);
			int curMovingMode = 0;
			// 线加速度高通滤波
			linAcHighPassCount++;
			if (linAcHighPassCount >= HIGH_PASS_LIN_AC_MINIMUM) {
				if (linAcTimestamp != 0) {
					double acceleration = Math.sqrt(values[0] * values[0]
							+ values[1] * values[1] + values[2] * values[2]);
					Log.d(LOG_TAG, "lsensorEventListener,acceleration:" +
					acceleration);
					// Above 1.0 m/s² counts as moving for autofocus. This is separate from the 0.5
					// m/s² threshold that sets readings to zero.
					if (acceleration > 1.0d) {
						liAcAlomostStatic = false;
					} else {
						liAcAlomostStatic = true;
					}
					autoFocus(event.timestamp);
					Log.d(LOG_TAG, "lsensorEventListener,liAcAlomostStatic:"
							+ liAcAlomostStatic);
					// Example: (0.3, 0.3, 0.2) has a magnitude of about 0.47, so it is set to
					// zero; a second such reading in a row resets speed and restarts the z
					// compensation.
					if (acceleration < THRESHOLD_LINE_ACC) {
						values[0] = 0;
						values[1] = 0;
						values[2] = 0;
						accZeroCount++;
						if (isNoMovingForSpeed == false) {
							if (accZeroCount > 1) {
								speedValues[0] = 0;
								speedValues[1] = 0;
								speedValues[2] = 0;
								isNoMovingForSpeed = true;
								zeroBackCompz.restartCompensation();
							}
						} else {
							speedValues[0] = 0;
							speedValues[1] = 0;
							speedValues[2] = 0;
						}

					} else {
						accZeroCount = 0;
						SMAOfSpeedAmplitude = new MovingAverage(
								MOV_AVG_COUNT_OF_SPEED);// 重新再开始新的一个动加速度计算
						isNoMovingForSpeed = false;
					}

					// Trapezoid rule: speed grows by the mean of the new and previous acceleration
					// times dT, plus the compensation. Example: 0.6 then 0.8 m/s² over 0.02 s adds
					// 0.014 m/s.
					lastSpeedValues[0] = speedValues[0];
					lastSpeedValues[1] = speedValues[1];
					lastSpeedValues[2] = speedValues[2];
					speedValues[0] += (values[0] + accValues[0]) / 2 * dT
							+ zeroBackCompx.finalCompensationSpeed; // 注意这里同时增加了
																// 速度补偿值
					speedValues[1] += (values[1] + accValues[1]) / 2 * dT
							+ zeroBackCompy.finalCompensationSpeed; // 注意这里同时增加了
																// 速度补偿值
					speedValues[2] += (values[2] + accValues[2]) / 2 * dT
							+ zeroBackCompz.finalCompensationSpeed; // 注意这里同时增加了
																// 速度补偿值

					float[] move = new float[] {
							(((speedValues[0] + lastSpeedValues[0])) / 2 * dT + zeroBackCompx.finalCompensationMove),
							(((speedValues[1] + lastSpeedValues[1])) / 2 * dT + zeroBackCompy.finalCompensationMove),
							(((speedValues[2] + lastSpeedValues[2])) / 2 * dT + zeroBackCompz.finalCompensationMove) };
					// Displacement uses the same rule on speed: the mean of the old and new speed
					// times dT, plus the move compensation.
					directions[0] += move[0];
					directions[1] += move[1];
					directions[2] += move[2];
					

					if (enableVisionRender) {
						visionGLSurfaceView.requestRender();
					}
					Log.d(LOG_TAG, "lsensorEventListener,isInputFocus:" +
					isInputFocus);
					// Unless the user is typing, the box follows element 14 of the camera matrix,
					// floored at 0.
					if (!isInputFocus) {
						float[] curPosMatrix = visionGLSurfaceView
								.getCameraPMatrix();
						customHeight = curPosMatrix[14];
						if (customHeight < 0) {
							customHeight = 0;
						}
						vision_height_input.setText(RoundTool.roundStr(customHeight,
								2, 4));
					}
					float[] curCPositionVector = visionGLSurfaceView
							.getCameraPositionVector();
					// The renderer's camera position becomes the position that FILTER_VISION_1
					// reads.
					totalDirections[0] = curCPositionVector[0];
					totalDirections[1] = curCPositionVector[1];
					totalDirections[2] = curCPositionVector[2];
					if (canCaculateDirection) {
						if (CaculateUtil.caculateVectorDistance(curCPositionVector,
								totalDirections) > MIN_RADIUS_OF_VISION_SHOWING) {
							canCaculateDirection = false;
							Message message = new Message();
							message.what = FILTER_VISION_1;
							handler.sendMessage(message);
						}
					}

				}
			}

			// Debug only: pushes smoothed acceleration, speed, compensation bounds and raw
			// readings into the plots, and compensation state into the text view.
			if (opXYPlotShow) {
				if (enableDebugShow) {
					linAcTimestart += (event.timestamp - linAcTimestamp) / 1000000.0f;
					addDataPoint(xAxisSeriesKAcc,
							event.timestamp, values[0]);
					addDataPoint(yAxisSeriesKAcc,
							event.timestamp, values[1]);
					addDataPoint(zAxisSeriesKAcc,
							event.timestamp, values[2]);
					addDataPoint(xAxisSeriesSpeed,
							linAcTimestart, speedValues[0]);
					addDataPoint(yAxisSeriesSpeed,
							linAcTimestart, speedValues[1]);
					addDataPoint(zAxisSeriesSpeed,
							linAcTimestart, speedValues[2]);
					addDataPoint(zAxisSeriesSpeedMax,
							linAcTimestart, zeroBackCompz.maxSpeedValue);
					addDataPoint(zAxisSeriesSpeedMin,
							linAcTimestart, zeroBackCompz.minSpeedValue);
					addDataPoint(xAxisSeriesPos,
							linAcTimestart, event.values[0] * 1.0f, 90);
					addDataPoint(yAxisSeriesPos,
							linAcTimestart, event.values[1] * 1.0f, 90);
					addDataPoint(zAxisSeriesPos,
							linAcTimestart, event.values[2] * 1.0f, 90);
					xyPlotKAcc.redraw();
					xyPlotSpeed.redraw();
					xyPlotPos.redraw();

					StringBuffer sb = new StringBuffer(256);
					sb.append("\n isHadValidTrigger : "
							+ zeroBackCompz.isHadValidTrigger());
					sb.append("\n hadValidCompensation : "
							+ zeroBackCompz.getHadValidCompensation());
					sb.append("\n compensationValue : "
							+ zeroBackCompz.compensationMoveValue);
					sb.append("\n compensationSpeedValue : "
							+ zeroBackCompz.compensationSpeedValue);
					sb.append("\n cycleLength : " + zeroBackCompz.cycleLength);
					sb.append("\n movingMode : " + zeroBackCompz.movingMode);
					sb.append("\n timestamp : "
							+ (event.timestamp - linAcTimestamp) / 1000000.0f);
					((TextView) findViewById(R.id.show_txt))
							.setText(sb.toString());
				}
			}
			// Stored at the end, even during warm-up, so the next event measures dT and its
			// trapezoid from this one.
			linAcTimestamp = event.timestamp;
			accValues[0] = values[0];
			accValues[1] = values[1];
			accValues[2] = values[2];
			movingMode = curMovingMode;
		}

	};

	final SensorEventListener gySensorEventListener = null;
	/**
	 * Gyroscope handler. Each reading is first passed through accKalmanFilter. After warm-up it
	 * updates the turning flag for autofocus, and once the initial attitude is known it sets small
	 * rates to zero, builds the interval's rotation and integrates the rates into rotRateValues.
	 */
	final SensorEventListener gySensorEventListener1 = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			float[] values = event.values.clone();
			// The raw reading goes in as inY, and the filter state's three values replace it.
			accKalmanFilter.inY = values;
			accKalmanFilter.doKalmanFilter();
			values[0] = Double.valueOf(accKalmanFilter.Getx().value(0))
					.floatValue();
			values[1] = Double.valueOf(accKalmanFilter.Getx().value(1))
					.floatValue();
			values[2] = Double.valueOf(accKalmanFilter.Getx().value(2))
					.floatValue();
			// 角速度高通滤波
			gyrosHighPassCount++;
			if (gyrosHighPassCount >= HIGH_PASS_GYROS_MINIMUM) {
				float axisX = values[0];
				float axisY = values[1];
				float axisZ = values[2];
				float omegaMagnitude = (float) Math.sqrt(axisX * axisX + axisY
						* axisY + axisZ * axisZ);
				if (gyrosTimestamp != 0) {
					float dT = (event.timestamp - gyrosTimestamp) * NS2S;
					if (omegaMagnitude > GYROS_ALMOSET_STATIC_SCALE) {
						gyroAlomostStatic = false;
					} else {
						gyroAlomostStatic = true;
					}
					autoFocus(event.timestamp);
					// Integration waits until the magnetic listener has settled the initial
					// attitude.
					if (hadGotInitialAttitudeOfPhone) {
						if (omegaMagnitude < THRESHOLD_GYGRO) {
							values[0] = 0;
							values[1] = 0;
							values[2] = 0;
						}
						// Skipping magnitudes at or below EPSILON avoids dividing by nearly zero.
						if (omegaMagnitude > EPSILON) {
							axisX /= omegaMagnitude;
							axisY /= omegaMagnitude;
						}

						float[] deltaRotationMatrix = new float[16];
						if ((android.os.Build.VERSION.SDK_INT >= 9)) {
							// Half-angle form: turning at ω rad/s for dT seconds gives θ = ω·dT,
							// and the quaternion is (sin(θ/2)·axis, cos(θ/2)). Example: 0.5 rad/s
							// over 0.02 s gives θ = 0.01 and w ≈ 0.99999.
							// getRotationMatrixFromVector exists from API 9, hence the version
							// check.
							float thetaOverTwo = omegaMagnitude * dT / 2.0f;
							float sinThetaOverTwo = (float) Math.sin(thetaOverTwo);
							float cosThetaOverTwo = (float) Math.cos(thetaOverTwo);
							deltaRotationVector[0] = sinThetaOverTwo * axisX;
							deltaRotationVector[1] = sinThetaOverTwo * axisY;
							deltaRotationVector[2] = sinThetaOverTwo * axisZ;
							deltaRotationVector[3] = cosThetaOverTwo;
							SensorManager.getRotationMatrixFromVector(
									deltaRotationMatrix, deltaRotationVector);

							DebugUtil.printMatrix(deltaRotationMatrix,
									deltaRotationMatrix.length, 4,
									"deltaRotationMatrix",
									"gySensorEventListener", LOG_TAG);
						}
						float[] tempMatrx = new float[16];
						Matrix.transposeM(tempMatrx, 0, deltaRotationMatrix, 0);

						// Trapezoid rule on the rates: the mean of the previous and current
						// filtered rate times dT adds to the angle.
						rotRateValues[0] += (lastGynRotationValues[0] + values[0])
								/ 2f * dT;
						rotRateValues[1] += (lastGynRotationValues[1] + values[1])
								/ 2f * dT;
						rotRateValues[2] += (lastGynRotationValues[2] + values[2])
								/ 2f * dT;

						lastGynRotRateValues[0] = values[0];
						lastGynRotRateValues[1] = values[1];
						lastGynRotRateValues[2] = values[2];

						float[] rWholeMatrix = visionGLSurfaceView
								.getcEulerRMatrix();
						// The view direction (0, 0, -100) is turned by the renderer's Euler matrix
						// to log where the camera currently points.
						float[] wholeRotDirVec = new float[] { 0, 0, -100, 0 };
						float[] tmpVector = new float[4];
						Matrix.multiplyMV(tmpVector, 0, rWholeMatrix, 0,
								wholeRotDirVec, 0);
						wholeRotDirVec = tmpVector; // 得到现在总的旋转向量值
						Log.d(LOG_TAG,
								"gySensorEventListener,wholeRotDirVec,0:"
										+ wholeRotDirVec[0] + ", "
										+ wholeRotDirVec[1] + ", "
										+ wholeRotDirVec[2] + ", "
										+ wholeRotDirVec[3]);
					}
				}
			}
			// Recorded on every event, including warm-up, so the first integrated interval is a
			// single event gap.
			gyrosTimestamp = event.timestamp;
			lastGynRotationValues[0] = values[0];
			lastGynRotationValues[1] = values[1];
			lastGynRotationValues[2] = values[2];
		}
	};

	final SensorEventListener gaSensorEventListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			if (gavitTimestamp != 0) {
				float dT = (event.timestamp - gavitTimestamp) * NS2S;
				float axisX = event.values[0];
				float axisY = event.values[1];
				float axisZ = event.values[2];
				float omegaMagnitude = (float) Math.sqrt(axisX * axisX + axisY
						* axisY + axisZ * axisZ);
				if (omegaMagnitude > EPSILON) {
					axisX /= omegaMagnitude;
					axisY /= omegaMagnitude;
					axisZ /= omegaMagnitude;
				}
			}
		}
	};

	/**
	 * Accelerometer handler. It smooths each reading, subtracts gravity in device axes, and
	 * integrates the remainder like lsensorEventListener1, giving each step to
	 * movingPositionDetector. It also supplies accelerometerValues to the magnetic listener and
	 * keeps the height box in step with the camera.
	 */
	final SensorEventListener aSensorEventListener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			Log.d(LOG_TAG, "amSensorEventListener,onSensorChanged");
			float[] fs = event.values.clone();
			float[] cLinearAccValues = new float[] { 0, 0, 0 };
			// For an event of any other type, cLinearAccValues stays at zero.
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				avalues = event.values;// 测试
				accelerometerValues = SignalProcess.lowPass(accelerometerValues,
						event.values, 0.3f); // 滤波器 平滑 并去尖峰
				
				Log.d(LOG_TAG,
						"amSensorEventListener,accelerometerValues,0:"
								+ accelerometerValues[0] + ", "
								+ accelerometerValues[1] + ", "
								+ accelerometerValues[2]);
				hadFirstAccValue = true;
				// Example: lying flat with the attitude known, a smoothed reading of (0, 0, 9.81)
				// minus gravityVector (0, 0, 9.80665) leaves about 0.003, below the zeroing
				// threshold.
				cLinearAccValues[0] = accelerometerValues[0]-gravityVector[0];
				cLinearAccValues[1] = accelerometerValues[1]-gravityVector[1];
				cLinearAccValues[2] = accelerometerValues[2]-gravityVector[2];
				Log.d(LOG_TAG,
						"aSensorEventListener,gravityVector,0:"
								+ gravityVector[0] + ", "
								+ gravityVector[1] + ", "
								+ gravityVector[2]);
			}
			float[] values = (float[]) cLinearAccValues.clone();
			Log.d(LOG_TAG,
					"aSensorEventListener,speedValues,0:"
							+ speedValues[0] + ", "
							+ speedValues[1] + ", "
							+ speedValues[2]);
			Log.d(LOG_TAG, "aSensorEventListener,linAcTimestamp:"+linAcTimestamp);
			// linAcTimestamp is zero only before this listener's first event, which is why dT is
			// only used inside this check.
			if (linAcTimestamp != 0) {
				float dT = (event.timestamp - linAcTimestamp) * NS2S;
				double acceleration = Math.sqrt(values[0] * values[0]
						+ values[1] * values[1] + values[2] * values[2]);
				if (acceleration > 1.0d) {
					liAcAlomostStatic = false;
				} else {
					liAcAlomostStatic = true;
				}
				autoFocus(event.timestamp);
				Log.d(LOG_TAG, "aSensorEventListener,acceleration:" + acceleration);
				if (acceleration < THRESHOLD_LINE_ACC) {
					values[0] = 0;
					values[1] = 0;
					values[2] = 0;
					accZeroCount++;
					if (isNoMovingForSpeed == false) {
						if (accZeroCount > 1) {
							speedValues[0] = 0;
							speedValues[1] = 0;
							speedValues[2] = 0;
							isNoMovingForSpeed = true;
							zeroBackCompz.restartCompensation();
						}
					} else {
						speedValues[0] = 0;
						speedValues[1] = 0;
						speedValues[2] = 0;
					}
				} else {
					accZeroCount = 0;
					SMAOfSpeedAmplitude = new MovingAverage(
							MOV_AVG_COUNT_OF_SPEED);// 重新再开始新的一个动加速度计算
					isNoMovingForSpeed = false;
				}
				Log.d(LOG_TAG, "aSensorEventListener,isNoMovingForSpeed:"
						+ isNoMovingForSpeed);
				Log.d(LOG_TAG, "aSensorEventListener,values,0:" + values[0] + ", "
						+ values[1] + ", "
						+ values[2]);
				// The detector gets this step's acceleration, the stillness state, the renderer's
				// target direction and dT, before speed is integrated below.
				movingPositionDetector.checkMode(values, isNoMovingForSpeed,
						visionGLSurfaceView.getTargetDirVec(), dT);
				lastSpeedValues[0] = speedValues[0];
				lastSpeedValues[1] = speedValues[1];
				lastSpeedValues[2] = speedValues[2];
				speedValues[0] += (values[0] + accValues[0]) / 2 * dT
						+ zeroBackCompx.finalCompensationSpeed; // 注意这里同时增加了
																// 速度补偿值
				speedValues[1] += (values[1] + accValues[1]) / 2 * dT
						+ zeroBackCompy.finalCompensationSpeed; // 注意这里同时增加了
																// 速度补偿值
				speedValues[2] += (values[2] + accValues[2]) / 2 * dT
						+ zeroBackCompz.finalCompensationSpeed; // 注意这里同时增加了
																// 速度补偿值

				float[] move = new float[] {
						(((speedValues[0] + lastSpeedValues[0])) / 2 * dT
								+ zeroBackCompx.finalCompensationMove),
						(((speedValues[1] + lastSpeedValues[1])) / 2 * dT
								+ zeroBackCompy.finalCompensationMove),
						(((speedValues[2] + lastSpeedValues[2])) / 2 * dT
								+ zeroBackCompz.finalCompensationMove) };
				directions[0] += move[0];
				directions[1] += move[1];
				directions[2] += move[2];
				// The detector then gets the old and new acceleration and speed, the step's move
				// and the running displacement, and combines them into its final parameters.
				movingPositionDetector
						.updateNormalModeParams(values, accValues,
								speedValues, lastSpeedValues, move,
								directions);
				movingPositionDetector.updateFinalMovingPositionParameters();
				Log.d(LOG_TAG, "lsensorEventListener,isInputFocus:" + isInputFocus);
				if (!isInputFocus) {
					float[] curPosMatrix = visionGLSurfaceView
							.getCameraPMatrix();
					System.out.println("---curPosMatrix[14]:"+curPosMatrix[14]);
					customHeight = curPosMatrix[14];
					if (customHeight < 0) {
						customHeight = 0;
					}
					vision_height_input.setText(RoundTool.roundStr(customHeight,
							2, 4));
				}
			}

			 // Debug only: plots acceleration, speed, the detector's stage flags and its
			 // displacements, and lists the compensation state and moving mode as text.
			 if (opXYPlotShow) {
				 if (enableDebugShow) {
					 linAcTimestart += (event.timestamp - linAcTimestamp) / 1000000.0f;
					 xyPlotSpeed
					 .setRangeBoundaries(-2, 2, BoundaryMode.FIXED);
					 xyPlotPos.setRangeBoundaries(-2, 2, BoundaryMode.FIXED);

					 addDataPoint(xAxisSeriesKAcc,
					 linAcTimestart, values[0], MAX_SERIES_SIZE);
					 addDataPoint(yAxisSeriesKAcc,
					 linAcTimestart, values[1], MAX_SERIES_SIZE);
					 addDataPoint(zAxisSeriesKAcc,
					 linAcTimestart, values[2], MAX_SERIES_SIZE);
					 
					 Log.d(LOG_TAG,
						"aSensorEventListener,speedValues,0:"
								+ speedValues[0] + ", "
								+ speedValues[1] + ", "
								+ speedValues[2]);
					 addDataPoint(xAxisSeriesSpeed,
					 linAcTimestart, speedValues[0], MAX_SERIES_SIZE);
					 addDataPoint(yAxisSeriesSpeed,
					 linAcTimestart, speedValues[1], MAX_SERIES_SIZE);
					 addDataPoint(zAxisSeriesSpeed,
					 linAcTimestart, speedValues[2], MAX_SERIES_SIZE);
						addDataPoint(zAxisSeriesSpeedMax,
						 linAcTimestart, movingPositionDetector.stepDetector.isHaveValidExtreme()?1:0,
						 MAX_SERIES_SIZE);
					 Log.d(LOG_TAG,
								"aSensorEventListener,movingPositionDetector.mvParamsOfSlowGlidingMode.speedValues,0:"
										+ movingPositionDetector.mvParamsOfSlowGlidingMode.speedValues[0] + ", "
										+ movingPositionDetector.mvParamsOfSlowGlidingMode.speedValues[1] + ", "
										+ movingPositionDetector.mvParamsOfSlowGlidingMode.speedValues[2]);
					 addDataPoint(
					 xAxisSeriesPos,
					 linAcTimestart,
					 movingPositionDetector.mvParamsOfSlowGlidingMode.speedValues[0],
					 MAX_SERIES_SIZE);
					 addDataPoint(
					 yAxisSeriesPos,
					 linAcTimestart,
					 movingPositionDetector.mvParamsOfSlowGlidingMode.speedValues[1],
					 MAX_SERIES_SIZE);
					 addDataPoint(
					 zAxisSeriesPos,
					 linAcTimestart,
					 movingPositionDetector.mvParamsOfSlowGlidingMode.speedValues[2],
					 MAX_SERIES_SIZE);
					 xyPlotKAcc.redraw();
					 xyPlotSpeed.redraw();
					 xyPlotPos.redraw();
					 xyPlotRotAcc.setRangeBoundaries(-3, 3, BoundaryMode.FIXED);
					 xyPlotRotRate.setRangeBoundaries(-2, 2, BoundaryMode.FIXED);
					 xyPlotRotWhole.setRangeBoundaries(-2, 2, BoundaryMode.FIXED);
					
					 addDataPoint(
					 xAxisSeriesRotAcc,
					 linAcTimestart,
					 isNoMovingForSpeed ? 2.5d : 1.5d);
					 addDataPoint(
					 yAxisSeriesRotAcc,
					 linAcTimestart,
					movingPositionDetector.zWaveDetector.isHaveValidExtreme()?1:0);
					 addDataPoint(
					 zAxisSeriesRotAcc,
					 linAcTimestart,movingPositionDetector.zWaveDetector.isPeekOrTrough);
					 addDataPoint(
					 zAxisSeriesFAccMax,
					 linAcTimestart,
					 movingPositionDetector.zSlowGlidingModeDetector.hadStaticStageOfSlowGliding ? -0.5d
							 : -1.5d);
					 addDataPoint(
					 zAxisSeriesFAccMin,
					 linAcTimestart,
					 movingPositionDetector.zSlowGlidingModeDetector.hadFirMaxStageOfSlowGliding ? -0.5d
							 : -1.5d);
					 addDataPoint(
					 accelerationSeriesRotAcc,
					 linAcTimestart,
					 movingPositionDetector.zSlowGlidingModeDetector.hadSecMaxStageOfSlowGliding ? -0.5d
							 : -1.5d);
	
					 addDataPoint(
					 xAxisSeriesRotRate,
					 linAcTimestart,
					 movingPositionDetector.mvParamsOfFinalMode.displacements[0],
					 MAX_SERIES_SIZE);
					 addDataPoint(
					 yAxisSeriesRotRate,
					 linAcTimestart,
					 movingPositionDetector.mvParamsOfFinalMode.displacements[1],
					 MAX_SERIES_SIZE);
					 addDataPoint(
					 zAxisSeriesRotRate,
					 linAcTimestart,
					 movingPositionDetector.mvParamsOfFinalMode.displacements[2],
					 MAX_SERIES_SIZE);
					 addDataPoint(
					 xAxisSeriesRotWhole,
					 linAcTimestart,
					 movingPositionDetector.mvParamsOfSlowGlidingMode.displacements[0],
					 MAX_SERIES_SIZE);
					 addDataPoint(
					 yAxisSeriesRotWhole,
					 linAcTimestart,
					 movingPositionDetector.mvParamsOfSlowGlidingMode.displacements[1],
					 MAX_SERIES_SIZE);
					 addDataPoint(
					 zAxisSeriesRotWhole,
					 linAcTimestart,
					 movingPositionDetector.mvParamsOfSlowGlidingMode.displacements[2],
					 MAX_SERIES_SIZE);
					 xyPlotRotAcc.redraw();
					 xyPlotRotRate.redraw();
					 xyPlotRotWhole.redraw();
					 StringBuffer sb = new StringBuffer(256);
					 sb.append("\n isHadValidTrigger : "
					 + zeroBackCompz.isHadValidTrigger());
					 sb.append("\n hadValidCompensation : "
					 + zeroBackCompz.getHadValidCompensation());
					 sb.append("\n compensationValue : "
					 + zeroBackCompz.compensationMoveValue);
					 sb.append("\n compensationSpeedValue : "
					 + zeroBackCompz.compensationSpeedValue);
					 sb.append("\n cycleLength : "
					 + zeroBackCompz.cycleLength);
					 sb.append("\n movingMode : "
					 + zeroBackCompz.movingMode);
					 sb.append("\n timestamp : "
					 + (event.timestamp - linAcTimestamp) / 1000000.0f);
					 sb.append("\n moving mode : "
					 + movingPositionDetector.mode);
					 ((TextView) findViewById(R.id.show_txt))
					 .setText(sb.toString());
				}
							
			}
			// Stored last so the next event integrates from this sample and measures its gap from
			// this time.
			linAcTimestamp = event.timestamp;
			accValues[0] = values[0];
			accValues[1] = values[1];
			accValues[2] = values[2];
		}
	};

	/**
	 * Magnetic handler, which also uses the latest accelerometerValues. It builds the rotation
	 * matrix, measures how far the facing direction turned, updates the renderer's orientation
	 * after a large turn, sets the stillness flag, and derives gravityVector. The first ten paired
	 * samples settle the initial attitude.
	 */
	final SensorEventListener mSensorEventListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			Log.d(LOG_TAG, "mSensorEventListener,onSensorChanged");
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				magneticFieldValues = SignalProcess.lowPass(magneticFieldValues,
						event.values, 0.3f); // 滤波器 平滑 并去尖峰
				
				Log.d(LOG_TAG,
						"amSensorEventListener,magneticFieldValues,0:"
								+ magneticFieldValues[0] + ", "
								+ magneticFieldValues[1] + ", "
								+ magneticFieldValues[2]);
				hadFirstMagValue = true;
			}

			// Skipped until both sensors have reported.
			if (hadFirstAccValue && hadFirstMagValue) {
				float[] rotate = new float[16];
				float[] identity = new float[16];

				// getRotationMatrix fills a row-major 4×4 matrix from device to world axes;
				// transposeM converts it to the column-major layout that android.opengl.Matrix
				// uses.
				SensorManager.getRotationMatrix(rotate, identity,
						accelerometerValues, magneticFieldValues);
				DebugUtil.printMatrix(rotate, rotate.length, 4, "rotate", "onSensorChanged", LOG_TAG);
				float[] tempMatrx = new float[16];
				Matrix.transposeM(tempMatrx, 0, rotate, 0);
				// (0, 0, -1) is the direction out of the back of the phone in device axes; the
				// product gives that direction in world axes.
				float[] wholeRotDirVec = new float[] { 0, 0, -1, 0 };
				float[] tmpVector = new float[4];
				Matrix.multiplyMV(tmpVector, 0, tempMatrx, 0, wholeRotDirVec, 0);
				wholeRotDirVec = tmpVector; // 得到现在总的旋转向量值
				Log.d(LOG_TAG,
						"amSensorEventListener,wholeRotDirVec,0:"
								+ wholeRotDirVec[0] + ", " + wholeRotDirVec[1]
								+ ", " + wholeRotDirVec[2] + ", "
								+ wholeRotDirVec[3]);
				double angleOfCap = CaculateUtil.caculateVectorAngle(lastPostureVector,
						wholeRotDirVec);
				Log.d(LOG_TAG, "amSensorEventListener,angleOfCap:"
						+ angleOfCap);
				// Past about 5.0 degrees of turn, the renderer takes the new orientation.
				if (angleOfCap > Math.toDegrees(THRESHOLD_AM_ROTE)) {
					visionGLSurfaceView.setOriEulerRMatrixWithTranspose(rotate);
					visionGLSurfaceView.updateOriCameraRotationMatrix();
					gyroAlomostStatic = false;
				} else {
					gyroAlomostStatic = true;
				}
				lastPostureVector = wholeRotDirVec;
				// gyroAlomostStatic ends up as set here by the 1.3968 bound, whichever way the
				// test above set it.
				if (angleOfCap < MAG_ALMOSET_STATIC_SCALE) {
					gyroAlomostStatic = true;
				} else {
					gyroAlomostStatic = false;
				}
				autoFocus(event.timestamp);
				if (hadGotInitialAttitudeOfPhone == false) {
					accMagAttitudeCount++;
					hadFirstAccValue = false;
					hadFirstMagValue = false;
				} else {
					Log.d(LOG_TAG, "amSensorEventListener,hadGotInitialAttitudeOfPhone:"
							+ hadGotInitialAttitudeOfPhone);
					visionGLSurfaceView.updateCameraRotation(new float[] { 0.0f,
							0.0f, 0.0f });
					if (enableVisionRender) {
						visionGLSurfaceView.requestRender();
					}
				}
				// Inverting the device-to-world matrix maps world gravity, (0, 0, 9.80665) in
				// m/s², into device axes, where the accelerometer listener subtracts it.
				float[] tempInvMatrx = new float[16];
				Matrix.invertM(tempInvMatrx, 0, tempMatrx, 0);
				Matrix.multiplyMV(gravityVector, 0, tempInvMatrx, 0, new float[]{0,0,9.80665f,0}, 0);
			}
			// On the tenth sample the attitude is settled. The counter resets and is not
			// incremented again once the flag is true, so this block runs only once and places the
			// camera at (0, 0, 1.5).
			if (accMagAttitudeCount >= ACC_MAG_ATTITUDE_COUNT) {
				hadGotInitialAttitudeOfPhone = true;

				accMagAttitudeCount = 0;
				visionGLSurfaceView
						.updateOriCameraPosition(new float[] { 0, 0, 1.5f });
				if (enableVisionRender) {
					visionGLSurfaceView.requestRender();
				}
			}
		}
	};

	
    /**
     * Clears doAutoFocus and records the time whether or not the focus succeeded, which starts the
     * AUTO_FOCUS_TIME_INTERVAL wait.
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
               Log.d(LOG_TAG, "onAutoFocus,success:" + success);
               doAutoFocus = false;
               autoFocusTimeStamp = System.currentTimeMillis();
        }
    };


	@Override
	public void onStart() {
		Log.d(LOG_TAG, "------------------------onStart-------------");
		super.onStart();
	}

	@Override
	public void onResume() {
		Log.d(LOG_TAG, "------------------------onResume-------------");
		// Opens the camera on a worker thread only when none is open; cameraHasOpened then posts
		// HAS_OPENED_CAMERA to build the preview.
		if (cameraInterface.getmCamera() == null) {
			cameraInterface.setCamOpenOverCallback(this);
			cameraInterface.setNeedAutoFocus(true);
			openThread = new Thread() {
				@Override
				public void run() {
					cameraInterface.doOpenCamera(cameraPosition);
				}
			};
			openThread.start();
		}
		// Location and the sensor listeners are restarted here because onPause stops them in every
		// mode.
		locationClient.start();
		mSensorManager.registerListener(aSensorEventListener, aSensor,
				SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(mSensorEventListener, mSensor,
				SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(lsensorEventListener, lSensor,
				SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(gySensorEventListener, gySensor,
				SensorManager.SENSOR_DELAY_UI);
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.d(LOG_TAG, "------------------------onPause-------------");
		// Every mode stops location, releases the camera and unregisters the sensors, which
		// onResume registers again. The other modes also drop the preview surface (rebuilt when the
		// camera reopens).
		if (showMode == 0) {
			locationClient.stop();
			cameraInterface.doStopCamera();
			mSensorManager.unregisterListener(lsensorEventListener);
			mSensorManager.unregisterListener(aSensorEventListener);
			mSensorManager.unregisterListener(mSensorEventListener);
			mSensorManager.unregisterListener(gySensorEventListener);
		} else if (showMode == 1 || showMode == 3) {
			locationClient.stop();
			cameraInterface.doStopCamera();
			// Cleared because the callback for a focus in progress may not arrive once the camera
			// stops, and a true value would block every later focus.
			doAutoFocus = false;
			camera_wrap.removeView(surfaceView);
			surfaceView = null;
			mSensorManager.unregisterListener(lsensorEventListener);
			mSensorManager.unregisterListener(aSensorEventListener);
			mSensorManager.unregisterListener(mSensorEventListener);
			mSensorManager.unregisterListener(gySensorEventListener);
		} else if (showMode == 2) {
			locationClient.stop();
			cameraInterface.doStopCamera();
			doAutoFocus = false;
			camera_wrap.removeView(surfaceView);
			surfaceView = null;
			mSensorManager.unregisterListener(lsensorEventListener);
			mSensorManager.unregisterListener(aSensorEventListener);
			mSensorManager.unregisterListener(mSensorEventListener);
			mSensorManager.unregisterListener(gySensorEventListener);
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.d(LOG_TAG, "------------------------onStop-------------");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "------------------------onDestroy-------------");
		getGPSTimer.cancel();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG,
		"------------------------onActivityResult-------------requestCode:" +
		requestCode);
		Log.d(LOG_TAG,
		"--------ADD_VISION_SUC resultCode:" + resultCode);
		// Results come from AddVision or AddVisionRecord, which taskPicSuc starts with request
		// code 1. When opened from a track, the result goes to the caller and this activity
		// finishes; otherwise a new vision is handed to ADD_VISION_SUC through jsonObj.
		if (resultCode == ResultCode.ADD_VISION_SUC) {
			String newJsonObjStr = data.getStringExtra("newJsonObjStr");
			if (newJsonObjStr != null) {		    
				if (fromWhere == 1) {
					Intent intent = getIntent();
					intent.putExtra("newJsonObjStr", newJsonObjStr);
					setResult(ResultCode.ADD_VISION_SUC, intent);
					finish();
				} else {
					JSONTokener jsonParser = new JSONTokener(newJsonObjStr);
					try {
						jsonObj = (JSONObject) jsonParser.nextValue();
						Log.d(LOG_TAG,
								"--------ADD_VISION_SUC jsonObj:" + jsonObj);
						if (jsonObj != null) {
							Message message = new Message();
							message.what = ADD_VISION_SUC;
							handler.sendMessage(message);
						} else {
							Toast.makeText(VisionActivity.this, "无法增加新视角！",
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (resultCode == ResultCode.ADD_VISION_RECORD_SUC) {
			String newRecJsonObjStr = data.getStringExtra("newRecJsonObjStr");
			if (newRecJsonObjStr != null) {
				if (fromWhere == 1) {
					Intent intent = getIntent();
					intent.putExtra("newRecJsonObjStr", newRecJsonObjStr);
					setResult(ResultCode.ADD_VISION_RECORD_SUC, intent);
					finish();
				} else {
					JSONTokener jsonParser = new JSONTokener(newRecJsonObjStr);
					try {
						// Parsed only to check that the reply is non-null before the mode switch
						// is posted.
						JSONObject rjsonObj = (JSONObject) jsonParser
								.nextValue();
						Log.d(LOG_TAG,
								"--------ADD_VISION_RECORD_SUC jsonObj:"
										+ jsonObj);
						if (rjsonObj != null) {
							Message message = new Message();
							message.what = ADD_VISION_RECORD_SUC;
							handler.sendMessage(message);
						} else {
							Toast.makeText(VisionActivity.this, "无法新增视角记录！",
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		System.out.println("---------click v:" + v.getId());
		Intent intent;
		switch (v.getId()) {
		case R.id.add_vision:
			// Enters photo mode to add a new vision.
			photoPurpose = 0;
			changeShowView(2);
			break;
		case R.id.switch_to_map:
			if (fromWhere == 1) {
				intent = getIntent();
				setResult(ResultCode.VISION_REALITY_RETURN, intent);
				finish();
			} else {
				intent = new Intent(VisionActivity.this, VisonMapActivity.class);
				startActivity(intent);
			}
			System.out.println("---------click user:" + user);
			PreferenceUtil.putInt(this, "userInfo_"
                    + user.getUserId(), "VISION_MODE", 0);
			break;
		case R.id.go_ahead:
			if (isEnterringApp) {
				intent = new Intent(VisionActivity.this, MainActivity.class);
				startActivity(intent);
			}
			finish();
			break;
		case R.id.vision_height:
			// Hiding the box clears focus, which applies a typed height through the box's focus
			// listener, and then hides the keyboard.
			if (vision_height_input_top.getVisibility() == View.VISIBLE) {
				vision_height_input_top.setVisibility(View.GONE);
				vision_oper.clearFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null && getCurrentFocus() != null) {
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			} else {
				vision_height_input_top.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.show_vision:
			// Returns to the previous mode. From a track, it returns to the caller.
			if (oldShowMode == 0) {
				intent = getIntent();
				setResult(ResultCode.VISION_REALITY_RETURN, intent);
				finish();
			} else {
				changeShowView(oldShowMode);
			}
			break;
		case R.id.camera_apply:
			// Blocks autofocus until taskPicSuc. After checking storage, it saves a timestamped
			// JPEG in a public folder and then records the pose: the renderer's Euler matrix as
			// text, its first three elements, the camera height and the latest location.
			disableAutoFocusForPhotograph = true;
			Log.d(LOG_TAG, "camera_apply,doAutoFocus:" + doAutoFocus);
			Log.d(LOG_TAG, "camera_apply,android.os.Environment.getExternalStorageState():"
					+ Environment.getExternalStorageState());
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {  
		        Toast.makeText(VisionActivity.this, "没有存储空间了！", Toast.LENGTH_LONG).show();  
		        return;  
		    }
			 String publicDirOfTorviLio = Environment.getExternalStoragePublicDirectory("visionapp").getAbsolutePath();
			 capturePath =  publicDirOfTorviLio+"/vision" +
			 System.currentTimeMillis() + ".jpg";
			 Log.d(LOG_TAG, "camera_apply,capturePath:"+capturePath);
			 FileUtil.makeDir(capturePath);
			 cameraInterface.setSavePath(capturePath);
			 cameraInterface.doTakePicture();
			visionGLSurfaceView.updateOriCameraMatrix();
			visionGLSurfaceView.updateCameraMatrix();
			float[] curERotMatrix = visionGLSurfaceView.getcEulerRMatrix();
			String curERotMatrixStr = "";
			// Joins every element followed by a comma, then substring drops the last comma, so 16
			// values give 16 numbers separated by 15 commas.
			for (int i = 0; i < curERotMatrix.length; i++) {
				curERotMatrixStr += Float.valueOf(curERotMatrix[i]).toString()
						+ ",";
			}
			curERotMatrixStr = curERotMatrixStr.substring(0,
					curERotMatrixStr.length() - 1);
			Log.d(LOG_TAG, "camera_apply,curERotMatrixStr:"
					+ curERotMatrixStr);

			heightToGround = visionGLSurfaceView.getCameraPMatrix()[14];
			// Without any location, longitude keeps its earlier value, 0 if it was never set, and
			// taskPicSuc then stops with a toast.
			if(bdLocation != null){
				visionParams.longitude = bdLocation
						.getLongitude();
				visionParams.latitude = bdLocation.getLatitude();
				visionParams.addrStr = bdLocation.getAddrStr();
			}
			visionParams.heightToGround = heightToGround;
			visionParams.xRotation = curERotMatrix[0];
			visionParams.yRotation = curERotMatrix[1];
			visionParams.zRotation = curERotMatrix[2];
			visionParams.eRotMatrixStr = curERotMatrixStr;
			visionParams.capturePath = capturePath;
			break;
		case R.id.vision_show:
			vision_show.setVisibility(View.GONE);
			break;
		case R.id.vision_user_name:
			// The current user's own record opens their profile; anyone else's opens the
			// other-user page.
			if(recordUserId == user.getUserId()){
				intent = new Intent(VisionActivity.this, UserActivity.class);
			}else{
				intent = new Intent(VisionActivity.this, OtherUserActivity.class);
			}
			intent.putExtra("userId", recordUserId);
			intent.putExtra("userName", recordUserName);
			startActivity(intent);
			break;
		case R.id.to_our_time:
			System.out.println("---------click to_our_time");
			// Opens the track's record list with the track, task and current user.
			intent = new Intent(VisionActivity.this, TrackRecord.class);
			intent.putExtra("trackId", trackId);
			intent.putExtra("taskId", taskId);
			intent.putExtra("taskType", 3);
			intent.putExtra("trackUserId", user.getUserId());
			intent.putExtra("trackContent", trackContent);
			startActivity(intent);

			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			// Back from photo or record mode returns to where the user came from: the map, or
			// scene mode, which stays open. From scene or map mode it opens MainActivity. Every
			// other branch finishes this activity. The key is always consumed.
			if (showMode == 2 || showMode == 3) {
				if (oldShowMode == 0) {
					if (fromWhere == 1) {
						intent = getIntent();
						setResult(ResultCode.VISION_REALITY_RETURN, intent);
						finish();
					} else {
						intent = new Intent(VisionActivity.this,
								VisonMapActivity.class);
						startActivity(intent);
					}
					System.out.println("onKeyDown, user:" + user);
					PreferenceUtil.putInt(this, "userInfo_"
                            + user.getUserId(), "VISION_MODE", 0);
				} else if (oldShowMode == 1) {
					changeShowView(1);
					return true;
				}
			} else {
				intent.setClass(VisionActivity.this, MainActivity.class);
				startActivity(intent);
			}
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void cameraHasOpened() {
		// Hands the work to the handler so the preview views are built on its thread.
		Log.d(LOG_TAG, "cameraHasOpened--");
		Log.d(LOG_TAG, "camera--" + cameraInterface.getmCamera());
		Message msg = new Message();
		msg.what = HAS_OPENED_CAMERA;
		handler.sendMessage(msg);
	}

	@Override
	public void cameraHasClosed() {

	}

	/**
	 * Called from each sensor listener. A focus starts only when both stillness flags are set,
	 * none has been tried in this still period, no focus or picture is in progress, the mode is
	 * photo or record, and more than 2000 ms have passed since the last focus ended. Example: when
	 * the phone comes to rest, one focus starts; another needs movement and then rest again.
	 */
	public void autoFocus(long timeStamp) {
		Log.d(LOG_TAG, "autoFocus,doAutoFocus:" + doAutoFocus);
		Log.d(LOG_TAG, "autoFocus,liAcAlomostStatic:" + liAcAlomostStatic);
		Log.d(LOG_TAG, "autoFocus,gyroAlomostStatic:" + gyroAlomostStatic);
		Log.d(LOG_TAG, "autoFocus,singleOneTimeAFInStatic:" + singleOneTimeAFInStatic);
		if (liAcAlomostStatic && gyroAlomostStatic) {
			boolean delayFlag = false;
			if (!singleOneTimeAFInStatic) {
			  Log.d(LOG_TAG, "autoFocus,disableAutoFocusForPhotograph:" +
			  disableAutoFocusForPhotograph);
			if (doAutoFocus == false && disableAutoFocusForPhotograph == false
					&& (showMode == 2 || showMode == 3)) {
				if (System.currentTimeMillis() - autoFocusTimeStamp > AUTO_FOCUS_TIME_INTERVAL) {
					if (cameraInterface != null
							&& cameraInterface.getmCamera() != null) {
						cameraInterface.getmCamera().cancelAutoFocus();
						cameraInterface.getmCamera().autoFocus(autoFocusCallback);
						doAutoFocus = true;
					}
					// Set even when no camera is open, so that still period still counts as used.
					delayFlag = true;
				}
			}
			}
			if(delayFlag){
				singleOneTimeAFInStatic = true;
			}
		} else {
			singleOneTimeAFInStatic = false;
		}
	}

	@Override
	public void getCameraSizeSuc() {

	}

	@Override
	public void taskPicSuc() {
		System.out.println("-------------taskPicSuc");
		disableAutoFocusForPhotograph = false;
		doAutoFocus = false;
		Intent intent = null;
		if (showMode == 2) {
			intent = new Intent(VisionActivity.this, AddVision.class);
		} else if (showMode == 3) {
			intent = new Intent(VisionActivity.this, AddVisionRecord.class);
			intent.putExtra("trackItemId", trackItemId);
		}
		intent.putExtra("capturePath", visionParams.capturePath);
		intent.putExtra("longitude", visionParams.longitude);
		intent.putExtra("latitude", visionParams.latitude);
		intent.putExtra("heightToGround", visionParams.heightToGround);
		intent.putExtra("xRotation", visionParams.xRotation);
		intent.putExtra("yRotation", visionParams.yRotation);
		intent.putExtra("zRotation", visionParams.zRotation);
		intent.putExtra("eRotMatrixStr", visionParams.eRotMatrixStr);
		intent.putExtra("addrStr", visionParams.addrStr);
		if(visionParams.longitude == 0){
			Toast.makeText(VisionActivity.this, "定位失败！",
					Toast.LENGTH_SHORT).show();
			return;
		}
		startActivityForResult(intent, 1);
	}

	public void changeCamera() {
		// Restarts the camera on the first front-facing camera when cameraPosition is 1, otherwise
		// on the first back-facing one. It then toggles cameraPosition, and the preview reuses the
		// current holder.
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			int cameraCount = 0;
			cameraCount = Camera.getNumberOfCameras();
			for (int i = 0; i < cameraCount; i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraPosition == 1) {
					if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						cameraInterface.doStopCamera();
						cameraInterface.doOpenCamera(i);
						cameraInterface.doStartPreview(holder, previewRate);
						cameraPosition = 0;
						break;
					}
				} else {
					if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
						cameraInterface.doStopCamera();
						cameraInterface.doOpenCamera(i);
						cameraInterface.doStartPreview(holder, previewRate);
						cameraPosition = 1;
						break;
					}
				}

			}
		}
	}

	/**
	 * Converts a vision's degrees to metres relative to the world origin. Example: a vision 0.0002°
	 * east and 0.0001° north of the origin lands at x 22.2 m, y 11.1 m. z is heightToGround, the
	 * height above the ground, as the position's z is the altitude above the origin's.
	 */
	private void placeRelativeToOrigin(JSONObject obj) throws JSONException {
		double bLat = obj.getDouble("latitude");
		double bLon = obj.getDouble("longitude");
		float heightToGround = Double.valueOf(obj.getDouble("heightToGround")).floatValue();
		obj.put("xRelativeValue", (bLon - locationOfOriginInWorldCoor[0]) * LNG_TO_METER);
		obj.put("yRelativeValue", (bLat - locationOfOriginInWorldCoor[1]) * LAT_TO_METER);
		obj.put("zRelativeValue", heightToGround);
	}

	/**
	 * Fetches visions within MAX_RADIUS_OF_VISION_FINDING of the latest fix on a worker thread and
	 * hands the parsed reply to the handler through jsonObj. Needs bdLocation and user to be set.
	 * A failure, including a reply that is not a JSON object, is printed, and the next fix sets the
	 * origin and fetches again, as the first fix does.
	 */
	public void findCenterVisions() {
		isLoadingVRVision = true;
		new Thread() {
			@Override
			public void run() {
				String url = "https://www.visionapp.example/mobileVision/findVisions.action?centerLat="
						+ bdLocation.getLatitude()
						+ "&centerLng="
						+ bdLocation.getLongitude()
						+ "&offset=0&maxsize=0&radius="
						+ MAX_RADIUS_OF_VISION_FINDING;
				try {
					String result = HttpUtil.getRequest(url,
							user.getSessionId());
					// Cleared before parsing, so a failed parse leaves no earlier reply in place
					// for the handler.
					jsonObj = null;
					Log.d(LOG_TAG, "findVisions,result" + result);
					JSONTokener jsonParser = new JSONTokener(result);
					Log.d(LOG_TAG, "findVisions,jsonParser:" + jsonParser);
					jsonObj = (JSONObject) jsonParser.nextValue();
					Message message = new Message();
					message.what = FIND_VISION_SUC1;
					handler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
					isFirstLocation = true;
				}
			}

		}.start();
	}

	public void findRecords() {
		// Fetches up to three latest records for trackId on a worker thread and posts
		// FIND_RECORD_SUC with the reply in jsonObj. On failure it only prints the error.
		new Thread() {
			@Override
			public void run() {
				System.out.println("---trackId2:" + trackId);
				String url = "https://www.visionapp.example/mobileTask/findLatestRecords.action?trackItemId="
						+ trackId + "&maxsize=3";
				try {
					String result = HttpUtil.getRequest(url,
							user.getSessionId());
					System.out.println("---result:" + result);
					JSONTokener jsonParser = new JSONTokener(result);
					jsonObj = (JSONObject) jsonParser.nextValue();
					Message message = new Message();
					message.what = FIND_RECORD_SUC;
					handler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.start();
	}

	public void changeShowView(int changeMode) {
		// Scene mode without the required sensors becomes map mode, with a toast.
		if (changeMode == 1 && isNotSupportedOfVisionSceneMode) {
			Toast toast = Toast.makeText(this, "您手机中的传感器设备不支持现场模式。",
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			changeMode = 0;
		}
		// Does nothing when the mode is unchanged. Otherwise it first takes down the current
		// mode's views and location updates, then builds the new mode; for mode 0 only the
		// take-down runs.
		if (showMode != changeMode) {
			if (showMode == 0) {
				vision_oper.setVisibility(View.GONE);
				vision_wrap.setVisibility(View.GONE);
				locationClient.stop();
			} else if (showMode == 1) {
				vision_oper.setVisibility(View.GONE);
				vision_wrap.setVisibility(View.GONE);
				enableVisionRender = false;
				vision_wrap.removeView(visionGLSurfaceView);
				locationClient.stop();
			} else if (showMode == 2) {
				camera_oper.setVisibility(View.GONE);
			} else if (showMode == 3) {
				// Going from record to scene keeps the vision view in place; it is re-added below
				// only if vision_wrap is empty.
				if(changeMode != 1){
					vision_oper.setVisibility(View.GONE);
					vision_wrap.setVisibility(View.GONE);
					enableVisionRender = false;
					vision_wrap.removeView(visionGLSurfaceView);
				}
				camera_oper
						.setVisibility(View.GONE);
				locationClient.stop();

			}

			if (changeMode == 1) {
				visionGLSurfaceView.width = WindowConstant.displayWidth;
				visionGLSurfaceView.height = WindowConstant.displayHeight;
				visionGLSurfaceView.showStyle = 0;
				Log.d(LOG_TAG, "changeShowView,vision_wrap.getChildAt(0):"
						+ vision_wrap.getChildAt(0));
				if (vision_wrap.getChildAt(0) == null) {
					LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					vision_wrap.addView(visionGLSurfaceView, lParams);
					visionGLSurfaceView.setEnableReloadTexture(true);
				}
				visionGLSurfaceView.setZOrderMediaOverlay(true);
				enableVisionRender = true;
				visionGLSurfaceView.requestRender();
				// When a preview exists, it is taken out and put back with the media overlay flag
				// set, and the preview is restarted on the new holder.
				if (surfaceView != null) {
					camera_wrap.setVisibility(View.GONE);
					cameraInterface.doStopPreview();
					camera_wrap.removeView(surfaceView);
					LayoutParams ll = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT);
					camera_wrap.addView(surfaceView, ll);
					surfaceView.setZOrderMediaOverlay(true);
					camera_wrap.setVisibility(View.VISIBLE);
					holder = surfaceView.getSurfaceHolder();
					cameraInterface.doRestartPreview(holder, previewRate);
				}
				vision_wrap.setVisibility(View.VISIBLE);
				vision_oper.setVisibility(View.VISIBLE);
				locationClient.start();
			} else if (changeMode == 2) {
				// Photo mode's title and tip depend on photoPurpose: hidden with the add-vision
				// tip for 0, or the record tip and visionDes for 1.
				if (photoPurpose == 0) {
					((TextView) findViewById(R.id.capture_vision_title))
							.setVisibility(View.GONE);
					((TextView) findViewById(R.id.camera_tip))
							.setText(getResources().getString(
									R.string.camera_tip_in_add_vision));
				} else if (photoPurpose == 1) {
					((TextView) findViewById(R.id.camera_tip))
							.setText(getResources().getString(
									R.string.camera_tip_in_record));

					((TextView) findViewById(R.id.capture_vision_title))
							.setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.capture_vision_title))
							.setText(visionDes);
				}
				camera_oper.setVisibility(View.VISIBLE);
				surfaceView.setZOrderMediaOverlay(true);
				locationClient.start();
			} else if (changeMode == 3) {
				visionGLSurfaceView.width = WindowConstant.displayWidth / 2;
				visionGLSurfaceView.height = WindowConstant.displayHeight / 2;
				visionGLSurfaceView.showStyle = 1;
				((TextView) findViewById(R.id.camera_tip))
						.setText(getResources().getString(
								R.string.camera_tip_in_record));
				((TextView) findViewById(R.id.capture_vision_title))
						.setVisibility(View.VISIBLE);
				vision_oper.setVisibility(View.GONE);
				camera_oper.setVisibility(View.VISIBLE);
				enableVisionRender = true;
				try {
					if (visionJsonInCapture != null) {
						((TextView) findViewById(R.id.capture_vision_title))
								.setText(visionJsonInCapture
										.getString("description"));
						List<JSONObject> tempVisionObjs = Collections
								.synchronizedList(new ArrayList<JSONObject>());
						visionJsonInCapture.put("xRelativeValue", 0.0d);
						visionJsonInCapture.put("yRelativeValue", 1.0d);
						visionJsonInCapture.put("zRelativeValue", 1.5d);
						tempVisionObjs.add(visionJsonInCapture);
						visionGLSurfaceView.setVisonVRObjList(tempVisionObjs);
						if (enableVisionRender) {
							visionGLSurfaceView.requestRender();
						}
						trackItemId = visionJsonInCapture.getInt("trackItemId");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				locationClient.start();
			}
			// The outgoing mode is saved so that back and show_vision can return to it.
			oldShowMode = showMode;
			showMode = changeMode;
		}
	}

	private void addDataPoint(SimpleXYSeries series, Number timestamp,
			Number value) {
		// Rolling window: once the series holds MAX_SERIES_SIZE (30) points, the oldest is dropped
		// before appending.
		if (series.size() == MAX_SERIES_SIZE) {
			series.removeFirst();
		}
		series.addLast(timestamp, value);
	}
	private void addDataPoint(SimpleXYSeries series, Number timestamp,
			Number value, int maxSeriesSize) {
		// The same rolling window with its own limit; callers passing 90 keep 90 points.
		if (series.size() == maxSeriesSize) {
			series.removeFirst();
		}
		series.addLast(timestamp, value);
	}

	private void requestRender() {
		// Renders only when rendering is enabled, holding the visibleVisionObjs lock while it
		// checks and asks.
		synchronized (visibleVisionObjs) {
			if (enableVisionRender) {
				visionGLSurfaceView.requestRender();
			}
		}
	}

	/**
	 * Place and pose at the last shutter press, filled by onClick and sent as extras by
	 * taskPicSuc.
	 */
	class VisionParams {
		String addrStr;
		String capturePath;
		double longitude;
		double latitude;
		double heightToGround;
		float xRotation;
		float yRotation;
		float zRotation;
		String eRotMatrixStr;
	}

}
