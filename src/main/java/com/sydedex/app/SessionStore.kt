package com.sydedex.app

import android.content.Context
import java.util.UUID

/**
 * Signed-in sessions per product. Instances are made ad hoc, so every value lives in the
 * "service_sessions" preferences and writes are committed at once.
 */
class SessionStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("service_sessions", Context.MODE_PRIVATE)

    /** The bearer token, or null when signed out or idle past RecoveryPolicy.INACTIVITY_MS. */
    fun read(product: Product): String? {
        val token = prefs.getString("${product.name}_token", null) ?: return null
        if (RecoveryPolicy.expired(activity(product), System.currentTimeMillis())) {
            clear(product)
            return null
        }
        return token
    }

    /** Stable id of the signed-in session: kept by rotate, replaced by write, dropped by clear. */
    fun identity(product: Product): String? = prefs.getString("${product.name}_identity", null)

    fun write(product: Product, token: String) {
        prefs.edit().putString("${product.name}_token", token).putString("${product.name}_identity", UUID.randomUUID().toString())
            .putLong("${product.name}_activity", System.currentTimeMillis()).commit()
    }

    fun rotate(product: Product, token: String) {
        if (identity(product) == null) return
        prefs.edit().putString("${product.name}_token", token).putLong("${product.name}_activity", System.currentTimeMillis()).commit()
    }

    fun clear(product: Product) {
        prefs.edit().remove("${product.name}_token").remove("${product.name}_identity").remove("${product.name}_activity").commit()
    }

    /** Last activity in ms, 0 when signed out. */
    fun activity(product: Product): Long = prefs.getLong("${product.name}_activity", 0L)

    /** Keeps the current token and push binding for the registration worker to revoke, then drops the binding. */
    fun revokePush(product: Product) {
        val token = prefs.getString("${product.name}_token", null) ?: return
        val binding = context.getSharedPreferences("push_device", Context.MODE_PRIVATE).getString("${product.name}_binding", null) ?: ""
        prefs.edit().putString("${product.name}_revoke_token", token).putString("${product.name}_revoke_binding", binding).commit()
        PushWork.clear(context, product)
    }

    fun readRevocation(product: Product): String? = prefs.getString("${product.name}_revoke_token", null)

    fun revocationBinding(product: Product): String = prefs.getString("${product.name}_revoke_binding", null) ?: ""

    fun finishRevocation(product: Product) {
        prefs.edit().remove("${product.name}_revoke_token").remove("${product.name}_revoke_binding").commit()
    }
}
