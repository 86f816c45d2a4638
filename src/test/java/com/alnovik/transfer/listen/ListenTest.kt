/*
 * Read-aloud (jobs 22-23) through the app against the replacement server. Robolectric records
 * startService without running it, so pump() hands the recorded intents to NovelListenService and
 * ZipVoiceWorker built with Robolectric.buildService, as the system would, and answers the init of
 * a new TextToSpeech, which Robolectric never does. Melo's model files are laid in place (its
 * 167 MB download is slow); ZipVoice downloads its archives from the server.
 */
package com.alnovik.transfer.listen

import android.app.Dialog
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alnovik.transfer.R
import com.alnovik.transfer.TestServer
import com.alnovik.transfer.data.Net
import com.alnovik.transfer.data.NovelClient
import com.alnovik.transfer.data.NovelProgress
import com.alnovik.transfer.data.SessionManager
import com.alnovik.transfer.ui.MainActivity
import com.alnovik.transfer.ui.NovelListen
import com.alnovik.transfer.ui.NovelListenService
import com.alnovik.transfer.ui.NovelVoices
import com.alnovik.transfer.ui.ZipVoiceWorker
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.io.RandomAccessFile

/**
 * Tests read-aloud through MainActivity and NovelListen. The until helper keeps service intents
 * and TextToSpeech init flowing while it waits, and teardown fails the test if any thread crashed.
 */
@RunWith(RobolectricTestRunner::class)
class ListenTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Held between pump calls so that later intents reach the same service instance, unless that
     * service stopped itself.
     */
    private var listen: ServiceController<NovelListenService>? = null
    private var worker: ServiceController<ZipVoiceWorker>? = null
    /**
     * Kept so that end can pause, stop and destroy the activity that startMain built.
     */
    private var main: ActivityController<MainActivity>? = null
    /**
     * The TextToSpeech instance that was last answered. pump compares against it so each new
     * instance gets onInit only once.
     */
    private var tts: TextToSpeech? = null
    /**
     * Start ids are shared by both services and only go up, so no start command reuses an id.
     */
    private var ids = 0
    /**
     * Falls back to an empty Snap when there is no snapshot, so the checks can read fields without
     * null handling.
     */
    private val snap get() = NovelListen.snapshot ?: NovelListen.Snap()
    /** What background threads threw: on a phone, each would end the app. */
    private val crashes = java.util.concurrent.CopyOnWriteArrayList<String>()

    /** Runs the service intents the app sent; a service that stopped itself is replaced by a new one. */
    private fun pump() {
        // Only an instance not seen before is answered. Calling onInit again on the same instance
        // would re-run its init.
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { it !== tts }?.let {
            tts = it
            shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS)
        }
        while (true) {
            // Drains every recorded start and returns once none is left. Intents for other
            // services are read and then dropped.
            val i: Intent = shadowOf(app).nextStartedService ?: return
            when (i.component?.className) {
                NovelListenService::class.java.name -> {
                    // A service that called stopSelf is destroyed and dropped here, so the next
                    // intent builds a fresh one, as the system would.
                    if (listen?.let { shadowOf(it.get()).isStoppedBySelf } == true) listen = listen!!.destroy().let { null }
                    listen = (listen ?: Robolectric.buildService(NovelListenService::class.java, i).create())
                        .withIntent(i).startCommand(0, ++ids)
                }
                // The worker is never replaced when it stops itself. Its controller is reused for
                // as long as the test runs.
                ZipVoiceWorker::class.java.name ->
                    worker = (worker ?: Robolectric.buildService(ZipVoiceWorker::class.java, i).create())
                        .withIntent(i).startCommand(0, ++ids)
            }
        }
    }

    /**
     * Every poll pumps first, so the service work the condition waits for can actually run.
     */
    private fun until(what: String, done: () -> Boolean) =
        TestServer.waitUntil(what) { pump(); done() }

    /**
     * Collects uncaught exceptions from any thread, which end asserts against.
     */
    @Before
    fun watch() = Thread.setDefaultUncaughtExceptionHandler { t, e -> crashes += "${t.name}: $e" }

    @After
    fun end() {
        // Teardown order matters: the activity and both services go first, then the snapshot is
        // cleared and work settles. Only after that is the handler reset and crashes checked, so
        // crashes during teardown still fail the test.
        main?.pause()?.stop()?.destroy()
        listen?.destroy()
        worker?.destroy()
        NovelListen.snapshot = null
        TestServer.settle(100)
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertEquals(emptyList<String>(), crashes)
    }

    private fun begin() {
        TestServer.start()
        NovelListen.snapshot = null
        NovelVoices.saveSpeed(app, 5f)
        File(app.filesDir, "melo-zh").run {
            mkdirs()
            // setLength gives the file its size without writing its bytes, so putting the model in
            // place stays quick.
            RandomAccessFile(File(this, "model.onnx"), "rw").use { it.setLength(80_000_001) }
            File(this, "lexicon.txt").writeText("书 sh u1\n")
            File(this, "tokens.txt").writeText("sh 0\nu1 1\n")
        }
    }

    /**
     * Goes through the consent dialog and waits for a guest token. Listening needs a logged-in
     * session.
     */
    private fun startMain(): MainActivity {
        begin()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { main = it }.get()
        TestServer.waitUntil("consent dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        TestServer.waitUntil("guest login") { SessionManager.token() != null }
        return activity
    }

    /** Opens the first book of the novel shelf; returns its chapter list. */
    private fun openBook(a: MainActivity): ListView {
        a.requireViewById<View>(R.id.nav_novel).performClick()
        val host = a.requireViewById<ViewGroup>(R.id.listHost)
        // Waits until the shelf has at least one item. The first child's first child is the book
        // entry that is tapped.
        until("shelf") { host.childCount > 0 }
        (host.getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        val list = a.requireViewById<ListView>(R.id.detailChapters)
        until("chapters") { (list.adapter?.count ?: 0) > 0 }
        return list
    }

    /** Taps [item] in the dialog on screen. */
    private fun choose(item: String) {
        // Re-reads the latest dialog on every call. It yields null while no AlertDialog is
        // showing, so a closed dialog is not used.
        val items = { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.listView }
        until("dialog row $item") { items()?.adapter?.let { l -> (0 until l.count).any { l.getItem(it) == item } } == true }
        val list = items()!!
        val i = (0 until list.count).first { list.adapter.getItem(it) == item }
        // Passing a null view is enough here, because only the position and id are used by the
        // click.
        list.performItemClick(null, i, i.toLong())
    }

    /**
     * Looks only at direct TextView children of menuList. It throws when no row matches, which the
     * Mine menu wait below relies on through runCatching.
     */
    private fun menuRow(a: MainActivity, prefix: String): TextView {
        val menu = a.requireViewById<ViewGroup>(R.id.menuList)
        return (0 until menu.childCount).map(menu::getChildAt).filterIsInstance<TextView>().first { it.text.startsWith(prefix) }
    }

    /** Some sentence was made with this voice and speed ("voice@speed" in the speech cache). */
    private fun made(key: String) =
        File(app.filesDir, "novel-pcm").walk().any { it.isDirectory && it.name == key.replace(Regex("[^A-Za-z0-9_-]"), "_") }

    @Test
    fun listenFromDetailPauseResumeNextStopAndResumeAtSavedSentence() {
        val a = startMain()
        val chapters = openBook(a)
        val first = chapters.adapter.getItem(0) as NovelClient.Chapter
        val second = chapters.adapter.getItem(1) as NovelClient.Chapter
        a.requireViewById<View>(R.id.btnRead).performClick()
        // spokenAt past sentenceStart shows that progress is reported inside a sentence, not only
        // per sentence.
        until("word by word") { snap.running && snap.spokenAt > snap.sentenceStart }
        // A sentenceStart above 0 means at least one sentence has finished.
        until("second sentence") { snap.sentenceStart > 0 }
        assertEquals(first.id, snap.chapterId)
        val bar = a.requireViewById<View>(R.id.novelPlayer)
        val title = a.requireViewById<TextView>(R.id.novelPlayerTitle)
        val toggle = a.requireViewById<TextView>(R.id.novelPlayerToggle)
        until("bar shows the first chapter playing") {
            bar.isShown && title.text.toString() == "${snap.bookTitle} · ${first.name}" && toggle.text.toString() == "Ⅱ"
        }

        // Pause and resume from the floating bar.
        toggle.performClick()
        until("paused") { snap.paused && toggle.text.toString() == "▶" }
        // Sentence position at the pause. It must not move during 1.5 s of settling and pumping.
        val at = snap.sentenceStart
        TestServer.settle(1500)
        pump()
        assertEquals(at, snap.sentenceStart)
        toggle.performClick()
        // After resuming, playback must go past the sentence where it paused.
        until("resumed") { !snap.paused && snap.sentenceStart > at }

        // Next and previous chapter; the server's history follows.
        NovelListen.next(a)
        until("next chapter on the bar") { snap.chapterId == second.id && title.text.toString() == "${snap.bookTitle} · ${second.name}" }
        // The server's novel history must list this book at the second chapter. Ids are compared
        // as strings.
        until("history") {
            runBlocking { Net.api.novelHistory(Net.bearer()).data }.orEmpty()
                .any { it["bookId"]?.toString() == snap.bookId && it["chapterId"]?.toString() == second.id }
        }
        NovelListen.prev(a)
        // Going back lands on the first chapter and then plays on to a later sentence.
        until("back to the first chapter, second sentence") { snap.chapterId == first.id && snap.sentenceStart > 0 }

        // Stop from the bar; the position is kept and a new start resumes at that sentence.
        a.requireViewById<View>(R.id.novelPlayerStop).performClick()
        until("stopped") { !snap.running && !bar.isShown }
        // Stopping saves the chapter and the sentence offset in these preferences. The restart
        // below must begin exactly at charStart.
        val saved = app.getSharedPreferences("gx_novel_listen", 0)
        assertEquals(first.id, saved.getString("chapter", ""))
        val char = saved.getInt("charStart", 0)
        assertTrue(char > 0)
        a.requireViewById<View>(R.id.btnRead).performClick()
        until("restarted") { snap.running }
        assertEquals(first.id, snap.chapterId)
        assertEquals(char, snap.sentenceStart)
        until("next sentence after the saved one") { snap.sentenceStart > char }
    }

    @Test
    fun systemMeloAndZipVoiceEachSpeakIntoTheNextChapter() {
        begin()
        val chapters = runBlocking { NovelClient.loadChapters(2, "2001") }
        val text = runBlocking { NovelClient.chapterText(2, "2001", chapters[0].id) }
        // Start offset of the final sentence. dropLast(1) skips a trailing '。', so for "甲。乙。" the
        // search covers "甲。乙", finds index 1 and gives 2. With no '。' the result is 0.
        val last = text.trimEnd().dropLast(1).lastIndexOf('。') + 1
        for (engine in listOf("sys", "melo", "zipvoice")) {
            // The system engine is chosen as a voice, while Melo and ZipVoice are chosen as models
            // with index 0.
            if (engine == "sys") NovelListen.voice(app, NovelVoices.SYSTEM_DEFAULT) else NovelListen.model(app, engine, 0)
            NovelListen.play(app, NovelListen.Request(2, "2001", "t", "a", "", chapters[0].id, chapters[0].name,
                chapters[0].index, text, true, NovelVoices.saved(app), false, last))
            // Reaching the next chapter past its first sentence shows that the engine finished the
            // final sentence and moved on by itself.
            until("$engine into chapter 2") { snap.chapterId == chapters[1].id && snap.sentenceStart > 0 }
            NovelListen.stop(app)
            until("$engine stopped") { !snap.running }
        }
        // The system engine spoke first, and its first utterance is the final sentence, trimmed.
        assertEquals(text.substring(last).trim(), shadowOf(tts).spokenTextList.first())
        // Melo and ZipVoice at speed 5 each left a cache directory, so both really synthesised
        // speech.
        assertTrue(made("melo@5.0") && made("zip1@5.0"))
        // Moving past chapter 1 marks it as read.
        assertTrue(NovelProgress.isRead(app, 2, "2001", chapters[0].id))
    }

    @Test
    fun speedVoiceAndModelChoicesChangeTheNextSentence() {
        val a = startMain()
        openBook(a)
        a.requireViewById<View>(R.id.btnRead).performClick()
        until("listening") { snap.running && snap.sentenceStart > 0 }

        // Speed, from the book's detail: the label refreshes at once.
        a.requireViewById<View>(R.id.btnSpeed).performClick()
        // Picking 3x relabels the detail button at once. Later cache keys carry @3.0.
        choose("3倍")
        assertEquals("语速：3倍", a.requireViewById<TextView>(R.id.btnSpeed).text.toString())
        // A sentence cached under the default online voice at speed 3 shows that the new speed
        // reached the next sentence.
        until("a sentence at 3x") { made("zh-CN-XiaoxiaoNeural@3.0") }

        // Voice, from the Mine tab: an online voice stays online, then the system voice.
        a.requireViewById<View>(R.id.nav_mine).performClick()
        until("mine menu") { runCatching { menuRow(a, "朗读声音：") }.isSuccess }
        menuRow(a, "朗读声音：").performClick()
        choose("沉稳男声")
        // An online voice is saved with the edge: prefix and its voice name.
        assertEquals("edge:zh-CN-calm-male", NovelVoices.saved(app))
        assertEquals("朗读声音：沉稳男声", menuRow(a, "朗读声音：").text.toString())
        until("a sentence in the new voice") { made("zh-CN-calm-male@3.0") }
        menuRow(a, "朗读声音：").performClick()
        choose("观香")
        // Choosing this row moves speech to the system engine, which shows up as text spoken
        // through the shadow TextToSpeech.
        until("the system voice speaks") { tts?.let { shadowOf(it).spokenTextList.isNotEmpty() } == true }

        // Model: Melo, then a ZipVoice sample.
        menuRow(a, "朗读模型").performClick()
        choose("女声模型")
        assertEquals("朗读声音：女声模型", menuRow(a, "朗读声音：").text.toString())
        until("a sentence by Melo") { made("melo@3.0") }
        menuRow(a, "朗读模型").performClick()
        choose("样音模型")
        choose("低沉男声")
        assertEquals("朗读声音：低沉男声", menuRow(a, "朗读声音：").text.toString())
        // The second model choice leaves ZipVoice as the engine with sample 2.
        assertEquals(NovelVoices.ENGINE_ZIP to 2L, NovelVoices.engine(app) to NovelVoices.zipSample(app))
    }

    @Test
    fun bookEndsAndABlockedZipVoiceSayWhy() {
        begin()
        val statuses = mutableListOf<String>()
        // Records every status as it passes, so statuses that are quickly replaced can still be
        // found.
        val heed: (NovelListen.Snap) -> Unit = { statuses += it.status }
        NovelListen.addListener(heed)
        try {
            val chapters = runBlocking { NovelClient.loadChapters(2, "2001") }
            val play = { c: NovelClient.Chapter, from: (String) -> Int ->
                val text = runBlocking { NovelClient.chapterText(2, "2001", c.id) }
                NovelListen.play(app, NovelListen.Request(2, "2001", "t", "a", "", c.id, c.name, c.index, text, true,
                    NovelVoices.saved(app), false, from(text)))
            }
            NovelListen.edge(app, "", "")
            // A play that replaces one still starting up is not failed by it (twice: it is a race).
            repeat(2) {
                play(chapters.first()) { 0 }
                pump()
                play(chapters.first()) { 0 }
                until("the new session speaks") { snap.spokenAt > 0 || snap.failed }
                assertFalse(snap.status, snap.failed)
                NovelListen.stop(app)
            }
            play(chapters.first()) { 0 }
            until("listening") { snap.running }
            // On the first chapter, prev only reports a status. The chapter stays the same, as the
            // next assertion checks.
            NovelListen.prev(app)
            until("no chapter before the first") { "已经是第一章" in statuses }
            assertEquals(chapters.first().id, snap.chapterId)
            // Starts at the final sentence of the last chapter, using the same offset rule as
            // above, so playback reaches the end of the book quickly.
            play(chapters.last()) { it.trimEnd().dropLast(1).lastIndexOf('。') + 1 }
            until("book end") { !snap.running && snap.status == "这本书读完了" }

            // A ZipVoice model that failed to open waits for the user to choose it again.
            File(app.filesDir, "zip-worker").run { mkdirs(); File(this, "failed").writeText("died") }
            NovelListen.model(app, NovelVoices.ENGINE_ZIP, 0)
            play(chapters.first()) { 0 }
            until("blocked") { snap.failed && snap.status == "样音模型打不开，请换个声音" }
            assertFalse("the bar offers to go on, not to pause", snap.sounding)
            // Choosing the same model again clears the block, and speech goes on past the first
            // sentence.
            NovelListen.model(app, NovelVoices.ENGINE_ZIP, 0)
            until("ZipVoice retried") { snap.sentenceStart > 0 }
        } finally {
            // Removing the listener stops later tests from adding to this list.
            NovelListen.removeListener(heed)
        }
    }
}
