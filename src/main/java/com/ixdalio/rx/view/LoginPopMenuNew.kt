/*
 * A dialog fragment anchored to the bottom with a transparent background, offering login,
 * registration or closing. Each action button starts its activity from the host and then dismisses
 * the dialog. UserManager.isLogin creates it through newInstance and shows it. The show override
 * first removes this fragment from the manager, allowing state loss, before the normal show, and
 * any exception thrown there is only printed.
 */
package com.ixdalio.rx.view

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.ixdalio.qx.R
import com.ixdalio.rx.activity.LoginActivity
import com.ixdalio.rx.activity.RegisterActivityNew
import kotlinx.android.synthetic.main.login_popup_window.view.*

import kotlin.jvm.JvmStatic

class LoginPopMenuNew : DialogFragment() {
    companion object {
        @JvmStatic
        fun newInstance(): LoginPopMenuNew {
            return LoginPopMenuNew()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Drops the title bar on top of the Holo light dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.login_popup_window, container, false)
        v.let {

            //登录按钮点击事件
            v.need_login.setOnClickListener {
                val intent = Intent(activity, LoginActivity::class.java)
                startActivity(intent)
                dismiss()
            }

            //注册按钮点击事件
            v.need_register.setOnClickListener {
                val intent = Intent(activity, RegisterActivityNew::class.java)
                startActivity(intent)
                dismiss()
            }
        }

        v.close_btn.setOnClickListener {
            dismiss()
        }

        // DialogFragment creates the dialog before onCreateView, so the window exists here and the
        // gravity and background apply to the shown dialog.
        dialog?.window?.attributes?.gravity = Gravity.BOTTOM
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return v
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.remove(this).commitAllowingStateLoss()
            super.show(manager, tag)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
