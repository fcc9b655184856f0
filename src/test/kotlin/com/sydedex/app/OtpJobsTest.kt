/*
 * Robolectric tests that sign MainActivity in to the Otp product and work its order, activation,
 * wallet and invoice screens. Each test then checks the test server's recorded requests, stored
 * lists and wallet balance. otp() has to run first: it stores the scenario that the receipt-picker
 * replies go through and waits for the dashboard. receipt() registers OtpReceipts and a stream
 * supplier for a content URI, so each test picks a receipt's image type and byte count. That lets
 * uploadReceipt's type and size checks run without real images.
 */
package com.sydedex.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Serves receipt images as content://receipts/{png|jpeg|gif} with that image type. */
class OtpReceipts : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/" + uri.lastPathSegment
    /**
     * Only the MIME type comes from this provider; the bytes come from the stream supplier
     * registered in receipt().
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(u: Uri, v: ContentValues?) = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** Issue 6: the OTP jobs (catalog and purchase, activations, wallet and top-ups, crypto invoices) and their billing rules. */
@RunWith(RobolectricTestRunner::class)
class OtpJobsTest : AppTest() {
    private val email = "otp@sydedex.test"
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun otp() { scenario = signIn(Product.Otp, email); waitFor("Dashboard") }
    private fun open(item: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        // Drawer entries are matched by their Tab role so the same text elsewhere on screen is not
        // clicked.
        compose.onNode(hasText(item) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    }
    /**
     * With `sub` true, nodes whose text merely contains `text` are counted as well.
     */
    private fun count(text: String, sub: Boolean = false) = compose.onAllNodesWithText(text, sub, useUnmergedTree = true).fetchSemanticsNodes().size
    private fun click(text: String) = compose.onNodeWithText(text, useUnmergedTree = true).performScrollTo().performClick()
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)
    /**
     * Reads the first item of the primary clip; fails with an exception if nothing has been
     * copied.
     */
    private fun clip() = (context.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString()
    /**
     * Types a partial query into each field and clicks the matching suggestion.
     */
    private fun choose(country: String, countryName: String, service: String, serviceName: String) {
        open("Get OTP")
        compose.onNodeWithText("Country").performTextInput(country); click(countryName)
        compose.onNodeWithText("Service").performTextInput(service); click(serviceName)
    }
    private fun featured(row: String, detail: String) {
        // Scrolls the lazy list to the row, then waits up to 10 s for that row to carry the
        // expected quote detail.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(row))
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(row) and hasText(detail)).fetchSemanticsNodes().isNotEmpty() }
    }
    /**
     * onNode needs exactly one toggleable node on screen; it is switched before Buy number is
     * pressed.
     */
    private fun buyNow() { compose.onNode(isToggleable()).performScrollTo().performClick(); click("Buy number") }
    private fun receipt(type: String, size: Int): Uri = Uri.parse("content://receipts/$type").also { uri ->
        Robolectric.setupContentProvider(OtpReceipts::class.java, "receipts")
        // The stream is `size` zero bytes, which is enough for the size check.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(ByteArray(size)) }
    }

    @Test fun catalogSearchAndBuyOpensTheActivation() {
        server.credit(email, "5"); otp(); open("Get OTP")
        featured("WhatsApp · United Kingdom", "USD 0.95 · Available"); featured("Facebook · Nigeria", "USD 0.15 · Available")
        // Loading the featured rows has made exactly 12 quote requests by this point.
        assertEquals(12, server.requests.count { it.path == "/quotes" })
        compose.onNodeWithText("Country").performTextInput("US")
        // "US" leaves a single USA suggestion.
        assertEquals(1, count("USA"))
        click("USA"); compose.onNodeWithText("Service").performTextInput("Wh"); click("WhatsApp")
        waitFor("USD 1.20"); buyNow()
        waitFor("Waiting for the SMS")
        val body = JSONObject(server.requests.last { it.path == "/purchases" }.body)
        // The purchase body carries the chosen country id, the server's policy version and a
        // 32-character quote hash.
        assertEquals(187, body.getInt("country")); assertEquals("2025-05", body.getString("policyVersion")); assertEquals(32, body.getString("quoteHash").length)
        waitFor(server.list("Otp", email, "orders").single().getString("phone")); compose.onNodeWithText("+1").assertExists()
        // 5.00 credited minus the 1.20 price leaves 3.80 available.
        assertEquals("3.80", server.wallet(email).getString("available"))
    }

    @Test fun featuredFailuresOfferRetryAndADisabledQuoteCannotBeBought() {
        // With the next three quotes failing, each featured row shows Unavailable and a Retry row
        // appears.
        server.purchasesEnabled = false; server.failNext(3, path = "/quotes")
        otp(); open("Get OTP")
        listOf("United Kingdom", "USA", "Nigeria").forEach { featured("WhatsApp · $it", "Unavailable") }
        // Retry is clicked only once it is enabled.
        featured("Retry", "Retry"); waitEnabled("Retry"); click("Retry")
        featured("WhatsApp · USA", "USD 1.20 · Available"); click("WhatsApp · USA"); waitFor("USD 1.20")
        compose.onNode(isToggleable()).performScrollTo().performClick()
        assertEquals(1, count("Purchases are currently disabled", true))
        // With purchases disabled the notice shows once and Buy stays disabled even after the
        // toggle.
        compose.onNodeWithText("Buy number").assertIsNotEnabled()
    }

    @Test fun noFundsShowsTheRefusalAndARetryReusesTheKeyWithoutAPolicy() {
        // The server sends no policy version, so the retried purchase body must omit
        // policyVersion.
        server.safetyPolicyVersion = null
        otp(); choose("Nig", "Nigeria", "Tel", "Telegram"); waitFor("USD 0.30"); buyNow()
        waitFor("Insufficient balance. Top up your wallet to buy this number.")
        server.credit(email, "1"); click("Buy number")
        waitFor("Waiting for the SMS")
        val buys = server.requests.filter { it.path == "/purchases" }.map { JSONObject(it.body) }
        // Both attempts share one idempotency key; 1.00 credited minus 0.30 leaves 0.70.
        assertEquals(2, buys.size); assertEquals(buys[0].getString("idempotencyKey"), buys[1].getString("idempotencyKey"))
        assertFalse(buys[1].has("policyVersion")); assertEquals("0.70", server.wallet(email).getString("available"))
    }

    @Test fun activationShowsItsCodeAndCopyMarksItRead() {
        server.credit(email, "5"); otp(); val id = buy("16", "wa")
        open("Orders"); waitFor("WhatsApp"); compose.onNodeWithText("WhatsApp").performClick()
        waitFor("Waiting for the SMS")
        listOf("+44", "USD 0.95", "Time remaining").forEach { compose.onNodeWithText(it).assertExists() }
        // Check status fetches the delivered code.
        server.deliverSms(id, "654321"); click("Check status"); waitFor("654321")
        // Copying marks the order read on the server; the wait ends once the stored order shows
        // it.
        click("Copy code"); compose.waitUntil(10_000) { server.list("Otp", email, "orders").single().optBoolean("read") }
        assertEquals("654321", clip())
        // Reading the code sends no cancel.
        assertTrue(server.requests.none { it.path.endsWith("/cancel") })
    }

    @Test fun theListPollsAndTheBusyReportHoldsWhileAnActivationWaits() {
        server.credit(email, "5"); otp(); open("Orders"); waitFor("No activations yet")
        // The wait for idle gives a known starting point before the purchase.
        compose.waitUntil(10_000) { !AppWork.remoteBusy }
        buy("19", "fb")
        // Advancing 10 s lets the list poll and pick up the new activation.
        compose.mainClock.advanceTimeBy(10_000); waitFor("Facebook")
        // A waiting activation keeps remote work busy and the app not idle.
        compose.waitUntil(10_000) { AppWork.remoteBusy && !AppWork.idle }
    }

    @Test fun topUpStaysInReviewUntilMarkedPaid() {
        otp(); open("Wallet"); waitFor("Local payment instructions")
        // Before any top-up, four balance figures read USD 0.00.
        assertEquals(4, count("USD 0.00"))
        type("Amount", "25"); type("Payment reference", "BANK-12345")
        click("Choose payment receipt")
        // Answers the picker activity with a 2048-byte PNG receipt URI.
        scenario.onActivity { val s = shadowOf(it); s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(receipt("png", 2048))) }
        waitFor("Replace receipt"); click("Submit")
        // After submission the entry shows "review" and the form resets to its receipt button.
        waitFor("USD 25.00 · review"); waitFor("Choose payment receipt")
        // A top-up under review leaves every balance at zero.
        assertEquals(1, count("BANK-12345")); assertEquals(4, count("USD 0.00"))
        server.markTopupPaid(server.list("Otp", email, "topups").single().getString("id"))
        // Leaving and reopening Wallet reloads it after the server marks the top-up paid.
        open("Orders"); open("Wallet"); waitFor("USD 25.00 · credited")
        waitFor("Top-up BANK-12345"); assertEquals(2, count("USD 25.00"))
    }

    @Test fun receiptsMustBePngOrJpegUnderTheLimit() {
        val seen = mutableListOf<String>()
        // Covers a PNG at exactly 1,500,000 bytes, a JPEG, a GIF, and a PNG one byte over that
        // size.
        listOf("png" to 1_500_000, "jpeg" to 10, "gif" to 10, "png" to 1_500_001).forEach { (type, size) ->
            runBlocking { uploadReceipt(context, receipt(type, size), {}, { seen += it!!.substringBefore(',') }, {}, { seen += it }) }
        }
        assertEquals(listOf("data:image/png;base64", "data:image/jpeg;base64", "Choose a PNG or JPEG receipt.", "Choose a PNG or JPEG receipt below 1.5 MB."), seen)
    }

    @Test fun walletRefusalsShowTheServersMessageAndKeepTheInput() {
        otp(); open("Wallet"); waitFor("Local payment instructions")
        type("Crypto amount", "4"); click("Create invoice")
        // The server's minimum-amount refusal is shown and the typed 4 stays in the field.
        waitFor("The minimum crypto top-up is USD 5.00."); assertEquals(1, count("4"))
        // Submitting that reference directly through the API first makes the form's submission a
        // duplicate.
        runBlocking { ServiceApi(SessionStore(context)).request(Product.Otp, "/topups", JSONObject().put("amount", "5").put("reference", "BANK-12345").put("screenshot", "data:image/png;base64,AAAA")) }
        type("Amount", "25"); type("Payment reference", "BANK-12345")
        click("Choose payment receipt")
        scenario.onActivity { val s = shadowOf(it); s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(receipt("jpeg", 64))) }
        waitFor("Replace receipt"); click("Submit")
        waitFor("This payment reference was already submitted.")
        // The refusal keeps the amount, the reference and the chosen receipt.
        listOf("25", "BANK-12345", "Replace receipt").forEach { compose.onNodeWithText(it, useUnmergedTree = true).assertExists() }
    }

    @Test fun cryptoInvoiceStaysPendingUntilPaidThenCreditsOnce() {
        otp(); open("Wallet"); waitFor("Local payment instructions")
        type("Crypto amount", "20"); click("Create invoice"); waitFor("Wallet credit: USD 20.00 + bonus 0.00")
        type("Crypto amount", "60"); click("Create invoice")
        waitFor("Wallet credit: USD 60.00 + bonus 3.00"); assertEquals(2, count("USDT · TRON · pending"))
        // The server list holds the 60.00 invoice, whose id and address are checked below.
        val invoice = server.list("Otp", email, "invoices").first { it.getString("paid") == "60.00" }
        // Pay on the newest invoice lists its card alone.
        compose.onAllNodesWithText("Pay", useUnmergedTree = true)[0].performScrollTo().performClick()
        compose.waitUntil(10_000) { count("Wallet credit: USD 20.00 + bonus 0.00") == 0 }
        assertEquals(1, count("Wallet credit: USD 60.00 + bonus 3.00"))
        click("Copy address"); assertEquals(invoice.getString("address"), clip())
        click("Copy amount"); assertEquals("60.00", clip())
        type("Transaction ID", "tx-1"); click("I paid — verify payment")
        // Verifying stores the transaction id on that invoice even though payment is not yet
        // confirmed.
        compose.waitUntil(10_000) { server.list("Otp", email, "invoices").first { it.getString("id") == invoice.getString("id") }.optString("transactionId") == "tx-1" }
        // The unconfirmed check leaves the invoice pending and the button usable again.
        waitEnabled("I paid — verify payment"); assertEquals(1, count("USDT · TRON · pending"))
        server.markInvoicePaid(invoice.getString("id")); click("I paid — verify payment")
        // Credit is 60.00 plus the 3.00 bonus, giving 63.00.
        waitFor("USDT · TRON · credited"); waitFor("Crypto top-up USDT"); waitFor("USD 63.00")
        // Exactly one crypto transaction is recorded.
        assertEquals(1, server.list("Otp", email, "transactions").count { it.getString("kind") == "crypto" })
    }
}
