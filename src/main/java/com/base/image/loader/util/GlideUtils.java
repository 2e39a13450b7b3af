package com.base.image.loader.util;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.miveza.mh.R;

/** Image loading over Glide, with the app's default image while loading and on failure. */
public final class GlideUtils {
    private GlideUtils() {
    }

    /** Loads an avatar-style image, cropped to a circle. */
    public static void displayLoop(String url, ImageView imageView) {
        Glide.with(imageView).load(url).placeholder(R.drawable.ic_default_image)
                .error(R.drawable.ic_default_image).circleCrop().into(imageView);
    }

    public static void displayDefault(ImageView imageView) {
        Glide.with(imageView).clear(imageView);
        imageView.setImageResource(R.drawable.ic_default_image);
    }
}
