/*
 * Forwards each GATT callback of each connection to the chain running at that moment, as held in
 * BaseChain.current. Connections are opened with this one object, so a chain never registers
 * itself; it gets callbacks only while its run() waits, because current is set just for that span.
 * With no chain running the callback is dropped, and a callback of any connection goes to the
 * running chain whatever its mac.
 */
package com.ixrelor.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

/**
 * The callback every connection is opened with: it hands each answer of the device to the chain
 * now running.
 */
internal object GattCallback : BluetoothGattCallback() {
  /**
   * A getter rather than a stored value, so each callback reads the volatile current afresh
   * instead of a chain captured earlier.
   */
  private val chain get() = BaseChain.current

  /**
   * With no chain running, the ?. call skips the event.
   */
  override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
    chain?.onConnectionStateChange(gatt, status, newState)
  }

  override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
    chain?.onServicesDiscovered(gatt, status)
  }

  override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
    chain?.onCharacteristicRead(gatt, characteristic, status)
  }

  override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
    chain?.onCharacteristicWrite(gatt, characteristic, status)
  }

  override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
    chain?.onDescriptorRead(gatt, descriptor, status)
  }

  override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
    chain?.onDescriptorWrite(gatt, descriptor, status)
  }

  override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
    chain?.onReadRemoteRssi(gatt, rssi, status)
  }

  override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
    chain?.onMtuChanged(gatt, mtu, status)
  }

  override fun onPhyRead(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
    chain?.onPhyRead(gatt, txPhy, rxPhy, status)
  }

  override fun onPhyUpdate(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
    chain?.onPhyUpdate(gatt, txPhy, rxPhy, status)
  }

  override fun onConnectionUpdated(gatt: BluetoothGatt, interval: Int, latency: Int, timeout: Int, status: Int) {
    chain?.onConnectionUpdated(gatt, interval, latency, timeout, status)
  }
}
