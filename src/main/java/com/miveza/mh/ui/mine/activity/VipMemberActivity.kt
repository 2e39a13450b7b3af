package com.miveza.mh.ui.mine.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** The VIP membership screen that the VIP and activity-card dialogs open (purchases are not made here). */
class VipMemberActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "开通VIP" })
    }
}
