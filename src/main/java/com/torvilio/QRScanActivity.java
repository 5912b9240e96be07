/*
 * Runs a camera QR scanner and acts on what it decodes. onResume waits for the preview surface
 * (directly or via surfaceCreated), then initCamera opens the camera driver and creates a
 * CaptureActivityHandler that reports decodes back to handleDecode. The one-argument handleDecode
 * parses the query of URLs with a fixed prefix into paramMap and, for qrType 1 or 2, starts a
 * worker thread that fetches a task or track item through CommonUtil. The thread stores the parsed
 * reply in jsonObj and posts a code to qrHandler, which reads jsonObj and paramMap on the main
 * thread to launch GeneralTaskProcess or GeneralTrackProcess. onPause stops the handler and closes
 * the driver; onDestroy shuts the timer and releases the beep player.
 */
package com.torvilio;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.torvilio.camera.CameraManager;
import com.torvilio.camera.ViewfinderView;
import com.torvilio.decoder.CaptureActivityHandler;
import com.torvilio.decoder.InactivityTimer;
import com.torvilio.util.CommonUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class QRScanActivity extends BaseFragmentActivity implements SurfaceHolder.Callback 
{
    private final String LOG_TAG = "QRScanActivity";

    /**
     * Only decoded text beginning with this prefix is parsed by handleDecode(Result); any other
     * text shows an error toast.
     */
    private static String QR_CODE_START_STR = "http://www.scanapp.example/qrCode.html";
    
    /**
     * Message codes sent by the worker threads in getUserTask and getUserTrackItem to qrHandler; a
     * *_SUC code is sent only when the reply parsed into a JSONObject.
     */
    static final int GET_TASK_SUC = 1;
    static final int GET_TASK_FAIL = 2;
    static final int GET_TRACK_SUC = 3;
    static final int GET_TRACK_FAIL = 4;

	/**
	 * Built in initCamera only while null, and stopped and cleared in onPause; getHandler returns
	 * null until the camera has opened successfully.
	 */
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; onResume uses it to choose between
	 * opening the camera at once or waiting for the surface callback.
	 */
	private boolean hasSurface;
	/**
	 * Reset to null on every resume and passed unchanged to the CaptureActivityHandler
	 * constructor.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	/**
	 * Recomputed in each onResume from the ringer mode, and also gates whether initBeepSound
	 * builds a player.
	 */
	private boolean playBeep;
	/**
	 * Applied to both left and right channels in initBeepSound.
	 */
	private static final float BEEP_VOLUME = 0.10f;
	private boolean vibrate;
	/**
	 * Milliseconds, as taken by Vibrator.vibrate(long).
	 */
	private static final long VIBRATE_DURATION = 200L;

	/**
	 * Rebuilt for each prefixed URL with a query string; qrHandler reads it later for the extra
	 * ids of taskType 4 and trackType 8.
	 */
	private Map<String, String> paramMap;
	
    /**
     * Written by a worker thread, then read and reset to null by qrHandler when it handles a *_SUC
     * message.
     */
    private JSONObject jsonObj;
    
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	
    public void onCreate(Bundle savedInstanceState) 
    {
        Log.i(LOG_TAG, "onCreate---------");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_scan);
        // Must run before any CameraManager.get() call, which happens in initCamera and onPause.
        CameraManager.init(getApplication());
        hasSurface = false;
        initUI();
        // Notified on each decode in handleDecode and shut down in onDestroy.
        inactivityTimer = new InactivityTimer(this);
    }

    private void initUI()
    {
		surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
    }
    
    @Override
    protected void onResume() {
        Log.i(LOG_TAG, "onResume---------");
        super.onResume();
        
        // When the surface survived the pause, the camera opens now; otherwise the callback is
        // registered and surfaceCreated opens it once the surface exists.
        surfaceHolder = surfaceView.getHolder();
        if (hasSurface) 
        {
            initCamera(surfaceHolder);
        } 
        else 
        {
            surfaceHolder.addCallback(this);
            // Push-buffer surfaces are required for camera preview on older Android releases;
            // newer releases ignore this setting.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        decodeFormats = null;
        characterSet = null;
        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        //Only beep when the ringer is in normal mode (not silent or vibrate)
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) 
        {
            playBeep = false;
        }
        // Builds a player only when beeping is allowed and none exists yet, so repeated resumes
        // reuse one player.
        initBeepSound();
        vibrate = true;
    }

    @Override
    protected void onPause() {
        Log.i(LOG_TAG, "onPause---------");
        super.onPause();
        // The decode handler is stopped and dropped before closeDriver, and clearing the field
        // lets initCamera build a fresh one on the next resume.
        if (handler != null) 
        {
            handler.quitSynchronously();
            handler = null;
        }
        CameraManager.get().closeDriver();
    }
    
    @Override
    protected void onDestroy() {
        Log.i(LOG_TAG, "onDestroy---------");
        inactivityTimer.shutdown();
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }
    
    /**
     * Returns the decoded text and barcode image to the caller: text "abc" yields RESULT_OK with
     * extras result="abc" and bitmap; empty text shows a toast and sets no result. The activity
     * finishes in both cases.
     */
    public void handleDecode(Result result, Bitmap barcode) 
    {
        inactivityTimer.onActivity();
        playBeepSoundAndVibrate();
        String resultString = result.getText();
        if (resultString.equals("")) 
        {
        	Toast.makeText(QRScanActivity.this, "Scan failed!", Toast.LENGTH_SHORT).show();
        }
        else 
        {
        	Intent resultIntent = new Intent();
        	Bundle bundle = new Bundle();
        	bundle.putString("result", resultString);
        	bundle.putParcelable("bitmap", barcode);
        	resultIntent.putExtras(bundle);
        	this.setResult(RESULT_OK, resultIntent);
        }
        QRScanActivity.this.finish();
    }

    /**
     * Trace: prefix + "?qrType=1&taskId=42" splits into {qrType=1, taskId=42} and calls
     * getUserTask(42); qrType=2 with trackItemId=7 calls getUserTrackItem(7). finish() runs on
     * every path, including after a request thread has been started, which later reports through
     * qrHandler.
     */
    public void handleDecode(Result result) 
    {
        inactivityTimer.onActivity();
        playBeepSoundAndVibrate();
        String resultString = result.getText();
        if (resultString.equals("")) 
        {
        	Toast.makeText(QRScanActivity.this, "扫描出错!", Toast.LENGTH_SHORT).show();
        }
        else 
        {
        	if(resultString.startsWith(QR_CODE_START_STR))
        	{
        		Log.i(LOG_TAG, "handleDecode,result:" + resultString);
        		// "?" is a regex metacharacter, so it is escaped; only the text between the first
        		// and any second "?" is treated as the query.
        		String[] paramsStrs = resultString.split("\\?");
        		if (paramsStrs.length > 1)
        		{
        			String[] params = paramsStrs[1].split("&");
        			String[] param_value;
        			if(params.length > 0)
        			{
        				paramMap = new HashMap<>();
        				for(int i=0; i<params.length; i++)
        				{
        					// Pieces with no "=" or an empty value are skipped; "a=b=c" stores
        					// a→b, a repeated key keeps its last value, and values are not
        					// URL-decoded.
        					param_value = params[i].split("=");
        					if(param_value.length > 1)
        					{
        						paramMap.put(param_value[0], param_value[1]);
        					}
        				}
        				String qrType = paramMap.get("qrType");
        				System.out.println("---qrType:" + qrType);
        				if(qrType != null && !qrType.trim().equals(""))
        				{
        					// A qrType, taskId or trackItemId that is not a decimal integer starts no
        					// request, and neither do qrType values other than 1 and 2.
        					try
        					{
        					int int_qrType = Integer.parseInt(qrType);
        					if(int_qrType == 1)//task QR
        					{
        						String taskIdStr = paramMap.get("taskId");
                				int taskId = 0;
                				if(taskIdStr != null)
                				{
                					taskId = Integer.parseInt(taskIdStr);
                				}
                				// A missing, zero or negative taskId sends no request.
                				if(taskId > 0)
                				{
                					getUserTask(taskId);
                				}
        					}
        					else if(int_qrType == 2)//track QR
        					{
        						String trackItemIdStr = paramMap.get("trackItemId");
                				int trackItemId = 0;
                				if(trackItemIdStr != null)
                				{
                					trackItemId = Integer.parseInt(trackItemIdStr);
                				}
                				// A missing, zero or negative trackItemId sends no request.
                				if(trackItemId > 0)
                				{
                					getUserTrackItem(trackItemId);
                				}
        					}
        					}
        					catch (NumberFormatException e)
        					{
        						Log.w(LOG_TAG, "handleDecode, non-numeric value in query", e);
        					}
        				}
        			}
        		}
        	}
        	else
        	{
        		Toast.makeText(QRScanActivity.this, "扫描出错!", Toast.LENGTH_SHORT).show();
        	}
        }
        
        QRScanActivity.this.finish();
    }

    /**
     * If opening the driver throws IOException or RuntimeException, the method returns with no
     * handler created, so no decoding runs until a later resume succeeds.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        Log.i(LOG_TAG, "initCamera---------");
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } 
        catch (IOException ioe)
        {
            return;
        }
        catch (RuntimeException e) 
        {
            return;
        }
        if (handler == null) 
        {
            handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(LOG_TAG, "surfaceChanged---------");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(LOG_TAG, "surfaceCreated---------");
        // Guards against opening the camera twice for the same surface lifetime.
        if (!hasSurface) 
        {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(LOG_TAG, "surfaceDestroyed---------");
        // Cleared so the next onResume waits for surfaceCreated instead of opening the camera on a
        // dead surface.
        hasSurface = false;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public Handler getHandler() {
        return handler;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    private void initBeepSound() {
        Log.i(LOG_TAG, "initBeepSound---------");
        if (playBeep && mediaPlayer == null) 
        {
        	// Makes the hardware volume keys adjust the music stream, the same stream the beep
        	// plays on.
        	setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);
 
            // The raw resource is handed to the player by descriptor, offset and length, then
            // closed; on IOException mediaPlayer is left null, so playBeepSoundAndVibrate plays no
            // sound.
            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                        file.getLength());
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } 
            catch (IOException e) 
            {
                mediaPlayer = null;
            }
        }
    }

    private void playBeepSoundAndVibrate() {
        if (playBeep && mediaPlayer != null) 
        {
            mediaPlayer.start();
        }
        // vibrate is set to true in every onResume, so each decode vibrates for VIBRATE_DURATION.
        if (vibrate) 
        {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    /**
     * Rewinds the player after each beep so the next start() plays the sound from its beginning.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() 
    {
        public void onCompletion(MediaPlayer mediaPlayer) 
        {
            mediaPlayer.seekTo(0);
        }
    };
    
    
    
    /**
     * Fetches the task off the main thread with the user's session id; a null reply, invalid JSON
     * or a non-object value such as an array all send GET_TASK_FAIL, and a JSON object sends
     * GET_TASK_SUC after being stored in jsonObj.
     */
    public void getUserTask(final int taskId)
    {
    	new Thread(){
    		 
            public void run() 
            {
            	String result = CommonUtil
        				.getUserTask(taskId, user.getSessionId());
            	if(result != null)
            	{
            		JSONTokener jsonParser = new JSONTokener(result);
            		try 
            		{ 
            			//用于将Json串转换为JSONObject对象  
            			//获取任务内容
            			jsonObj = (JSONObject) jsonParser.nextValue();  
            		} 
            		catch (JSONException | ClassCastException e) 
            		{  
            			jsonObj = null;
            			e.printStackTrace();  
            		}
            		Message message = new Message();
            		message.what = jsonObj != null ? GET_TASK_SUC : GET_TASK_FAIL;
            		qrHandler.sendMessage(message);
            	}
            	else
            	{
            		Message message = new Message();
            		message.what = GET_TASK_FAIL;
            		qrHandler.sendMessage(message);
            	}
            }
        }.start();
    }
    
    /**
     * Same flow as getUserTask, but for a track item and with the GET_TRACK_* codes.
     */
    public void getUserTrackItem(final int trackItemId)
    {
    	new Thread(){
    		 
            public void run() 
            {
            	String result = CommonUtil
        				.getUserTrack(trackItemId, user.getSessionId());
            	if(result != null)
            	{
            		JSONTokener jsonParser = new JSONTokener(result);
            		try 
            		{ 
            			//用于将Json串转换为JSONObject对象  
            			jsonObj = (JSONObject) jsonParser.nextValue();  
            		} 
            		catch (JSONException | ClassCastException e) 
            		{  
            			jsonObj = null;
            			e.printStackTrace();  
            		}
            		Message message = new Message();
            		message.what = jsonObj != null ? GET_TRACK_SUC : GET_TRACK_FAIL;
            		qrHandler.sendMessage(message);
            	}
            	else
            	{
            		Message message = new Message();
            		message.what = GET_TRACK_FAIL;
            		qrHandler.sendMessage(message);
            	}
            }
        }.start();
    }
    
    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the activity and handles messages there.
     */
    Handler qrHandler = new Handler() 
    {
    	 
        public void handleMessage(Message msg) 
        {
            switch (msg.what) 
            {
	            case GET_TASK_SUC:
	            	try
	            	{
		            	// Only a state above zero opens GeneralTaskProcess (request code 1) and
		            	// finishes; a missing JSON key or a non-numeric query value is caught and
		            	// logged, and no activity starts.
		            	int state = jsonObj.getInt("state");
		            	if(state > 0)
		            	{
		            		Intent intent = new Intent(QRScanActivity.this, GeneralTaskProcess.class);
		            		intent.putExtra("taskId", jsonObj.getInt("taskId"));
			            	intent.putExtra("taskUserId", jsonObj.getInt("taskUserId"));
			            	intent.putExtra("taskTopic", jsonObj.getString("topic"));
			            	int taskType = jsonObj.getInt("taskType");
			            	intent.putExtra("taskType", taskType);
			            	// For taskType 4 the ids come from the QR query, not the reply:
			            	// productId, companyId, trackValueTypeId and trackItemId (sent as
			            	// trackId) default to 0 when absent, and trackValueType may be null.
			            	if(taskType == 4)
			            	{
			            		String productIdStr = paramMap.get("productId");
			            		int productId = 0;
			            		if(productIdStr != null)
			            		{
			            			productId = Integer.parseInt(productIdStr);
			            		}
			            		String companyIdStr = paramMap.get("companyId");
			            		int companyId = 0;
			            		if(companyIdStr != null)
			            		{
			            			companyId = Integer.parseInt(companyIdStr);
			            		}
			            		String trackValueTypeIdStr = paramMap.get("trackValueTypeId");
			            		int trackValueTypeId = 0;
			            		if(trackValueTypeIdStr != null)
			            		{
			            			trackValueTypeId = Integer.parseInt(trackValueTypeIdStr);
			            		}
			            		String trackIdStr = paramMap.get("trackItemId");
			            		int trackId = 0;
			            		if(trackIdStr != null)
			            		{
			            			trackId = Integer.parseInt(trackIdStr);
			            		}
			            		intent.putExtra("productId", productId);
			            		intent.putExtra("trackId", trackId);
			            		intent.putExtra("companyId", companyId);
			            		intent.putExtra("trackValueTypeId", trackValueTypeId);
			            		intent.putExtra("trackValueType", paramMap.get("trackValueType"));
			            	}
			            	QRScanActivity.this.startActivityForResult(intent, 1);
			            	QRScanActivity.this.finish();
		            	}
	            	}
	            	catch(JSONException | NumberFormatException e) 
	                {
	                    e.printStackTrace();
	                }
	            	// Reset on every path so a later message cannot reuse a stale reply.
	            	jsonObj = null;
	                break;
                    
	            case GET_TASK_FAIL:
	            	Toast.makeText(QRScanActivity.this, "扫描出错!", Toast.LENGTH_SHORT).show();
	                break;
	                
	            case GET_TRACK_SUC:
	            	try
	            	{
		            	// Same rule as the task branch: a state above zero opens
		            	// GeneralTrackProcess, and lookup or parse errors start nothing.
		            	int state = jsonObj.getInt("state");
		            	if(state > 0)
		            	{
		            		Intent intent = new Intent(QRScanActivity.this, GeneralTrackProcess.class);
		            		intent.putExtra("trackId", jsonObj.getInt("trackItemId"));
			            	intent.putExtra("trackUserId", jsonObj.getInt("trackUserId"));
			            	intent.putExtra("trackContent", jsonObj.getString("content"));
			            	int trackType = jsonObj.getInt("trackType");
			            	intent.putExtra("trackType", trackType);
			            	// For trackType 8 the query supplies productId, companyId and
			            	// trackValueTypeId; trackId already came from the reply's trackItemId.
			            	if(trackType == 8)
			            	{
			            		String productIdStr = paramMap.get("productId");
			            		int productId = 0;
			            		if(productIdStr != null)
			            		{
			            			productId = Integer.parseInt(productIdStr);
			            		}
			            		String companyIdStr = paramMap.get("companyId");
			            		int companyId = 0;
			            		if(companyIdStr != null)
			            		{
			            			companyId = Integer.parseInt(companyIdStr);
			            		}
			            		String trackValueTypeIdStr = paramMap.get("trackValueTypeId");
			            		int trackValueTypeId = 0;
			            		if(trackValueTypeIdStr != null)
			            		{
			            			trackValueTypeId = Integer.parseInt(trackValueTypeIdStr);
			            		}
			            		intent.putExtra("productId", productId);
			            		intent.putExtra("companyId", companyId);
			            		intent.putExtra("trackValueTypeId", trackValueTypeId);
			            		intent.putExtra("trackValueType", paramMap.get("trackValueType"));
			            	}
			            	QRScanActivity.this.startActivityForResult(intent, 1);
			            	QRScanActivity.this.finish();
		            	}
	            	}
	            	catch(JSONException | NumberFormatException e) 
	                {
	                    e.printStackTrace();
	                }
	            	jsonObj = null;
	                break;
                    
	            case GET_TRACK_FAIL:
	            	Toast.makeText(QRScanActivity.this, "扫描出错!", Toast.LENGTH_SHORT).show();
	                break;
            }
            // Drops any still-queued message with the same code so a repeated result is not
            // handled twice.
            qrHandler.removeMessages(msg.what);
        }
    };
}
