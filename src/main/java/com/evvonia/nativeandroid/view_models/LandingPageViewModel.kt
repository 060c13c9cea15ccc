/*
 * An AndroidViewModel with no state or behavior of its own.
 */
package com.evvonia.nativeandroid.view_models

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class LandingPageViewModel(application: Application): AndroidViewModel(application)
