package com.ixrelor.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One BLE operation on the device with address [mac]. It starts the operation in [handle], gets
 * the device's answer through the GATT callbacks it overrides, and ends in exactly one report:
 * [report] for an answer of the device, [dump] for an operation that could not be made. T is the
 * type of the data of a successful report.
 */
abstract class BaseChain<T>(val mac: String) : BluetoothGattCallback() {
  /** True posts the report to the main thread, false makes it on the chain thread. */
  var async = true
  private var callback: ChainHandleStatusCallback? = null
  private val reported = AtomicBoolean()
  private val done = CountDownLatch(1)
  private var isSuccess = false
  private var data: T? = null
  private var error: Exception? = null

  /** Gets the report of this chain. */
  interface ChainHandleStatusCallback {
    fun onReport(isSuccess: Boolean, isDump: Boolean, data: Any?, e: Exception?)
  }

  fun setChainHandleStatusCallback(callback: ChainHandleStatusCallback) {
    this.callback = callback
  }

  /** Starts the operation; an exception thrown here is a dump. */
  protected abstract fun handle()

  /** Reports the device's answer: a success with [data] iff [status] is GATT_SUCCESS. */
  protected fun report(status: Int, data: T?) {
    val success = status == BluetoothGatt.GATT_SUCCESS
    finish(success, if (success) data else null, null)
  }

  /** Reports that the operation could not be made. */
  protected fun dump(e: Exception) = finish(false, null, e)

  private fun finish(isSuccess: Boolean, data: T?, e: Exception?) {
    if (!reported.compareAndSet(false, true)) return
    this.isSuccess = isSuccess
    this.data = data
    error = e
    done.countDown()
  }

  /** Runs [block], and dumps what it throws. */
  protected fun attempt(block: () -> Unit) {
    try {
      block()
    } catch (e: Exception) {
      dump(e)
    }
  }

  /** The connection to [mac]. */
  protected val gatt: BluetoothGatt
    get() = checkNotNull(gatts[mac]) { "Not connected to $mac" }

  protected fun characteristic(service: UUID, chac: UUID): BluetoothGattCharacteristic {
    val found = checkNotNull(gatt.getService(service)) { "No service $service on $mac" }
    return checkNotNull(found.getCharacteristic(chac)) { "No characteristic $chac on $mac" }
  }

  protected fun descriptor(service: UUID, chac: UUID, desc: UUID): BluetoothGattDescriptor =
    checkNotNull(characteristic(service, chac).getDescriptor(desc)) { "No descriptor $desc on $mac" }

  /**
   * Runs this chain on the chain thread: it gets the GATT callbacks, starts the operation, waits
   * for the report and hands it to the callback. Returns the dump's exception, or null.
   */
  internal fun run(): Exception? {
    current = this
    try {
      attempt { handle() }
      done.await()
    } finally {
      current = null
    }
    val callback = callback
    val e = error
    if (callback != null) {
      val deliver = Runnable { callback.onReport(isSuccess, e != null, data, e) }
      if (async) Handler(Looper.getMainLooper()).post(deliver) else deliver.run()
    }
    return e
  }

  internal companion object {
    /** The open connections, by mac. */
    val gatts = ConcurrentHashMap<String, BluetoothGatt>()

    /** The chain now running, which gets the GATT callbacks. */
    @Volatile
    var current: BaseChain<*>? = null
  }
}
