package com.miveza.mh.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.miveza.mh.R

/** The launcher screen: shows the splash, then moves on to [MainActivity]. */
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
    }

    fun goMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
