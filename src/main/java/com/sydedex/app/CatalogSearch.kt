/*
 * Filters and sorts catalog options against search text, and formats prices and account names for
 * display.
 */
package com.sydedex.app

import java.math.BigDecimal
import java.math.RoundingMode

private val popularServices = listOf("", "", "", "", "", "")

internal fun matchesCatalogName(name: String, query: String): Boolean {
    val clean = query.trim().lowercase()
    // A blank query matches every name, so an empty search field keeps the whole catalog.
    if (clean.isEmpty()) return true
    val value = name.lowercase()
    // Alias matches for names that don't start with the query
    return value.startsWith(clean) ||
        value.split(*charArrayOf()).any { it.startsWith(clean) } ||
        (clean in listOf("", "", "") && value == "") ||
        (clean in listOf("", "united kingdom") && value in listOf("england", "united kingdom", "", "uk/england"))
}

internal fun filterCatalog(
    options: List<CatalogOption>,
    countryQuery: String,
    serviceQuery: String,
): List<CatalogOption> = options
    .filter {
        matchesCatalogName(it.countryName, countryQuery) &&
            matchesCatalogName(it.serviceName, serviceQuery)
    }
    .sortedWith(
        compareBy<CatalogOption> {
            // Services not in the list get -1 from indexOf; mapping that to Int.MAX_VALUE sorts
            // them after every listed one.
            popularServices.indexOf(it.service).let { index ->
                if (index < 0) Int.MAX_VALUE else index
            }
        }
            .thenBy { it.serviceName.lowercase() }
            .thenBy { it.countryName.lowercase() },
    )

internal fun moneyText(currency: String, amount: String): String {
    val normalized = runCatching {
        val decimal = BigDecimal(amount)
        // Example: 1.5 has scale 1 and is padded to 1.50; 0.1234567 has scale 7, is capped at 6
        // and rounds half up to 0.123457.
        val precision = decimal.stripTrailingZeros().scale().coerceAtMost(6)
        decimal.setScale(maxOf(2, precision), RoundingMode.HALF_UP).toPlainString()
    }.getOrElse { "" }
    return "$currency $normalized"
}

internal fun accountDisplayName(name: String?, email: String?): String =
    name?.trim().takeUnless { it.isNullOrBlank() || it == "null" }
        ?: email?.substringBefore('@')
            ?.split(*charArrayOf())
            ?.filter { it.isNotBlank() }
            ?.joinToString(" ") { part -> part.replaceFirstChar { it.uppercase() } }
            .takeUnless { it.isNullOrBlank() }
        ?: "Your account"
