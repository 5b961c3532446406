package com.quarirex.game;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

/**
 * Starts the game as Android does, with Robolectric as the Android host. This is not a test: its
 * name keeps it out of surefire's default includes. Run it with
 * mvn test -Dtest=GameLauncher -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {

    /**
     * Gives the device one front-facing camera, then creates, starts and resumes the activity
     * that the app's launch intent names.
     */
    static ActivityController<? extends GameActivity> launch() throws ClassNotFoundException {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);

        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName());
        Class<? extends GameActivity> activityClass = Class
            .forName(intent.getComponent().getClassName()).asSubclass(GameActivity.class);

        return Robolectric.buildActivity(activityClass, intent).create().start().resume();
    }

    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void start() throws Exception {
        launch().pause().stop().destroy();
    }
}
