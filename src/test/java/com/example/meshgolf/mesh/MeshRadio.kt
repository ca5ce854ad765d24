package com.example.meshgolf.mesh

import android.Manifest.permission.BLUETOOTH_ADVERTISE
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothManager

/** Keeps the GATT servers the app opens, so a test can write into the one that runs. */
@Implements(BluetoothManager::class)
class RecordingBluetoothManager : ShadowBluetoothManager() {
    @Implementation
    override fun openGattServer(context: Context, callback: BluetoothGattServerCallback, transport: Int): BluetoothGattServer =
        super.openGattServer(context, callback, transport).also { servers += it }

    companion object {
        val servers = mutableListOf<BluetoothGattServer>()
    }
}

private val app get() = ApplicationProvider.getApplicationContext<Application>()

fun bluetoothAdapter(): BluetoothAdapter = app.getSystemService(BluetoothManager::class.java).adapter

/** A phone with Bluetooth LE, switched [on] or off. */
fun bluetoothRadio(on: Boolean) {
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    shadowOf(bluetoothAdapter()).setIsMultipleAdvertisementSupported(true)
    shadowOf(bluetoothAdapter()).setEnabled(on)
}

fun grantRadioPermissions() = shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE, BLUETOOTH_CONNECT)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * A second phone of a session, played by a [MeshProtocol]: it writes frames into the app's GATT
 * server and opens what the app writes to it once the scan has found it.
 */
class FakePhone(address: String, sessionId: String, code: String) {
    val protocol = MeshProtocol("phone-$address", MeshSessionCrypto(sessionId, code))
    private val device = bluetoothAdapter().getRemoteDevice(address)
    private val written = mutableListOf<ByteArray>()
    private val assembler = MeshFrameAssembler()
    private val server get() = RecordingBluetoothManager.servers.last()

    /** The scan finds this phone and the app connects to it as a GATT client. */
    fun appear() {
        shadowOf(bluetoothAdapter().bluetoothLeScanner).scanCallbacks.single()
            .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -60, 0))
        val gatt = shadowOf(shadowOf(device).bluetoothGatts.last())
        gatt.addDiscoverableService(server.services.single())
        gatt.notifyConnection(device.address)
        idle()
        val appCallback = gatt.gattCallback
        gatt.setGattCallback(object : BluetoothGattCallback() {
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                written += gatt.latestWrittenBytes
                appCallback.onCharacteristicWrite(g, c, status)
            }
        })
    }

    /** What the app wrote to this phone since the last call, rebuilt and opened here. */
    fun received(): List<ReceivedMeshMessage> =
        written.mapNotNull { assembler.accept("app", it) }.map(protocol::receive).also { written.clear() }

    fun writeFrames(frames: List<ByteArray>) {
        val characteristic = server.services.single().characteristics.single()
        frames.forEach { shadowOf(server).notifyOnCharacteristicWriteRequest(device, 0, characteristic, false, true, 0, it) }
        idle()
    }

    fun write(packet: ByteArray) = writeFrames(MeshFrameCodec.split(packet))

    fun send(type: String, data: String): MeshEnvelope = protocol.createEvent(type, data).also { write(it.second) }.first
}
