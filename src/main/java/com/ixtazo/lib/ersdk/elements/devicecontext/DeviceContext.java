/*
 * Device details captured when the object is made: platform name, OS release and model.
 */
package com.ixtazo.lib.ersdk.elements.devicecontext;

import android.os.Build;

public class DeviceContext {
    private final String os = "Android";
    private final String osVersion = Build.VERSION.RELEASE;
    private final String model = Build.MODEL;
}
