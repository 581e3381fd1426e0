package com.jalrotra.remote

import java.io.IOException
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * One live Android TV remote-control channel (default port 6466).
 *
 * After [connect] returns a ready channel (handshake done), callers may [send] any
 * [RemoteMessage] and collect [incoming]. [connect] starts a single long-lived read
 * coroutine on [Dispatchers.IO] that frames inbound messages, auto-answers
 * [RemoteMessage.PingRequest], and replies to [RemoteMessage.Configure] /
 * [RemoteMessage.SetActive] with the negotiated capabilities.
 *
 * Write access is single-writer: every [send] takes [writeLock] so concurrent
 * writes can't interleave.
 */
class AndroidTvRemoteChannel(
    private val host: String,
    private val port: Int = 6466,
    private val clientMaterial: AndroidTvCertFactory.Material,
    private val expectedFingerprint: String,
) {
    private val writeLock = Mutex()
    /**
     * With no collector, emit drops the message; with a slow collector, emit suspends the read
     * loop once 64 messages are buffered.
     */
    private val _incoming = MutableSharedFlow<RemoteMessage>(extraBufferCapacity = 64)

    /** Inbound messages other than the auto-answered ones and unknown fields. */
    val incoming: SharedFlow<RemoteMessage> = _incoming.asSharedFlow()

    /**
     * Volatile because send and isReady read it from threads other than the one that connects.
     */
    @Volatile private var socket: SSLSocket? = null

    private var scope: CoroutineScope? = null

    /** Set by [close]; suppresses the [connect] onClose callback when the read loop ends. */
    @JvmField @Volatile var intentionalClose = false

    /** Negotiated feature bits, set by the Configure handshake; used to answer SetActive. */
    @JvmField @Volatile var negotiatedFeatures: Int = 0

    /** Live IME sync state parsed from TV updates before sending typed keys. */
    private var imeCounter: Int = 0
    private var fieldCounter: Int = 0
    private var imeReady: Boolean = false
    private var hasImeCounter: Boolean = false
    private var hasFieldCounter: Boolean = false
    private var textField: RemoteTextFieldStatus? = null
    private var volumeState: RemoteMessage.SetVolumeLevel? = null

    /**
     * TLS-connect, run the Configure/Active handshake, then start the read loop.
     *
     * [onClose] is invoked (on the IO dispatcher) when the read loop ends with a
     * throwable; a deliberate [close] suppresses it.
     *
     * Returns the read loop's [Job] so the caller can observe/cancel it.
     */
    fun connect(onClose: (Throwable) -> Unit): Job {
        // Clear IME state so a reconnect never reuses counters from an earlier session;
        // volumeState is kept.
        imeCounter = 0
        fieldCounter = 0
        imeReady = false
        hasImeCounter = false
        hasFieldCounter = false
        textField = null
        val factory = AndroidTvSocketFactory(clientMaterial, expectedFingerprint)
        val s = factory.connect(host, port)
        // Blocking handshake on the caller's thread.
        RemoteHandshake.negotiate(s, this)
        // Published only after negotiate returns, so a send before then fails as not connected.
        // A reconnect after close() reports this link's failures again.
        intentionalClose = false
        socket = s

        val newScope = CoroutineScope(Dispatchers.IO)
        scope = newScope
        logI("ATV remote channel up to $host:$port")
        return newScope.launch {
            var failure: Throwable? = null
            try {
                while (true) {
                    // This blocking read does not respond to coroutine cancellation; closing the
                    // socket is what makes it throw and ends the loop.
                    val frame = AndroidTvFraming.readFrame(s.getInputStream())
                    logI("<< remote frame structure:\n${AndroidTvProtoDump.dump(frame)}")
                    val msg = RemoteMessage.decode(frame)
                    observe(msg)
                    val reply = replyFor(msg)
                    when {
                        reply != null ->
                            try {
                                send(reply)
                            } catch (t: Throwable) {
                                logW("remote control reply failed: ${t.message}")
                                // Rethrowing ends the read loop, so a failed auto-reply tears the
                                // channel down like a read error.
                                throw t
                            }
                        msg is RemoteMessage.Error -> {
                            logE("<< ATV RemoteError: ${msg.message}")
                            _incoming.emit(msg)
                        }
                        msg is RemoteMessage.Unknown -> {
                            logD("<< ATV unknown field=${msg.fieldNumber}")
                        }
                        else -> {
                            logD("<< ATV ${msg::class.simpleName}")
                            _incoming.emit(msg)
                        }
                    }
                }
            } catch (t: Throwable) {
                // This also catches the cancellation from close(); intentionalClose decides
                // whether it is reported.
                failure = t
            }

            // A loop whose socket was replaced by a later connect() leaves that newer link alone.
            if (!intentionalClose && socket === s) {
                // The link ended without a deliberate close: tear down our side and report it.
                close()
                failure?.let {
                    logE("ATV remote read loop ended", it)
                    onClose(it)
                }
            }
        }
    }

    /**
     * Frame and write [msg] to the socket, serialized by [writeLock]. Safe to call
     * from any coroutine; suspends until the write completes.
     */
    suspend fun send(msg: RemoteMessage) {
        withContext(Dispatchers.IO) {
            // Encoding and logging happen outside the lock; only the socket write is serialized.
            val payload = msg.encode()
            logI(">> remote ${msg::class.simpleName} structure:\n${AndroidTvProtoDump.dump(payload)}")
            writeLock.withLock {
                // Read under the lock, so a write after close() fails with IllegalStateException
                // and does not use a closed socket.
                val s = socket ?: error("ATV channel not connected")
                WireCompat.write(s.getOutputStream(), msg, payload)
            }
        }
    }

    /** Reset the IME state, cancel the read loop and close the socket. */
    fun close() {
        imeCounter = 0
        fieldCounter = 0
        imeReady = false
        hasImeCounter = false
        hasFieldCounter = false
        textField = null
        intentionalClose = true
        scope?.cancel()
        // Close errors are swallowed so that close() can run from the read loop or twice in a row.
        runCatching { socket?.close() }
        socket = null
    }

    /** What the box has reported about its volume. This is not a guaranteed TV/soundbar readback. */
    @Synchronized fun controlReport(): String =
        volumeState?.let {
            "Box-reported volume: ${it.volumeLevel}/${it.volumeMax}. Muted: ${it.volumeMuted}. This may differ from the TV or soundbar volume."
        } ?: "The box has not reported its volume. This does not confirm whether the TV received a command."

    val isReady: Boolean
        get() = !intentionalClose && socket?.isClosed == false

    /** Maintain the IME state a strict Android TV remote server needs before injecting keys. */
    @Synchronized
    fun observe(message: RemoteMessage) {
        when (message) {
            is RemoteMessage.ImeBatchEdit -> {
                // A batch edit only fills counters that no key-inject or show request has already
                // supplied.
                if (!hasImeCounter) imeCounter = message.imeCounter
                if (!hasFieldCounter) fieldCounter = message.fieldCounter
                imeReady = true
            }
            is RemoteMessage.ImeKeyInject -> {
                // Key-inject replaces all IME state; a counter of 0 stays unknown, so a later
                // batch edit can supply it.
                imeCounter = 0; fieldCounter = 0; hasImeCounter = false; hasFieldCounter = false; textField = null
                message.appInfo?.let {
                    imeCounter = it.counter
                    hasImeCounter = imeCounter != 0
                }
                message.textFieldStatus?.let {
                    textField = it
                    fieldCounter = it.counterField
                    hasFieldCounter = fieldCounter != 0
                }
                imeReady = true
            }
            is RemoteMessage.ImeShowRequest -> {
                if (message.hasTextFieldStatus) {
                    message.textFieldStatus?.let {
                        textField = it
                        fieldCounter = it.counterField
                        // Unlike key-inject, a show request marks the field counter known even
                        // when it is 0.
                        hasFieldCounter = true
                        imeReady = true
                    }
                }
            }
            is RemoteMessage.SetVolumeLevel -> volumeState = message
            else -> Unit
        }
    }

    /**
     * Automatic reply to pings and to the Configure/SetActive exchange; null for other messages.
     * Throws when the TV's capabilities don't allow a session.
     */
    fun replyFor(message: RemoteMessage): RemoteMessage? = when (message) {
        is RemoteMessage.PingRequest -> RemoteMessage.PingResponse(message.val1)
        is RemoteMessage.Configure -> {
            // Keep only the feature bits this client supports; bit 2 is required.
            val intersected = message.code1 and 0x267
            // Keeping only supported bits: a TV offering 0x2FF keeps 0x267, while 0x05 keeps 0x05,
            // which lacks bit value 2 and ends the session.
            if ((intersected and 2) == 0) throw IOException("TV remote capabilities changed; reconnect required")
            // SetActive echoes this value and textMessage checks it, so it must be set before the
            // Configure reply is sent.
            negotiatedFeatures = intersected
            RemoteMessage.Configure(
                intersected,
                RemoteDeviceInfo(
                    "Android phone",
                    "1SubTV",
                    1,
                    "1",
                    "com.jalrotra.remote",
                    "1.0.30",
                ),
            )
        }
        is RemoteMessage.SetActive -> {
            // A stored value always includes bit value 2, so zero means no Configure has been
            // accepted on this channel yet.
            if (negotiatedFeatures == 0) {
                throw IOException("TV remote capabilities changed; reconnect required")
            }
            RemoteMessage.SetActive(negotiatedFeatures)
        }
        else -> null
    }

    /** Build an IME edit using the state last observed from the TV; null if IME (bit 4) wasn't negotiated. */
    @Synchronized
    fun textMessage(value: String): RemoteMessage? {
        // Bit value 4 must have been negotiated.
        if ((negotiatedFeatures and 4) == 0) return null
        // Both lengths are value.length in UTF-16 units, so "abc" gives 3 and 3.
        return RemoteMessage.ImeBatchEdit(imeCounter, fieldCounter, listOf(RemoteEditInfo(1, RemoteImeObject(value.length, value.length, value))))
    }
}
