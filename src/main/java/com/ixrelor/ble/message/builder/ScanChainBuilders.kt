package com.ixrelor.ble.message.builder

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import com.ixrelor.ble.BaseChain
import com.ixrelor.ble.BleChainBuilder
import com.ixrelor.ble.message.pojo.Entry
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap

/** The callbacks of the scans going on, by mac, for StopScan. */
private val scanCallbacks = ConcurrentHashMap<String, ScanCallback>()

private fun scanner() =
  checkNotNull(BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner) { "No Bluetooth LE scanner" }

/**
 * Starts a scan for the device with address mac; it goes on until StopScan.
 */
class StartScanChainBuilder(
  mac: String,
  chains: LinkedList<BleChainBuilder<*, *, *>> = LinkedList(),
) : BleChainBuilder<StartScanChainBuilder, StartScanChainBuilder.StartScanChain, Entry<Int, ByteArray?>>(
  StartScanChain(mac),
  chains,
) {
  /** Starts the scan; with recordDevice it reports the device's first scan result. */
  class StartScanChain(mac: String) : BaseChain<Entry<Int, ByteArray?>>(mac) {
    private var recordDevice = false

    /** True makes the chain wait for the device's first scan result. */
    fun setRecordDevice(record: Boolean) {
      recordDevice = record
    }

    override fun handle() {
      val scanner = scanner()
      val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
          if (recordDevice) report(BluetoothGatt.GATT_SUCCESS, Entry(result.rssi, result.scanRecord?.bytes))
        }

        override fun onScanFailed(errorCode: Int) = report(errorCode, null)
      }
      scanCallbacks[mac] = callback
      val filter = ScanFilter.Builder().setDeviceAddress(mac).build()
      scanner.startScan(listOf(filter), ScanSettings.Builder().build(), callback)
      if (!recordDevice) report(BluetoothGatt.GATT_SUCCESS, null)
    }
  }
}

/**
 * Stops the scan that StartScan started for mac.
 */
class StopScanChainBuilder(
  mac: String,
  chains: LinkedList<BleChainBuilder<*, *, *>> = LinkedList(),
) : BleChainBuilder<StopScanChainBuilder, StopScanChainBuilder.StopScanChain, Unit>(
  StopScanChain(mac),
  chains,
) {
  /** Stops the scan, and reports at once. */
  class StopScanChain(mac: String) : BaseChain<Unit>(mac) {
    override fun handle() {
      val scanner = scanner()
      scanner.stopScan(checkNotNull(scanCallbacks.remove(mac)) { "No scan for $mac" })
      report(BluetoothGatt.GATT_SUCCESS, Unit)
    }
  }
}
