package com.sydedex.app

/**
 * Each product pairs its display label with its own base host URL.
 */
enum class Product(val label: String, private val defaultHost: String) { Dialer("Dialer", "https://app.vendor.example"), Otp("OTP", "https://otp.vendor.example");
    /** The system property `sydedex.host.<name>` points the product at another host (e.g. a local server). */
    val host: String get() = System.getProperty("sydedex.host.$name", defaultHost) }
