/*
 * Wraps AppCompatResources.getDrawable so that id 0 returns null without a resource lookup.
 */
package res

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources

object DrawableResources {

    /**
     * Null for id 0 (no drawable set).
     */
    fun getDrawable(context: Context, @DrawableRes id: Int): Drawable? =
        if (id == 0) null else AppCompatResources.getDrawable(context, id)
}
