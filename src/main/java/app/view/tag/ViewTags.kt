package app.view.tag

import android.view.View

/**
 * Passing null stores null under the tag key, replacing any runner set before.
 */
fun View.setDeviceTag(device: IdentifyScriptRunner?) {
    setTag(R.id.tag_script_runner, device)
}
