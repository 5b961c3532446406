/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper, which is not part of this project and is
 * not rebuilt. Only terminateProcess, which ends the app's own process, is used.
 */
package org.cocos2dx.lib;

import android.os.Process;

public class Cocos2dxHelper {

    public static void terminateProcess() {
        Process.killProcess(Process.myPid());
    }
}
