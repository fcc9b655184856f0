/*
 * A function that ignores its argument and always returns null; INSTANCE holds one shared copy.
 */
package com.sydedex.app

class OtpCatalogCountryNullKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = OtpCatalogCountryNullKey()
    }
}
