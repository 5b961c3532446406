/*
 * Hosts a cocos2d-x game view and exposes Android features to native game code through static
 * methods, which act on the live instance held in sGameActivity between onStart and onStop. Camera
 * work is confined to a looper thread, CameraThread. onResume creates that thread and opens the
 * front camera on it, and onPause stops the preview, releases the camera and joins the thread.
 * While a preview runs, each camera frame passes to FrameProcessingThread, which hands the NV21
 * bytes to native code and recycles a fixed pair of callback buffers. The remaining statics cover
 * runtime permissions, key-value settings, share and store intents, ads, gallery scanning and
 * image file paths.
 */
package com.quarirex.game;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class GameActivity extends Cocos2dxActivity {

	static {
		// Runs once when the class is loaded, before any instance exists, so this class's native
		// methods such as onCameraPreviewFrame can be resolved when first called.
		System.loadLibrary("game_shared");
	}

	/**
	 * Created in onCreate; the activity forwards onCreate, onStart, onResume and onPause to it,
	 * and calls it to display ads and on user-initiated finish.
	 */
	AdMediationHelper mAdMediationHelper;

	/**
	 * Looper thread that owns the Camera: opening, configuring, starting, stopping and releasing
	 * all run as runnables posted to mHandler, so those steps happen one at a time in posting
	 * order.
	 */
	public class CameraThread extends Thread {

		public Handler mHandler;

		public CameraThread() {
			setName("CameraThread");
		}
		
		@Override
		public void run() {
			try {
				// The looper must be prepared before the Handler is built, because a Handler
				// created with no argument binds to the current thread's looper.
				Looper.prepare();
				mHandler = new Handler();
				// Wakes startAndWait only after mHandler is assigned, so callers may post to it as
				// soon as startAndWait returns.
				synchronized (this) {
	                notify();
	            }
				// Blocks here processing posted runnables until completeTasksAndQuit makes the
				// looper quit; the log line below runs only after that.
				Looper.loop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Log.d(TAG, "CameraThread Ended");
	    }
		
		/**
		 * The caller holds this thread's monitor from before start() until wait() releases it, so
		 * the notify in run cannot happen before the wait and the wakeup cannot be lost.
		 */
		public synchronized void startAndWait() {
			start();
		    try {
		        wait();
		    } catch (InterruptedException e) {
		        e.printStackTrace();
		    }
		}
		
		public synchronized void completeTasksAndQuit() {
			Log.d("CameraThread", "completeTasksAndQuit");
		    // The quit runnable goes to the back of the queue, so every runnable posted earlier,
		    // such as the camera release from onPause, runs before the looper stops.
		    mHandler.post(new Runnable() {
                @Override
                public void run() {
                	Looper looper = Looper.myLooper();
                	if (looper != null) {
                		looper.quit();	
                	}
                }
            });
		    try {
		    	Log.d("CameraThread", "completeTasksAndQuit join...");
		        // Blocks the calling thread, the UI thread when called from onPause, until the
		        // camera thread has drained its queue and exited.
		        join();
		        Log.d("CameraThread", "completeTasksAndQuit end...");
		    } catch (InterruptedException e) {
		        e.printStackTrace();
		    }
		}
	}

    public static final String PREFS_NAME = "GamePrefs";
    /**
     * Loaded in onCreate; until then getValueForKey returns an empty string and setValueForKey
     * does nothing.
     */
    static SharedPreferences sGameSettings;
    
    /**
     * Set in onStart and cleared in onStop, so every static entry point that checks it does
     * nothing while the activity is not started.
     */
    static GameActivity sGameActivity = null;
    /**
     * Filled with the cache directory path in onCreate and returned by getTempDir.
     */
    static String sTempPath = "";
    static boolean sFinishCalledByUser = false;
    static final String TAG = "IAmSanta";
    
    boolean mStoreReady = false;
    
    /**
     * Outcome of requestPermission; exactly one of the two methods is called per request, either
     * at once or later from onRequestPermissionsResult.
     */
    static interface PermissionResultsCallback {
    	void onGranted();
    	void onDenied();
    }
    
    /**
     * True between startCameraPreviewInternal and stopCameraPreviewInternal; it stops a second
     * start from allocating buffers and adding a second preview view.
     */
    boolean mPreviewIsRunning = false;
    /**
     * Pending callbacks keyed by request code; only the latest callback for a code is kept, and it
     * is removed once its result arrives.
     */
    HashMap<Integer, PermissionResultsCallback> mPermissionCallbackMap = new HashMap<Integer, PermissionResultsCallback>(); 
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 10;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 11;

    /**
     * Maps request code 11 to the camera permission and 10 to write storage. Returns true and
     * calls onGranted synchronously when the permission is already held. Otherwise it stores the
     * callback, asks the system, and returns false, and the callback then runs from
     * onRequestPermissionsResult.
     */
    boolean requestPermission(int permission, PermissionResultsCallback callback) {
    	
    	String permissionStr = null;
    	
    	if (permission == MY_PERMISSIONS_REQUEST_CAMERA) {
    		permissionStr = Manifest.permission.CAMERA;
    	} else if (permission == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
    		permissionStr = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    	}
    	
		// checkSelfPermission and requestPermissions are the Activity methods of the runtime
		// permission model.
		if (checkSelfPermission(permissionStr) != PackageManager.PERMISSION_GRANTED) {
			
			mPermissionCallbackMap.put(permission, callback);
			
			requestPermissions(new String[] { permissionStr },
				permission);
			
			return false;

		} else {
			callback.onGranted();
			return true;
		}
    }

    /**
     * Routes the system's answer to the callback stored for this request code; codes without a
     * stored callback are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
    	
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	
        if (mPermissionCallbackMap.containsKey(requestCode)) {
            // Only the first entry is checked because each request asks for a single permission;
            // an empty result array, as when the dialog is dismissed, counts as denied.
            if ((grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                mPermissionCallbackMap.get(requestCode).onGranted();
            } else {
                mPermissionCallbackMap.get(requestCode).onDenied();
            }
            // Removed after the call, so a late or repeated result for the same code finds no
            // callback.
            mPermissionCallbackMap.remove(requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Read before the static instance is set in onStart, so getTempDir still returns an empty
        // string until the activity has started.
        sTempPath = getCacheDir().getAbsolutePath();

        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Application-context preferences, so the static settings helpers keep working across
        // activity instances.
        sGameSettings = getApplicationContext().getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);

        mAdMediationHelper = new AdMediationHelper(this, 0,
            "runcowrun");

        mAdMediationHelper.onCreate();

        // Keeps the FrameLayout that contains the GL view; startCameraPreviewInternal later adds
        // the camera TextureView to it and stopCameraPreviewInternal removes it.
        mFrameLayout = (FrameLayout)mGLSurfaceView.getParent();
    }

    /**
     * Builds the content hierarchy: a full-screen FrameLayout holding the text input view first
     * and the GL surface view second, so the GL view draws above the text view.
     */
    @Override
    public void init() {
        ViewGroup.LayoutParams framelayout_params = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout framelayout = new FrameLayout(this);
        framelayout.setLayoutParams(framelayout_params);

        ViewGroup.LayoutParams edittext_layout_params = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Cocos2dxEditText edittext = new Cocos2dxEditText(this);
        edittext.setLayoutParams(edittext_layout_params);

        framelayout.addView(edittext);

        mGLSurfaceView = this.onCreateView();
        framelayout.addView(mGLSurfaceView);

        // onDrawFrame calls nativeRender directly instead of the base implementation, so every
        // frame is drawn by the native renderer; the other two overrides only delegate.
        mGLSurfaceView.setCocos2dxRenderer(new Cocos2dxRenderer() {
            @Override
            public void onSurfaceChanged(GL10 gl10, int w, int h) {
                super.onSurfaceChanged(gl10, w, h);
            }

            @Override
            public void onSurfaceCreated(GL10 gl10, EGLConfig egl) {
                super.onSurfaceCreated(gl10, egl);
            }

            @Override
            public void onDrawFrame(GL10 gl10) {
                Cocos2dxRenderer.nativeRender();
            }
        });

        mGLSurfaceView.setCocos2dxEditText(edittext);

        setContentView(framelayout);
    }

    /**
     * Posted to the GL thread so mIsRecording, mTotalFrameTime and mLastFrameTime are written on
     * that thread.
     */
    public void startRecordingInternal() {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // A repeated start while already recording keeps the running totals instead of
                // resetting them.
                if (!mIsRecording) {
                    mTotalFrameTime = 0;
                    mLastFrameTime = java.lang.System.currentTimeMillis();
                    mIsRecording = true;
                }
            }
        });
    }

    /**
     * Clearing the flag leaves mTotalFrameTime as it stands; the next start resets it to zero.
     */
    public void stopRecordingInternal() {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (mIsRecording) {
                    mIsRecording = false;
                }
            }
        });
    }

    /**
     * Static entry point that hops to the UI thread and from there to the GL thread, where
     * mIsRecording is read and written.
     */
    public static void startRecording() {
        if (sGameActivity != null) {
            sGameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sGameActivity.startRecordingInternal();
                }
            });
        }
    }

    /**
     * Same two-hop path as startRecording, ending in stopRecordingInternal on the GL thread.
     */
    public static void stopRecording() {
        if (sGameActivity != null) {
            sGameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sGameActivity.stopRecordingInternal();
                }
            });
        }
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);

        return mGLSurfaceView;
    }

    /**
     * Implemented in native code; called on FrameProcessingThread with one NV21 frame and its
     * width and height.
     */
    static public native void onCameraPreviewFrame(byte[] nv21Data, int w, int h);

    /**
     * Null between onPause and the next onResume; camera code reaches the camera thread only
     * through this field's mHandler.
     */
    public CameraThread mCameraThread;

    /**
     * Opened and released on the camera thread; it stays null when no front camera exists or
     * opening throws.
     */
    Camera mCamera;

    /**
     * Created per preview in startCameraPreviewInternal and stopped and cleared in
     * stopCameraPreviewInternal.
     */
    FrameProcessingThread mFrameProcessingThread;

    private boolean mIsRecording = false;
    long mTotalFrameTime = 0;
    long mLastFrameTime = java.lang.System.currentTimeMillis();
    /**
     * Set when native code asks for a preview and cleared only by stopCameraPreview, so onResume
     * restarts the preview after each pause.
     */
    boolean shouldStartCameraPreviewInternal = false;
    /**
     * Guards the static start and stop calls so repeated requests from native code are ignored
     * until the opposite call arrives.
     */
    boolean startedCameraPreview = false;

    /**
     * Every camera path checks this; since it returns true, those paths always run.
     */
    public static boolean shouldUseAndroidCamera() {
        return true;
    }

    /**
     * Runs the permission chain on the UI thread: camera first, then write storage only after
     * camera is granted. When both are granted and the camera thread exists, the start is posted
     * to that thread. Otherwise only the flag is set, and the next onResume starts the preview
     * once the camera is open.
     */
    public static void startCameraPreview() {
        Log.d(TAG, "startCameraPreview");

        if (shouldUseAndroidCamera()
            && (sGameActivity != null)
            && !sGameActivity.startedCameraPreview) {
            // Set before the asynchronous permission flow so a second call during the dialogs is
            // ignored.
            sGameActivity.startedCameraPreview = true;
            sGameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                	sGameActivity.requestPermission(MY_PERMISSIONS_REQUEST_CAMERA,
                        new PermissionResultsCallback() {
                            public void onGranted() {

                            	sGameActivity.requestPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
                                    new PermissionResultsCallback() {
                                    public void onGranted() {
                                    	
                                        if (sGameActivity.mCameraThread != null) {
                                        	
                                        	sGameActivity.mCameraThread.mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                	
                                                	// Kept set, so each onResume starts the preview again.
                                                	sGameActivity.shouldStartCameraPreviewInternal = true;
                                                	sGameActivity.startCameraPreviewInternal();
                                                }
                                            });

                                        } else {
                                        	sGameActivity.shouldStartCameraPreviewInternal = true;
                                        }
                                    }

                                    public void onDenied() {
                                        // A denial of either permission shows a message, finishes
                                        // the activity and ends the process.
                                        Toast.makeText(sGameActivity,
                                            "You need Write Storage permission to use the app",
                                            Toast.LENGTH_LONG).show();
                                        sGameActivity.finish();
                                        Cocos2dxHelper.terminateProcess();
                                    }
                                });
                            }

                            public void onDenied() {
                                Toast.makeText(sGameActivity,
                                    "You need Camera permission to use the app",
                                    Toast.LENGTH_LONG).show();
                                sGameActivity.finish();
                                Cocos2dxHelper.terminateProcess();
                            }
                        });
                }
            });
        }
    }

    /**
     * Runs on the camera thread. It does nothing when the camera failed to open or a preview is
     * already running. It starts a fresh processing thread, registers the buffered preview
     * callback, hands the camera its callback buffers, and then adds the preview view on the UI
     * thread. The camera preview itself starts later, when that view's surface becomes available.
     */
    private void startCameraPreviewInternal() {
    	Log.d(TAG, "startCameraPreviewInternal");
        if ((mCamera != null) && !mPreviewIsRunning) {
        	
            mPreviewIsRunning = true;
        	
        	// A new worker per preview, because stopCameraPreviewInternal stops and joins the
        	// previous one.
        	mFrameProcessingThread = new FrameProcessingThread();
        	
        	mFrameProcessingThread.start();

            try {
                // The camera delivers these callbacks on the thread that opened it, the camera
                // thread, and only while it has callback buffers queued.
                mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera cam) {

                    	// The buffer is handed to the processing thread, which processes it
                    	// and then returns it to the camera as a callback buffer
	                	mFrameProcessingThread.addWork(data);              	
                    }
                });
               
                // Only free slots get new arrays; at the default 640 by 480 each buffer is
                // 640*480*3 = 921600 bytes, which covers an NV21 frame of 640*480*3/2 = 460800
                // bytes.
                for (int i=0; i<mPreviewBuffers.length; i++) { 
	                if (mAvailableBuffers[i]) {
		                mPreviewBuffers[i] = new byte[mPreviewWidth*mPreviewHeight*3]; 
		                mCamera.addCallbackBuffer(mPreviewBuffers[i]);
		                mAvailableBuffers[i] = false;
	                }
                }
                
                // View changes must happen on the UI thread; this runs after the buffers are
                // queued, without waiting.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	
                    	mCameraPreviewView = new CameraPreviewView(GameActivity.this);
                		
                		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                		        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                		layoutParams.gravity = Gravity.CENTER;
                		mFrameLayout.addView(mCameraPreviewView, layoutParams);
                    
                        // The preview view is added after the GL view, so the GL view is brought
                        // back to the front and the game draws over the camera image.
                        mGLSurfaceView.bringToFront();
                		mFrameLayout.requestLayout();
                        mFrameLayout.invalidate();
                        
                    }
                });
                
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }

    /**
     * Holds the activity's monitor while it clears startedCameraPreview and posts the stop. If the
     * camera thread is missing, as after onPause, the flag stays set and nothing is posted, so a
     * later start request is still ignored.
     */
    public static void stopCameraPreview() {
    	Log.d(TAG, "stopCameraPreview");

        if (shouldUseAndroidCamera()
            && (sGameActivity != null)
            && sGameActivity.startedCameraPreview) {
        	
            synchronized (sGameActivity) {
                try {
                    if (sGameActivity.mCameraThread != null) {
                        sGameActivity.startedCameraPreview = false;
                        sGameActivity.mCameraThread.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                            	// Clearing the flag on the camera thread keeps the next onResume
                            	// from restarting the preview.
                            	sGameActivity.shouldStartCameraPreviewInternal = false;
                            	sGameActivity.stopCameraPreviewInternal();
                            }
                        });
                    }
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

    }

    /**
     * Runs on the camera thread. The worker is stopped and joined first, so no frame is being
     * processed while the callback is removed and the buffers are dropped.
     */
    private void stopCameraPreviewInternal() {
    	Log.d(TAG, "stopCameraPreviewInternal");

    	// Copied to a local so the field can be nulled after the join without a second read.
    	FrameProcessingThread localFrameProcessingThread = mFrameProcessingThread;
    	if (localFrameProcessingThread != null) {
    		localFrameProcessingThread.stopWorker();
    		mFrameProcessingThread = null;
    	}
    	
        if (mPreviewIsRunning) { 
        	
	        if (mCamera != null) {
	            // Stopping the preview and clearing the callback before the buffers are nulled
	            // means the camera no longer delivers into arrays that are being dropped.
	            mCamera.stopPreview();
	            mCamera.setPreviewCallbackWithBuffer(null);
	            
	    		// The slots are marked free, so the next startCameraPreviewInternal allocates
	    		// buffers afresh.
	    		for (int i=0; i<mPreviewBuffers.length; i++) { 
	    			mPreviewBuffers[i] = null;
	    			mAvailableBuffers[i] = true;
	            }
	    		
	        }	
	
	        // The view is removed on the UI thread; mPreviewIsRunning is cleared below without
	        // waiting for that removal.
	        runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	if (mCameraPreviewView != null) {
	            		mFrameLayout.removeView(mCameraPreviewView);
	            		mCameraPreviewView = null;
	            	}
	            }
	        });
	        
	        mPreviewIsRunning = false; 
        }
    }

    /**
     * Returns the index of the first front-facing camera, or -1 when there is none.
     */
    public static int getFrontFacingCameraId() {
        int cameraId = -1;
        
        Camera.CameraInfo info = new Camera.CameraInfo();

        int camerasCount = Camera.getNumberOfCameras();
        for (int i = 0; i < camerasCount; i++) {
        	Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }

        return cameraId;
    } 
    
    /**
     * Defaults until onResume reads back the preview size the camera actually accepted.
     */
    int mPreviewWidth = 640; 
    int mPreviewHeight = 480;

    /**
     * Two buffer slots; a true entry in mAvailableBuffers marks a slot whose buffer is not
     * currently queued with the camera and may be handed to it.
     */
    byte[][] mPreviewBuffers = new byte[2][];
    boolean mAvailableBuffers[] = new boolean[2];
    
    Random mRandom = new Random();
    
    /**
     * Creates the camera thread if needed and waits until it can take work, then posts the camera
     * setup to it. The setup runs asynchronously, after super.onResume returns.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");

        mAdMediationHelper.onResume();
        
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
	    	getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LOW_PROFILE);
	    }
        
        if (shouldUseAndroidCamera()) {
	        // Null after onPause, so each resume after a pause starts a new camera thread.
	        if (mCameraThread == null) {
	        	mCameraThread = new CameraThread();
	        	mCameraThread.startAndWait();
	        }
	        
	        mCameraThread.mHandler.post(new Runnable() {
	            @Override
	            public void run() { 
	            	
	    		    // Marks both slots free so startCameraPreviewInternal allocates new buffers
	    		    // for the newly opened camera.
	    		    for (int i=0; i<mAvailableBuffers.length; i++) {
	    		    	mAvailableBuffers[i] = true;
	    		    }
	            	
	            	// Try to find a front-facing camera.
	            	int numberOfCameras = Camera.getNumberOfCameras();
	    		    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	    		    int id = -1;
	    		    for (int i = 0; i < numberOfCameras; i++) {
	    		        Camera.getCameraInfo(i, cameraInfo);
	    		        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	    		            id = i;
	    		            break;
	    		        }
	    		    }
	    		    // Without a front camera, mCamera stays null and startCameraPreviewInternal
	    		    // does nothing.
	    		    if (id >= 0) {
	                	
			            try {
			                mCamera = Camera.open(id);
			                
			                if (mCamera != null) {
			        		    Camera.Parameters params = mCamera.getParameters();
			        		    
			        		    // set preview sizes & formats
			        		    if (params != null) {
			        			    List<Camera.Size> sizes = params.getSupportedPreviewSizes();
			        			    
			        			    if (sizes != null) {
				        			    for (Camera.Size s : sizes) {
				        			    	// Selects 640 by 480 only when the camera lists it;
				        			    	// otherwise the camera's current preview size is kept.
				        			    	if ((s.width == 640) && (s.height == 480)) {
					        			    	params.setPreviewSize(s.width,  s.height);
								    		    break;
				        			    	}
				        			    }	
			        			    }
	
			        			    // NV21 is the format onCameraPreviewFrame expects.
			        			    params.setPreviewFormat(ImageFormat.NV21);
			        			    
						            mCamera.setParameters(params);
						            
			                	    // Reads the size back after setParameters, so the buffer size
			                	    // and the native call use the size the camera actually
			                	    // applied.
			                	    Camera.Size size = mCamera.getParameters().getPreviewSize();
			        		    	mPreviewWidth = size.width;
			        		    	mPreviewHeight = size.height;
			        		    }
			                	
			                	// Starts a preview that was requested before the camera thread
			                	// existed, or that onPause stopped.
			                	if (shouldStartCameraPreviewInternal) {
			                		startCameraPreviewInternal();
			                	}
			                	
			                }
	
			            } catch (Exception e) {
			            	e.printStackTrace();
			            	// Any failure in opening or configuring leaves no camera, and later
			            	// starts become no-ops.
			            	mCamera = null;
			            }
	    		    }
				}
	        });
        }

        super.onResume();
    }

    /**
     * Posts the stop and release to the camera thread, then quits and joins that thread. Because
     * runnables run in posting order, the camera is released before onPause returns.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");

        mAdMediationHelper.onPause();

        if (shouldUseAndroidCamera())
        {
	        if (mCameraThread != null) {
	        	
	        	mCameraThread.mHandler.post(new Runnable() {
		            @Override
		            public void run() {
			        	stopCameraPreviewInternal();
			        	
			            if (mCamera != null)
			            {
			                mCamera.release();
			                mCamera = null;	
			            }
		            }
	        	});
	        	
	        	// Blocks the UI thread until the release runnable above and the looper quit have
	        	// both run.
	        	mCameraThread.completeTasksAndQuit();
	        	
	        	mCameraThread = null;   
	        }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        mAdMediationHelper.onStart();

        // From here on, the static entry points act on this instance.
        sGameActivity = this;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Clearing the instance makes the static helpers no-ops while the activity is stopped.
        sGameActivity = null;
    }

    /**
     * After finishing, notifies the ad helper of a back press only when sFinishCalledByUser is
     * set, and clears that flag first so the notification happens once.
     */
    public void finish() {
        super.finish();

        try {
            if (sFinishCalledByUser) {
                sFinishCalledByUser = false;
                mAdMediationHelper.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cache path only while an activity is started; at other times it returns an empty
     * string.
     */
    public static String getTempDir() {
        if (sGameActivity != null) {
            return sTempPath;
        } else {
            return "";
        }
    }
    
    /**
     * A fixed subfolder of the shared Pictures directory.
     */
    public static String getSelfieImagesDirectory() {
    	return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
    			+ "/IAmSanta";
    }
    
    /**
     * Only builds a path; no file is created on disk. The name carries a timestamp to the second,
     * so two calls within the same second return the same path.
     */
    public static File createTempSelfieImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(getSelfieImagesDirectory());
        if (!storageDir.exists()) {
        	// mkdir creates only the last directory level, and its result is not checked.
        	storageDir.mkdir();
        }
        File image = new File(storageDir.getPath(), imageFileName + ".jpg");

        return image;
    }

    /**
     * Returns an empty string when no activity is started or building the path throws.
     */
    public static String getTempFile() {
        String file = "";
        if (sGameActivity != null) {
            try {
                file = createTempSelfieImageFile().getPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Returns null for a missing key but an empty string when the settings are not yet loaded.
     */
    public static String getValueForKey(String key) {
        if (sGameSettings != null) {
            return sGameSettings.getString(key, null);
        } else {
            return "";
        }
    }

    public static void setValueForKey(String key, String value) {
        if (sGameSettings != null) {
            SharedPreferences.Editor preferEditor = sGameSettings.edit();
            preferEditor.putString(key, value);
            // commit writes synchronously on the calling thread.
            preferEditor.commit();
        }
    }

    /**
     * Only writes the event to the debug log, on the UI thread; logEventStart and logEventEnd
     * below do the same with a different prefix.
     */
    public static void logEvent(final String event) {
        if (sGameActivity != null) {
            sGameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "logEvent " + event);
                }
            });
        }
    }

    public static void logEventStart(final String event) {
        if (sGameActivity != null) {
            sGameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "logEventStart " + event);
                }
            });
        }
    }

    public static void logEventEnd(final String event) {
        if (sGameActivity != null) {
            sGameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "logEventEnd " + event);
                }
            });
        }
    }

    /**
     * Sends a plain-text share intent with a store link; startActivity runs on the UI thread.
     */
    public static void shareApp() {

        if (sGameActivity != null) {
            sGameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out \"I Am Santa\"");
                    sendIntent.putExtra(Intent.EXTRA_TEXT,
                        "https://play.google.com/store/apps/details?id=com.example.iamsanta");
                    sendIntent.setType("text/plain");
                    sGameActivity.startActivity(sendIntent);

                }
            });
        }
    }

    public static void showMoreApps() {
        if (sGameActivity != null) {
            sGameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://search?q=ExampleStudio"));
                    sGameActivity.startActivity(intent);
                }
            });
        }
    }

    /**
     * Exceptions from the ad helper are caught and printed so a failed ad call does not crash the
     * UI thread.
     */
    public static void showFullScreenAd() {
        if (sGameActivity != null) {
            sGameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        sGameActivity.mAdMediationHelper.displayAds();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public static void showRateApp() {
        if (sGameActivity != null) {
            sGameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.example.iamsanta"));
                    sGameActivity.startActivity(intent);
                }
            });
        }
    }

    /**
     * Asks the media scanner to index one file so it shows in the gallery; passing null mime types
     * lets the scanner infer the type from the file extension.
     */
    public static void scanFileToGallery(Context context, File file) {
        try {
            MediaScannerConnection.scanFile(context.getApplicationContext(),
                new String[] {
                    file.toString()
                }, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the scan on the UI thread using the started activity as context.
     */
    public static void scanFile(final String screenshotPath) {
        if (sGameActivity != null) {
            sGameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    File f = new File(screenshotPath);
                    scanFileToGallery(sGameActivity, f);
                }
            });
        }
    }

    /**
     * Shares one JPEG as a file Uri through a multi-item send intent on the UI thread; any
     * exception is printed and the share is skipped.
     */
    public static void shareScreenShot(final String screenshotPath) {
        if (sGameActivity != null) {
            sGameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                        StrictMode.setVmPolicy(builder.build());

                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND_MULTIPLE);
                        share.putExtra(Intent.EXTRA_SUBJECT, "Created with I Am Santa App");
                        share.setType("image/jpeg");

                        ArrayList<Uri> uris = new ArrayList<Uri>();
                        uris.add(Uri.fromFile(new File(screenshotPath)));
                        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                        sGameActivity.startActivity(share);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Full-screen TextureView that shows the camera preview. When its surface appears, it posts
     * setPreviewTexture and startPreview to the camera thread, which owns mCamera.
     */
    class CameraPreviewView extends TextureView implements TextureView.SurfaceTextureListener {
    	
    	SurfaceTexture mSurfaceTexture;
    	boolean mPreviewStarted = false;
    	
	    public CameraPreviewView(Context context) {
	        super(context);
	
	        setSurfaceTextureListener(this);
	    }
	    
	    /**
	     * True once a surface exists and the preview has not yet been started on it.
	     */
	    public boolean shouldStartPreview() {
	    	return mSurfaceTexture != null && !mPreviewStarted;
	    }
	
	    @Override
	    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
	    	Log.d(TAG, "onSurfaceTextureAvailable");
	    	
	    	mSurfaceTexture = surface;
	    	
	        // Posted to the camera thread so the camera is driven only from the thread that opened
	        // it; mPreviewStarted is set only if both calls succeed.
	        mCameraThread.mHandler.post(new Runnable() {
	            @Override
	            public void run() {
	            	try {
						mCamera.setPreviewTexture(mSurfaceTexture);
						mCamera.startPreview();
	
	                	mPreviewStarted = true;
					} catch (IOException e) {
						e.printStackTrace();
					}
	            }
	        });
	    }
	
	    @Override
	    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	    	Log.d(TAG, "onSurfaceTextureSizeChanged");
	
	    }
	
	    @Override
	    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
	    	Log.d(TAG, "onSurfaceTextureDestroyed");
	
	        // Returning true lets the view release the SurfaceTexture itself once it is destroyed.
	        return true;
	    }
	
	    @Override
	    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	        
	    }
    }
    
    CameraPreviewView mCameraPreviewView;
	FrameLayout mFrameLayout;


    /**
     * Worker that processes at most one frame at a time and returns preview buffers to the camera.
     * addWork enqueues a frame only when the worker is idle, and the run loop waits for it,
     * re-queues free buffers with the camera, processes the frame, and marks its slot free.
     */
    protected class FrameProcessingThread extends Thread {

        /**
         * Holds at most one frame, since addWork enqueues only when the queue is empty and no
         * frame is being processed; it doubles as the lock and wait object.
         */
        private final List<byte[]> mQueue = new ArrayList<byte[]>();
        /**
         * Set false by stopWorker under the queue lock, which ends both the wait and the outer
         * loop.
         */
        private volatile boolean mRunning = true;
        /**
         * While set, a taken frame is not processed; the loop sleeps 100 ms and still frees the
         * buffer.
         */
        private volatile boolean mPaused = false;
        /**
         * Read by addWork to drop frames that arrive while one is in progress.
         */
        private volatile boolean mIsProcessingFrame = false;

        public FrameProcessingThread() {
        	setName("FrameProcessingThread");
        }

        /**
         * No caller in this class pauses the worker; stopWorker clears the flag through
         * resumeWork.
         */
        public synchronized void pauseWork() {
            mPaused = true;
        }

        public synchronized void resumeWork() {
            mPaused = false;
        }

        /**
         * Example cycle with buffers A and B: A's frame is queued and processed while B stays with
         * the camera, and A's slot is then marked free. When B's frame arrives, the loop first
         * posts A back to the camera and then processes B.
         */
        @Override
        public void run() {
            while (mRunning) {
                // Take the next frame from the queue.
                byte[] data = null;
                synchronized (mQueue) {
                    // A spurious wakeup or a notify on an empty queue loops back to waiting; a
                    // stop request ends the wait even with an empty queue.
                    while (mQueue.isEmpty() && mRunning) {
                        try {
                            mQueue.wait();
                        } catch (InterruptedException e) {
                        	e.printStackTrace();
                        }
                    }
                    
                    // Empty only when woken for shutdown, in which case data stays null and
                    // nothing is processed.
                    if (!mQueue.isEmpty()) {
                    	data = mQueue.remove(0);
                    }
                }

            	// Give free buffers back to the camera; addCallbackBuffer is posted
            	// to the camera thread, which owns mCamera
    		    for (int i=0; i<mPreviewBuffers.length; i++) {
    		    	
    	            if (mAvailableBuffers[i]) {

    	            	mAvailableBuffers[i] = false;
    	            	final byte[] dataBufferAtI = mPreviewBuffers[i];
                        
    	            	// Skipped when the camera thread is already gone, since the slot is
    	            	// reallocated on the next preview start anyway.
    	            	if (mCameraThread != null) {
                            mCameraThread.mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // onPause may have released the camera before this runs.
                                    if (mCamera != null) {
                            	        mCamera.addCallbackBuffer(dataBufferAtI);
                                    }
                                }
                            });
                        }
	                }
	             }
                
                // Process frames after adding back the callback buffer
                if (data != null) {
                	// Set outside the queue lock, after the frame left the queue; a frame arriving
                	// in between finds the queue empty and this flag still false, and is enqueued.
                	mIsProcessingFrame = true;
                	
	                if (mPaused) {
	                    // Wait a little instead of processing the frame
	                    try {
	                        java.lang.Thread.sleep(100);
	                    } catch (InterruptedException e1) {
	                    	e1.printStackTrace();
	                    }
	                } else {
	                	
	                	// Width and height are read on each frame from the activity fields that
	                	// onResume set from the camera.
	                	onCameraPreviewFrame(data, mPreviewWidth, mPreviewHeight);
	                }
	                
		    		// This buffer is now available so mark it
		    	    for (int i=0; i<mPreviewBuffers.length; i++) {
		    	    	// Reference comparison, because the camera returns the same array that was
		    	    	// given to addCallbackBuffer; a dropped frame's buffer never reaches this
		    	    	// point.
		    	    	if (mPreviewBuffers[i] == data) {
		    	    		mAvailableBuffers[i] = true;
		    	    		break;
		    	    	}
		    	    }
	                
	                mIsProcessingFrame = false;
                }
            }
        }

        /**
         * Called on the camera thread for every preview frame. A frame that arrives while one is
         * queued or in progress is dropped at once, and its buffer goes straight back to the
         * camera without passing through the slot flags.
         */
        public void addWork(byte[] data) {
            synchronized (mQueue) {
            	if (mQueue.size() > 0 || mIsProcessingFrame) {

                	// Busy: skip this frame and return its buffer to the camera on the camera thread
                	if (mCameraThread != null) {
                        mCameraThread.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mCamera != null) {
            	            	    mCamera.addCallbackBuffer(data);
                                }
                            }
                        });
                    }
                    
                } else {
                	// notify wakes the run loop waiting on the same lock.
                	mQueue.add(data);
                	mQueue.notify();
                }
            }
        }

        /**
         * Resumes the worker, asks it to stop and blocks until run returns. When called from
         * stopCameraPreviewInternal, this blocks the camera thread, so buffer re-adds that the
         * worker posts run only after the join.
         */
        public synchronized void stopWorker() {
            resumeWork();
            
            synchronized (mQueue) {
                // Written under the queue lock so the waiting loop cannot miss both the flag and
                // the notify.
                mRunning = false;
                mQueue.notify();
            }

            try {
                // A frame already being processed finishes, including its native call, before join
                // returns.
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
