/*
 * Robolectric tests that drive GameActivity through its lifecycle and its static entry points,
 * with the native frame handler replaced by a shadow that queues each frame and can block the
 * thread delivering it. Each test launches the activity through GameLauncher, which gives the
 * device one front camera at id 0. Helpers then answer permission prompts, idle the camera
 * thread's looper and the main looper so posted work runs, and poll the frame processing thread.
 * The shadow's static queue and latch outlive each activity, so launch resets them and close
 * releases any held latch before closing the controller.
 */
package com.quarirex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameActivityTest.ShadowGameActivity.class)
public class GameActivityTest {

    /** Stands in for the native game: records each frame and may hold it while "processing". */
    @Implements(GameActivity.class)
    public static class ShadowGameActivity extends ShadowActivity {
        /**
         * Each element is {data, width, height}, added in arrival order; tests poll it with a
         * timeout because frames arrive from another thread.
         */
        static final BlockingQueue<Object[]> sFrames = new LinkedBlockingQueue<Object[]>();
        /**
         * Volatile because the test thread sets it and the frame processing thread reads it; null
         * lets every frame return at once, and a latch blocks every frame until it is counted
         * down.
         */
        static volatile CountDownLatch sHold;

        /**
         * The frame is queued before any wait, so a test can see which buffer the worker holds
         * while the worker is still blocked on it.
         */
        @Implementation
        protected static void onCameraPreviewFrame(byte[] nv21Data, int w, int h)
            throws InterruptedException {
            sFrames.add(new Object[] { nv21Data, w, h });
            if (sHold != null) {
                sHold.await();
            }
        }
    }

    ActivityController<? extends GameActivity> controller;
    GameActivity activity;

    @Before
    public void launch() throws Exception {
        // Resets the static state a previous test may have left behind, such as unpolled frames or
        // a latch.
        ShadowGameActivity.sFrames.clear();
        ShadowGameActivity.sHold = null;
        controller = GameLauncher.launch();
        activity = controller.get();
        // Runs the camera open posted during launch, so tests can read mCamera straight away.
        idleCameraThread();
    }

    @After
    public void close() {
        // Frees a worker still blocked in the shadow, so it can return before the controller tears
        // the activity down.
        if (ShadowGameActivity.sHold != null) {
            ShadowGameActivity.sHold.countDown();
        }
        controller.close();
    }

    void idleCameraThread() {
        // Under Robolectric, tasks posted to the camera thread's handler run only when its looper
        // is idled, so tests call this after each step that posts camera work.
        shadowOf(activity.mCameraThread.mHandler.getLooper()).idle();
    }

    /** Answers the permission prompt that is up, as the system does. */
    void answer(String permission, int requestCode, int... results) {
        // Permission prompts show up as activities started for result; each prompt must carry
        // exactly the one expected permission under the expected request code.
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, prompt.requestCode);
        assertEquals(Arrays.asList(permission), Arrays.asList(prompt.intent
            .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        // Passing no results also sends no names, which imitates a dismissed prompt;
        // promptsAreAskedOnceAndAnEmptyAnswerRefusesTheCamera relies on this.
        Intent data = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                results.length > 0 ? new String[] { permission } : new String[0])
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, data);
    }

    /**
     * Camera is answered first because the storage prompt only appears once the camera is granted;
     * answering out of order fails the request-code check in answer.
     */
    void grantBoth() {
        answer(Manifest.permission.CAMERA, GameActivity.MY_PERMISSIONS_REQUEST_CAMERA,
            PackageManager.PERMISSION_GRANTED);
        answer(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            GameActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
            PackageManager.PERMISSION_GRANTED);
    }

    /** Starts the preview with both permissions granted and its surface texture available. */
    ShadowCamera startPreview() {
        // The order matters: request and grant, idle the camera thread so the camera and buffers
        // are set up, idle the main looper so the preview view is added, then report the surface
        // and idle again so the preview starts.
        GameActivity.startCameraPreview();
        grantBoth();
        idleCameraThread();
        shadowOf(Looper.getMainLooper()).idle();
        // The listener is called directly with 640 by 480 rather than waiting for a real surface
        // to be created.
        activity.mCameraPreviewView.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        idleCameraThread();
        return shadowOf(activity.mCamera);
    }

    void assertGameEndedSaying(String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // A refused permission ends the game in three visible ways: a toast, a finishing activity
        // and the app's own process marked as killed.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Compares by reference, not content, and counts repeats. For example, a buffer added at setup
     * and re-added once after a dropped frame counts 2.
     */
    int timesAdded(ShadowCamera camera, byte[] buffer) {
        int count = 0;
        for (byte[] added : camera.getAddedCallbackBuffers()) {
            count += (added == buffer) ? 1 : 0;
        }
        return count;
    }

    /** Waits until the worker has marked buffer i free and waits for the next frame. */
    void awaitWorkerDone(int i) throws InterruptedException {
        // There is no signal for this state, so it polls every 5 ms and fails the test after 5
        // seconds. The worker must both have flagged buffer i available and be in WAITING, meaning
        // it is parked for the next frame.
        Thread worker = activity.mFrameProcessingThread;
        long deadline = System.currentTimeMillis() + 5000;
        while (!(activity.mAvailableBuffers[i] && worker.getState() == Thread.State.WAITING)) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    List<String> logged(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Runs the task on the test thread, then queues a marker on the GL view. The GL thread takes
     * queued events in order, so once the marker runs, anything the task queued before it has run
     * too. Child 1 is the GL view only while no preview has been inserted.
     */
    void onGLThread(Runnable task) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        task.run();
        ((Cocos2dxGLSurfaceView) activity.mFrameLayout.getChildAt(1)).queueEvent(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void launchShowsTheGameViewOnTopAndOpensTheFrontCamera() {
        FrameLayout frame = activity.mFrameLayout;
        assertEquals(2, frame.getChildCount());
        assertTrue(frame.getChildAt(0) instanceof Cocos2dxEditText);
        assertTrue(frame.getChildAt(1) instanceof Cocos2dxGLSurfaceView);
        assertTrue((activity.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Id 0 is the single front camera that GameLauncher adds.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera.Size size = activity.mCamera.getParameters().getPreviewSize();
        assertEquals(640, size.width);
        assertEquals(480, size.height);
    }

    @Test
    public void startCameraPreviewAsksForBothPermissionsThenPreviewsUnderTheGame() {
        ShadowCamera camera = startPreview();

        // Two buffers, each 640 * 480 * 3 = 921600 bytes.
        assertEquals(2, camera.getAddedCallbackBuffers().size());
        for (byte[] buffer : camera.getAddedCallbackBuffers()) {
            assertEquals(640 * 480 * 3, buffer.length);
        }
        FrameLayout frame = activity.mFrameLayout;
        // The preview goes in at index 1, between the edit text and the GL view, so the game view
        // is drawn over it.
        assertEquals(3, frame.getChildCount());
        assertSame(activity.mCameraPreviewView, frame.getChildAt(1));
        assertTrue(frame.getChildAt(2) instanceof Cocos2dxGLSurfaceView);
        assertTrue(camera.isPreviewing());
    }

    @Test
    public void previewFramesReachTheGame() throws Exception {
        ShadowCamera camera = startPreview();

        byte[] buffer = activity.mPreviewBuffers[0];
        camera.invokePreviewCallback(buffer);

        Object[] frame = ShadowGameActivity.sFrames.poll(5, TimeUnit.SECONDS);
        assertSame(buffer, frame[0]);
        assertEquals(640, frame[1]);
        assertEquals(480, frame[2]);
    }

    @Test
    public void busyFramesAreDroppedAndProcessedBuffersGoBackOnALaterPass() throws Exception {
        ShadowCamera camera = startPreview();
        byte[] first = activity.mPreviewBuffers[0];
        byte[] second = activity.mPreviewBuffers[1];
        // With the latch set, the worker blocks inside the shadow on the first frame and keeps
        // that buffer busy.
        ShadowGameActivity.sHold = new CountDownLatch(1);

        camera.invokePreviewCallback(first);
        assertSame(first, ShadowGameActivity.sFrames.poll(5, TimeUnit.SECONDS)[0]);
        // This frame arrives while the worker is busy, so it is dropped and its buffer goes
        // straight back to the camera.
        camera.invokePreviewCallback(second);
        idleCameraThread();
        // One add at setup plus one for the dropped frame.
        assertEquals(2, timesAdded(camera, second));

        ShadowGameActivity.sHold.countDown();
        awaitWorkerDone(0);
        idleCameraThread();
        // Once the worker is done, first is marked free but not yet handed back: its count is
        // still just the setup add.
        assertEquals(1, timesAdded(camera, first));

        camera.invokePreviewCallback(second);
        assertSame(second, ShadowGameActivity.sFrames.poll(5, TimeUnit.SECONDS)[0]);
        idleCameraThread();
        // The next frame's pass hands first back, bringing its count to 2, and only second reached
        // the game.
        assertEquals(2, timesAdded(camera, first));
        assertTrue(ShadowGameActivity.sFrames.isEmpty());
    }

    @Test
    public void refusedStorageEndsTheGame() {
        GameActivity.startCameraPreview();
        answer(Manifest.permission.CAMERA, GameActivity.MY_PERMISSIONS_REQUEST_CAMERA,
            PackageManager.PERMISSION_GRANTED);
        answer(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            GameActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
            PackageManager.PERMISSION_DENIED);

        assertGameEndedSaying("You need Write Storage permission to use the app");
    }

    @Test
    public void promptsAreAskedOnceAndAnEmptyAnswerRefusesTheCamera() {
        GameActivity.startCameraPreview();
        GameActivity.startCameraPreview();
        answer(Manifest.permission.CAMERA, GameActivity.MY_PERMISSIONS_REQUEST_CAMERA);

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertGameEndedSaying("You need Camera permission to use the app");
    }

    @Test
    public void permissionsGrantedWhilePausedStartThePreviewOnResume() {
        GameActivity.startCameraPreview();
        controller.pause();
        grantBoth();
        // Grants that arrive while paused do not build the preview straight away.
        assertNull(activity.mCameraPreviewView);

        controller.resume();
        idleCameraThread();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, shadowOf(activity.mCamera).getAddedCallbackBuffers().size());
        assertSame(activity.mCameraPreviewView, activity.mFrameLayout.getChildAt(1));
    }

    @Test
    public void stopCameraPreviewStopsTheCameraAndRemovesThePreview() {
        ShadowCamera camera = startPreview();

        GameActivity.stopCameraPreview();
        idleCameraThread();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(camera.isPreviewing());
        // After the stop the preview callback is gone, so even a stray buffer reaches no frame
        // handler.
        camera.invokePreviewCallback(new byte[1]);
        assertTrue(ShadowGameActivity.sFrames.isEmpty());
        assertNull(activity.mCameraPreviewView);
        assertEquals(2, activity.mFrameLayout.getChildCount());

        camera = startPreview();
        // After a stop and restart, each current buffer has been added exactly once on the camera
        // now in use.
        for (byte[] buffer : activity.mPreviewBuffers) {
            assertNotNull(buffer);
            assertEquals(1, timesAdded(camera, buffer));
        }
    }

    @Test
    public void pauseReleasesTheCameraAndResumeStartsThePreviewAgain() {
        startPreview();
        Camera first = activity.mCamera;
        GameActivity.CameraThread thread = activity.mCameraThread;

        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        // Pausing ends the camera thread and clears the field; resume builds a new one, which
        // idleCameraThread then uses.
        assertFalse(thread.isAlive());
        assertNull(activity.mCameraThread);

        controller.resume();
        idleCameraThread();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(activity.mCamera).isReleased());
        assertEquals(2, shadowOf(activity.mCamera).getAddedCallbackBuffers().size());
        assertSame(activity.mCameraPreviewView, activity.mFrameLayout.getChildAt(1));

        GameActivity.stopCameraPreview();
        // After an explicit stop, a pause and resume cycle must not restart the preview.
        controller.pause().resume();
        idleCameraThread();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.mCameraPreviewView);
    }

    @Test
    public void pauseAfterAFrameReleasesTheCameraBeforeTheWorkerGivesItsBufferBack()
        throws Exception {
        // The worker takes buffer 0 and, with no latch set, finishes with it at once.
        startPreview().invokePreviewCallback(activity.mPreviewBuffers[0]);
        ShadowGameActivity.sFrames.poll(5, TimeUnit.SECONDS);
        awaitWorkerDone(0);

        // Holding the camera thread's monitor keeps onPause from queueing the quit task until
        // the release task and the buffer the stopped worker gives back have both run.
        final GameActivity.CameraThread thread = activity.mCameraThread;
        final Thread worker = activity.mFrameProcessingThread;
        final CountDownLatch held = new CountDownLatch(1);
        // An exception on the holder thread would not fail the test by itself, so it is stored
        // here and asserted after the join.
        final Exception[] failure = new Exception[1];
        Thread holder = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (thread) {
                    held.countDown();
                    try {
                        worker.join();
                        shadowOf(thread.mHandler.getLooper()).idle();
                    } catch (Exception e) {
                        failure[0] = e;
                    }
                }
            }
        });
        holder.start();
        // Pausing only after the monitor is held makes sure onPause cannot take it first.
        held.await();

        controller.pause();
        holder.join();

        assertNull(failure[0]);
        // The buffer the stopped worker gave back after the release left no camera behind and
        // threw nothing.
        assertNull(activity.mCamera);
    }

    @Test
    public void startRecordingResetsTheFrameTimerOnTheGLThread() throws Exception {
        // 5 and 0 are marker values, so both fields can be seen to change.
        activity.mTotalFrameTime = 5;
        activity.mLastFrameTime = 0;

        onGLThread(GameActivity::startRecording);

        assertEquals(0, activity.mTotalFrameTime);
        // Starting sets the last frame time to a real timestamp and clears the running total.
        assertTrue(activity.mLastFrameTime > 0);
    }

    @Test
    public void onlyAStartAfterStopResetsTheFrameTimer() throws Exception {
        onGLThread(GameActivity::startRecording);
        activity.mTotalFrameTime = 5;
        // A second start without a stop leaves the total at 5.
        onGLThread(GameActivity::startRecording);
        assertEquals(5, activity.mTotalFrameTime);

        onGLThread(GameActivity::stopRecording);
        onGLThread(GameActivity::startRecording);
        assertEquals(0, activity.mTotalFrameTime);
    }

    @Test
    public void frontFacingCameraIdIsTheFirstFrontCamera() {
        GameLauncher.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        GameLauncher.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);

        // Id 0 faces back, so the first front-facing camera is id 1.
        assertEquals(1, GameActivity.getFrontFacingCameraId());
    }

    @Test
    public void withoutAFrontCameraNoneIsOpened() {
        // Clears the front camera added at launch, leaving only a back camera for the reopen
        // during resume.
        ShadowCamera.clearCameraInfo();
        GameLauncher.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);

        controller.pause().resume();
        idleCameraThread();

        assertNull(activity.mCamera);
        // -1 means no front camera, and the camera stays unopened.
        assertEquals(-1, GameActivity.getFrontFacingCameraId());
    }

    @Test
    public void valuesAreKeptInTheGamePreferences() {
        GameActivity.setValueForKey("best", "42");

        assertEquals("42", GameActivity.getValueForKey("best"));
        assertEquals("42", RuntimeEnvironment.getApplication()
            .getSharedPreferences(GameActivity.PREFS_NAME, 0).getString("best", null));
        assertNull(GameActivity.getValueForKey("missing"));
    }

    @Test
    public void tempPathsPointIntoTheCacheAndPicturesDirectories() {
        String selfies = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/IAmSanta";

        assertEquals(activity.getCacheDir().getAbsolutePath(), GameActivity.getTempDir());
        assertEquals(selfies, GameActivity.getSelfieImagesDirectory());
        File file = new File(GameActivity.getTempFile());
        assertEquals(selfies, file.getParent());
        // The name is "JPEG_", 8 digits, an underscore, 6 digits, then "_.jpg".
        assertTrue(file.getName().matches("JPEG_\\d{8}_\\d{6}_\\.jpg"));
    }

    @Test
    public void shareRateAndMoreAppsStartTheirIntents() {
        GameActivity.shareApp();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text ends with the store id query for the app.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.example.iamsanta"));

        GameActivity.showMoreApps();
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("market://search?q=ExampleStudio", more.getDataString());

        GameActivity.showRateApp();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.example.iamsanta", rate.getDataString());
    }

    @Test
    public void shareScreenShotSendsTheImage() {
        GameActivity.shareScreenShot("/sdcard/shot.jpg");

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("image/jpeg", share.getType());
        // Even a single screenshot is sent with ACTION_SEND_MULTIPLE, as a one-item list of file
        // URIs.
        assertEquals(Collections.singletonList(Uri.fromFile(new File("/sdcard/shot.jpg"))),
            share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void scanFileHandsThePathToTheMediaScanner() {
        GameActivity.scanFile("/sdcard/shot.jpg");

        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/shot.jpg"));
    }

    @Test
    public void adsAreAskedForOnRequestAndWhenThePlayerLeaves() {
        GameActivity.showFullScreenAd();
        assertTrue(logged(AdMediationHelper.TAG).contains("displayAds"));

        // With this flag set, finish asks the ad helper for its back-press ad and then clears the
        // flag.
        GameActivity.sFinishCalledByUser = true;
        activity.finish();
        assertTrue(logged(AdMediationHelper.TAG).contains("onBackPressed"));
        assertFalse(GameActivity.sFinishCalledByUser);
    }

    @Test
    public void finishWithoutThePlayerLeavingAsksForNoAd() {
        activity.finish();

        assertFalse(logged(AdMediationHelper.TAG).contains("onBackPressed"));
    }

    @Test
    public void entryPointsDoNothingWhileStopped() {
        // After stop, each entry point checks that the activity is running and otherwise does
        // nothing.
        controller.pause().stop();

        GameActivity.startCameraPreview();
        GameActivity.shareApp();
        GameActivity.logEvent("level_won");
        GameActivity.scanFile("/sdcard/shot.jpg");

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(logged(GameActivity.TAG).contains("logEvent level_won"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        // While stopped, the path getters return empty strings rather than null.
        assertEquals("", GameActivity.getTempDir());
        assertEquals("", GameActivity.getTempFile());
    }

    @Test
    public void analyticsEventsGoToTheLog() {
        GameActivity.logEvent("level_won");
        GameActivity.logEventStart("round");
        GameActivity.logEventEnd("round");

        // Each analytics call is logged under GameActivity.TAG with its method name as the prefix.
        assertTrue(logged(GameActivity.TAG).containsAll(Arrays.asList(
            "logEvent level_won", "logEventStart round", "logEventEnd round")));
    }
}
