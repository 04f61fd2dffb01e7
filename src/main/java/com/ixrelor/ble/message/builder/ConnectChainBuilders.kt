/*
 * Opens and closes GATT connections as chains. ConnectChain connects through GattCallback, stores
 * the BluetoothGatt in BaseChain.gatts and reports only once service discovery answers, so later
 * chains of the message find the services. DisconnectChain uses that stored connection and ends
 * when the device is disconnected, closing it and dropping it from gatts.
 */
package com.ixrelor.ble.message.builder

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.ixrelor.ble.BaseChain
import com.ixrelor.ble.BleChainBuilder
import com.ixrelor.ble.GattCallback
import java.util.LinkedList

/**
 * Connects to the device with address mac and discovers its services.
 */
class ConnectChainBuilder(
  context: Context,
  mac: String,
  chains: LinkedList<BleChainBuilder<*, *, *>> = LinkedList(),
) : BleChainBuilder<ConnectChainBuilder, ConnectChainBuilder.ConnectChain, Unit>(
  ConnectChain(context, mac),
  chains,
) {
  /** Opens the connection, and reports once its services are discovered. */
  class ConnectChain(private val context: Context, mac: String) : BaseChain<Unit>(mac) {
    override fun handle() {
      val adapter = checkNotNull(BluetoothAdapter.getDefaultAdapter()) { "No Bluetooth adapter" }
      // A null from connectGatt throws, which run() makes a dump; otherwise the chain waits for
      // the connection state.
      checkNotNull(adapter.getRemoteDevice(mac).connectGatt(context, false, GattCallback)) {
        "connectGatt failed for $mac"
      }
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
      if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
        gatts[mac] = gatt
        attempt { check(gatt.discoverServices()) { "discoverServices failed on $mac" } }
      } else {
        // A failing status or any other state closes the connection and reports a failure, not a
        // dump: status 133 with STATE_DISCONNECTED gives isSuccess false and no exception.
        gatt.close()
        report(status, null)
      }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = report(status, Unit)
  }
}

/**
 * Disconnects from the device with address mac.
 */
class DisconnectChainBuilder(
  mac: String,
  chains: LinkedList<BleChainBuilder<*, *, *>> = LinkedList(),
) : BleChainBuilder<DisconnectChainBuilder, DisconnectChainBuilder.DisconnectChain, Unit>(
  DisconnectChain(mac),
  chains,
) {
  /** Disconnects, and closes the connection once the device is disconnected. */
  class DisconnectChain(mac: String) : BaseChain<Unit>(mac) {
    override fun handle() = gatt.disconnect()

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
      // Other states leave the chain waiting.
      if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        gatt.close()
        gatts.remove(mac)
        report(status, Unit)
      }
    }
  }
}
