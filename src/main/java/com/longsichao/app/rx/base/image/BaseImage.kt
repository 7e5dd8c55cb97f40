package com.longsichao.app.rx.base.image

import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.ixdalio.qx.R

/**
 * Loads the app's images into their views, with Glide.
 */
object BaseImage {

    /** A round avatar; the default one while loading, or without a URL. */
    @JvmStatic
    fun setAvatar(url: String?, view: ImageView) {
        Glide.with(view).load(url).placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar)
            .circleCrop().into(view)
    }

    @JvmStatic
    fun showImage(url: String?, view: ImageView) = showImage(view, url, R.drawable.default_image)

    @JvmStatic
    fun showImage(view: ImageView, url: String?, @DrawableRes placeholder: Int) {
        Glide.with(view).load(url).placeholder(placeholder).error(placeholder).into(view)
    }
}
