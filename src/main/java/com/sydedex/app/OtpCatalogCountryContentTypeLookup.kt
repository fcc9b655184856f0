/*
 * Turns contentType into an index lookup: invoke fetches items[index] and applies contentType, so
 * an out-of-range index throws.
 */
package com.sydedex.app

class OtpCatalogCountryContentTypeLookup(private val contentType: Function1<Any?, Any?>, private val items: List<Pair<String, String>>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
