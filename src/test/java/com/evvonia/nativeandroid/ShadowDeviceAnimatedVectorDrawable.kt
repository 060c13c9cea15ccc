package com.evvonia.nativeandroid

import android.graphics.drawable.AnimatedVectorDrawable
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDrawable
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * On a device the render thread runs an AnimatedVectorDrawable and reports its end; Robolectric
 * has no render thread, so the end never comes and the app's "check drawn, then go on" steps
 * never run. This runs it on the UI thread's animators instead, as Android itself can.
 */
@Implements(AnimatedVectorDrawable::class)
class ShadowDeviceAnimatedVectorDrawable : ShadowDrawable() {

    @RealObject
    private lateinit var drawable: AnimatedVectorDrawable

    @Implementation
    protected fun start() {
        drawable.forceAnimationOnUI()
        reflector(Starter::class.java, drawable).start()
    }

    @ForType(AnimatedVectorDrawable::class)
    interface Starter {
        @Direct
        fun start()
    }
}
