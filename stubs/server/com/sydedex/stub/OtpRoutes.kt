// OTP routes (/api/mobile/...) of the Sydedex backend stand-in: quotes, purchases, orders, wallet, top-ups, crypto, support.
package com.sydedex.stub

import java.math.BigDecimal
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal fun StubServer.otp(r: Req): Any {
    val a = r.account; val j = r.json
    expireOrders(a)
    return when {
        r.m("GET /auth/me") -> JSONObject().put("user", a.profile)
        r.m("POST /quotes") -> quote(j.opt("country")?.toString().orEmpty(), j.optString("service"))
        r.m("GET /catalog") -> {
            val country = r.query["country"].orEmpty(); val service = r.query["service"].orEmpty()
            JSONObject().put("prices", JSONObject().put(country, JSONObject().put(service, quote(country, service))))
        }
        r.m("GET /safety/policy") -> safetyPolicyVersion?.let { JSONObject().put("version", it).put("text", seed.getJSONObject("Otp").optString("safetyPolicyText")) }
            ?: throw HttpError(404, "No safety policy applies.")
        r.m("POST /purchases") -> purchase(a, j)
        r.m("GET /orders") -> items(a.list("orders"))
        r.m("GET /updates") -> JSONObject().put("orders", JSONArray(a.list("orders")))
        r.m("GET /orders/*") -> find(a.list("orders"), r[0], "id", "Activation")
        r.m("POST /orders/*/read") -> { find(a.list("orders"), r[0], "id", "Activation").put("read", true).put("readAt", now()); message("Code marked as read.") }
        r.m("POST /orders/*/cancel") -> {
            val order = find(a.list("orders"), r[0], "id", "Activation")
            if (order.optString("state") != "waiting") throw HttpError(409, "This activation can no longer be cancelled.")
            refund(a, order, "cancelled")
        }
        r.m("GET /wallet") -> walletOf(a)
        r.m("GET /wallet/transactions") -> items(a.list("transactions"))
        r.m("GET /topups") -> JSONObject().put("instructions", seed.getJSONObject("Otp").optString("instructions")).put("topups", JSONArray(a.list("topups")))
        r.m("POST /topups") -> {
            val amount = money(j.optString("amount"))?.takeIf { it.signum() > 0 } ?: throw HttpError(400, "Enter a valid amount.")
            val reference = j.optString("reference").trim()
            if (reference.length < 5) throw HttpError(400, "Enter the payment reference (at least 5 characters).")
            if (j.optString("screenshot").isBlank()) throw HttpError(400, "Attach the payment receipt.")
            checkImage(j.optString("screenshot"), "payment receipt")
            if (a.list("topups").any { it.optString("reference") == reference }) throw HttpError(409, "This payment reference was already submitted.")
            message("Payment submitted for review.").put("id", addTopup(a, amount, reference))
        }
        r.m("GET /wallet/crypto") -> JSONObject().put("invoices", JSONArray(a.list("invoices")))
        r.m("POST /wallet/crypto/invoices") -> {
            val amount = money(j.opt("amount"))?.takeIf { it >= BigDecimal(5) } ?: throw HttpError(400, "The minimum crypto top-up is USD 5.00.")
            val bonus = if (amount >= BigDecimal(50)) amount.multiply(BigDecimal("0.05")) else BigDecimal.ZERO
            val address = "T" + sha256(UUID.randomUUID().toString().toByteArray()).take(33)
            JSONObject().put("id", UUID.randomUUID().toString()).put("status", "pending").put("asset", "USDT").put("network", "TRON")
                .put("currency", "USD").put("paid", fmt(amount)).put("bonus", fmt(bonus)).put("sendAmount", fmt(amount)).put("address", address)
                .put("tokenContract", "TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t").put("paymentUri", "tron:$address?amount=${fmt(amount)}")
                .put("confirmations", 0).put("requiredConfirmations", 19).put("expiresAt", later(3600)).put("errorCode", JSONObject.NULL)
                .put("created_at", now()).also { a.list("invoices").add(0, it) }
        }
        r.m("POST /wallet/crypto/invoices/*/check") -> {
            val invoice = find(a.list("invoices"), r[0], "id", "Invoice")
            val tx = j.optString("transactionId").trim().ifEmpty { throw HttpError(400, "Enter the transaction ID.") }
            if (invoice.optString("status") == "pending") {
                invoice.put("transactionId", tx)
                if (r[0] in paidInvoices) {
                    invoice.put("status", "credited").put("confirmations", invoice.optInt("requiredConfirmations")).put("creditedAt", now())
                    ledger(a, "crypto", "Crypto top-up ${invoice.optString("asset")}", BigDecimal(invoice.getString("paid")), BigDecimal(invoice.getString("bonus")))
                } else if (Instant.parse(invoice.getString("expiresAt")).isBefore(Instant.now())) invoice.put("status", "expired")
            }
            invoice
        }
        r.m("GET /support") -> items(a.list("tickets"))
        r.m("POST /support") -> {
            val tickets = a.list("tickets")
            tickets.firstOrNull { j.optString("idempotencyKey").isNotBlank() && it.optString("idempotencyKey") == j.optString("idempotencyKey") }?.let { return message("Support request sent.").put("ticket", it) }
            val body = j.optString("message").trim()
            if (body.length < 10) throw HttpError(400, "Describe your request in at least 10 characters.")
            if (tickets.any { it.optString("status") !in listOf("closed", "resolved") }) throw HttpError(409, "Close your previous case or wait for it to be resolved before creating another.")
            val ticket = JSONObject().put("id", UUID.randomUUID().toString()).put("subject", j.optString("subject").trim().ifEmpty { "Support request" }).put("status", "open")
                .put("created_at", now()).put("idempotencyKey", j.optString("idempotencyKey"))
                .put("messages", JSONArray().put(JSONObject().put("sender_role", "customer").put("body", body).put("created_at", now())))
            tickets.add(0, ticket)
            message("Support request sent.").put("ticket", ticket)
        }
        r.m("GET /support/*") -> thread(find(a.list("tickets"), r[0], "id", "Ticket"))
        r.m("POST /support/*/reply") -> {
            val ticket = find(a.list("tickets"), r[0], "id", "Ticket")
            if (ticket.optString("status") in listOf("closed", "resolved")) throw HttpError(409, "This ticket is closed.")
            val body = j.optString("message").ifBlank { j.optString("reply") }.trim().ifEmpty { throw HttpError(400, "Type a reply first.") }
            ticket.getJSONArray("messages").put(JSONObject().put("sender_role", "customer").put("body", body).put("created_at", now()))
            message("Reply sent.")
        }
        r.m("POST /support/*/close") || r.m("POST /support/*/status") -> thread(find(a.list("tickets"), r[0], "id", "Ticket").put("status", "closed").put("closed_at", now()))
        else -> throw HttpError(404, "Not found.")
    }
}

private fun thread(ticket: JSONObject) = JSONObject().put("ticket", JSONObject(ticket, arrayOf("id", "subject", "status", "created_at"))).put("messages", ticket.getJSONArray("messages"))

private fun StubServer.quote(country: String, service: String): JSONObject {
    val price = seed.getJSONObject("Otp").getJSONObject("prices").optJSONObject(country)?.optString(service).orEmpty()
    if (price.isBlank()) throw HttpError(404, "No numbers are available for this service and country.")
    return JSONObject().put("country", country.toInt()).put("service", service).put("currency", "USD").put("amount", price)
        .put("purchasesEnabled", purchasesEnabled).put("quoteHash", sha256("$country:$service:$price".toByteArray()).take(32)).put("expiresAt", later(300))
}

private fun StubServer.purchase(a: Account, j: JSONObject): JSONObject {
    val key = j.optString("idempotencyKey").ifBlank { throw HttpError(400, "idempotencyKey is required.") }
    a.list("orders").firstOrNull { it.optString("idempotencyKey") == key }?.let { return it }
    val country = j.opt("country")?.toString().orEmpty(); val service = j.optString("service")
    val q = quote(country, service)
    if (!purchasesEnabled) throw HttpError(403, "Purchases are currently disabled.")
    if (j.optString("quoteHash") != q.getString("quoteHash")) throw HttpError(409, "The price changed. Review the new quote and try again.")
    safetyPolicyVersion?.let { if (j.optString("policyVersion") != it) throw HttpError(409, "Accept the current safety policy to continue.") }
    val price = BigDecimal(q.getString("amount"))
    if (a.paid + a.bonus < price) throw HttpError(402, "Insufficient balance. Top up your wallet to buy this number.")
    val fromBonus = price.min(a.bonus); val fromPaid = price - fromBonus
    val dial = seed.getJSONObject("Otp").getJSONObject("dialCodes").optString(country, "1")
    val order = JSONObject().put("id", UUID.randomUUID().toString()).put("service", service).put("country", country)
        .put("phone", "+" + dial + (1..10).joinToString("") { (0..9).random().toString() }).put("state", "waiting").put("currency", "USD")
        .put("retail", fmt(price)).put("amount", fmt(price)).put("paidCharge", fmt(fromPaid)).put("bonusCharge", fmt(fromBonus))
        .put("code", JSONObject.NULL).put("reviewRequired", false).put("expiresAt", later(1200)).put("created_at", now()).put("idempotencyKey", key)
    a.list("orders").add(0, order)
    ledger(a, "purchase", "Activation $service/$country", -fromPaid, -fromBonus)
    return order
}

private fun refund(a: Account, order: JSONObject, state: String): JSONObject {
    order.put("state", state).put("endedAt", now())
    ledger(a, "refund", "Refund ${order.optString("service")}/${order.optString("country")}", BigDecimal(order.getString("paidCharge")), BigDecimal(order.getString("bonusCharge")))
    return order
}

private fun expireOrders(a: Account) = a.lists["orders"].orEmpty()
    .filter { it.optString("state") == "waiting" && Instant.parse(it.getString("expiresAt")).isBefore(Instant.now()) }.forEach { refund(a, it, "timeout") }

internal fun ledger(a: Account, kind: String, note: String, paid: BigDecimal, bonus: BigDecimal) {
    a.paid += paid
    a.bonus += bonus
    a.list("transactions").add(0, JSONObject().put("id", UUID.randomUUID().toString()).put("kind", kind).put("note", note)
        .put("paidDelta", signed(paid)).put("bonusDelta", signed(bonus)).put("created_at", now()))
}

internal fun walletOf(a: Account): JSONObject {
    val reserved = a.lists["orders"].orEmpty().filter { it.optString("state") == "waiting" }.sumOf { BigDecimal(it.getString("amount")) }
    return JSONObject().put("currency", "USD").put("available", fmt(a.paid + a.bonus)).put("paid", fmt(a.paid)).put("bonus", fmt(a.bonus)).put("reserved", fmt(reserved))
}

internal fun addTopup(a: Account, amount: BigDecimal, reference: String): String {
    val id = UUID.randomUUID().toString()
    a.list("topups").add(0, JSONObject().put("id", id).put("reference", reference).put("currency", "USD").put("paid", fmt(amount)).put("status", "review").put("created_at", now()))
    return id
}

internal fun StubServer.creditTopup(id: String) {
    val (a, topup) = ownerOf("topups", id, "id")
    check(topup.optString("status") == "review") { "Top-up $id is already ${topup.optString("status")}" }
    topup.put("status", "credited").put("credited_at", now())
    ledger(a, "topup", "Top-up ${topup.optString("reference")}", BigDecimal(topup.getString("paid")), BigDecimal.ZERO)
}
