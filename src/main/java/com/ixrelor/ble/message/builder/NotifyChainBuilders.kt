package com.ixrelor.ble.message.builder

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import com.ixrelor.ble.BaseChain
import com.ixrelor.ble.BleChainBuilder
import java.util.LinkedList
import java.util.UUID

/** The Client Characteristic Configuration descriptor, which turns notifications on and off. */
private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * Turns on the notifications of the characteristic chac of service on the device with address mac.
 */
class OpenNotifyChainBuilder(
  mac: String,
  service: UUID,
  chac: UUID,
  chains: LinkedList<BleChainBuilder<*, *, *>> = LinkedList(),
) : BleChainBuilder<OpenNotifyChainBuilder, OpenNotifyChainBuilder.OpenNotifyChain, String>(
  OpenNotifyChain(mac, service, chac, true),
  chains,
) {
  /** Turns notifications on (open) or off, and reports the characteristic's UUID. */
  class OpenNotifyChain(
    mac: String,
    private val service: UUID,
    private val chac: UUID,
    private val open: Boolean,
  ) : BaseChain<String>(mac) {
    override fun handle() {
      val descriptor = descriptor(service, chac, CCCD)
      check(gatt.setCharacteristicNotification(descriptor.characteristic, open)) {
        "setCharacteristicNotification failed on $mac"
      }
      descriptor.value =
        if (open) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
      check(gatt.writeDescriptor(descriptor)) { "writeDescriptor failed on $mac" }
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
      report(status, descriptor.characteristic.uuid.toString())
  }
}

/**
 * Turns off the notifications of the characteristic chac of service on the device with address mac.
 */
class CancelNotifyChainBuilder(
  mac: String,
  service: UUID,
  chac: UUID,
  chains: LinkedList<BleChainBuilder<*, *, *>> = LinkedList(),
) : BleChainBuilder<CancelNotifyChainBuilder, OpenNotifyChainBuilder.OpenNotifyChain, String>(
  OpenNotifyChainBuilder.OpenNotifyChain(mac, service, chac, false),
  chains,
)
