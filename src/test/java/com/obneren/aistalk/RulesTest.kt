/*
 * Checks the rules behind chat file links, media sharing, meetings, watch setup, call audio
 * routing, voice matching, pitch and turn detection, reply entries and transport, and watch API
 * routing, calling them directly with no activity launched. Most checks pair an accepted input
 * with near misses that differ in scheme, host, port or user info. The network rules use
 * MockWebServer with queued answers. The audio rules use synthetic 16 kHz samples from tone and
 * level. fails only asserts that the block throws, not which exception.
 */
package com.obneren.aistalk

import android.media.AudioDeviceInfo
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on that need no Android host. */
class RulesTest {
    /**
     * The policies resolve against this trusted page, and accepted upload urls are rewritten to
     * its host.
     */
    private val page = "https://chat-one.example/aistalk/chat/room/1"
    private val user = "64b7f0c2a1d3e4f5a6b7c8d9"
    private val room = "6500000000000000000000a1"

    private fun <T> fails(block: () -> T) = assertTrue(runCatching(block).isFailure)

    @Test
    fun chatFileLinksMustStayOnTrustedChatPagesAndUploads() {
        assertTrue(ChatFilePolicy.trustedPage(page))
        // A trusted page must be https on the default port with no user info; anything that does
        // not parse as such is refused.
        listOf("http://chat-one.example/", "https://elsewhere.example/", "https://chat-one.example:8443/", "https://u:p@chat-one.example/", "nonsense")
            .forEach { assertFalse(it, ChatFilePolicy.trustedPage(it)) }
        // A relative upload path resolves against the page and gains download=1.
        assertEquals("https://chat-one.example/uploads/chat/a.pdf?download=1", ChatFilePolicy.resolve("/uploads/chat/a.pdf", page).toString())
        // An upload url on the chat-two host is moved to the page's host, chat-one. Paths outside
        // /uploads/chat, foreign hosts and untrusted pages give null.
        assertEquals("chat-one.example", ChatFilePolicy.resolve("https://chat-two.example/uploads/chat/a.pdf", page)?.host)
        assertNull(ChatFilePolicy.resolve("/uploads/other/a.pdf", page))
        assertNull(ChatFilePolicy.resolve("https://elsewhere.example/uploads/chat/a.pdf", page))
        assertNull(ChatFilePolicy.resolve("/uploads/chat/a.pdf", "https://elsewhere.example/"))

        // safeName keeps the segment after the last backslash or slash and turns the colon into an
        // underscore, so "a\b\x:y.txt" becomes "x_y.txt". Traversal-only or blank names become
        // "download", and 300 chars are cut to 180.
        assertEquals("x_y.txt", ChatFilePolicy.safeName("a\\b\\x:y.txt"))
        assertEquals("download", ChatFilePolicy.safeName("dir/.."))
        assertEquals("download", ChatFilePolicy.safeName("  "))
        assertEquals(180, ChatFilePolicy.safeName("a".repeat(300)).length)

        // A 200 has no error. 401 and 302 share one message, as do 403 and 404, and 500 gets the
        // generic try-again text.
        assertNull(ChatFilePolicy.responseError(200))
        assertEquals(ChatFilePolicy.responseError(401), ChatFilePolicy.responseError(302))
        assertEquals(ChatFilePolicy.responseError(403), ChatFilePolicy.responseError(404))
        assertEquals("파일을 받지 못했습니다. 잠시 후 다시 시도해 주세요.", ChatFilePolicy.responseError(500))
    }

    @Test
    fun mediaShareFetchesOnlyUploadsAndStickersAsImagesOrVideo() {
        val asked = mutableListOf<String>()
        // The cookie lookup is called once, with the resolved url. Its result goes on as Cookie
        // and the page as Referer, and a sticker on chat-two is moved to chat-one.
        val request = MediaSharePolicy.request("https://chat-two.example/stickers/s.webp", page, "UA") { asked += it; "connect.sid=s1" }!!
        assertEquals("https://chat-one.example/stickers/s.webp", request.url.toString())
        assertEquals(listOf(request.url.toString()), asked)
        assertEquals("connect.sid=s1", request.header("Cookie"))
        assertEquals(page, request.header("Referer"))
        // An empty cookie adds no Cookie header. Paths outside uploads and stickers, and untrusted
        // pages, give no request at all.
        assertNull(MediaSharePolicy.request("/uploads/a.png", page, "UA") { "" }!!.header("Cookie"))
        assertNull(MediaSharePolicy.request("/files/a.png", page, "UA") { "" })
        assertNull(MediaSharePolicy.request("/uploads/a.png", "https://elsewhere.example/", "UA") { "" })

        // Types are lowercased and their parameters dropped. Only concrete image or video types
        // pass, so null, empty, html and wildcards give null.
        assertEquals("image/png", MediaSharePolicy.responseMime("Image/PNG; q=1"))
        assertEquals("video/mp4", MediaSharePolicy.responseMime("video/mp4"))
        listOf(null, "", "text/html", "image/*").forEach { assertNull(MediaSharePolicy.responseMime(it)) }
    }

    @Test
    fun meetingMediaOriginsPagesAndAcceptedTypes() {
        val primary = BuildConfig.BASE_URL
        // Origins match BASE_URL regardless of case, with an explicit port 443 and a trailing
        // slash allowed. http, another port, user info, another host or an unparsable value are
        // refused.
        assertTrue(MeetingWebPolicy.trustedMediaOrigin("$primary/", primary))
        assertTrue(MeetingWebPolicy.trustedMediaOrigin("https://APP.example:443", primary))
        listOf("http://app.example", "https://app.example:8443", "https://u@app.example", "https://elsewhere.example", "::")
            .forEach { assertFalse(it, MeetingWebPolicy.trustedMediaOrigin(it, primary)) }
        // A meeting url is /meet or a path below it on the primary host, so /meeting does not
        // match.
        assertTrue(MeetingWebPolicy.isMeetingUrl("https://app.example/meet"))
        assertTrue(MeetingWebPolicy.isMeetingUrl("https://app.example/meet/42?x=1"))
        assertFalse(MeetingWebPolicy.isMeetingUrl("https://app.example/meeting"))
        assertFalse(MeetingWebPolicy.isMeetingUrl("https://elsewhere.example/meet"))
        // Accept values are split on commas, trimmed and lowercased. .pdf maps without the lambda,
        // .xyz through it, and .none is dropped. Wildcards pass, invalid tokens are dropped, and a
        // repeat keeps only its first position.
        assertEquals(
            listOf("application/pdf", "image/*", "*/*", "chemical/x-xyz", "image/png"),
            MeetingWebPolicy.acceptedMimeTypes(arrayOf(".PDF, image/*", "*/*", ".xyz", ".none", "IMAGE/PNG", "not a type", ".pdf")) {
                if (it == "xyz") "chemical/x-xyz" else null
            }
        )
        assertEquals(emptyList<String>(), MeetingWebPolicy.acceptedMimeTypes(null) { null })
    }

    @Test
    fun watchSetupPageAndRetiredApkLinks() {
        // The setup page matches by path on a chat host whatever the query. The apk link also
        // needs the current page to be trusted and the link to be on a chat host.
        assertTrue(WatchSetup.isSetupPage("https://chat-two.example/downloads/plaitalk-watch.html?from=app"))
        assertFalse(WatchSetup.isSetupPage("https://chat-two.example/downloads/other.html"))
        assertFalse(WatchSetup.isSetupPage("https://elsewhere.example/downloads/plaitalk-watch.html"))
        val apk = "https://chat-one.example/downloads/aistalk-wear-latest.apk"
        assertTrue(WatchSetup.isWatchApk(apk, page))
        assertFalse(WatchSetup.isWatchApk(apk, "https://elsewhere.example/"))
        assertFalse(WatchSetup.isWatchApk("https://elsewhere.example/downloads/aistalk-wear-latest.apk", page))
    }

    @Test
    fun callAudioPrefersHeadsetsThenEarpieceOrSpeaker() {
        val devices = listOf(
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        ).mapIndexed { id, type -> CallAudioRoute.Device(id, type) }
        // pick records the type the selector accepts; for types in refuse the callback returns
        // false, and select moves on to its next choice.
        fun pick(speaker: Boolean, video: Boolean, refuse: Set<Int> = emptySet()): Int? {
            var chosen: Int? = null
            CallAudioRoute.select(devices, speaker, video) { if (it.type in refuse) false else { chosen = it.type; true } }
            return chosen
        }
        // Expected order: Bluetooth SCO, then the wired headset, then the earpiece for voice or
        // the speaker for video. The speaker flag goes straight to the speaker, and select returns
        // false when every attempt is refused.
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, pick(false, false))
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, pick(false, false, setOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)))
        val noHeadset = setOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_WIRED_HEADSET)
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, pick(false, false, noHeadset))
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, pick(false, true, noHeadset))
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, pick(true, false))
        assertFalse(CallAudioRoute.select(devices, true, false) { false })
    }

    @Test
    fun wakeWordAndVoiceRepliesMatchOnlyWholeCommands() {
        // Spacing, punctuation and full-width Latin letters are normalized, but the whole
        // utterance must be the command, so any extra words give null.
        assertEquals("플레이톡", WakeWordMatch.command(" 플레이 톡! "))
        assertEquals("플레이톡", WakeWordMatch.command("ＰＬＡＩ ＴＡＬＫ"))
        assertNull(WakeWordMatch.command("플레이톡 보내줘"))
        // Variant phrasings map to one canonical answer each, and an utterance matching none of
        // them gives null.
        assertEquals("네", VoiceReplyMatch.command("맞아 요."))
        assertEquals("아니요", VoiceReplyMatch.command("아니에요"))
        assertEquals("취소", VoiceReplyMatch.command("보내지 마!"))
        assertEquals("다시 보내줘", VoiceReplyMatch.command("다시 시도해 줘"))
        assertNull(VoiceReplyMatch.command("일 번"))
    }

    /**
     * A sine at hz sampled at 16 kHz, with amplitude given as a fraction of full scale.
     */
    private fun tone(hz: Double, count: Int, amplitude: Double = 0.3) =
        ShortArray(count) { (amplitude * 32767 * sin(2 * Math.PI * hz * it / 16_000)).toInt().toShort() }

    @Test
    fun pitchIsEstimatedFromATonesPeriodAndTheRiseAtTheEnd() {
        // A 200 Hz tone is expected to be estimated within 4 Hz, and silence gives no estimate.
        assertEquals(200.0, VoicePitchAnalyzer.estimate(tone(200.0, 1024), 16_000)!!, 4.0)
        assertNull(VoicePitchAnalyzer.estimate(ShortArray(1024), 16_000))
        // 26 frames 40 ms apart span 0 to 1000 ms. From 760 ms the pitch is 224.5 Hz, and
        // 12·log2(224.5/200) ≈ 2.0 semitones is the expected rise.
        val frames = (0..25).map { VoicePitchAnalyzer.Frame(it * 40L, if (it * 40L >= 760) 224.5 else 200.0) }
        val features = VoicePitchAnalyzer.summarize(frames)!!
        assertEquals(2.0, features.riseSemitones, 0.05)
        assertEquals(1000L, features.durationMs)
        // Nine frames are too few for a summary.
        assertNull(VoicePitchAnalyzer.summarize(frames.take(9)))
        // Only the run after the last long gap counts.
        val split = frames.take(5) + frames.drop(5).map { it.copy(at = it.at + 1_000) }
        // Shifting every frame from index 5 on by 1 s opens a gap, so only those 21 frames count.
        assertEquals(21, VoicePitchAnalyzer.summarize(split)!!.voicedFrames)
    }

    /**
     * 320 samples alternating between +rms and −rms of full scale, so the frame's RMS equals rms;
     * at 16 kHz that is 20 ms.
     */
    private fun level(rms: Double) = ShortArray(320) { ((if (it % 2 == 0) 1 else -1) * rms * 32768).toInt().toShort() }

    @Test
    fun voiceTurnStartsOnSpeechAboveTheNoiseAndEndsAfterSilence() {
        val turn = VoiceTurnBuffer(silenceMs = 1_000, maximumMs = 8_000)
        // Before begin, append never reports the end of a turn.
        assertFalse(turn.append(level(0.1), 320))
        // With the noise at 0.015, 2.2 × 0.015 = 0.033 would exceed 0.021, so it is the 0.02 clamp
        // that lets the next frames count as speech.
        repeat(20) { turn.observeNoise(level(0.015), 320) }
        turn.begin()
        // The threshold is 2.2 × the noise, clamped to 0.02: this level is speech.
        assertFalse(turn.append(level(0.021), 320))
        // One 20 ms speech frame is not yet a turn, so wave() throws.
        fails { turn.wave() }
        // 40 ms of speech starts the turn, with what came before it.
        assertFalse(turn.append(level(0.021), 320))
        // 1000 ms of silence is 50 frames: the first 49 return false and the 50th ends the turn.
        repeat(49) { assertFalse(turn.append(ShortArray(320), 320)) }
        assertTrue(turn.append(ShortArray(320), 320))
        val wave = ByteBuffer.wrap(turn.wave()).order(ByteOrder.LITTLE_ENDIAN)
        // Two speech frames plus 50 silent ones, at 320 samples and 2 bytes per sample, come to
        // 33,280 bytes of PCM.
        val length = (2 + 50) * 320 * 2
        assertEquals("RIFF", String(turn.wave(), 0, 4))
        // The standard 44-byte WAV header: the RIFF size is 36 plus the data, the sample rate sits
        // at offset 24 and the data size at offset 40.
        assertEquals(36 + length, wave.getInt(4))
        assertEquals(16_000, wave.getInt(24))
        assertEquals(length, wave.getInt(40))
        assertEquals(44 + length, turn.wave().size)
    }

    @Test
    fun replyEntriesParseWithDefaultsAndRejectMissingFields() {
        val entry = NotificationReplyEntry("7", user, room, room, "민지", "어디야?", "", 5L)
        // Parsing an entry's own JSON yields an equal entry, and clientMessageId is "watch-"
        // followed by the entry id.
        assertEquals(entry, NotificationReplyEntry.parse(entry.json().toString()))
        assertEquals("watch-7", entry.clientMessageId)
        // state, sender and text may be missing, and state then defaults to ready, but a missing
        // title or input that is not JSON gives null.
        val minimal = JSONObject(entry.json().toString()).apply { remove("state"); remove("sender"); remove("text") }
        assertEquals("ready", NotificationReplyEntry.parse(minimal.toString())!!.state)
        assertNull(NotificationReplyEntry.parse(JSONObject(entry.json().toString()).apply { remove("title") }.toString()))
        assertNull(NotificationReplyEntry.parse("not json"))
    }

    @Test
    fun replyTransportAcceptsOnlyTheEchoedMessageAndRetriesWhatMayPass() {
        val server = MockWebServer()
        val entry = NotificationReplyEntry("7", user, room, room, "민지", "어디야?", "", 5L, text = "곧 갈게요")
        val echo = JSONObject().put("_id", "6500000000000000000000cc").put("roomId", room).put("senderId", user).put("clientMessageId", "watch-7")
        // Queues one response with the given status and an ok body that carries the echo.
        fun answer(code: Int, message: JSONObject? = echo) =
            server.enqueue(MockResponse().setResponseCode(code).setBody(JSONObject().put("ok", true).put("message", message).toString()))
        val transport = NotificationReplyTransport(server.url("/").toString())
        answer(200)
        // A 200 is accepted only when the echo's clientMessageId matches the entry's, and the
        // request body carries the entry's text.
        assertEquals("6500000000000000000000cc", transport.send(entry, "c").receipt)
        assertEquals("곧 갈게요", JSONObject(server.takeRequest().body.readUtf8()).getString("text"))
        answer(200, JSONObject(echo.toString()).put("clientMessageId", "watch-8"))
        // A mismatched echo, a 500 or a 429 is marked for retry. A 404 is final and carries an
        // error. After shutdown, the failed connection is marked for retry too.
        assertTrue(transport.send(entry, "c").retry)
        listOf(500, 429).forEach { answer(it); assertTrue(transport.send(entry, "c").retry) }
        answer(404)
        assertEquals("이 알림에는 답장할 수 없습니다. 휴대폰에서 대화방을 확인해 주세요.", transport.send(entry, "c").let { assertFalse(it.retry); it.error })
        server.shutdown()
        assertTrue(transport.send(entry, "c").retry)
    }

    @Test
    fun watchRoutesCheckIdsAndCompactKeepsOnlyListedFields() {
        val api = WearPhoneApi()
        // route maps an op to a path and a payload. Unknown ops throw, as do malformed user, room
        // or request ids, a sticker text whose suffix is not an id, and prompts over 80 chars.
        fun route(op: String, body: JSONObject = JSONObject()) = api.route(op, body, user, "r1")
        assertEquals("/chat/wear/profile", route("profile").path)
        assertEquals("/chat/rooms/$room/messages?limit=20", route("messages", JSONObject().put("roomId", room)).path)
        // send goes to the notification-reply endpoint with the signed-in user as expectedSenderId
        // and the text trimmed.
        val reply = route("send", JSONObject().put("roomId", room).put("text", " 네 ").put("messageId", room))
        assertEquals("/chat/notification-reply", reply.path)
        assertEquals(user, reply.payload!!.getString("expectedSenderId"))
        assertEquals("네", reply.payload!!.getString("text"))
        assertEquals("sticker", route("send", JSONObject().put("roomId", room).put("text", "custom-sticker:$room").put("sticker", true)).payload!!.getString("type"))
        fails { route("send", JSONObject().put("roomId", room).put("text", "custom-sticker:nope").put("sticker", true)) }
        fails { route("messages", JSONObject().put("roomId", "x")) }
        fails { route("generate", JSONObject().put("roomId", room).put("prompt", "가".repeat(81))) }
        fails { route("delete-everything") }
        fails { api.route("rooms", JSONObject(), "not-an-id", "r1") }
        fails { api.route("send", JSONObject().put("roomId", room).put("text", "a"), user, "bad id!") }

        // Each item's url is 1,300 chars.
        fun pack(size: Int, name: String) = JSONObject().put("items", JSONArray((0 until size).map { JSONObject().put("id", "$name$it").put("url", "u".repeat(1_300)) }))
        // Packs of 25 and 30 are cut to 40 stickers in total, starting at a24 and ending at b15,
        // with urls capped at 1,200 chars.
        val stickers = api.compact("stickers", JSONObject().put("packs", JSONArray(listOf(pack(25, "a"), pack(30, "b"))))).getJSONArray("stickers")
        assertEquals(40, stickers.length())
        assertEquals("a24", stickers.getJSONObject(0).getString("id"))
        assertEquals("b15", stickers.getJSONObject(39).getString("id"))
        assertEquals(1_200, stickers.getJSONObject(0).getString("url").length)
        // Messages keep only the listed fields: the id is cut to 100 chars, a missing sender name
        // gets a default, a sticker's fileUrl appears as stickerUrl, and any other key is dropped.
        val message = api.compact("messages", JSONObject().put("messages", JSONArray(listOf(JSONObject().put("_id", "m".repeat(150)).put("type", "sticker").put("fileUrl", "f").put("extra", 1)))))
            .getJSONArray("messages").getJSONObject(0)
        assertEquals(100, message.getString("_id").length)
        assertEquals("상대방", message.getString("senderName"))
        assertEquals("f", message.getString("stickerUrl"))
        assertFalse(message.has("extra"))
    }
}
