/*
 * Drives the whole app under Robolectric, from a launched MainActivity with the real Koin graph,
 * against a local server. That server records uploaded audits, stored objects and reset codes.
 * Each test starts a fresh server and clears the FileProvider cache, then launches signed in or
 * signed out. It works through screens by visible text. Several tests also write or read data
 * through the app's repositories, taken from Koin, to prepare state or check what the UI stored.
 * The helpers wait up to ten seconds for text, because sync and database work run on background
 * coroutines.
 */
package uk.co.torvibex.genuinedining

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import uk.co.torvibex.genuinedining.data.AppFileProvider
import uk.co.torvibex.genuinedining.data.app.model.CommentType
import uk.co.torvibex.genuinedining.data.database.dao.VenueDao
import uk.co.torvibex.genuinedining.data.database.model.CommentEntity
import uk.co.torvibex.genuinedining.data.database.model.PhotoEntity
import uk.co.torvibex.genuinedining.data.database.model.VenueEntity
import uk.co.torvibex.genuinedining.data.repository.audit.AuditRepository
import uk.co.torvibex.genuinedining.data.repository.photo.PhotoRepository
import uk.co.torvibex.genuinedining.data.repository.session.SessionRepository
import uk.co.torvibex.genuinedining.data.sync.SyncHelper
import uk.co.torvibex.genuinedining.stubs.StubServer
import uk.co.torvibex.genuinedining.stubs.bindPlatformLocationClient
import uk.co.torvibex.genuinedining.stubs.startStubServer

/** End-to-end tests of the screens and the sync, from MainActivity with the app's own Koin wiring, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * An empty compose rule, because ActivityScenario launches the activity and the rule only
     * finds and drives its Compose tree.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: StubServer
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val email = "auditor@example.com"

    /**
     * Resolves from the global Koin context that the app starts, so tests share the app's
     * instances.
     */
    private inline fun <reified T : Any> get(): T = GlobalContext.get().get()

    @Before
    fun setUp() {
        // Runs first, so FileProvider rebuilds its roots for this test's new folders.
        clearFileProviderCache()
        server = startStubServer()
    }

    @After
    fun tearDown() {
        // A test can fail before launch, so the scenario is closed only if it was created.
        if (::scenario.isInitialized) scenario.close()
        server.stop()
    }

    private fun launch(signedIn: Boolean = true) {
        // Signs in through the repository before the activity starts, so the app opens on home
        // rather than login.
        if (signedIn) runBlocking { get<SessionRepository>().login(email, "secret123") }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * A substring match, so a text inside a longer line, such as a score, is found. It fails after
     * ten seconds.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Requiring a click action skips plain text with the same words and picks the button or row.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /**
     * Requiring a set-text action finds the field whose label matches, not a caption with the same
     * text.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performTextInput(text)

    /**
     * Scrolls the screen's scrollable container until the Complete button is composed, then
     * returns its node for assertions.
     */
    private fun complete() =
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Complete")).let { compose.onNodeWithText("Complete") }

    /**
     * Opens the named venue's last audit, starts an audit and waits for the Kitchen section to
     * show.
     */
    private fun openAudit(venue: String = "The Crown & Anchor") {
        waitFor(venue)
        click(venue)
        waitFor("Start audit")
        click("Start audit")
        waitFor("Kitchen")
    }

    /** A completed audit of the venue with a signature and a photo, stored through the app's repositories. */
    private fun completedAudit(venueId: Long) = runBlocking(Dispatchers.IO) {
        val audits = get<AuditRepository>()
        // Stores the audit with a null second argument, then reads it back to get its id.
        audits.store(venueId, null)
        val id = audits.showForVenue(venueId).first().id
        val image = { AppFileProvider.storeBitmap(app, AppFileProvider.DIR_AUDIT_PHOTOS, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)) }
        get<PhotoRepository>().store(PhotoEntity(0, id, image().toString(), null))
        audits.complete(id, Location("gps"), image())
        id
    }

    /**
     * Without a stored session, the launch shows the login screen, identified by its
     * forgot-password link.
     */
    @Test
    fun start_showsLoginWhenSignedOut() {
        launch(signedIn = false)
        waitFor("Forgot password?")
    }

    @Test
    fun signIn_showsServerMessages_thenOpensHome() {
        launch(signedIn = false)
        // The first attempt sends empty fields, so the server's field validation must show under
        // the email field.
        click("Sign in")
        waitFor("The email field is required.")
        type("Email", email)
        type("Password", "wrong")
        click("Sign in")
        waitFor("These credentials do not match our records.")
        // performTextInput appends, so the wrong password is cleared before the right one is
        // typed.
        compose.onNode(hasText("Password") and hasSetTextAction()).performTextClearance()
        type("Password", "secret123")
        click("Sign in")
        waitFor("Riverside Bistro")
        assertTrue(get<SessionRepository>().isLoggedIn())
    }

    @Test
    fun forgotPassword_setsTheNewPassword_andReturnsToLogin() {
        launch(signedIn = false)
        type("Email", email)
        click("Forgot password?")
        waitFor("Send reset code")
        click("Send reset code")
        // Waits until the server has issued a code for this email, then types that code into the
        // form.
        compose.waitUntil(10_000) { server.resetCodes[email] != null }
        waitFor("Reset code")
        type("Reset code", server.resetCodes.getValue(email))
        type("New password", "changed1")
        click("Set password")
        waitFor("Forgot password?")
        // A login that returns without throwing proves the new password was accepted.
        runBlocking { get<SessionRepository>().login(email, "changed1") }
    }

    @Test
    fun signOut_andAnExpiredToken_returnToLogin() {
        launch()
        waitFor("Riverside Bistro")
        click("Sign out")
        waitFor("Forgot password?")
        scenario.close()
        // commit writes at once, so the relaunched activity reads the "expired" token and must
        // fall back to login.
        app.getSharedPreferences("session", 0).edit().putString("access_token", "expired").commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Forgot password?")
    }

    @Test
    fun home_listsTheSyncedVenues_andOpensTheLastAudit() {
        launch()
        // Harbour Cafe appearing means the sync has stored venues. The test then checks the score
        // of The Crown & Anchor's last audit.
        waitFor("Harbour Cafe")
        click("The Crown & Anchor")
        waitFor("Score: 42")
    }

    @Test
    fun search_showsTheVenuesWhoseNameMatches() {
        launch()
        waitFor("Harbour Cafe")
        click("Search")
        // The only editable node on the search screen is the query field. A lowercase query has to
        // match "Riverside Bistro".
        compose.onNode(hasSetTextAction()).performTextInput("bistro")
        waitFor("Riverside Bistro")
        compose.onNodeWithText("Harbour Cafe").assertDoesNotExist()
    }

    @Test
    fun lastAudit_showsScoreAndComments_andStartsTheAudit() {
        launch()
        waitFor("The Crown & Anchor")
        click("The Crown & Anchor")
        waitFor("Clean kitchen")
        compose.onNodeWithText("Label fridge stock with dates").assertExists()
        click("Start audit")
        waitFor("Front of house")
        // Starting the audit must store an in-progress audit for venue 1 through the repository.
        assertTrue(runBlocking(Dispatchers.IO) { get<AuditRepository>().hasInProgress(1) })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo is decoded and resized
    fun audit_addsAPhotoFromTheGallery_andDeletesIt() {
        launch()
        openAudit()
        compose.onNodeWithContentDescription("Choose image").performClick()
        click("Choose photo")
        // The picked image is written to a FileProvider temp file, whose uri is then returned as
        // the result of the gallery intent the app started.
        val picked = AppFileProvider.getTempFileUri(app)
        app.contentResolver.openOutputStream(picked)!!.use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            // Feeds RESULT_OK with the uri back to the activity, as a real picker would.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
        waitFor("1 image added")
        click("1 image added")
        waitFor("1 / 1")
        click("Delete")
        click("Close")
        waitFor("No images added")
        // With the only photo deleted, Complete stays disabled.
        complete().assertIsNotEnabled()
    }

    @Test
    fun comments_seedsThreeAndStoresTheEdits() {
        launch()
        openAudit()
        click("Things done well")
        // Opening the section seeds three empty comments, so a "Comment 3" field exists.
        waitFor("Comment 3")
        type("Comment 2", "Spotless bar")
        val auditId = runBlocking(Dispatchers.IO) { get<AuditRepository>().showForVenue(1).first().id }
        // Sorting by text puts the two empty comments first, so exactly one edited GOOD comment is
        // expected.
        compose.waitUntil(10_000) {
            runBlocking(Dispatchers.IO) { get<AuditRepository>().show(auditId).first() }.comments
                .map { it.type to it.comment }.sortedBy { it.second } ==
                listOf(CommentType.GOOD to "", CommentType.GOOD to "", CommentType.GOOD to "Spotless bar")
        }
    }

    @Test
    fun questions_storeTheScoreAndTheNote() {
        launch()
        openAudit()
        click("Kitchen")
        waitFor("Are surfaces clean and sanitised?")
        // Taps the first "4" score option, which belongs to the first question, then types a note
        // into the first note field.
        compose.onAllNodesWithText("4").onFirst().performClick()
        compose.onAllNodes(hasText("Note") and hasSetTextAction()).onFirst().performTextInput("Wiped")
        compose.waitUntil(10_000) {
            val answers = runBlocking(Dispatchers.IO) { get<AuditRepository>().showForVenue(1).first() }.answers
            // Only question 1 has an answer, holding both the score and the note.
            answers.map { Triple(it.question.id, it.score, it.text) } == listOf(Triple(1L, 4, "Wiped"))
        }
    }

    @Test
    fun signature_completesAndSendsTheAudit_thenReturnsHome() {
        // Grants the location permission and sets a fixed fix at latitude 51.5, longitude -0.1,
        // which the sent audit has to carry.
        bindPlatformLocationClient(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5; longitude = -0.1 }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        launch()
        openAudit()
        // Everything the Complete button asks for, entered through the app's repositories.
        runBlocking(Dispatchers.IO) {
            val audits = get<AuditRepository>()
            val id = audits.showForVenue(1).first().id
            // Scores questions 1, 2, 4 and 5 and adds three comments of every type and one photo:
            // the data that lets Complete turn enabled.
            listOf(1L, 2L, 4L, 5L).forEach { audits.updateScore(id, it, 3) }
            CommentType.entries.forEach { type -> repeat(3) { audits.storeComment(CommentEntity(0, id, type.value, "c$it")) } }
            val photo = AppFileProvider.storeBitmap(app, AppFileProvider.DIR_AUDIT_PHOTOS, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
            get<PhotoRepository>().store(PhotoEntity(0, id, photo.toString(), null))
        }
        // Polls until Complete is enabled, because the screen sees the repository writes
        // asynchronously.
        compose.waitUntil(10_000) { runCatching { complete().assertIsEnabled() }.isSuccess }
        click("Complete")
        waitFor("Signature")
        // A horizontal swipe across the signature area draws a stroke, so there is something to
        // save.
        compose.onRoot().performTouchInput { swipe(center, centerRight) }
        click("Save")
        compose.waitUntil(10_000) { server.audits.isNotEmpty() }
        waitFor("Harbour Cafe")
        // Exactly one audit reached the server, for venue 1, with the latitude sent as text.
        val (venueId, request) = server.audits.single()
        assertEquals(1L, venueId)
        assertEquals("51.5", request["latitude"]!!.jsonPrimitive.content)
    }

    @Test
    fun fullSync_sendsCompletedAudits_andMarksAFailedOne() {
        launch()
        waitFor("Harbour Cafe")
        completedAudit(1)
        // A venue the server doesn't know: it stays locally while it has an audit, and the send fails.
        runBlocking(Dispatchers.IO) { get<VenueDao>().storeVenues(listOf(VenueEntity(99, "Closed Inn"))) }
        val failed = completedAudit(99)
        runBlocking { get<SyncHelper>().fullSync() }
        // Only venue 1's audit arrived. Its signature and photo paths must name objects that were
        // stored on the server first.
        val (venueId, request) = server.audits.single()
        assertEquals(1L, venueId)
        val signature = request["signature"]!!.jsonPrimitive.content
        assertTrue(signature.startsWith("signatures/") && "example-app-bucket/$signature" in server.objects)
        val photo = request["photos"]!!.jsonArray.single().jsonObject["path"]!!.jsonPrimitive.content
        assertTrue(photo.startsWith("photos/") && "example-app-bucket/$photo" in server.objects)
        val toSync = runBlocking(Dispatchers.IO) { get<AuditRepository>().getAuditsToSync() }
        // After the sync, only the failed audit remains to send, and it is flagged with
        // hasFailedSync.
        assertEquals(listOf(failed to true), toSync.map { it.audit.id to it.audit.hasFailedSync })
        // Closed Inn is still listed, because it keeps an unsent audit.
        waitFor("Closed Inn")
    }
}
