/*
 * Applies key to items[index], whose second string may be null; an out-of-range index throws.
 */
package com.sydedex.app

class OtpCatalogServiceKeyLookup(private val key: Function1<Any?, Any?>, private val items: List<Pair<String, String?>>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
