/*
 * Builds the page only from the intent extras, without a profile request. It shows the nickname, a
 * greeting box, a chat button and an entry to the collection screen. A chat tap stores the
 * greeting as the session's pending message, then hands the click to BloggerHomeChatClickListener.
 * The answer to the friend request comes back through the model's addFriendLiveData to
 * AddFriendObserver, which holds the same session.
 */
package com.miveza.mh.ui.community

import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import app.mine.badge.display.AddFriendObserver
import app.mine.badge.display.ImChatSession
import com.androidx.lv.base.bean.UserInfo
import com.google.gson.Gson
import com.miveza.mh.ui.mine.model.ImChatModel
import f.k.a.u.listeners.BloggerHomeChatClickListener

/** A blogger's page (extras "userId", "nickName"): the chat button opens an IM chat with them, a greeting goes with the friend request. */
class BloggerHomeActivity : AppCompatActivity() {
    @JvmField var targetUserId = 0
    @JvmField var targetUserInfo: UserInfo? = null
    lateinit var imSession: ImChatSession
    lateinit var chatButton: TextView
    lateinit var greeting: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        targetUserId = intent.getIntExtra("userId", 0)
        // Round-trips a map through Gson, so only userId and nickName are set on the UserInfo. A
        // missing nickName extra leaves the nickname null.
        targetUserInfo = Gson().fromJson(Gson().toJson(mapOf("userId" to targetUserId, "nickName" to intent.getStringExtra("nickName"))), UserInfo::class.java)
        val model = ViewModelProvider(this)[ImChatModel::class.java]
        imSession = ImChatSession(model, this)
        // The model is scoped to this activity through ViewModelProvider. The check creates the
        // LiveData only when it is absent, so an existing one and its value survive recreation.
        if (model.addFriendLiveData == null) model.addFriendLiveData = MutableLiveData()
        model.addFriendLiveData.observe(this, AddFriendObserver(imSession))
        greeting = EditText(this).apply { hint = "打个招呼" }
        chatButton = TextView(this).apply {
            text = "私信"
            setOnClickListener {
                // The greeting is stored before the click is forwarded, so the chat listener sees
                // the text as it is at the moment of the tap.
                imSession.pendingMessage = greeting.text.toString()
                BloggerHomeChatClickListener(this@BloggerHomeActivity).onClick(it)
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = targetUserInfo?.nickName })
            addView(greeting)
            addView(chatButton)
            addView(TextView(context).apply {
                text = "TA的合集"
                // The blogger's user id is passed as the collection id.
                setOnClickListener { startActivity(android.content.Intent(context, BloggerCollectActivity::class.java).putExtra("collectionId", targetUserId)) }
            })
        })
    }
}
