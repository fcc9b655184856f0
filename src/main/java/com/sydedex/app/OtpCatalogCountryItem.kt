package com.sydedex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.material3.ListItem
import kotlin.Pair

/**
 * Row renderer for the country list. Rows have no supporting line and no divider, and every row is
 * clickable.
 */
class OtpCatalogCountryItem(
    private val items: List<Pair<String, String>>,
    private val focus: FocusManager,
    private val chosenCountry: MutableState<String?>,
    private val countryText: MutableState<String?>,
    private val serviceText: MutableState<String?>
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
            composer.startReplaceGroup(247837154)
            sourceInformation(
                composer,
                "C*62@8132L84,62@8025L22,62@8000L217:OtpCatalogScreen.kt#314rs1"
            )
            val modifier = Modifier
            composer.startReplaceGroup(-1224400529)
            sourceInformation(composer, "CC(remember):OtpCatalogScreen.kt#9igjgp")
            // The click handler is rebuilt only when the item or the focus manager changed
            val itemChanged = i and 0x70 xor 0x30 > 0x20 && composer.changed(item) || i and 0x30 == 0x20
            val invalid = composer.changedInstance(focus) or itemChanged
            val remembered = composer.rememberedValue()
            val handler: Function0<Unit>
            // Composer.Empty means nothing is stored yet, so the first composition always builds
            // the handler.
            if (!invalid && remembered != Composer.Empty) {
                handler = remembered as Function0<Unit>
            } else {
                handler = `OtpCatalogScreenKt$NativeOtpCatalog$7$5$1$2$1$1`(
                    item,
                    focus,
                    chosenCountry,
                    countryText,
                    serviceText
                ) as Function0<Unit>
                composer.updateRememberedValue(handler)
            }
            val onClick = handler
            composer.endReplaceGroup()
            // No price gate here, unlike featured rows; the handler runs on any tap.
            val clickableModifier = modifier.clickable(onClick = onClick)
            val headline = rememberComposableLambda(758819978, true,
                `OtpCatalogScreenKt$NativeOtpCatalog$7$5$1$2$2`(item), composer, 54)
            ListItem(
                headline,
                clickableModifier,
                null,
                null,
                null,
                `ComposableSingletons$OtpCatalogScreenKt`.INSTANCE.`getLambda$_1825407899$app_debug`(),
                null,
                0f,
                0f,
                composer,
                196614,
                476
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
