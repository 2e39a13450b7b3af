/*
 * Builds the publishing form in code: a text box, a three-column album grid, a row of topic labels
 * loaded from the server, and a publish button. Topic taps go to ReleaseLabelTopicClickListener,
 * which works with topicPicker. The album adapter receives permission results and the picker's
 * activity result. Publishing sends the trimmed text, the picked topic ids and the selected media
 * paths. The screen closes only on code 200.
 */
package com.miveza.mh.ui.community

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidx.lv.base.http.BaseRes
import com.androidx.lv.base.utils.ToastUtils
import com.luck.picture.lib.basic.PictureSelector
import com.miveza.mh.R
import com.miveza.mh.adapter.AlbumAdapter
import com.miveza.mh.bean.CoterieTopic
import com.miveza.mh.utils.apiPost
import f.k.a.u.listeners.ReleaseLabelTopicClickListener
import modules.base.lib.core.http.callback.ResponseCallback

/** Publishing a community post: its text, its images and up to [MAX_TOPICS] topics. */
class ReleaseLabelActivity : AppCompatActivity() {
    /** The picked topics. */
    class TopicPicker {
        /**
         * Keeps topics in the order they were added, and their ids are sent in that order. The
         * list neither caps its size nor refuses duplicates.
         */
        @JvmField val topic: MutableList<CoterieTopic> = mutableListOf()
        /**
         * Membership uses CoterieTopic's equality, so what counts as the same topic depends on
         * that class.
         */
        fun contains(t: CoterieTopic) = t in topic
        fun remove(t: CoterieTopic) = topic.remove(t)
        fun addTopic(t: CoterieTopic) = topic.add(t)
    }

    @JvmField val topicPicker = TopicPicker()
    lateinit var albumAdapter: AlbumAdapter
    lateinit var content: EditText
    lateinit var topics: LinearLayout
    lateinit var publish: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        albumAdapter = AlbumAdapter(this)
        content = EditText(this).apply { hint = "说点什么" }
        topics = LinearLayout(this)
        publish = TextView(this).apply { text = "发布"; setOnClickListener { release() } }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(content)
            addView(RecyclerView(context).apply { layoutManager = GridLayoutManager(context, 3); adapter = albumAdapter })
            addView(topics)
            addView(publish)
        })
        apiPost("/api/community/topics", emptyMap(), object : ResponseCallback<BaseRes<List<CoterieTopic>>>("topics") {
            override fun onLvSuccess(response: BaseRes<List<CoterieTopic>>) {
                // A missing list adds no labels. Each label is appended after any already in the
                // row.
                response.data.orEmpty().forEach { topic ->
                    topics.addView(TextView(this@ReleaseLabelActivity).apply {
                        text = topic.name
                        setTextColor(getColor(R.color.color_B93FFF))
                        setBackgroundResource(R.drawable.bg_423765_20)
                        // The label view itself goes to the listener together with its topic and
                        // the limit.
                        setOnClickListener(ReleaseLabelTopicClickListener(this@ReleaseLabelActivity, topic, this, MAX_TOPICS))
                    })
                }
            }
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every permission result is forwarded, whatever its code, and the album adapter is given
        // the code to tell its own requests apart.
        albumAdapter.onPermissionResult(requestCode, grantResults)
    }

    @Deprecated("the album picker answers here")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 0 with RESULT_OK counts as an album pick. A cancelled pick leaves the
        // current selection unchanged.
        if (requestCode == 0 && resultCode == RESULT_OK) albumAdapter.setSelected(PictureSelector.obtainSelectorList(data))
    }

    private fun release() {
        // Topics and images go as JSON arrays of ids and file paths. With nothing picked, the
        // arrays are empty.
        val body = mapOf(
            "content" to content.text.toString().trim(),
            "topics" to org.json.JSONArray(topicPicker.topic.map { it.id }),
            "dynamicImg" to org.json.JSONArray(albumAdapter.selectedMedia.map { it.path }),
        )
        apiPost("/api/community/release", body, object : ResponseCallback<BaseRes<Any>>("release") {
            override fun onLvSuccess(response: BaseRes<Any>) {
                // On failure the server's message is shown and the form keeps its input, so the
                // user can publish again.
                if (response.code == 200) finish() else ToastUtils.getInstance().showWrong(response.msg)
            }
        })
    }

    companion object {
        /**
         * Passed to each topic label's click listener. This class itself never checks the count.
         */
        const val MAX_TOPICS = 3
    }
}
