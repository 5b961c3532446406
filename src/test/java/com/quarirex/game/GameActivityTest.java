package com.quarirex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    ActivityController<? extends GameActivity> controller;
    GameActivity activity;

    @Before
    public void launch() throws Exception {
        controller = GameLauncher.launch();
        activity = controller.get();
        idleCameraThread();
    }

    @After
    public void close() {
        controller.close();
    }

    void idleCameraThread() {
        shadowOf(activity.mCameraThread.mHandler.getLooper()).idle();
    }

    @Test
    public void launchShowsTheGameViewOnTopAndOpensTheFrontCamera() {
        FrameLayout frame = activity.mFrameLayout;
        assertEquals(2, frame.getChildCount());
        assertTrue(frame.getChildAt(0) instanceof Cocos2dxEditText);
        assertTrue(frame.getChildAt(1) instanceof Cocos2dxGLSurfaceView);
        assertTrue((activity.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera.Size size = activity.mCamera.getParameters().getPreviewSize();
        assertEquals(640, size.width);
        assertEquals(480, size.height);
    }

    @Test
    public void analyticsEventsGoToTheLog() {
        GameActivity.logEvent("level_won");
        GameActivity.logEventStart("round");
        GameActivity.logEventEnd("round");

        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GameActivity.TAG)) {
            messages.add(item.msg);
        }
        assertTrue(messages.containsAll(Arrays.asList(
            "logEvent level_won", "logEventStart round", "logEventEnd round")));
    }
}
