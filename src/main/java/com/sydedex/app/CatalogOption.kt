/*
 * Holds one country-and-service pairing with display names and a price kept as text.
 */
package com.sydedex.app

data class CatalogOption(
    val country: String,
    val service: String,
    val countryName: String,
    val serviceName: String,
    val currency: String,
    val amount: String,
)
