/*
 * Application subclass that sets up process-wide preferences and the Room-backed store, applies
 * the saved locale to the base context, and forwards each activity resume to BaseActivity.
 * attachBaseContext runs before onCreate, so locale wrapping happens before onCreate reads any
 * resources. onCreate publishes the application as the static instance only after the preferences
 * and store exist, and the companion's resource lookups depend on that instance.
 */
package com.octo.mbcd.consumer.core

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import app.datetime.ConsumerPreferences
import app.datetime.LocaleHelper
import app.roomdb.RoomDataBaseImplementation
import base.BaseActivity
import com.octo.mbcd.consumer.R

class MBCDApplication : Application() {
    private var application: Context? = null
    var settingsManager: ConsumerPreferences? = null
        private set
    var dataStore: RoomDataBaseImplementation? = null
        private set


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleHelper.shared.wrapContext(this)
    }

    override fun onCreate() {
        super.onCreate()
        application = this.applicationContext
        settingsManager = ConsumerPreferences(applicationContext)
        // Resets the running-read-background flag to false each time the process starts.
        settingsManager?.setRunningReadBackground(false)
        dataStore = RoomDataBaseImplementation(applicationContext)
        instance = this
        registerActivityLifecycleCallbacks(LifecycleCallbacks())
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(LocaleHelper.shared.wrapContext(base))
    }


    /**
     * Only resume is acted on; activities that are not a BaseActivity are skipped by the safe
     * cast.
     */
    private class LifecycleCallbacks : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {
            (activity as? BaseActivity)?.handleResume()
        }

        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }


    /**
     * Both nebula functions dereference instance with !!, so calling them before onCreate throws a
     * NullPointerException.
     */
    companion object {

        @SuppressLint("StaticFieldLeak")
        var instance: Context? = null
            private set

        val tag: String = ""

        val appVersion: Int = 0

        /** Customer id of the diagnostics SDK account, sent to the dongle in its key requests. */
        fun nebulaEnvironment(): Int = instance!!.resources.getInteger(R.integer.nebula_customer_id)

        /** API key of the diagnostics SDK account, sent to the dongle in its key requests. */
        fun nebulaConfig(): String = instance!!.getString(R.string.nebula_api_key)
    }

}
