/*
 * Maps an index to key(items[index]); an out-of-range index throws rather than returning null.
 */
package com.sydedex.app

class OtpCatalogCountryKeyLookup(private val key: Function1<Any?, Any?>, private val items: List<Pair<String, String>>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
