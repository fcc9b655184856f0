package com.sydedex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import kotlin.Pair
import org.json.JSONObject

/**
 * Row renderer for service items. The second value of each pair may be null, and the supporting
 * line reads chosenCountry.
 */
class OtpCatalogServiceItem(
    private val items: List<Pair<String, String?>>,
    private val focus: FocusManager,
    private val countries: JSONObject,
    private val services: JSONObject,
    private val chosenCountry: MutableState<String?>,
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
            // Throws if index is outside items, so the list count must match items.size.
            val item = items[index]
            // Keeps only the scope bits of dirty; nothing above 0xe survives.
            val i = dirty and 0xe
            composer.startReplaceGroup(-443951294)
            sourceInformation(
                composer,
                "C*67@8853L43,67@8670L22,67@8711L57,67@8645L252,67@8898L19:OtpCatalogScreen.kt#314rs1"
            )
            val modifier = Modifier
            composer.startReplaceGroup(-1224400529)
            sourceInformation(composer, "CC(remember):OtpCatalogScreen.kt#9igjgp")
            // The click handler is rebuilt only when one of its inputs changed
            val focusChanged = composer.changedInstance(focus)
            // Because i lacks bits above 0xe, composer.changed(item) is always consulted.
            // chosenCountry, requestKey, selection, quote and error are not checked, so a kept
            // handler holds the ones it was built with.
            val invalid = focusChanged or composer.changedInstance(countries) or composer.changedInstance(services) or
                (i and 0x70 xor 0x30 > 0x20 && composer.changed(item) || i and 0x30 == 0x20)
            val remembered = composer.rememberedValue()
            val handler: Function0<Unit>
            // Composer.Empty means nothing is stored yet, so the first composition always builds
            // the handler.
            if (!invalid && remembered != Composer.Empty) {
                handler = remembered as Function0<Unit>
            } else {
                handler = `OtpCatalogScreenKt$NativeOtpCatalog$7$6$1$2$1$1`(
                    item,
                    chosenCountry,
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
            val onClick = handler
            composer.endReplaceGroup()
            // Every service row is clickable; no price is looked up here.
            val clickableModifier = modifier.clickable(onClick = onClick)
            val headline = rememberComposableLambda(-2081107789, true,
                `OtpCatalogScreenKt$NativeOtpCatalog$7$6$1$2$2`(item), composer, 54)
            val supporting = rememberComposableLambda(-934256496, true,
                `OtpCatalogScreenKt$NativeOtpCatalog$7$6$1$2$3`(chosenCountry), composer, 54)
            ListItem(
                headline,
                clickableModifier,
                null,
                supporting,
                null,
                `ComposableSingletons$OtpCatalogScreenKt`.INSTANCE.`getLambda$1261966798$app_debug`(),
                null,
                0f,
                0f,
                composer,
                199686,
                468
            )
            // Each service row ends with a divider, as featured rows do and country rows do not.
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
