package com.miveza.mh.adapter

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import androidx.core.content.ContextCompat
import app.album.AlbumChildClickListener
import app.album.AlbumOpenConsumer
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.luck.picture.lib.entity.LocalMedia
import com.miveza.mh.R

/** The images picked for a post, with an "add" slot (an empty item) while fewer than [maxSelectNum] are picked. */
class AlbumAdapter(@JvmField val activity: Activity) : BaseQuickAdapter<LocalMedia, BaseViewHolder>(R.layout.item_album, mutableListOf(LocalMedia())) {
    @JvmField val selectedMedia: MutableList<LocalMedia> = mutableListOf()
    @JvmField val maxSelectNum = 9

    init {
        addChildClickViewIds(R.id.iv_delete)
        setOnItemChildClickListener(AlbumChildClickListener(this))
        setOnItemClickListener { _, _, position ->
            if (getItem(position).path.isNullOrEmpty()) {
                // Without the grant it is asked for; the activity hands the answer to onPermissionResult.
                if (ContextCompat.checkSelfPermission(activity, PERMISSION) == PackageManager.PERMISSION_GRANTED) AlbumOpenConsumer(this).accept(true)
                else activity.requestPermissions(arrayOf(PERMISSION), REQUEST_PERMISSION)
            }
        }
    }

    /** The answer to the album's permission request: the picker opens once it is granted. */
    fun onPermissionResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode == REQUEST_PERMISSION) AlbumOpenConsumer(this).accept(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }

    /** The picker's result: the picked images, plus the add slot when there is room. */
    fun setSelected(media: List<LocalMedia>) {
        selectedMedia.clear()
        selectedMedia.addAll(media.take(maxSelectNum))
        setList(if (selectedMedia.size < maxSelectNum) selectedMedia + LocalMedia() else selectedMedia.toList())
    }

    override fun convert(holder: BaseViewHolder, item: LocalMedia) {
        val isAdd = item.path.isNullOrEmpty()
        holder.getView<View>(R.id.iv_delete).visibility = if (isAdd) View.GONE else View.VISIBLE
        if (!isAdd) Glide.with(holder.itemView).load(item.path).into(holder.getView(R.id.iv_album))
    }

    companion object {
        const val PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE
        const val REQUEST_PERMISSION = 2
    }
}
