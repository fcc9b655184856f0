package com.sydedex.app

/**
 * Each product pairs its display label with its own base host URL.
 */
enum class Product(val label: String, val host: String) { Dialer("Dialer", "https://app.vendor.example"), Otp("OTP", "https://otp.vendor.example") }
