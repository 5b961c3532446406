/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity, which is not part of this project and is
 * not rebuilt. It holds only what GameActivity uses: onCreate builds the views through init(),
 * and runOnGLThread queues a task on the GL view's thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {

    protected Cocos2dxGLSurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    public abstract void init();

    public abstract Cocos2dxGLSurfaceView onCreateView();

    public void runOnGLThread(Runnable runnable) {
        mGLSurfaceView.queueEvent(runnable);
    }
}
