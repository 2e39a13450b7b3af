package com.miveza.mh.ui

import androidx.appcompat.app.AppCompatActivity

/** The app's main screen, reached from the splash. */
class MainActivity : AppCompatActivity()
