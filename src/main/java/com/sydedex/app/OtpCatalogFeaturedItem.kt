package com.sydedex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import kotlin.Pair
import org.json.JSONObject

/**
 * Row renderer for featured country and service pairs. items, featured and failures are read while
 * composing; the state holders are only handed to the click handler.
 */
class OtpCatalogFeaturedItem(
    private val items: List<Pair<String, String>>,
    private val featured: SnapshotStateMap<String, JSONObject>,
    private val failures: SnapshotStateMap<String, Unit>,
    private val focus: FocusManager,
    private val countries: JSONObject,
    private val services: JSONObject,
    private val requestKey: MutableState<String?>,
    private val selection: MutableState<*>,
    private val quote: MutableState<*>,
    private val error: MutableState<String?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        var dirty = changed
        // The composer compares scope only when the caller left these bits unset; 4 marks it
        // changed, 2 unchanged.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The row is composed unless the flags show scope and index unchanged. In that case
        // skipToGroupEnd keeps the previous output.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Throws if index is outside items, so the count given to the lazy list must match
            // items.size.
            val item = items[index]
            val (country, service) = item
            composer.startReplaceGroup(-1199649466)
            sourceInformation(
                composer,
                "C*75@10030L23,75@9633L43,75@9695L44,75@9756L225,75@9608L446,75@10055L19:OtpCatalogScreen.kt#314rs1"
            )
            // One key reads both featured and failures: country "a" with service "b" gives "a:b".
            val key = "$country:$service"
            val entry = featured[key]
            // Price for this country and service, if the featured entry carries one
            val prices = entry?.optJSONObject("prices")
            val countryPrices = prices?.optJSONObject(country)
            // If any level is missing (entry, prices or the country map), priceView stays null and
            // the row cannot be clicked.
            val priceView = if (entry == null || prices == null || countryPrices == null) null else countryPrices.optJSONObject(service)
            val containsKey = failures.containsKey(key)
            val modifier = Modifier
            val hasPrice = priceView != null
            composer.startReplaceGroup(-1224400529)
            sourceInformation(composer, "CC(remember):OtpCatalogScreen.kt#9igjgp")
            // The click handler is rebuilt only when one of its inputs changed
            val focusChanged = composer.changedInstance(focus)
            val invalid = composer.changedInstance(countries) or focusChanged or composer.changedInstance(services) or composer.changed(country) or composer.changed(service)
            val remembered = composer.rememberedValue()
            val handler: Function0<Unit>
            // requestKey, selection, quote and error are not part of the check. A kept handler
            // goes on using the holders it was built with.
            if (!invalid && remembered != Composer.Empty) {
                handler = remembered as Function0<Unit>
            } else {
                handler = `OtpCatalogScreenKt$NativeOtpCatalog$7$7$1$3$1$1`(
                    country,
                    service,
                    focus,
                    countries,
                    services,
                    requestKey,
                    selection,
                    quote,
                    error
                ) as Function0<Unit>
                composer.updateRememberedValue(handler)
            }
            val onClick = handler as Function0<Unit>
            composer.endReplaceGroup()
            // Clicks are enabled only when a price was found; the other arguments are left null.
            val clickableModifier = modifier.clickable(hasPrice, null, null, onClick)
            val headline = rememberComposableLambda(-1481790125, true,
                `OtpCatalogScreenKt$NativeOtpCatalog$7$7$1$3$2`(services, service), composer, 54)
            val supporting = rememberComposableLambda(1784525744, true,
                `OtpCatalogScreenKt$NativeOtpCatalog$7$7$1$3$3`(countries, country), composer, 54)
            val trailing = rememberComposableLambda(1098758126, true,
                `OtpCatalogScreenKt$NativeOtpCatalog$7$7$1$3$4`(priceView, containsKey, featured, key), composer, 54)
            ListItem(
                headline,
                clickableModifier,
                null,
                supporting,
                null,
                trailing,
                null,
                0f,
                0f,
                composer,
                199686,
                468
            )
            HorizontalDivider(null, 0f, 0L, composer, 0, 7)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
