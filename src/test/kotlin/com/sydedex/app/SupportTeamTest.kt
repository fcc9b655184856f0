/*
 * Exercises Dialer support cases, number requests, OTP tickets and team management through
 * MainActivity. Results are checked both on screen and in the stub server's stored records. The
 * helpers read those records: case finds a Dialer case by subject, waitCase polls one of its
 * fields, and member reads the manager team's first member. Each test signs in, opens a section
 * and works through it with taps and typed text.
 */
package com.sydedex.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 7: Dialer cases, number requests, OTP tickets and the team, from MainActivity against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class SupportTeamTest : AccountTest() {
    private val dialer = "dialer@sydedex.test"
    /**
     * Returns the first case with that subject and throws when none exists.
     */
    private fun case(subject: String) = server.list("Dialer", dialer, "cases").first { it.optString("subject") == subject }
    /**
     * Compares string forms, so a boolean true and a text status both match their JSON values. It
     * polls for up to 10 s.
     */
    private fun waitCase(subject: String, key: String, value: Any) =
        compose.waitUntil(10_000) { case(subject).opt(key)?.toString() == value.toString() }
    private fun member() = server.team("manager@sydedex.test").getJSONArray("members").getJSONObject(0)

    /**
     * The case stores its screenshot as a PNG data URL. By the time it is closed the case holds
     * three messages.
     */
    @Test fun aDialerCaseIsOpenedWithAScreenshotAnsweredFollowedUpAndClosed() {
        val scenario = signIn(Product.Dialer, dialer); open("Support"); waitFor("Voicemail greeting")
        tap("Open a case"); type("Subject", "Calls drop"); type("Describe the issue", "Calls drop after a minute.")
        tap("Attach screenshot"); pick(scenario, "shot.png", byteArrayOf(-119, 80, 78, 71) + ByteArray(200))
        waitFor("Remove attached image")
        box(); tap("Submit request"); waitFor("Request submitted")
        assertTrue(case("Calls drop").getJSONArray("messages").getJSONObject(0).getString("image").startsWith("data:image/png;base64,"))
        tap("Calls drop"); waitFor("Message support")
        type("Message support", "Any news on this?"); tap("Send"); waitFor("Any news on this?")
        tap("Request follow-up"); waitCase("Calls drop", "followUpRequested", true)
        tap("Close case"); waitCase("Calls drop", "status", "closed")
        assertEquals(3, case("Calls drop").getJSONArray("messages").length())
    }

    /**
     * A .gif file and a 1,500,001-byte file are each refused with their own message, and nothing
     * stays attached. Once a case is open, "Open a case" is blocked and points to the existing
     * case.
     */
    @Test fun screenshotsMustBeSmallPngOrJpegAndOnlyOneSupportCaseIsOpen() {
        val scenario = signIn(Product.Dialer, dialer); open("Support"); waitFor("Voicemail greeting")
        tap("Open a case")
        tap("Attach screenshot"); pick(scenario, "shot.gif", ByteArray(100)); waitFor("Choose a PNG or JPEG image")
        tap("Attach screenshot"); pick(scenario, "big.jpg", ByteArray(1_500_001)); waitFor("Choose an image under 1.5 MB")
        compose.onNodeWithText("Remove attached image").assertDoesNotExist()
        type("Subject", "First case"); type("Describe the issue", "Something is wrong here.")
        box(); tap("Submit request"); waitFor("Request submitted")
        tap("Open a case"); waitFor("You already have an open support case. Close it or wait for it to be resolved before creating another.")
        tap("Open current case"); waitFor("Something is wrong here.")
    }

    /**
     * Typing 1000 and then 2000 triggers a single extra quote request. The submitted request keeps
     * 2000 minutes, shows as Pending, and turns Approved after the server approves it.
     */
    @Test fun aNumberRequestIsQuotedSubmittedAndPendingUntilApproved() {
        signIn(Product.Dialer, dialer); open("Buy number"); waitFor("Starter 500")
        val quotes = { server.requests.count { it.path == "/contact-form/cases/quote" } }
        val before = quotes()
        type("Calling minutes", "1000"); type("Calling minutes", "2000"); waitFor("Growth 2000")
        assertEquals(before + 1, quotes())
        type("Describe your business and use case", "We call our customers in the US.")
        box(); tap("Submit request"); waitFor("Request submitted")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Pending ·", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val request = server.list("Dialer", dialer, "cases").first { it.optString("kind") == "number" }
        assertEquals(2000, request.getJSONObject("package").getInt("minutes"))
        server.approveNumberRequest(request.getString("_id"))
        tap("Number and calling package")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Approved ·", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * While the ticket is open, the form shows the block message and keeps "Send request"
     * disabled. The second "Wallet top-up" node (index 1) is the one opened. After closing, the
     * message goes away and sending is enabled again.
     */
    @Test fun anOtpTicketIsSentRepliedAndClosedAndBlocksANewOneWhileActive() {
        signIn(Product.Otp, "otp@sydedex.test"); waitFor("Home"); open("Support"); waitFor("No support tickets yet")
        type("Subject", "Wallet top-up"); type("How can we help?", "My top-up has not arrived yet."); tap("Send request")
        waitFor("Support request sent"); waitFor("Wallet top-up")
        waitFor("Close your previous case or wait for it to be resolved before creating another.")
        type("How can we help?", "A second request here."); compose.onNodeWithText("Send request").assertIsNotEnabled()
        tap("Reply to current case"); waitFor("My top-up has not arrived yet.")
        type("Your reply", "Any update?"); tap("Send reply"); waitFor("Reply sent")
        val ticket = { server.list("Otp", "otp@sydedex.test", "tickets").single() }
        assertEquals(2, ticket().getJSONArray("messages").length())
        hit(compose.onAllNodesWithText("Wallet top-up")[1]); waitFor("Any update?"); tap("Close case")
        gone("Close case"); assertEquals("closed", ticket().getString("status"))
        tap("Back to tickets"); gone("Close your previous case"); type("How can we help?", "A second request here.")
        compose.onNodeWithText("Send request").assertIsEnabled()
    }

    /**
     * A non-manager sees no minute pool. Accepting adds the account to the members and marks the
     * sent invite accepted.
     */
    @Test fun aMemberAcceptsAnInvitationAndJoinsTheTeam() {
        signIn(Product.Dialer, dialer); open("Team"); waitFor("Test Sales Team")
        compose.onNodeWithText("Minute pool").assertDoesNotExist()
        tap("Accept"); waitFor("Invitation accepted."); waitFor("No pending invitations")
        val team = server.team("manager@sydedex.test")
        assertTrue(team.getJSONArray("members").toString().contains(dialer))
        assertEquals("accepted", team.getJSONArray("sentInvites").getJSONObject(0).getString("status"))
    }

    /**
     * Declining leaves the team with its single member and marks the invite declined.
     */
    @Test fun aDeclinedInvitationLeavesTheTeamAsItWas() {
        signIn(Product.Dialer, dialer); open("Team"); waitFor("Test Sales Team")
        tap("Decline"); waitFor("Invitation declined."); waitFor("No pending invitations")
        val team = server.team("manager@sydedex.test")
        assertEquals(1, team.getJSONArray("members").length())
        assertEquals("declined", team.getJSONArray("sentInvites").getJSONObject(0).getString("status"))
    }

    /**
     * Worked numbers, taking the member at 300 (its value in the next test) and the pool at 1200.
     * Saving 400 moves 100 out of the pool, allocating 50 moves 50 more, and reclaiming 20 returns
     * 20. The member ends at 430 and the pool at 1200 − 100 − 50 + 20 = 1070. An email without @
     * keeps "Send invitation" disabled.
     */
    @Test fun aManagerInvitesAndMovesMinutesBetweenPoolAndMember() {
        signIn(Product.Dialer, "manager@sydedex.test"); open("Team"); waitFor("Minute pool")
        listOf("1200", "Riley Member", "+14155550200", "active", "dialer@sydedex.test", "pending").forEach { compose.onNodeWithText(it).assertExists() }
        type("Member email", "sam.sydedex.test"); compose.onNodeWithText("Send invitation").assertIsNotEnabled()
        type("Member name", "Sam"); type("Member email", "sam@sydedex.test"); tap("Send invitation")
        waitFor("Invitation sent to sam@sydedex.test."); waitFor("sam@sydedex.test")
        tap("Riley Member"); type("Minutes", "400"); tap("Save"); waitFor("Minutes updated.")
        assertEquals(400, member().getInt("minutesRemaining"))
        tap("Riley Member"); type("Minutes", "50"); tap("Allocate minutes"); waitFor("Allocated 50 minutes.")
        tap("Riley Member"); type("Minutes", "20"); tap("Reclaim"); waitFor("Reclaimed 20 minutes.")
        assertEquals(430, member().getInt("minutesRemaining"))
        assertEquals(1070, server.team("manager@sydedex.test").getInt("pool"))
    }

    /**
     * An already invited address is refused. With 9 minutes, Reclaim and Allocate are disabled but
     * Save is not, since Save sets a total. Allocating 5000 fails with the pool message, keeps
     * Cancel on screen and leaves the member at 300.
     */
    @Test fun minuteMovesNeedTenMinutesAndThePoolAndInvitesMustBeNew() {
        signIn(Product.Dialer, "manager@sydedex.test"); open("Team"); waitFor("Minute pool")
        type("Member email", "riley@sydedex.test"); tap("Send invitation")
        waitFor("riley@sydedex.test is already in your team or invited.")
        tap("Riley Member"); type("Minutes", "9")
        compose.onNodeWithText("Reclaim").assertIsNotEnabled(); compose.onNodeWithText("Allocate minutes").assertIsNotEnabled()
        compose.onNodeWithText("Save").assertIsEnabled()
        type("Minutes", "5000"); tap("Allocate minutes"); waitFor("Not enough minutes in the pool.")
        compose.onNodeWithText("Cancel").assertExists()
        assertEquals(300, member().getInt("minutesRemaining"))
    }
}
