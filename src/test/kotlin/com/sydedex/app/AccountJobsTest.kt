/*
 * Holds end-to-end tests for the account screens, run through MainActivity against the test
 * server. AccountTest supplies the UI moves: waiting for text, clicking through semantics actions,
 * and finding unlabelled checkboxes and buttons by role and position. It also supplies drawer
 * navigation and answering a file-picker request with chosen bytes. Each test signs in, walks a
 * screen, then checks both the visible text and what the server recorded in its requests or
 * account data. Because blank buttons are found by index, a test depends on the order in which
 * those buttons appear on its screen.
 */
package com.sydedex.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream

/** Issue 7's shared moves: taps, blank-labelled buttons by role, drawer entries and picked files. */
abstract class AccountTest : AppTest() {
    /**
     * This cast assumes the test context is the Application, which the shadowOf(app) permission
     * calls need.
     */
    val app get() = context as Application
    /**
     * Scrolling is tried first and its failure ignored, because nodes outside a scrollable
     * container cannot scroll. The click is the OnClick semantics action, so it works even where a
     * touch at the node's position would miss.
     */
    fun hit(node: SemanticsNodeInteraction) = node.also { runCatching { it.performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
    /**
     * The tap waits until a node containing the text exists and is enabled, then clicks the node
     * whose text matches exactly.
     */
    fun tap(text: String) = hit(compose.onNodeWithText(text.also { see(it) }))
    /**
     * Only checkboxes with no text of their own are counted. Index i picks among them in tree
     * order, so box(0) and box(1) are the first and second unlabelled boxes.
     */
    fun box(i: Int = 0) = hit(compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))[i])
    fun type(label: String, value: String) = compose.onNodeWithText(label).performTextReplacement(value)
    /**
     * This matches buttons whose text is empty, in tree order. The calling test must know which
     * position is the action it wants.
     */
    fun blank(i: Int = 0): SemanticsNodeInteraction = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and hasText(""))[i]
    fun see(text: String) = waitEnabled(text, substring = true)
    /**
     * Waits up to 10 s until no node contains the text even as a substring.
     */
    fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }
    /**
     * The Menu button may not exist yet right after sign-in, so the wait comes before the click.
     * Drawer entries are matched by text together with the Tab role.
     */
    fun open(label: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Menu").performClick()
        hit(compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)))
    }
    /**
     * Waits for the Recents tab before pressing Profile, and returns the scenario so pick can use
     * it later.
     */
    fun settings(scenario: ActivityScenario<MainActivity>) = scenario.also {
        waitFor("Recents"); compose.onNodeWithContentDescription("Profile").performClick()
    }
    /**
     * The file name only changes the content URI. The bytes registered under that URI are what the
     * app reads when it opens the result.
     */
    fun pick(scenario: ActivityScenario<MainActivity>, name: String, bytes: ByteArray) = scenario.onActivity { a ->
        val uri = Uri.parse("content://com.sydedex.app.updates/updates/$name")
        shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        // Answers the most recent startActivityForResult with RESULT_OK and the URI, as a document
        // picker would.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
}

/** Issue 7: settings, voicemail greeting, onboarding and password, from MainActivity against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest : AccountTest() {
    /**
     * Fills the three password fields by their labels. Each field's value is replaced, so the
     * method can be called again to retype.
     */
    private fun passwords(current: String, next: String, confirm: String) {
        type("Current password", current); type("New password", next); type("Confirm password", confirm)
    }

    /**
     * With RECORD_AUDIO granted, the microphone row shows "Allowed". The first remaining "Allow"
     * then asks for notifications. Denying that request makes the screen offer the app details
     * settings page.
     */
    @Test fun dialerSettingsShowTheProfileUpdatesAndAccessRows() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val scenario = settings(signIn(Product.Dialer, "dialer@sydedex.test"))
        see("Business number")
        listOf("Dana Dialer", "+14155550100", "Test Company", "United States").forEach { see(it) }
        tap("Updates"); see("Installed version 0.12.3")
        tap("Access"); see("Microphone")
        compose.onNodeWithText("Allowed").assertExists()
        // Index 0 is the first row that still shows "Allow".
        hit(compose.onAllNodesWithText("Allow")[0])
        scenario.onActivity { a ->
            val asked = shadowOf(a).lastRequestedPermission
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions.single())
            // The result is fed straight back into the activity, which is how Robolectric
            // simulates the user's answer to the dialog.
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        see("Open settings"); tap("Open settings")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    /**
     * The change-password button stays disabled until the unlabelled terms checkbox is ticked.
     * Once ticked, the same tap succeeds and reaches the OTP backend.
     */
    @Test fun otpAccountCardAndPasswordChangeNeedTheTermsBox() {
        signIn(Product.Otp, "otp@sydedex.test"); see("Home")
        compose.onNodeWithContentDescription("Profile").performClick()
        see("Olive Otp")
        listOf("otp@sydedex.test", "United Kingdom", "USD").forEach { see(it) }
        tap("Password"); passwords("password1", "newpass12", "newpass12")
        blank().assertIsNotEnabled()
        box()
        hit(blank().assertIsEnabled())
        see("Password changed.")
        assertTrue(server.requests.any { it.product == "Otp" && it.path == "/auth/change-password" })
    }

    /**
     * A wrong current password is refused by the server but the session is kept. A mismatch
     * between the new and confirm fields is caught in the app, so only one change-password request
     * is ever sent. Afterwards a fresh login with the new password must return a token.
     */
    @Test fun passwordRulesShowTheServerMessageKeepTheSessionAndRefuseAMismatch() {
        settings(signIn(Product.Dialer, "dialer@sydedex.test")); see("Business number")
        tap("Password"); passwords("wrong-one", "newpass12", "newpass12"); hit(blank())
        see("Your current password is incorrect.")
        assertNotNull(SessionStore(context).read(Product.Dialer))
        passwords("password1", "newpass12", "newpass13"); hit(blank())
        see("The new passwords don't match.")
        // One request only: the mismatched attempt never leaves the app.
        assertEquals(1, server.requests.count { it.path == "/auth/change-password" })
        type("Confirm password", "newpass12"); hit(blank())
        see("Password changed.")
        val login = JSONObject().put("email", "dialer@sydedex.test").put("password", "newpass12")
        assertTrue(drive { ServiceApi(SessionStore(context)).request(Product.Dialer, "/users/login", login) }.has("token"))
    }

    /**
     * This account requires a password change, so the app opens on the password form. A successful
     * change leaves that form and clears the flag on the server.
     */
    @Test fun aForcedPasswordChangeOpensOnPasswordAndReleasesTheApp() {
        signIn(Product.Dialer, "reset@sydedex.test"); see("Current password")
        passwords("password1", "newpass12", "newpass12"); hit(blank())
        gone("Current password")
        assertFalse(server.account("Dialer", "reset@sydedex.test").getBoolean("mustChangePassword"))
    }

    /**
     * Recording stops by itself at the 60 s limit. The first blank button saves the greeting and
     * the next one removes it. The server logs the uploaded audio as a byte count, and this checks
     * the exact request body.
     */
    @Test fun aGreetingIsRecordedStoppedAtSixtySecondsSavedAndRemoved() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        settings(signIn(Product.Dialer, "dialer@sydedex.test")); see("Business number")
        tap("Voicemail"); see("Default greeting in use")
        tap("Record greeting"); see("Recording · 0s / 60s")
        // Advancing 60.5 s moves the compose clock just past the limit.
        compose.mainClock.advanceTimeBy(60_500); see("Greeting ready to save")
        hit(blank()); see("Custom greeting active")
        assertTrue(server.hasGreeting("dialer@sydedex.test"))
        assertEquals("{\"audio\":\"<1920044 bytes>\"}", server.requests.last { it.path == "/voicemail/greeting" }.body)
        hit(blank()); see("Default greeting in use")
        assertFalse(server.hasGreeting("dialer@sydedex.test"))
    }

    /**
     * The 64-byte .mp3 pick is refused. The second file is 48 bytes that start with the RIFF and
     * WAVE markers and the "fmt " chunk id, and it is saved as a greeting.
     */
    @Test fun aWavFileIsImportedAndAnythingElseRefused() {
        val scenario = settings(signIn(Product.Dialer, "dialer@sydedex.test")); see("Business number")
        tap("Voicemail"); see("Default greeting in use")
        tap("WAV"); pick(scenario, "note.mp3", ByteArray(64) { 1 })
        see("Choose a WAV file")
        val wav = "RIFF".toByteArray() + ByteArray(4) + "WAVEfmt ".toByteArray() + ByteArray(32)
        tap("WAV"); pick(scenario, "hello.wav", wav)
        see("Greeting ready to save"); hit(blank()); see("Greeting saved.")
        assertTrue(server.hasGreeting("dialer@sydedex.test"))
    }

    /**
     * Both unlabelled boxes are needed before the button enables. With the address blank and the
     * use text short, the required-field message shows rather than the length message, so missing
     * fields are checked first. The final text is the 34-character phrase repeated 4 times, 136
     * characters. The contact phone is stored compacted as "+442079460000".
     */
    @Test fun onboardingStoresTheDetailsAndOpensTheApp() {
        signIn(Product.Dialer, "new@sydedex.test"); see("Your account details")
        see("You are responsible for every call")
        type("Full legal name", "Noel New"); type("Contact phone with country code", "+44 20 7946 0000")
        type("Full address", "1 Test Street, London"); type("Country of residence", "United Kingdom")
        type("Intended business use (100 characters minimum)", "Sales calls")
        compose.onNodeWithText("Complete onboarding").assertIsNotEnabled()
        box(0)
        compose.onNodeWithText("Complete onboarding").assertIsNotEnabled()
        box(1)
        tap("Complete onboarding"); see("Describe your intended business use in at least 100 characters.")
        type("Full address", " "); tap("Complete onboarding"); see("Fill in every required field.")
        // No onboarding request may be sent while the form fails its checks.
        assertEquals(0, server.requests.count { it.path == "/users/onboarding" })
        type("Full address", "1 Test Street, London")
        type("Intended business use (100 characters minimum)", "Sales calls to existing customers ".repeat(4))
        // Right after sign-in, as a user reaches it: the form scrolls to the button, which gets a real tap.
        compose.onNodeWithText("Complete onboarding").performScrollTo().performClick(); see("Assign your number to make and receive calls.")
        val stored = server.account("Dialer", "new@sydedex.test")
        assertTrue(stored.getBoolean("onboardingComplete"))
        assertEquals("Noel New", stored.getString("legalName"))
        assertEquals("+442079460000", stored.getString("onboardingPhone"))
    }
}
