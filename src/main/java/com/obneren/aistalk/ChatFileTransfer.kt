/*
 * Downloads a chat attachment using the caller's cookie and user agent, writes it to its own
 * folder in the app cache, and then shares it, opens it, or copies it to a document the user
 * picks. start runs the HTTP call on a background thread while a progress dialog on the UI thread
 * can cancel it. Results come back to the UI thread through ui, which drops them once close has
 * run or the activity is finishing. The busy flag allows one transfer at a time and stays set
 * through the save picker until saveTo finishes or the picker is dismissed. pendingSave and
 * pendingSaveMime carry the downloaded file from chooseSave to the picker's result callback.
 */
package com.obneren.aistalk

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Redirects are not followed, so a 3xx reply reaches start as the response itself and the cookie
 * is sent only to the resolved URL. fileUri turns a cache file into a FileProvider content URI
 * under the authority packageName.fileprovider.
 */
class ChatFileTransfer(
    private val activity: ComponentActivity,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build(),
    private val fileUri: (File) -> Uri = {
        FileProvider.getUriForFile(
            activity, "${activity.packageName}.fileprovider", it
        )
    },
) {

    // Set in start and cleared by finish, by the share and open branches, by a dismissed picker,
    // and when chooseSave fails to launch.
    private var busy = false
    // Holds the request in flight so the dialog's cancel button and close can cancel it. It is
    // cleared once the download ends.
    @Volatile
    private var call: Call? = null
    // The progress dialog currently on screen. The download loop also updates its message through
    // ui.
    private var dialog: AlertDialog? = null
    // Read by the download thread on every chunk and by ui, so a write made in close is visible to
    // both.
    @Volatile
    private var closed = false
    private var pendingSave: File? = null
    private var pendingSaveMime = OCTET_STREAM
    // Registered at construction, so this object must be created before the activity reaches
    // STARTED, as registerForActivityResult requires.
    private val saveLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val source = pendingSave
        val mime = pendingSaveMime
        pendingSave = null
        val destination = result.data?.data
        // If the picker is cancelled or returns no document, the cached file is deleted and busy
        // is released without showing a dialog.
        if (source == null || result.resultCode != Activity.RESULT_OK ||
            destination == null
        ) {
            source?.delete()
            busy = false
            return@registerForActivityResult
        }
        // The dialog has no cancel button because the copy has no call that could be cancelled.
        showProgress("파일을 저장하는 중…", false)
        thread { saveTo(destination, source, mime) }
    }

    private fun saveTo(uri: Uri, file: File, savedMime: String) {
        try {
            // Mode "wt" truncates the document, so overwriting a longer file leaves no trailing
            // bytes. A null stream is turned into a failure.
            activity.contentResolver.openOutputStream(uri, "wt")?.use { out ->
                val copied = file.inputStream().use { it.copyTo(out) }
                if (copied != file.length()) throw IOException("Incomplete copy")
            } ?: throw IOException("No destination")
            ui {
                finish()
                showSavedFile(uri, file.name, savedMime)
            }
        } catch (_: Exception) {
            // Remove the partially written document; failure here is not reported.
            try {
                // Removes the partly written document the picker created.
                DocumentsContract.deleteDocument(activity.contentResolver, uri)
            } catch (_: Exception) {
            }
            ui {
                finish()
                toast("파일을 저장하지 못했습니다. 저장 공간을 확인해 주세요.")
            }
        } finally {
            // The cached copy is deleted in every case, whether the save succeeded or failed.
            file.delete()
        }
    }

    // Must be called on the UI thread because it shows dialogs and toasts. A non-null shareText
    // takes priority over open, and when neither applies the file goes to the save picker.
    fun start(
        rawUrl: String,
        pageUrl: String,
        cookie: String,
        userAgent: String,
        requestedName: String,
        requestedMime: String,
        open: Boolean,
        shareText: String? = null,
    ) {
        if (busy) {
            toast("파일을 처리 중입니다. 잠시 기다려 주세요.")
            return
        }
        val url = ChatFilePolicy.resolve(rawUrl, pageUrl)
        if (url == null) {
            toast("열 수 없는 파일 주소입니다.")
            return
        }
        // A blank cookie is rejected before any network work is done.
        if (cookie.isBlank()) {
            toast("채팅에 다시 로그인한 뒤 파일을 열어 주세요.")
            return
        }
        busy = true
        showProgress("파일을 받는 중…", true)
        val request = Request.Builder()
            .url(url)
            .header("Cookie", cookie)
            .header("User-Agent", userAgent)
            .header("Accept", "application/json, */*")
            .header("Referer", pageUrl)
            .build()
        val active = client.newCall(request)
        // The call is stored before the thread starts, so the cancel button works from the first
        // moment.
        call = active
        thread {
            var output: File? = null
            try {
                // execute blocks the worker thread, and use closes the response on every path.
                active.execute().use { response ->
                    ChatFilePolicy.responseError(response.code)?.let {
                        throw IOException(it)
                    }
                    val body = response.body ?: throw IOException(
                        "파일 내용이 없습니다."
                    )
                    // Parameters are stripped, so "text/html; charset=utf-8" becomes "text/html".
                    // The generic octet-stream type is ignored here so that requestedMime can be
                    // used instead.
                    val serverMime = body.contentType()?.toString()
                        ?.substringBefore(';')
                        ?.takeIf { it != OCTET_STREAM }
                    val mime = serverMime ?: requestedMime.takeIf {
                        it.contains('/') && !it.contains('*')
                    } ?: OCTET_STREAM
                    val raw = requestedName.ifBlank {
                        URLUtil.guessFileName(
                            url.toString(),
                            response.header("Content-Disposition"), mime
                        )
                    }
                    val name = ChatFilePolicy.safeName(raw)
                    // An HTML or JSON body for a file of another type is an error page, not the file.
                    if (mime == "text/html" &&
                        !name.endsWith(".html", true) && !name.endsWith(".htm", true) ||
                        mime == "application/json" && !name.endsWith(".json", true)
                    ) {
                        throw IOException(
                            "파일 대신 오류 응답을 받았습니다. 다시 로그인한 뒤 시도해 주세요."
                        )
                    }
                    val cacheRoot = File(activity.cacheDir, "chat-documents")
                    cacheRoot.mkdirs()
                    // Cache entries last modified more than one day ago are removed before the new
                    // download is written.
                    cacheRoot.listFiles()
                        ?.filter {
                            it.lastModified() <
                                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
                        }
                        ?.forEach { it.deleteRecursively() }
                    // Each download gets a random folder, so two files with the same name never
                    // collide and the name can stay unchanged.
                    val folder = File(cacheRoot, UUID.randomUUID().toString())
                    folder.mkdirs()
                    val file = File(folder, name)
                    // Recorded so that the catch block can delete a partly written file.
                    output = file
                    val total = body.contentLength()
                    var read = 0L
                    var lastUi = 0L
                    file.outputStream().use { out ->
                        body.byteStream().use { input ->
                            val buffer = ByteArray(65_536)
                            while (true) {
                                // Checked before each read, so the cancel button or close stops
                                // the transfer after at most one more chunk.
                                if (active.isCanceled() || closed) {
                                    throw IOException("Cancelled")
                                }
                                val count = input.read(buffer)
                                if (count < 0) break
                                out.write(buffer, 0, count)
                                read += count
                                // Limits dialog updates to about four per second.
                                if (System.currentTimeMillis() - lastUi > 250) {
                                    lastUi = System.currentTimeMillis()
                                    // For example, 3,000,000 of 12,000,000 bytes shows 25%. When
                                    // the length is unknown (-1), 150,000 bytes shows 146 KB.
                                    val label = if (total > 0) {
                                        "파일을 받는 중… ${
                                            (read * 100 / total).coerceAtMost(100)
                                        }%"
                                    } else {
                                        "파일을 받는 중… ${read / 1024} KB"
                                    }
                                    ui { dialog?.setMessage(label) }
                                }
                            }
                        }
                    }
                    // The check is skipped when the length is unknown (-1). A body shorter than
                    // its declared length counts as a failure.
                    if (total >= 0 && read != total) {
                        throw IOException(
                            "파일 다운로드가 중단되었습니다. 다시 시도해 주세요."
                        )
                    }
                    // When the type is still generic, it is looked up from the file extension. For
                    // example, "a.pdf" gives application/pdf.
                    val actualMime = if (mime == OCTET_STREAM) {
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            file.extension.lowercase()
                        ) ?: mime
                    } else mime
                    ui {
                        dialog?.dismiss()
                        dialog = null
                        call = null
                        // In the save branch, busy stays true until the picker result or the
                        // saveTo thread releases it.
                        when {
                            shareText != null -> {
                                busy = false
                                shareFile(file, actualMime, shareText)
                            }
                            open -> {
                                busy = false
                                openFile(file, actualMime)
                            }
                            else -> {
                                chooseSave(file, actualMime)
                            }
                        }
                    }
                }
            } catch (error: Exception) {
                // Only the file is deleted. Its empty folder is removed later by the one-day
                // cleanup.
                output?.delete()
                ui {
                    finish()
                    // A download cancelled by the user shows no toast.
                    if (!active.isCanceled()) {
                        // Only messages written for the user (containing Hangul) are shown as is.
                        toast(
                            (error as? IOException)?.message
                                ?.takeIf { it.any { c -> c in '가'..'힣' } }
                                ?: "파일을 받지 못했습니다. 연결 상태와 저장 공간을 확인해 주세요."
                        )
                    }
                }
            }
        }
    }

    private fun shareFile(file: File, mime: String, text: String) {
        try {
            val uri = fileUri(file)
            val intent = MediaShareIntent.create(
                uri, mime, file.name, text
            )
            // A chooser is always shown, even when only one app can accept the share.
            activity.startActivity(Intent.createChooser(intent, "파일 공유"))
        } catch (_: ActivityNotFoundException) {
            toast("파일을 공유할 앱이 없습니다. 파일을 저장한 뒤 원하는 앱에 첨부해 주세요.")
        } catch (_: Exception) {
            toast("파일 공유창을 열지 못했습니다. 다시 시도해 주세요.")
        }
    }

    private fun openFile(file: File, mime: String) {
        try {
            openUri(fileUri(file), file.name, mime)
        } catch (_: ActivityNotFoundException) {
            AlertDialog.Builder(activity)
                .setTitle("파일을 열 앱이 없습니다")
                .setMessage("이 형식을 지원하는 문서 앱이 필요합니다. 파일을 먼저 저장할 수 있습니다.")
                .setPositiveButton("파일 저장") { _, _ ->
                    busy = true
                    chooseSave(file, mime)
                }
                .setNegativeButton("닫기", null)
                .show()
        } catch (_: Exception) {
            toast("파일을 열지 못했습니다. 다운로드 후 문서 앱에서 열어 주세요.")
        }
    }

    private fun openUri(uri: Uri, name: String, mime: String) {
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The URI is also placed in clipData, which the read-grant flag covers as well.
        intent.clipData = ClipData.newRawUri(name, uri)
        activity.startActivity(intent)
    }

    private fun showSavedFile(uri: Uri, name: String, mime: String) {
        AlertDialog.Builder(activity)
            .setTitle("파일 저장 완료")
            .setMessage("$name\n선택한 위치에 저장했습니다.")
            .setPositiveButton("열기") { _, _ ->
                try {
                    // Opens the saved document through its picker URI, not the cache file, which
                    // saveTo has already deleted.
                    openUri(uri, name, mime)
                } catch (_: ActivityNotFoundException) {
                    AlertDialog.Builder(activity)
                        .setTitle("파일을 열 앱이 없습니다")
                        .setMessage("파일은 저장되어 있습니다. 이 형식을 지원하는 문서 앱에서 열어 주세요.")
                        .setPositiveButton("확인", null)
                        .show()
                } catch (_: Exception) {
                    toast("파일은 저장되었지만 열지 못했습니다. 내 파일에서 저장한 파일을 선택해 주세요.")
                }
            }
            .setNegativeButton("닫기", null)
            .show()
    }

    // The MIME type filters the picker, and EXTRA_TITLE suggests the downloaded name.
    private fun chooseSave(file: File, mime: String) {
        pendingSave = file
        pendingSaveMime = mime
        try {
            saveLauncher.launch(
                Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(mime)
                    .putExtra(Intent.EXTRA_TITLE, file.name)
            )
        } catch (_: Exception) {
            // If the picker cannot be launched, the cleanup matches what happens after a cancelled
            // pick.
            pendingSave = null
            file.delete()
            busy = false
            toast("파일 저장 화면을 열지 못했습니다.")
        }
    }

    private fun showProgress(message: String, cancellable: Boolean) {
        val builder = AlertDialog.Builder(activity)
            .setTitle("PLAITALK 파일")
            .setMessage(message)
            .setCancelable(false)
        if (cancellable) {
            // Cancelling makes the download loop throw. Its catch then runs finish, which releases
            // busy.
            builder.setNegativeButton("취소") { _, _ -> call?.cancel() }
        }
        dialog = builder.show()
    }

    // Resets all per-transfer state on the UI thread. It does not touch pendingSave.
    private fun finish() {
        dialog?.dismiss()
        dialog = null
        call = null
        busy = false
    }

    private fun toast(text: String) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
    }

    private fun ui(block: () -> Unit) {
        activity.runOnUiThread {
            // Blocks posted after close, or while the activity is finishing, are dropped, so no
            // dialog is shown on a closing screen.
            if (!closed && !activity.isFinishing) {
                block()
            }
        }
    }

    // After close, the worker still deletes its partial file, but its UI block is skipped, so busy
    // is left set.
    fun close() {
        closed = true
        call?.cancel()
        dialog?.dismiss()
    }

    private companion object {
        const val OCTET_STREAM = "application/octet-stream"
    }
}
