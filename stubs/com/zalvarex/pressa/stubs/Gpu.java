/*
 * STAND-IN for the phone's GPU. Robolectric's screenshot hands TapAccessibilityService a
 * HardwareBuffer with no GPU behind it, so Bitmap.wrapHardwareBuffer fails there and the shot
 * can't be saved. This shadow plays the GPU's part: it gives a bitmap of the buffer's size.
 * Use it with NATIVE graphics, named in @Config(shadows = Gpu.class); in LEGACY graphics a
 * ShadowNativeBitmap subclass breaks other runs, so it is not registered for every run.
 */
package com.zalvarex.pressa.stubs;

import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.hardware.HardwareBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeBitmap;

@Implements(value = Bitmap.class, callNativeMethodsByDefault = true)
public class Gpu extends ShadowNativeBitmap {
    @Implementation protected static Bitmap wrapHardwareBuffer(HardwareBuffer hb, ColorSpace cs) {
        return Bitmap.createBitmap(hb.getWidth(), hb.getHeight(), Bitmap.Config.ARGB_8888);
    }
}
