package com.miveza.mh

import com.androidx.lv.base.BaseApplication

/** The app's Application: declared in the manifest, it sets up what the app's parts need at start. */
class App : BaseApplication()
