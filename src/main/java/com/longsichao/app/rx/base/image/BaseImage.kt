package com.longsichao.app.rx.base.image

import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.AvatarResultListener
import java.io.File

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

    /**
     * Lets the user pick an image from the gallery, copies it into the app's cache folder and
     * hands that file's path to the listener. Nothing happens when the pick is cancelled.
     */
    @JvmStatic
    fun openGalleryForAvatar(activity: ComponentActivity, listener: AvatarResultListener) {
        var launcher: ActivityResultLauncher<String>? = null
        launcher = activity.activityResultRegistry.register("avatar_gallery", ActivityResultContracts.GetContent()) { uri ->
            launcher?.unregister()
            val input = uri?.let { activity.contentResolver.openInputStream(it) } ?: return@register
            val file = File(activity.cacheDir, "avatar_${System.currentTimeMillis()}.jpg")
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
            listener.onAvatarResult(file.path)
        }
        launcher.launch("image/*")
    }
}
