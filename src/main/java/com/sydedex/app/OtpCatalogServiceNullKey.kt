/*
 * Returns null for any argument; @JvmField exposes the shared INSTANCE to Java as a static field.
 */
package com.sydedex.app

class OtpCatalogServiceNullKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = OtpCatalogServiceNullKey()
    }
}
