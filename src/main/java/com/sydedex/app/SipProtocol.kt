package com.sydedex.app

import java.security.MessageDigest
import java.util.UUID

object SipProtocol {
    /**
     * The Authorization header value answering a Digest challenge (RFC 2617, MD5, qop=auth when
     * offered). Throws on a challenge it cannot answer.
     */
    fun digest(challenge: String, user: String, password: String, method: String, uri: String): String {
        require(challenge.trim().startsWith("Digest ", ignoreCase = true)) { "Unsupported SIP challenge" }
        val fields = Regex("(\\w+)=(\"[^\"]*\"|[^,\\s]*)").findAll(challenge)
            .associate { it.groupValues[1].lowercase() to it.groupValues[2].removeSurrounding("\"") }
        val realm = fields["realm"] ?: error("SIP challenge has no realm")
        val nonce = fields["nonce"] ?: error("SIP challenge has no nonce")
        require(fields["algorithm"]?.equals("MD5", ignoreCase = true) != false) { "Unsupported SIP digest algorithm" }
        val qop = fields["qop"]?.split(',')?.map { it.trim() }
        require(qop == null || "auth" in qop) { "Unsupported SIP digest qop" }
        val ha1 = md5("$user:$realm:$password")
        val ha2 = md5("$method:$uri")
        val nc = "00000001"
        val cnonce = UUID.randomUUID().toString().replace("-", "").take(16)
        val response = if (qop == null) md5("$ha1:$nonce:$ha2") else md5("$ha1:$nonce:$nc:$cnonce:auth:$ha2")
        return buildString {
            append("Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", response=\"$response\", algorithm=MD5")
            fields["opaque"]?.let { append(", opaque=\"$it\"") }
            if (qop != null) append(", qop=auth, nc=$nc, cnonce=\"$cnonce\"")
        }
    }

    /**
     * Typed input as a dialable number: spaces, dashes, dots and brackets dropped, a leading "00"
     * turned into "+". Applying it again changes nothing.
     */
    fun dialNumber(raw: String): String {
        val compact = raw.replace(Regex("[\\s().-]"), "")
        val number = if (compact.startsWith("00")) "+" + compact.drop(2) else compact
        require(Regex("\\+?[0-9]{8,15}").matches(number)) { "Enter a phone number of 8 to 15 digits." }
        return number
    }

    // The user part of the SIP URI a call is sent to: the dialable number, "+" kept.
    fun dialTarget(number: String): String = dialNumber(number)

    private fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
