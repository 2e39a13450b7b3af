/*
 * Stand-in for the dsq helper library (org.dsq.library, not served): opens the album picker of
 * PictureSelector (io.github.lucksiege:pictureselector), with images loaded by Glide.
 */
package org.dsq.library.util;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.List;

public final class AlbumHelp {
    private AlbumHelp() {
    }

    /**
     * Lets the user pick up to {@code maxNum} items of {@code mimeType} (a PictureSelector
     * SelectMimeType), starting from {@code selected}; the result comes back to {@code activity}
     * under {@code requestCode}.
     */
    public static void openAlbum(Activity activity, List<LocalMedia> selected, int maxNum, int mimeType,
                                 Boolean displayCamera, boolean gif, int requestCode) {
        PictureSelector.create(activity)
                .openGallery(mimeType)
                .setImageEngine(GLIDE)
                .setMaxSelectNum(maxNum)
                .isDisplayCamera(Boolean.TRUE.equals(displayCamera))
                .isGif(gif)
                .setSelectedData(selected)
                .forResult(requestCode);
    }

    private static final ImageEngine GLIDE = new ImageEngine() {
        @Override
        public void loadImage(Context context, String url, ImageView imageView) {
            Glide.with(context).load(url).into(imageView);
        }

        @Override
        public void loadImage(Context context, ImageView imageView, String url, int maxWidth, int maxHeight) {
            Glide.with(context).load(url).override(maxWidth, maxHeight).into(imageView);
        }

        @Override
        public void loadAlbumCover(Context context, String url, ImageView imageView) {
            Glide.with(context).load(url).centerCrop().into(imageView);
        }

        @Override
        public void loadGridImage(Context context, String url, ImageView imageView) {
            Glide.with(context).load(url).centerCrop().into(imageView);
        }

        @Override
        public void pauseRequests(Context context) {
            Glide.with(context).pauseRequests();
        }

        @Override
        public void resumeRequests(Context context) {
            Glide.with(context).resumeRequests();
        }
    };
}
