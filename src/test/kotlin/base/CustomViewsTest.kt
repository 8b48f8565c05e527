/*
 * Builds each custom view under Robolectric with an attribute set made of (attribute id, string)
 * pairs, then checks that its child views or properties show those values. Every test goes through
 * the shared themed context and the attrs helper, and then looks up children by id. The last test
 * instead drives the spinner's adapter directly, checking that a recycled row's click changes no
 * selection.
 */
package base

import android.graphics.Color
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.attrs.ResourceIds
import com.google.zxing.BarcodeFormat
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.ui.view.AccountView
import com.octo.mbcd.consumer.ui.view.BarCodeView
import com.octo.mbcd.consumer.ui.view.ButtonListView
import com.octo.mbcd.consumer.ui.view.ColorModifier
import com.octo.mbcd.consumer.ui.view.CustomProgress
import com.octo.mbcd.consumer.ui.view.CustomTimePickerView
import com.octo.mbcd.consumer.ui.view.HomeToolbar
import com.octo.mbcd.consumer.ui.view.ModalToolbar
import com.octo.mbcd.consumer.ui.view.MultiDropDownSpinner
import com.octo.mbcd.consumer.ui.view.RewardsCardView
import com.octo.mbcd.consumer.ui.view.StyleModifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Each custom view built from XML attributes (compiled as aapt does) reads them at the index the
 * view asks for.
 */
@RunWith(RobolectricTestRunner::class)
class CustomViewsTest {

    /**
     * Wraps the application in the app theme so that theme attributes referenced by the inflated
     * layouts resolve.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)

    private fun attrs(vararg values: Pair<Int, String>) =
        Robolectric.buildAttributeSet().apply { values.forEach { addAttribute(it.first, it.second) } }.build()

    @Test
    fun accountViewReadsItsAttributes() {
        val view = AccountView(context, attrs(R.attr.accountTitle to "Account", R.attr.accountDescription to "About you",
            R.attr.accountVersion to "1.5.3", R.attr.accountShowSwitch to "true"))
        assertEquals("Account", view.findViewById<TextView>(ResourceIds.header_tv).text.toString())
        assertEquals("About you", view.findViewById<TextView>(ResourceIds.description_tv).text.toString())
        assertEquals("1.5.3", view.findViewById<TextView>(ResourceIds.title_tv).text.toString())
        // An accountShowSwitch of "true" must make the switch visible.
        assertEquals(View.VISIBLE, view.findViewById<View>(ResourceIds.option_sw).visibility)
    }

    @Test
    fun buttonListViewReadsItsAttributes() {
        val view = ButtonListView(context, attrs(R.attr.buttonProblem to "Low battery", R.attr.buttonEnabled to "false",
            R.attr.buttonIcon to "@drawable/ic_check"))
        assertEquals("Low battery", view.findViewById<TextView>(ResourceIds.problem_tv).text.toString())
        // A buttonEnabled of "false" shows as a dimmed row, with alpha 0.36 on button_cl, checked
        // to within 0.001.
        assertEquals(0.36f, view.findViewById<View>(ResourceIds.button_cl).alpha, 0.001f)
        // The "@drawable/ic_check" reference must resolve to an actual drawable on the icon.
        assertNotNull(view.getIcon().drawable)
    }

    @Test
    fun toolbarsReadTheirAttributes() {
        val home = HomeToolbar(context, attrs(R.attr.homeTitle to "Home", R.attr.homeShowProfile to "true"))
        assertEquals("Home", home.findViewById<TextView>(R.id.title_tv).text.toString())
        assertEquals(View.VISIBLE, home.findViewById<ImageView>(R.id.profile_btn).visibility)

        val modal = ModalToolbar(context, attrs(R.attr.modalTitle to "Dealer", R.attr.modalHasCloseBtn to "true",
            R.attr.modalHasBackBtn to "false"))
        assertEquals("Dealer", modal.findViewById<TextView>(R.id.title_tv).text.toString())
        assertEquals(View.VISIBLE, modal.findViewById<ImageView>(R.id.close_btn).visibility)
        // A false modalHasBackBtn must leave the back icon INVISIBLE, not GONE; the assertion pins
        // that exact state.
        assertEquals(View.INVISIBLE, modal.findViewById<ImageView>(R.id.toolbar_icon_back).visibility)
    }

    @Test
    fun progressViewsReadTheirAttributes() {
        val progress = CustomProgress(context, attrs(R.attr.progressTheme to "dark", R.attr.progressIndicator to "true"))
        assertEquals(View.VISIBLE, progress.findViewById<View>(ResourceIds.indicatorIv).visibility)

        // setMax writes the number into maxTv as plain text, so 500 becomes "500".
        progress.setMax(500)
        assertEquals("500", progress.findViewById<TextView>(ResourceIds.maxTv).text.toString())
        // A progress update keeps the dark theme's colours
        progress.setProgressAndMax(100)
        assertEquals(CustomProgress.ProgressTheme.DARK, progress.color)

        val rewards = RewardsCardView(context, attrs(R.attr.rewardsMax to "500"))
        // The attribute string "500" must be read as the integer 500.
        assertEquals(500, rewards.max)

        val picker = CustomTimePickerView(context, attrs(R.attr.timePickerTitle to "Time"))
        assertEquals("Time", picker.findViewById<TextView>(ResourceIds.titleTv).text.toString())
    }

    @Test
    fun textAndBarcodeViewsReadTheirAttributes() {
        val color = ColorModifier(context, attrs(R.attr.highlightText to "an", R.attr.modifierColor to "#FF0000"))
        assertEquals("an", color.text)
        // The hex string "#FF0000" must parse to the same int as Color.RED.
        assertEquals(Color.RED, color.color)
        // 1 is the value of Typeface.BOLD, so "bold" must map to that style constant.
        assertEquals(1, StyleModifier(context, attrs(R.attr.modifierTypeface to "bold")).typeface)
        val barcode = BarCodeView(context, attrs(R.attr.barcodeText to "123456"))
        assertEquals("123456", barcode.code)
        // Without a format attribute, as in the coupon row, the bars are a one-row CODE_128
        assertEquals(BarcodeFormat.CODE_128, barcode.format)
    }

    @Test
    fun multiDropDownSummaryRowReusedFromAnItemRowTogglesNothing() {
        val adapter = MultiDropDownSpinner.CheckableAdapter(context, "Service", arrayOf("Oil", "Tyres"))
        val parent = FrameLayout(context)
        // The inner call builds the row for item 1 with no convertView, and the outer call hands
        // that row back as the convertView for position 0, the summary row. Clicking it must
        // toggle no item, so a listener left over from item 1 would fail this check.
        adapter.getDropDownView(0, adapter.getDropDownView(1, null, parent), parent).performClick()
        // any { it } is true if even one selection flag is set, so every flag must stay false.
        assertFalse(adapter.selectedItems.any { it })
    }
}
