/*
 * Tests the await() of each chain builder against Robolectric's Bluetooth shadows, which play the
 * adapter, the scanner and the device. Each test gets a fresh mac from device(), whose interceptor
 * answers connectGatt, and most first connect through connected(). The chains work on one shared
 * fixture of a service, a characteristic and two descriptors, so tests assert on the fixture
 * objects or the shadow's written bytes. The last tests cover a failing status, a dump, cancelling
 * and a report posted to the main thread.
 */
package com.ixrelor.ble.coroutines.await

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import com.ixrelor.ble.BaseChain
import com.ixrelor.ble.ChainMessage
import com.ixrelor.ble.message.builder.CancelNotifyChainBuilder
import com.ixrelor.ble.message.builder.ConnectChainBuilder
import com.ixrelor.ble.message.builder.DisconnectChainBuilder
import com.ixrelor.ble.message.builder.OpenNotifyChainBuilder
import com.ixrelor.ble.message.builder.ReadChacChainBuilder
import com.ixrelor.ble.message.builder.ReadDescChainBuilder
import com.ixrelor.ble.message.builder.ReadPhyChainBuilder
import com.ixrelor.ble.message.builder.ReadRssiChainBuilder
import com.ixrelor.ble.message.builder.RequestMtuChainBuilder
import com.ixrelor.ble.message.builder.SetConnectionPriorityChainBuilder
import com.ixrelor.ble.message.builder.SetPhyChainBuilder
import com.ixrelor.ble.message.builder.StartScanChainBuilder
import com.ixrelor.ble.message.builder.StopScanChainBuilder
import com.ixrelor.ble.message.builder.WriteByLockChacChainBuilder
import com.ixrelor.ble.message.builder.WriteByLockNoRspChacChainBuilder
import com.ixrelor.ble.message.builder.WriteChacChainBuilder
import com.ixrelor.ble.message.builder.WriteDescChainBuilder
import com.ixrelor.ble.message.builder.WriteNoRspChacChainBuilder
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The await() jobs, with Robolectric's shadows playing the adapter and the device. */
@RunWith(RobolectricTestRunner::class)
class AwaitTest {
  private val context = RuntimeEnvironment.getApplication()
  private val adapter = BluetoothAdapter.getDefaultAdapter()
  private val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
  private val chac = BluetoothGattCharacteristic(CHAC, 0x0E, 0x11)
  private val desc = BluetoothGattDescriptor(DESC, 0x11)
  private val cccd = BluetoothGattDescriptor(CCCD, 0x11)
  private val bytes = byteArrayOf(1, 2, 3)
  private lateinit var gatt: BluetoothGatt

  /**
   * Built once per test instance: DESC serves the descriptor reads and writes, and CCCD, equal to
   * the UUID the notify chains look up, lets OpenNotify and CancelNotify find their descriptor.
   */
  init {
    chac.addDescriptor(desc)
    chac.addDescriptor(cccd)
    service.addCharacteristic(chac)
  }

  /** A device never used before, which answers [connect] with [answer]. */
  private fun device(answer: (BluetoothGatt, String) -> Unit = ::accept): String {
    // The counter lives in the companion, so each call gives a new mac, 00:11:22:33:44:01 on the
    // first; a connection left in the static BaseChain.gatts by an earlier test is then never
    // reused.
    val mac = "00:11:22:33:44:%02X".format(++macs)
    // The interceptor runs answer with the BluetoothGatt that connectGatt made for this device.
    shadowOf(adapter.getRemoteDevice(mac)).setGattConnectionInterceptor { answer(it, mac) }
    return mac
  }

  private fun accept(gatt: BluetoothGatt, mac: String) {
    this.gatt = gatt
    // The service must be discoverable for getService to find it after discovery, and notification
    // is allowed so the notify chains' setCharacteristicNotification check passes.
    shadowOf(gatt).addDiscoverableService(service)
    shadowOf(gatt).allowCharacteristicNotification(chac)
    // Reports the connected state through GattCallback, which moves ConnectChain on to service
    // discovery.
    shadowOf(gatt).notifyConnection(mac)
  }

  /**
   * Answers connectGatt with a disconnected state and status 133, which is not GATT_SUCCESS, so
   * ConnectChain reports a failure.
   */
  private fun refuse(gatt: BluetoothGatt, mac: String) =
    shadowOf(adapter.getRemoteDevice(mac)).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)

  private fun connected() = device().also { runBlocking { assertTrue(ConnectChainBuilder(context, it).await()) } }

  /**
   * The latest bytes written on the current connection; null when nothing was written, as
   * dumpStopsMessage expects.
   */
  private fun written() = shadowOf(gatt).latestWrittenBytes

  @Test
  fun connect() {
    val mac = connected()
    assertEquals(SERVICE, gatt.getService(SERVICE).uuid)
    assertEquals(mac, gatt.device.address)
  }

  @Test
  fun disconnect() = runBlocking {
    val mac = connected()
    assertTrue(DisconnectChainBuilder(mac).await())
    assertTrue(shadowOf(gatt).isClosed)
  }

  private suspend fun scan(mac: String) = run {
    // Enabled so the adapter hands out an LE scanner; scanner() throws when there is none.
    shadowOf(adapter).setEnabled(true)
    val record = ScanRecord.parseFromBytes(bytes)
    // Queued before the scan starts, so the scan for this mac has a result with RSSI -60.
    shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(adapter.getRemoteDevice(mac), record, -60, 0))
    StartScanChainBuilder(mac).await()!!
  }

  @Test
  fun startScan() = runBlocking {
    val entry = scan(device())
    assertEquals(-60, entry.key)
    assertArrayEquals(bytes, entry.value)
  }

  @Test
  fun stopScan() = runBlocking {
    val mac = device()
    scan(mac)
    assertTrue(StopScanChainBuilder(mac).await())
    assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
  }

  @Test
  fun readChac() = runBlocking {
    // Set on the fixture object, which is the characteristic the chain reads, so the read reports
    // these bytes.
    chac.value = bytes
    assertArrayEquals(bytes, ReadChacChainBuilder(connected(), SERVICE, CHAC).await())
  }

  @Test
  fun readDesc() = runBlocking {
    desc.value = bytes
    assertArrayEquals(bytes, ReadDescChainBuilder(connected(), SERVICE, CHAC, DESC).await())
  }

  private fun assertWritten(writeType: Int) {
    assertArrayEquals(bytes, written())
    assertEquals(writeType, chac.writeType)
  }

  @Test
  fun writeChac() = runBlocking {
    assertTrue(WriteChacChainBuilder(connected(), SERVICE, CHAC, bytes).await())
    assertWritten(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
  }

  @Test
  fun writeNoRspChac() = runBlocking {
    assertTrue(WriteNoRspChacChainBuilder(connected(), SERVICE, CHAC, bytes).await())
    assertWritten(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
  }

  @Test
  fun writeByLockChac() = runBlocking {
    // Passes only if the shadow answers the write, since with lock the chain reports from
    // onCharacteristicWrite.
    assertTrue(WriteByLockChacChainBuilder(connected(), SERVICE, CHAC, bytes).await())
    assertWritten(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
  }

  @Test
  fun writeByLockNoRspChac() = runBlocking {
    assertTrue(WriteByLockNoRspChacChainBuilder(connected(), SERVICE, CHAC, bytes).await())
    assertWritten(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
  }

  @Test
  fun writeDesc() = runBlocking {
    assertTrue(WriteDescChainBuilder(connected(), SERVICE, CHAC, DESC, bytes).await())
    assertArrayEquals(bytes, written())
  }

  @Test
  fun openNotify() = runBlocking {
    // The notify chains report the characteristic's UUID as a string and write the enable or
    // disable value to CCCD.
    assertEquals(CHAC.toString(), OpenNotifyChainBuilder(connected(), SERVICE, CHAC).await())
    assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written())
  }

  @Test
  fun cancelNotify() = runBlocking {
    assertEquals(CHAC.toString(), CancelNotifyChainBuilder(connected(), SERVICE, CHAC).await())
    assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, written())
  }

  @Test
  fun readRssi() = runBlocking {
    val mac = connected()
    shadowOf(gatt).setRssi(-42)
    assertEquals(-42, ReadRssiChainBuilder(mac).await())
  }

  @Test
  fun requestMtu() = runBlocking { assertEquals(185, RequestMtuChainBuilder(connected(), 185).await()) }

  @Test
  fun readPhy() = runBlocking {
    val mac = connected()
    // Reported as tx then rx, so the array holds the values of these two constants in that order.
    shadowOf(gatt).setPhy(BluetoothDevice.PHY_LE_2M, BluetoothDevice.PHY_LE_CODED)
    assertArrayEquals(intArrayOf(2, 3), ReadPhyChainBuilder(mac).await())
  }

  /**
   * The shadow answers with the PHYs asked for, so tx and rx come back unchanged.
   */
  @Test
  fun setPhy() = runBlocking { assertArrayEquals(intArrayOf(2, 3), SetPhyChainBuilder(connected(), 2, 3, 0).await()) }

  @Test
  fun setConnectionPriority() = runBlocking {
    val priority = BluetoothGatt.CONNECTION_PRIORITY_HIGH
    assertArrayEquals(intArrayOf(0, 0, 0), SetConnectionPriorityChainBuilder(connected(), priority).await())
    assertEquals(priority, shadowOf(gatt).connectionPriority)
  }

  /**
   * A refused connection ends with a failing status, which await turns into false instead of
   * throwing.
   */
  @Test
  fun failedStatusIsNoDump() = runBlocking { assertFalse(ConnectChainBuilder(context, device(::refuse)).await()) }

  @Test
  fun dumpThrows() = runBlocking {
    // The fresh device was never connected, so the gatt getter finds no entry in gatts and throws
    // IllegalStateException, which await rethrows.
    val e = assertThrows(IllegalStateException::class.java) { runBlocking { ReadRssiChainBuilder(device()).await() } }
    assertTrue(e.message!!.contains("Not connected"))
  }

  @Test
  fun dumpStopsMessage() = runBlocking {
    val mac = connected()
    // DESC is not a characteristic of the service, so characteristic() throws and this first chain
    // dumps.
    val missing = WriteChacChainBuilder(mac, SERVICE, DESC, bytes)
    // Passing missing.chains puts both builders in one message; the dump stops it before this
    // write, so nothing is written.
    val last = WriteChacChainBuilder(mac, SERVICE, CHAC, bytes, missing.chains)
    assertThrows(IllegalStateException::class.java) { runBlocking { last.await() } }
    assertNull(written())
  }

  @Test
  fun failedStatusGoesOn() = runBlocking {
    val mac = connected()
    shadowOf(gatt).setRssi(-42)
    // The refused connect fails by status, not by dump, so the message goes on to the RSSI read of
    // the connected mac.
    val refused = ConnectChainBuilder(context, device(::refuse))
    assertEquals(-42, ReadRssiChainBuilder(mac, refused.chains).await())
  }

  @Test
  fun cancelStopsMessage() = runBlocking {
    // This device never answers, so the connect chain waits until withTimeout cancels it.
    val silent = device { _, _ -> }
    assertThrows(TimeoutCancellationException::class.java) {
      runBlocking { withTimeout(300) { ConnectChainBuilder(context, silent).await() } }
    }
    // All messages share one chain thread, so this succeeds only if the cancel freed that thread
    // and cleared the waiting chain.
    assertTrue(withTimeout(5000) { ConnectChainBuilder(context, device()).await() })
  }

  @Test
  fun asyncReportsOnMainThread() {
    val mac = connected()
    shadowOf(gatt).setRssi(-42)
    val builder = ReadRssiChainBuilder(mac)
    var rssi: Any? = null
    builder.build().setChainHandleStatusCallback(object : BaseChain.ChainHandleStatusCallback {
      override fun onReport(isSuccess: Boolean, isDump: Boolean, data: Any?, e: Exception?) {
        rssi = data
      }
    })
    val done = CountDownLatch(1)
    val message = builder.prepare()
    message.setHandleStatusCallback(object : ChainMessage.ChainHandleStatusCallback {
      // Runs on the chain thread after the chain has posted its own report.
      override fun onReport(isSuccess: Boolean, e: Exception?) = done.countDown()
    })
    message.start()
    assertTrue(done.await(5, TimeUnit.SECONDS))
    // async is true by default, so the chain's report is posted to the main looper and arrives
    // only after it is idled.
    assertNull(rssi)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(-42, rssi)
  }

  private companion object {
    val SERVICE: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
    val CHAC: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
    val DESC: UUID = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb")
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    var macs = 0
  }
}
