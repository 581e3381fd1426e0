package com.jalrotra.remote

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * The remote screen. Network work runs in order on one background thread, [io]; the views are
 * changed on the UI thread only.
 */
class MainActivity : AppCompatActivity() {
    /** The open "Send text to TV" dialog, set by TextEntry, told the outcome of each send. */
    @JvmField var textEntry: TextEntry? = null

    private val io = Executors.newSingleThreadExecutor()
    @Volatile private var channel: AndroidTvRemoteChannel? = null
    @Volatile private var connecting = false
    private var connectionUi: ConnectionUi? = null
    private var discovery: NsdManager.DiscoveryListener? = null
    private var chooser: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val keys = intArrayOf(
            R.id.up, RemoteKeys.DPAD_UP, R.id.down, RemoteKeys.DPAD_DOWN, R.id.left, RemoteKeys.DPAD_LEFT,
            R.id.right, RemoteKeys.DPAD_RIGHT, R.id.ok, RemoteKeys.DPAD_CENTER, R.id.back, RemoteKeys.BACK,
            R.id.home, RemoteKeys.HOME, R.id.power, RemoteKeys.TV_POWER, R.id.input, RemoteKeys.POWER,
            R.id.volumeUp, RemoteKeys.VOLUME_UP, R.id.volumeDown, RemoteKeys.VOLUME_DOWN, R.id.mute, RemoteKeys.VOLUME_MUTE,
            R.id.playPause, RemoteKeys.MEDIA_PLAY_PAUSE, R.id.channelUp, KeyEvent.KEYCODE_CHANNEL_UP,
            R.id.channelDown, KeyEvent.KEYCODE_CHANNEL_DOWN, R.id.rewind, KeyEvent.KEYCODE_MEDIA_REWIND,
            R.id.fastForward, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, R.id.options, KeyEvent.KEYCODE_MENU,
            R.id.info, KeyEvent.KEYCODE_INFO, R.id.guide, KeyEvent.KEYCODE_GUIDE,
        )
        for (i in keys.indices step 2) {
            val key = RemoteKeyCode(keys[i + 1])
            val view = findViewById<View>(keys[i])!!
            view.setOnClickListener { sendExtra(RemoteMessage.KeyInject(key, RemoteDirection.SHORT)) }
            RepeatButton.attach(this, view, key)
        }
        findViewById<View>(R.id.launchSettings)!!.setOnClickListener {
            sendExtra(RemoteMessage.KeyInject(RemoteKeyCode(KeyEvent.KEYCODE_SETTINGS), RemoteDirection.SHORT))
        }
        findViewById<View>(R.id.connect)!!.setOnClickListener { discover() }
        findViewById<View>(R.id.keyboard)!!.setOnClickListener { TextEntry.show(this, "") }
        findViewById<View>(R.id.voice)!!.setOnClickListener { VoiceInput.start(this) }
        RemoteExtras.install(this)
        PromoClick.attach(this)
        connectionUi = ConnectionUi(this).also { it.start() }
        showDot()
        io.execute {
            val saved = PairingStore.load(this)
            if (saved != null) {
                connect(saved[0] as TvDevice, saved[1] as AndroidTvCertFactory.Material, saved[2] as String)
            }
        }
        Thread { showPromo(AdsBackend.fetch()) }.start()
    }

    override fun onDestroy() {
        connectionUi?.stop()
        VoiceInput.stop(this)
        stopDiscovery()
        io.execute { channel?.close() }
        io.shutdown()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        VoiceInput.permission(this, requestCode, grantResults)
    }

    /** 0 none, 1 connecting, 2 connected. */
    fun connectionUiState(): Int = when {
        channel?.isReady == true -> 2
        connecting -> 1
        else -> 0
    }

    fun connected(): Boolean = connectionUiState() == 2

    fun controlReport(): String = channel?.controlReport()
        ?: "The box has not reported its volume. This does not confirm whether the TV received a command."

    fun showStatus(text: String) = runOnUiThread { findViewById<TextView>(R.id.status)!!.text = text }

    fun sendExtra(message: RemoteMessage) {
        val target = channel
        if (target == null || !connected()) {
            showStatus("Not connected. Tap Connect to choose your TV.")
            return
        }
        io.execute {
            try {
                runBlocking { target.send(message) }
            } catch (e: Exception) {
                showStatus("Command not sent: ${e.message}")
            }
        }
    }

    /** False when not connected or the TV did not negotiate text input; true once the send is queued. */
    fun sendText(value: String): Boolean {
        val target = channel
        val message = (if (connected()) target?.textMessage(value) else null) ?: return false
        io.execute {
            val sent = runCatching { runBlocking { target!!.send(message) } }.isSuccess
            runOnUiThread { textEntry?.result(sent) }
        }
        return true
    }

    private fun showDot() = runOnUiThread {
        val colors = intArrayOf(0xFF6B7A8F.toInt(), 0xFFFFB300.toInt(), 0xFF3DDC84.toInt())
        findViewById<View>(R.id.connectionDot)!!.setBackgroundColor(colors[connectionUiState()])
    }

    private fun showPromo(ad: JSONObject?) = runOnUiThread {
        if (ad == null || !ad.optBoolean("enabled") || isDestroyed) return@runOnUiThread
        findViewById<TextView>(R.id.promoTitle)!!.text = ad.optString("title")
        findViewById<TextView>(R.id.promoText)!!.text = ad.optString("text")
        PromoClick.targetUrl = ad.optString("link").ifEmpty { null }
        AdsBackend.apply(this, ad)
    }

    private fun discover() {
        stopDiscovery()
        val nsd = getSystemService(NSD_SERVICE) as NsdManager
        val found = ArrayList<TvDevice>()
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) = nsd.resolveService(info, object : NsdManager.ResolveListener {
                override fun onServiceResolved(resolved: NsdServiceInfo) = runOnUiThread {
                    val tv = TvDevice(resolved.serviceName, resolved.host.hostAddress ?: "", resolved.port)
                    if (tv !in found && !isDestroyed) {
                        found.add(tv)
                        showChooser(found)
                    }
                }
                override fun onResolveFailed(info: NsdServiceInfo, code: Int) = logW("resolve failed: $code")
            })
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onDiscoveryStarted(type: String) = showStatus("Looking for TVs on this Wi-Fi…")
            override fun onDiscoveryStopped(type: String) {}
            override fun onStartDiscoveryFailed(type: String, code: Int) = showStatus("TV search failed (code $code)")
            override fun onStopDiscoveryFailed(type: String, code: Int) {}
        }
        discovery = listener
        nsd.discoverServices("_androidtvremote2._tcp", NsdManager.PROTOCOL_DNS_SD, listener)
    }

    private fun stopDiscovery() {
        val listener = discovery ?: return
        discovery = null
        runCatching { (getSystemService(NSD_SERVICE) as NsdManager).stopServiceDiscovery(listener) }
    }

    private fun showChooser(found: List<TvDevice>) {
        chooser?.dismiss()
        val names = found.map { it.name }.toTypedArray()
        chooser = PremiumUi.chooser(AlertDialog.Builder(this), names) { _, which -> pair(found[which]) }.show()
        PremiumUi.decorate(chooser!!)
    }

    /** Pairs with [tv] on its pairing port using a fresh client certificate, then connects. */
    private fun pair(tv: TvDevice) {
        stopDiscovery()
        showStatus("Pairing with ${tv.name}…")
        io.execute {
            channel?.close()
            val pairing = AndroidTvPairing(tv.host, 6467, AndroidTvCertFactory.create())
            try {
                pairing.start()
                runOnUiThread { if (!isDestroyed) codeDialog(tv, pairing) else pairing.close() }
            } catch (e: Exception) {
                pairing.close()
                showStatus("Couldn't pair with ${tv.name}: ${e.message}")
            }
        }
    }

    private fun codeDialog(tv: TvDevice, pairing: AndroidTvPairing) {
        val input = PremiumUi.codeInput(this)
        val dialog = AlertDialog.Builder(this)
            .setView(PremiumUi.pairPanel(this, input, tv.name))
            .setPositiveButton("Pair", null)
            .setNegativeButton("Cancel") { _, _ -> io.execute { pairing.close() } }
            .show()
        PremiumUi.ready(dialog, input)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { pair ->
            val secret = pairing.secretFor(input.text.toString())
            if (secret == null) {
                input.error = "That code doesn't match your TV. Check the 6 characters and try again."
                return@setOnClickListener
            }
            pair.isEnabled = false
            io.execute {
                val fingerprint = runCatching { pairing.finish(secret) }.getOrNull()
                if (fingerprint != null) PairingStore.save(this, tv, pairing.material, fingerprint)
                runOnUiThread {
                    if (fingerprint == null) {
                        input.error = "The TV refused the code. Tap Cancel, then Connect to pair again."
                    } else {
                        dialog.dismiss()
                    }
                }
                if (fingerprint != null) connect(tv, pairing.material, fingerprint)
            }
        }
    }

    /** Runs on [io]: opens the remote channel and reports how it went. */
    private fun connect(tv: TvDevice, material: AndroidTvCertFactory.Material, fingerprint: String) {
        val next = AndroidTvRemoteChannel(tv.host, tv.port, material, fingerprint)
        channel = next
        connecting = true
        runOnUiThread { findViewById<TextView>(R.id.deviceName)!!.text = tv.name }
        showDot()
        try {
            val loop = next.connect {
                showStatus("${tv.name} ended the connection. Tap Connect to reconnect.")
                showDot()
            }
            // Subscribed before this returns, so no Error from the TV is missed.
            val errors = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) {
                next.incoming.collect { if (it is RemoteMessage.Error) runOnUiThread { if (!isDestroyed) showError() } }
            }
            loop.invokeOnCompletion { errors.cancel() }
            showStatus("Connected to ${tv.name}")
        } catch (e: Exception) {
            showStatus("Couldn't connect to ${tv.name}: ${e.message}")
        } finally {
            connecting = false
            showDot()
        }
    }

    private fun showError() {
        AlertDialog.Builder(this)
            .setTitle("The TV reported a problem")
            .setMessage("It could not carry out the last command. Check the box's remote settings, then try again.")
            .setPositiveButton("Open TV settings", LaunchSettingsClick(this))
            .setNegativeButton("Close", null)
            .show()
    }
}
