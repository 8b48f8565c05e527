/*
 * Stores a script runner, or null, in a view's tag under a resource id.
 */
package app.view.tag

import android.view.View
import app.obd.ScriptRunner as IdentifyScriptRunner
import com.octo.mbcd.consumer.R

fun View.setDeviceTag(device: IdentifyScriptRunner?) {
    setTag(R.id.tag_script_runner, device)
}
