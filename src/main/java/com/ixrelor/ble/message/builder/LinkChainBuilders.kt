package com.ixrelor.ble.message.builder

import android.bluetooth.BluetoothGatt
import com.ixrelor.ble.BaseChain
import com.ixrelor.ble.BleChainBuilder
import java.util.LinkedList

/**
 * Reads the RSSI of the connection to the device with address mac.
 */
class ReadRssiChainBuilder(
  mac: String,
  chains: LinkedList<BleChainBuilder<*, *, *>> = LinkedList(),
) : BleChainBuilder<ReadRssiChainBuilder, ReadRssiChainBuilder.ReadRssiChain, Int>(ReadRssiChain(mac), chains) {
  /** Reads the RSSI, and reports it. */
  class ReadRssiChain(mac: String) : BaseChain<Int>(mac) {
    override fun handle() = check(gatt.readRemoteRssi()) { "readRemoteRssi failed on $mac" }

    override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = report(status, rssi)
  }
}

/**
 * Asks the device with address mac for the MTU mtu.
 */
class RequestMtuChainBuilder(
  mac: String,
  mtu: Int,
  chains: LinkedList<BleChainBuilder<*, *, *>> = LinkedList(),
) : BleChainBuilder<RequestMtuChainBuilder, RequestMtuChainBuilder.RequestMtuChain, Int>(
  RequestMtuChain(mac, mtu),
  chains,
) {
  /** Requests the MTU, and reports the MTU the connection got. */
  class RequestMtuChain(mac: String, private val mtu: Int) : BaseChain<Int>(mac) {
    override fun handle() = check(gatt.requestMtu(mtu)) { "requestMtu failed on $mac" }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = report(status, mtu)
  }
}

/**
 * Reads the PHY of the connection to the device with address mac.
 */
class ReadPhyChainBuilder(
  mac: String,
  chains: LinkedList<BleChainBuilder<*, *, *>> = LinkedList(),
) : BleChainBuilder<ReadPhyChainBuilder, ReadPhyChainBuilder.ReadPhyChain, IntArray>(ReadPhyChain(mac), chains) {
  /** Reads the PHY, and reports tx and rx. */
  class ReadPhyChain(mac: String) : BaseChain<IntArray>(mac) {
    override fun handle() = gatt.readPhy()

    override fun onPhyRead(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) =
      report(status, intArrayOf(txPhy, rxPhy))
  }
}

/**
 * Sets the preferred PHY of the connection to the device with address mac.
 */
class SetPhyChainBuilder(
  mac: String,
  txPhy: Int,
  rxPhy: Int,
  phyOptions: Int,
  chains: LinkedList<BleChainBuilder<*, *, *>> = LinkedList(),
) : BleChainBuilder<SetPhyChainBuilder, SetPhyChainBuilder.SetPhyChain, IntArray>(
  SetPhyChain(mac, txPhy, rxPhy, phyOptions),
  chains,
) {
  /** Sets the preferred PHY, and reports the tx and rx the connection got. */
  class SetPhyChain(
    mac: String,
    private val txPhy: Int,
    private val rxPhy: Int,
    private val phyOptions: Int,
  ) : BaseChain<IntArray>(mac) {
    override fun handle() = gatt.setPreferredPhy(txPhy, rxPhy, phyOptions)

    override fun onPhyUpdate(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) =
      report(status, intArrayOf(txPhy, rxPhy))
  }
}

/**
 * Asks for the connection priority priority on the connection to the device with address mac.
 */
class SetConnectionPriorityChainBuilder(
  mac: String,
  priority: Int,
  chains: LinkedList<BleChainBuilder<*, *, *>> = LinkedList(),
) : BleChainBuilder<SetConnectionPriorityChainBuilder, SetConnectionPriorityChainBuilder.SetConnectionPriorityChain, IntArray>(
  SetConnectionPriorityChain(mac, priority),
  chains,
) {
  /** Requests the priority, and reports the interval, latency and timeout the connection got. */
  class SetConnectionPriorityChain(mac: String, private val priority: Int) : BaseChain<IntArray>(mac) {
    override fun handle() = check(gatt.requestConnectionPriority(priority)) {
      "requestConnectionPriority failed on $mac"
    }

    override fun onConnectionUpdated(gatt: BluetoothGatt, interval: Int, latency: Int, timeout: Int, status: Int) =
      report(status, intArrayOf(interval, latency, timeout))
  }
}
