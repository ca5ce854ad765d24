package com.example.meshgolf.mesh

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import java.util.UUID

/**
 * The app's [MeshTransport] over Bluetooth LE. Every phone of a session advertises and scans for
 * the app's service, hosts a GATT server with one writable characteristic and, as a GATT client,
 * connects to each phone it finds and writes its packets there as [MeshFrameCodec] frames.
 * All state lives on the main thread: Bluetooth callbacks are posted to it, so presence states and
 * delivered events reach their listeners there.
 */
@SuppressLint("MissingPermission") // startSession checks missingPermissions() before any radio call.
class BleNearbyPresenceManager(
    private val context: Context,
    private val localNodeId: String,
    private val listener: NearbyPresenceListener,
) : MeshTransport {
    private val bluetooth: BluetoothManager? = context.getSystemService(BluetoothManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    private val outbox = ReliableOutbox()
    private val assembler = MeshFrameAssembler()
    /** Phones found by the scan, by device address; their connection phase comes from [links]. */
    private val peers = LinkedHashMap<String, NearbyPeer>()
    private val links = HashMap<String, Link>()
    private var protocol: MeshProtocol? = null
    private var eventListener: MeshEventListener? = null
    private var server: BluetoothGattServer? = null
    private var scanner: BluetoothLeScanner? = null
    private var advertiser: BluetoothLeAdvertiser? = null

    /** The runtime permissions the radio needs on this API level that are not granted yet. */
    fun missingPermissions(): Set<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }.filterTo(LinkedHashSet()) { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

    /**
     * Reports why no session can run, or starts one (ending any running one) and reports
     * Discovering. The session ends by itself after [durationMillis].
     */
    override fun startSession(session: MeshSession, eventListener: MeshEventListener, durationMillis: Long) {
        val missing = missingPermissions()
        if (missing.isNotEmpty()) return report(NearbyPresenceState.PermissionRequired(missing))
        val adapter = bluetooth?.adapter
        if (adapter == null || !context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return report(NearbyPresenceState.Unavailable(UnavailableReason.BleNotSupported))
        }
        // The scanner is null only while Bluetooth is off.
        val leScanner = adapter.bluetoothLeScanner
        if (!adapter.isEnabled || leScanner == null) return report(NearbyPresenceState.Unavailable(UnavailableReason.BluetoothOff))
        val leAdvertiser = adapter.bluetoothLeAdvertiser?.takeIf { adapter.isMultipleAdvertisementSupported }
            ?: return report(NearbyPresenceState.Unavailable(UnavailableReason.BleNotSupported))
        val sessionProtocol = MeshProtocol(localNodeId, MeshSessionCrypto(session.sessionId, session.joinCode))
        release()
        server = bluetooth?.openGattServer(context, serverCallback)?.apply { addService(meshService()) }
            ?: return fail("GATT server", "it could not be opened")
        protocol = sessionProtocol
        this.eventListener = eventListener
        leScanner.startScan(
            listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build()),
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            scanCallback,
        )
        scanner = leScanner
        leAdvertiser.startAdvertising(
            AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setConnectable(true).build(),
            AdvertiseData.Builder().addServiceUuid(ParcelUuid(SERVICE_UUID)).build(),
            advertiseCallback,
        )
        advertiser = leAdvertiser
        handler.postDelayed(::stop, durationMillis)
        handler.postDelayed(retry, RETRY_MILLIS)
        report()
    }

    /**
     * Seals an event, keeps it in the outbox until its ACK arrives and writes it to the connected
     * phones. Throws IllegalStateException while no session runs.
     */
    override fun send(type: String, data: String, ttl: Int): String {
        val (envelope, packet) = checkNotNull(protocol) { "No mesh session is running" }.createEvent(type, data, ttl)
        outbox.enqueue(envelope.eventId, packet, SystemClock.elapsedRealtime())
        sendDue()
        return envelope.eventId
    }

    override fun sendForeAlert(data: String): String = send(MeshPayloadTypes.FORE, data)

    override fun sendScore(data: String): String = send(MeshPayloadTypes.SCORE, data)

    override fun sendRoundEvent(type: String, data: String): String = send("${MeshPayloadTypes.ROUND_EVENT}:$type", data)

    override fun stop() {
        release()
        report(NearbyPresenceState.Idle)
    }

    /** Ends scanning, advertising, connections and the GATT server and forgets the session. */
    private fun release() {
        handler.removeCallbacksAndMessages(null)
        // Both stop calls throw while Bluetooth is off, and the radio has ended both then anyway.
        if (bluetooth?.adapter?.isEnabled == true) {
            scanner?.stopScan(scanCallback)
            advertiser?.stopAdvertising(advertiseCallback)
        }
        scanner = null
        advertiser = null
        links.values.forEach { it.gatt.close() }
        links.clear()
        peers.clear()
        server?.close()
        server = null
        outbox.clear()
        assembler.clear()
        protocol = null
        eventListener = null
    }

    private fun fail(operation: String, detail: String) {
        release()
        report(NearbyPresenceState.Failed(operation, detail))
    }

    private fun report(
        state: NearbyPresenceState = NearbyPresenceState.Discovering(
            peers = peers.values.map { it.copy(connection = links[it.deviceId]?.phase ?: PeerConnection.Discovered) },
            isScanning = scanner != null,
            isAdvertising = advertiser != null,
        ),
    ) = listener.onStateChanged(state)

    /** Writes every outbox entry now due: the first send, then each resend until the last attempt. */
    private fun sendDue() = outbox.due(SystemClock.elapsedRealtime()).forEach { broadcast(it.packet) }

    private fun broadcast(packet: ByteArray) = links.values.filter { it.characteristic != null }.forEach { it.send(packet) }

    /**
     * Rebuilds a packet from [source]'s frames and passes on its acknowledgment and relay. A broken
     * frame or a packet of another session or code is dropped.
     */
    private fun receive(source: String, frame: ByteArray) {
        val protocol = protocol ?: return
        val received = try {
            protocol.receive(assembler.accept(source, frame) ?: return)
        } catch (error: IllegalArgumentException) {
            return
        }
        received.acknowledgment?.let(::broadcast)
        received.relay?.let(::broadcast)
        if (received.envelope.kind == MeshMessageKind.ACK) received.envelope.ackFor?.let(outbox::acknowledge)
        if (received.deliver != null) eventListener?.onEvent(received.envelope)
    }

    private val retry = object : Runnable {
        override fun run() {
            sendDue()
            handler.postDelayed(this, RETRY_MILLIS)
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val address = result.device.address
            if (address !in links) {
                result.device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)?.let { links[address] = Link(it) }
            }
            peers[address] = NearbyPeer(address, result.rssi, System.currentTimeMillis())
            report()
        }

        override fun onScanFailed(errorCode: Int) = fail("scan", "error code $errorCode")
    }

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) = fail("advertise", "error code $errorCode")
    }

    private val serverCallback = object : BluetoothGattServerCallback() {
        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            if (status != BluetoothGatt.GATT_SUCCESS) handler.post { fail("GATT server", "the service was not added ($status)") }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray,
        ) {
            if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
            handler.post { receive(device.address, value) }
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = onMain(gatt) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.requestMtu(REQUESTED_MTU)
            } else {
                gatt.close()
                links.remove(gatt.device.address)
                report()
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = onMain(gatt) { link ->
            if (status == BluetoothGatt.GATT_SUCCESS) link.frameBytes = mtu - MeshFrameCodec.ATT_PROTOCOL_OVERHEAD_BYTES
            gatt.discoverServices()
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = onMain(gatt) { link ->
            link.characteristic = gatt.getService(SERVICE_UUID)?.getCharacteristic(CHARACTERISTIC_UUID)
            if (link.characteristic == null) gatt.disconnect() else report()
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            onMain(gatt) { link ->
                link.busy = false
                link.writeNext()
            }
    }

    /** Runs [block] on the main thread with the link of [gatt], while that link is still open. */
    private fun onMain(gatt: BluetoothGatt, block: (Link) -> Unit) {
        handler.post { links[gatt.device.address]?.takeIf { it.gatt === gatt }?.let(block) }
    }

    private fun meshService() = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(
            BluetoothGattCharacteristic(CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE),
        )
    }

    /** A GATT client connection to a found phone; its frames are written one at a time. */
    private class Link(val gatt: BluetoothGatt) {
        /** The phone's frame characteristic, known once its services are discovered. */
        var characteristic: BluetoothGattCharacteristic? = null
        var frameBytes = MeshFrameCodec.DEFAULT_MAX_FRAME_BYTES
        var busy = false
        private val frames = ArrayDeque<ByteArray>()

        val phase get() = if (characteristic == null) PeerConnection.Connecting else PeerConnection.Connected

        fun send(packet: ByteArray) {
            frames.addAll(MeshFrameCodec.split(packet, frameBytes))
            writeNext()
        }

        @Suppress("DEPRECATION") // The overload taking the value is API 33+; this one works on every level.
        fun writeNext() {
            val target = characteristic ?: return
            if (busy) return
            target.setValue(frames.removeFirstOrNull() ?: return)
            busy = gatt.writeCharacteristic(target)
            // A write the stack refuses drops the rest of the queue; the outbox sends events again.
            if (!busy) frames.clear()
        }
    }

    private companion object {
        /** The app's service: advertised, scanned for, and holding the frame characteristic. */
        val SERVICE_UUID: UUID = UUID.fromString("6d657368-676f-6c66-8000-00805f9b34fb")
        val CHARACTERISTIC_UUID: UUID = UUID.fromString("6d657368-676f-6c66-8001-00805f9b34fb")
        /** Frames of mtu - 3 bytes then fit one data-length-extended LE packet. */
        const val REQUESTED_MTU = 247
        const val RETRY_MILLIS = 500L
    }
}
