/*
 * Decides session inactivity expiry and which failed requests are retryable.
 */
package com.sydedex.app

object RecoveryPolicy {
    const val INACTIVITY_MS = 7 * 24 * 60 * 60_000L
    /**
     * A lastActivity of zero or below never expires.
     */
    fun expired(lastActivity: Long,now:Long)=lastActivity>0&&now-lastActivity>=INACTIVITY_MS
    fun retryable(method:String,status:Int)=method in listOf("GET","HEAD")&&status in listOf(408,429,500,502,503,504)
}
