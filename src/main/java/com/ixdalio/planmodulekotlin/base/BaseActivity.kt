package com.ixdalio.planmodulekotlin.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.ixdalio.planmodulekotlin.PlanModuleKotlin
import com.ixdalio.planmodulekotlin.R

/**
 * The plan module's screens: the layout of getLayoutResId(), its toolbar as the action bar with
 * back, then init().
 */
abstract class BaseActivity : AppCompatActivity() {

    val loginName: String
        get() = PlanModuleKotlin().loginName

    abstract fun getLayoutResId(): Int

    abstract fun init()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResId())
        findViewById<Toolbar?>(R.id.toolbar)?.let {
            setSupportActionBar(it)
            it.setNavigationOnClickListener { finish() }
        }
        init()
    }
}
