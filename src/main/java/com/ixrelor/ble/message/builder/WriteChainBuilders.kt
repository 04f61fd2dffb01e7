package com.ixrelor.ble.message.builder

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
import android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import com.ixrelor.ble.BaseChain
import com.ixrelor.ble.BleChainBuilder
import java.util.LinkedList
import java.util.UUID

/**
 * Writes value to the characteristic chac of service on the device with address mac; the message
 * goes on as soon as the write is sent.
 */
class WriteChacChainBuilder(
  mac: String,
  service: UUID,
  chac: UUID,
  value: ByteArray,
  chains: LinkedList<BleChainBuilder<*, *, *>> = LinkedList(),
) : BleChainBuilder<WriteChacChainBuilder, WriteChacChainBuilder.WriteChacChain, Unit>(
  WriteChacChain(mac, service, chac, value, WRITE_TYPE_DEFAULT, false),
  chains,
) {
  /** Writes with writeType; with lock it reports when the device confirms the write. */
  class WriteChacChain(
    mac: String,
    private val service: UUID,
    private val chac: UUID,
    private val value: ByteArray,
    private val writeType: Int,
    private val lock: Boolean,
  ) : BaseChain<Unit>(mac) {
    override fun handle() {
      val characteristic = characteristic(service, chac)
      characteristic.writeType = writeType
      characteristic.value = value
      check(gatt.writeCharacteristic(characteristic)) { "writeCharacteristic failed on $mac" }
      if (!lock) report(BluetoothGatt.GATT_SUCCESS, Unit)
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
      if (lock) report(status, Unit)
    }
  }
}

/**
 * As [WriteChacChainBuilder], with WRITE_TYPE_NO_RESPONSE.
 */
class WriteNoRspChacChainBuilder(
  mac: String,
  service: UUID,
  chac: UUID,
  value: ByteArray,
  chains: LinkedList<BleChainBuilder<*, *, *>> = LinkedList(),
) : BleChainBuilder<WriteNoRspChacChainBuilder, WriteChacChainBuilder.WriteChacChain, Unit>(
  WriteChacChainBuilder.WriteChacChain(mac, service, chac, value, WRITE_TYPE_NO_RESPONSE, false),
  chains,
)

/**
 * As [WriteChacChainBuilder], but the message waits until the device confirms the write.
 */
class WriteByLockChacChainBuilder(
  mac: String,
  service: UUID,
  chac: UUID,
  value: ByteArray,
  chains: LinkedList<BleChainBuilder<*, *, *>> = LinkedList(),
) : BleChainBuilder<WriteByLockChacChainBuilder, WriteChacChainBuilder.WriteChacChain, Unit>(
  WriteChacChainBuilder.WriteChacChain(mac, service, chac, value, WRITE_TYPE_DEFAULT, true),
  chains,
)

/**
 * As [WriteByLockChacChainBuilder], with WRITE_TYPE_NO_RESPONSE.
 */
class WriteByLockNoRspChacChainBuilder(
  mac: String,
  service: UUID,
  chac: UUID,
  value: ByteArray,
  chains: LinkedList<BleChainBuilder<*, *, *>> = LinkedList(),
) : BleChainBuilder<WriteByLockNoRspChacChainBuilder, WriteChacChainBuilder.WriteChacChain, Unit>(
  WriteChacChainBuilder.WriteChacChain(mac, service, chac, value, WRITE_TYPE_NO_RESPONSE, true),
  chains,
)

/**
 * Writes value to the descriptor desc of a characteristic on the device with address mac.
 */
class WriteDescChainBuilder(
  mac: String,
  service: UUID,
  chac: UUID,
  desc: UUID,
  value: ByteArray,
  chains: LinkedList<BleChainBuilder<*, *, *>> = LinkedList(),
) : BleChainBuilder<WriteDescChainBuilder, WriteDescChainBuilder.WriteDescChain, Unit>(
  WriteDescChain(mac, service, chac, desc, value),
  chains,
) {
  /** Writes the descriptor, and reports when the device confirms the write. */
  class WriteDescChain(
    mac: String,
    private val service: UUID,
    private val chac: UUID,
    private val desc: UUID,
    private val value: ByteArray,
  ) : BaseChain<Unit>(mac) {
    override fun handle() {
      val descriptor = descriptor(service, chac, desc)
      descriptor.value = value
      check(gatt.writeDescriptor(descriptor)) { "writeDescriptor failed on $mac" }
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
      report(status, Unit)
  }
}
