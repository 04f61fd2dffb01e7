package com.ixrelor.ble.message.builder

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import com.ixrelor.ble.BaseChain
import com.ixrelor.ble.BleChainBuilder
import java.util.LinkedList
import java.util.UUID

/**
 * Reads the characteristic chac of service on the device with address mac.
 */
class ReadChacChainBuilder(
  mac: String,
  service: UUID,
  chac: UUID,
  chains: LinkedList<BleChainBuilder<*, *, *>> = LinkedList(),
) : BleChainBuilder<ReadChacChainBuilder, ReadChacChainBuilder.ReadChacChain, ByteArray>(
  ReadChacChain(mac, service, chac),
  chains,
) {
  /** Reads the characteristic, and reports its bytes. */
  class ReadChacChain(mac: String, private val service: UUID, private val chac: UUID) : BaseChain<ByteArray>(mac) {
    override fun handle() = check(gatt.readCharacteristic(characteristic(service, chac))) {
      "readCharacteristic failed on $mac"
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
      report(status, characteristic.value)
  }
}

/**
 * Reads the descriptor desc of a characteristic on the device with address mac.
 */
class ReadDescChainBuilder(
  mac: String,
  service: UUID,
  chac: UUID,
  desc: UUID,
  chains: LinkedList<BleChainBuilder<*, *, *>> = LinkedList(),
) : BleChainBuilder<ReadDescChainBuilder, ReadDescChainBuilder.ReadDescChain, ByteArray>(
  ReadDescChain(mac, service, chac, desc),
  chains,
) {
  /** Reads the descriptor, and reports its bytes. */
  class ReadDescChain(
    mac: String,
    private val service: UUID,
    private val chac: UUID,
    private val desc: UUID,
  ) : BaseChain<ByteArray>(mac) {
    override fun handle() = check(gatt.readDescriptor(descriptor(service, chac, desc))) {
      "readDescriptor failed on $mac"
    }

    override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
      report(status, descriptor.value)
  }
}
