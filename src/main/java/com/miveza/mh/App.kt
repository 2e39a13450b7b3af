package com.miveza.mh

import android.app.Application

/** The app's Application: declared in the manifest, it sets up what the app's parts need at start. */
class App : Application()
