/*
 * Turns each BLE chain builder into a suspend await() that starts the builder's work and suspends
 * until the last built chain reports. Every await() builds the builder's items with
 * getBuildChains, sets async to false on the last chain, and gives that chain a callback. The
 * callback resumes with a typed value on success, false or null on a plain failure, or the
 * reported exception when isDump is true. It then calls prepare(), adds a ChainMessage callback
 * that throws only while the continuation is still active, calls start(), and cancels the option
 * if the coroutine is cancelled. Both callbacks are set before start(), so a report that comes
 * during or right after start() finds them in place.
 */
package com.ixrelor.ble.coroutines.await

import com.ixrelor.ble.BaseChain
import com.ixrelor.ble.BleChainBuilder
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
import com.ixrelor.ble.message.pojo.Entry
import java.util.LinkedList
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Resolves to true when the last chain reports success, to false on a failure with isDump false,
 * and throws e when isDump is true. For a builder with one item, getBuildChains gives a
 * one-element list, so chains.last is that write chain itself.
 */
suspend fun WriteChacChainBuilder.await() = suspendCancellableCoroutine<Boolean> {
  val chains = getBuildChains(this)
  // Only the last chain is changed and given a callback, so only its report resumes the coroutine;
  // earlier chains keep whatever async value they were built with.
  chains.last.async = false
  chains.last.setChainHandleStatusCallback(object : BaseChain.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, isDump: Boolean, data: Any?, e: Exception?) {
      if (isSuccess) {
        // return it.resume(true) returns Unit from onReport, which skips both failure branches
        // below.
        return it.resume(true)
      }
      if (isDump) {
        // e!! assumes that a dump report carries an exception; a null e throws
        // NullPointerException inside onReport, and the coroutine is not resumed from this branch.
        it.resumeWithException(e!!)
      } else {
        it.resume(false)
      }
    }
  })
  // The ChainMessage from prepare() is the handle that start() and cancel() act on below.
  val option = this.prepare()
  option.setHandleStatusCallback(object : ChainMessage.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, e: Exception?) {
      // isActive is false once the chain callback has resumed or the coroutine was cancelled, so a
      // late failure report is dropped instead of resuming a second time, which would throw
      // IllegalStateException. A success report here does nothing; the value comes only from the
      // chain callback.
      if (!isSuccess && it.isActive) {
        it.resumeWithException(e!!)
      }
    }
  })
  option.start()
  // Registered after start(); if the continuation is already cancelled at this point, the handler
  // runs at once and still calls option.cancel().
  it.invokeOnCancellation { option.cancel() }
}

/**
 * Same Boolean mapping as the characteristic write: a last-chain report of isSuccess false and
 * isDump false resumes with false rather than throwing, so callers must check the result.
 */
suspend fun WriteDescChainBuilder.await() = suspendCancellableCoroutine<Boolean> {
  val chains = getBuildChains(this)
  chains.last.async = false
  chains.last.setChainHandleStatusCallback(object : BaseChain.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, isDump: Boolean, data: Any?, e: Exception?) {
      if (isSuccess) {
        return it.resume(true)
      }
      if (isDump) {
        it.resumeWithException(e!!)
      } else {
        it.resume(false)
      }
    }
  })
  val option = this.prepare()
  option.setHandleStatusCallback(object : ChainMessage.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, e: Exception?) {
      if (!isSuccess && it.isActive) {
        it.resumeWithException(e!!)
      }
    }
  })
  option.start()
  it.invokeOnCancellation { option.cancel() }
}

/**
 * Resolves exactly like the other Boolean awaits; the body never touches a lock, so the lock
 * handling rests on the builder type alone.
 */
suspend fun WriteByLockChacChainBuilder.await() = suspendCancellableCoroutine<Boolean> {
  val chains = getBuildChains(this)
  chains.last.async = false
  chains.last.setChainHandleStatusCallback(object : BaseChain.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, isDump: Boolean, data: Any?, e: Exception?) {
      if (isSuccess) {
        return it.resume(true)
      }
      if (isDump) {
        it.resumeWithException(e!!)
      } else {
        it.resume(false)
      }
    }
  })
  val option = this.prepare()
  option.setHandleStatusCallback(object : ChainMessage.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, e: Exception?) {
      if (!isSuccess && it.isActive) {
        it.resumeWithException(e!!)
      }
    }
  })
  option.start()
  it.invokeOnCancellation { option.cancel() }
}

/**
 * Also a Boolean await; true comes from the last chain's success report alone, and nothing is read
 * from its data.
 */
suspend fun WriteByLockNoRspChacChainBuilder.await() = suspendCancellableCoroutine<Boolean> {
  val chains = getBuildChains(this)
  chains.last.async = false
  chains.last.setChainHandleStatusCallback(object : BaseChain.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, isDump: Boolean, data: Any?, e: Exception?) {
      if (isSuccess) {
        return it.resume(true)
      }
      if (isDump) {
        it.resumeWithException(e!!)
      } else {
        it.resume(false)
      }
    }
  })
  val option = this.prepare()
  option.setHandleStatusCallback(object : ChainMessage.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, e: Exception?) {
      if (!isSuccess && it.isActive) {
        it.resumeWithException(e!!)
      }
    }
  })
  option.start()
  it.invokeOnCancellation { option.cancel() }
}

/**
 * Report data is ignored in every Boolean await, this one included; only isSuccess and isDump
 * decide the result.
 */
suspend fun WriteNoRspChacChainBuilder.await() = suspendCancellableCoroutine<Boolean> {
  val chains = getBuildChains(this)
  chains.last.async = false
  chains.last.setChainHandleStatusCallback(object : BaseChain.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, isDump: Boolean, data: Any?, e: Exception?) {
      if (isSuccess) {
        return it.resume(true)
      }
      if (isDump) {
        it.resumeWithException(e!!)
      } else {
        it.resume(false)
      }
    }
  })
  val option = this.prepare()
  option.setHandleStatusCallback(object : ChainMessage.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, e: Exception?) {
      if (!isSuccess && it.isActive) {
        it.resumeWithException(e!!)
      }
    }
  })
  option.start()
  it.invokeOnCancellation { option.cancel() }
}

/**
 * Resolves to the String in data on success and to null on a plain failure. A success report
 * carrying null or non-String data fails the cast inside onReport.
 */
suspend fun OpenNotifyChainBuilder.await() = suspendCancellableCoroutine<String?> {
  val chains = getBuildChains(this)
  chains.last.async = false
  chains.last.setChainHandleStatusCallback(object : BaseChain.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, isDump: Boolean, data: Any?, e: Exception?) {
      if (isSuccess) {
        // A null result comes only from the failure branch, so a caller can tell success from a
        // plain failure by checking for null.
        return it.resume(data as String)
      }
      if (isDump) {
        it.resumeWithException(e!!)
      } else {
        it.resume(null)
      }
    }
  })
  val option = this.prepare()
  option.setHandleStatusCallback(object : ChainMessage.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, e: Exception?) {
      if (!isSuccess && it.isActive) {
        it.resumeWithException(e!!)
      }
    }
  })
  option.start()
  it.invokeOnCancellation { option.cancel() }
}

/**
 * Mirrors the notify-opening await: a String on success, null when the last chain fails with
 * isDump false, and e thrown when isDump is true.
 */
suspend fun CancelNotifyChainBuilder.await() = suspendCancellableCoroutine<String?> {
  val chains = getBuildChains(this)
  chains.last.async = false
  chains.last.setChainHandleStatusCallback(object : BaseChain.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, isDump: Boolean, data: Any?, e: Exception?) {
      if (isSuccess) {
        return it.resume(data as String)
      }
      if (isDump) {
        it.resumeWithException(e!!)
      } else {
        it.resume(null)
      }
    }
  })
  val option = this.prepare()
  option.setHandleStatusCallback(object : ChainMessage.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, e: Exception?) {
      if (!isSuccess && it.isActive) {
        it.resumeWithException(e!!)
      }
    }
  })
  option.start()
  it.invokeOnCancellation { option.cancel() }
}

/**
 * Resolves to the IntArray from the success report, passed through as received, with no check of
 * its length or values.
 */
suspend fun SetPhyChainBuilder.await() = suspendCancellableCoroutine<IntArray?> {
  val chains = getBuildChains(this)
  chains.last.async = false
  chains.last.setChainHandleStatusCallback(object : BaseChain.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, isDump: Boolean, data: Any?, e: Exception?) {
      if (isSuccess) {
        return it.resume(data as IntArray)
      }
      if (isDump) {
        it.resumeWithException(e!!)
      } else {
        it.resume(null)
      }
    }
  })
  val option = this.prepare()
  option.setHandleStatusCallback(object : ChainMessage.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, e: Exception?) {
      if (!isSuccess && it.isActive) {
        it.resumeWithException(e!!)
      }
    }
  })
  option.start()
  it.invokeOnCancellation { option.cancel() }
}

/**
 * Same IntArray mapping as the PHY setter: a success report whose data is an IntArray of two
 * values resumes with that same array, and a non-dump failure resumes with null.
 */
suspend fun ReadPhyChainBuilder.await() = suspendCancellableCoroutine<IntArray?> {
  val chains = getBuildChains(this)
  chains.last.async = false
  chains.last.setChainHandleStatusCallback(object : BaseChain.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, isDump: Boolean, data: Any?, e: Exception?) {
      if (isSuccess) {
        return it.resume(data as IntArray)
      }
      if (isDump) {
        it.resumeWithException(e!!)
      } else {
        it.resume(null)
      }
    }
  })
  val option = this.prepare()
  option.setHandleStatusCallback(object : ChainMessage.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, e: Exception?) {
      if (!isSuccess && it.isActive) {
        it.resumeWithException(e!!)
      }
    }
  })
  option.start()
  it.invokeOnCancellation { option.cancel() }
}

/**
 * Also typed IntArray?, so the last chain's success data must be an IntArray here too; any other
 * type fails the cast in onReport.
 */
suspend fun SetConnectionPriorityChainBuilder.await() = suspendCancellableCoroutine<IntArray?> {
  val chains = getBuildChains(this)
  chains.last.async = false
  chains.last.setChainHandleStatusCallback(object : BaseChain.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, isDump: Boolean, data: Any?, e: Exception?) {
      if (isSuccess) {
        return it.resume(data as IntArray)
      }
      if (isDump) {
        it.resumeWithException(e!!)
      } else {
        it.resume(null)
      }
    }
  })
  val option = this.prepare()
  option.setHandleStatusCallback(object : ChainMessage.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, e: Exception?) {
      if (!isSuccess && it.isActive) {
        it.resumeWithException(e!!)
      }
    }
  })
  option.start()
  it.invokeOnCancellation { option.cancel() }
}


/**
 * Resolves to the ByteArray the last chain reports. An empty array on success is still distinct
 * from the null of a non-dump failure.
 */
suspend fun ReadChacChainBuilder.await() = suspendCancellableCoroutine<ByteArray?> {
  val chains = getBuildChains(this)
  chains.last.async = false
  chains.last.setChainHandleStatusCallback(object : BaseChain.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, isDump: Boolean, data: Any?, e: Exception?) {
      if (isSuccess) {
        return it.resume(data as ByteArray)
      }
      if (isDump) {
        it.resumeWithException(e!!)
      } else {
        it.resume(null)
      }
    }
  })
  val option = this.prepare()
  option.setHandleStatusCallback(object : ChainMessage.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, e: Exception?) {
      if (!isSuccess && it.isActive) {
        it.resumeWithException(e!!)
      }
    }
  })
  option.start()
  it.invokeOnCancellation { option.cancel() }
}

/**
 * Same ByteArray mapping as the characteristic read, with the result taken from the last built
 * chain only.
 */
suspend fun ReadDescChainBuilder.await() = suspendCancellableCoroutine<ByteArray?> {
  val chains = getBuildChains(this)
  chains.last.async = false
  chains.last.setChainHandleStatusCallback(object : BaseChain.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, isDump: Boolean, data: Any?, e: Exception?) {
      if (isSuccess) {
        return it.resume(data as ByteArray)
      }
      if (isDump) {
        it.resumeWithException(e!!)
      } else {
        it.resume(null)
      }
    }
  })
  val option = this.prepare()
  option.setHandleStatusCallback(object : ChainMessage.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, e: Exception?) {
      if (!isSuccess && it.isActive) {
        it.resumeWithException(e!!)
      }
    }
  })
  option.start()
  it.invokeOnCancellation { option.cancel() }
}

/**
 * Resolves to an Int. data as Int unboxes, so a success report whose data is a boxed -60 resumes
 * with -60, while null data fails the cast.
 */
suspend fun ReadRssiChainBuilder.await() = suspendCancellableCoroutine<Int?> {
  val chains = getBuildChains(this)
  chains.last.async = false
  chains.last.setChainHandleStatusCallback(object : BaseChain.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, isDump: Boolean, data: Any?, e: Exception?) {
      if (isSuccess) {
        return it.resume(data as Int)
      }
      if (isDump) {
        it.resumeWithException(e!!)
      } else {
        it.resume(null)
      }
    }
  })
  val option = this.prepare()
  option.setHandleStatusCallback(object : ChainMessage.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, e: Exception?) {
      if (!isSuccess && it.isActive) {
        it.resumeWithException(e!!)
      }
    }
  })
  option.start()
  it.invokeOnCancellation { option.cancel() }
}

/**
 * The Int result is taken straight from the report with no range check; null means the last chain
 * failed without isDump.
 */
suspend fun RequestMtuChainBuilder.await() = suspendCancellableCoroutine<Int?> {
  val chains = getBuildChains(this)
  chains.last.async = false
  chains.last.setChainHandleStatusCallback(object : BaseChain.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, isDump: Boolean, data: Any?, e: Exception?) {
      if (isSuccess) {
        return it.resume(data as Int)
      }
      if (isDump) {
        it.resumeWithException(e!!)
      } else {
        it.resume(null)
      }
    }
  })
  val option = this.prepare()
  option.setHandleStatusCallback(object : ChainMessage.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, e: Exception?) {
      if (!isSuccess && it.isActive) {
        it.resumeWithException(e!!)
      }
    }
  })
  option.start()
  it.invokeOnCancellation { option.cancel() }
}


/**
 * Boolean result. Cancelling the awaiting coroutine calls option.cancel() through the handler at
 * the end, at whatever stage the connection has reached.
 */
suspend fun ConnectChainBuilder.await() = suspendCancellableCoroutine<Boolean> {
  val chains = getBuildChains(this)
  chains.last.async = false
  chains.last.setChainHandleStatusCallback(object : BaseChain.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, isDump: Boolean, data: Any?, e: Exception?) {
      if (isSuccess) {
        return it.resume(true)
      }
      if (isDump) {
        it.resumeWithException(e!!)
      } else {
        it.resume(false)
      }
    }
  })
  val option = this.prepare()
  option.setHandleStatusCallback(object : ChainMessage.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, e: Exception?) {
      if (!isSuccess && it.isActive) {
        it.resumeWithException(e!!)
      }
    }
  })
  option.start()
  it.invokeOnCancellation { option.cancel() }
}

/**
 * Boolean result with the same three outcomes as the connect await: true, false, or the reported
 * exception.
 */
suspend fun DisconnectChainBuilder.await() = suspendCancellableCoroutine<Boolean> {
  val chains = getBuildChains(this)
  chains.last.async = false
  chains.last.setChainHandleStatusCallback(object : BaseChain.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, isDump: Boolean, data: Any?, e: Exception?) {
      if (isSuccess) {
        return it.resume(true)
      }
      if (isDump) {
        it.resumeWithException(e!!)
      } else {
        it.resume(false)
      }
    }
  })
  val option = this.prepare()
  option.setHandleStatusCallback(object : ChainMessage.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, e: Exception?) {
      if (!isSuccess && it.isActive) {
        it.resumeWithException(e!!)
      }
    }
  })
  option.start()
  it.invokeOnCancellation { option.cancel() }
}

/**
 * Resolves to the Entry from the success report, or to null on a plain failure. It is the only
 * await that changes the last chain beyond async and the callback: the cast to StartScanChain
 * throws ClassCastException if the last built item is another chain type, and
 * setRecordDevice(true) is applied before start().
 */
suspend fun StartScanChainBuilder.await() = suspendCancellableCoroutine<Entry<Int, ByteArray?>?> {
  val chains = getBuildChains(this)
  (chains.last as StartScanChainBuilder.StartScanChain).setRecordDevice(true)
  chains.last.async = false
  chains.last.setChainHandleStatusCallback(object : BaseChain.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, isDump: Boolean, data: Any?, e: Exception?) {
      if (isSuccess) {
        // Unchecked cast: the Entry's generic types are not checked at runtime, so a mismatch only
        // shows when the key or value is read.
        return it.resume(data as Entry<Int, ByteArray?>)
      }
      if (isDump) {
        it.resumeWithException(e!!)
      } else {
        it.resume(null)
      }
    }
  })
  val option = this.prepare()
  option.setHandleStatusCallback(object : ChainMessage.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, e: Exception?) {
      if (!isSuccess && it.isActive) {
        it.resumeWithException(e!!)
      }
    }
  })
  option.start()
  // Cancelling the coroutine, for example through a timeout around this await, cancels the started
  // option.
  it.invokeOnCancellation {
    option.cancel()
  }
}
/**
 * Boolean result. Unlike the start-scan await, it sets no record flag on its last chain.
 */
suspend fun StopScanChainBuilder.await() = suspendCancellableCoroutine<Boolean> {
  val chains = getBuildChains(this)
  chains.last.async = false
  chains.last.setChainHandleStatusCallback(object : BaseChain.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, isDump: Boolean, data: Any?, e: Exception?) {
      if (isSuccess) {
        return it.resume(true)
      }
      if (isDump) {
        it.resumeWithException(e!!)
      } else {
        it.resume(false)
      }
    }
  })
  val option = this.prepare()
  option.setHandleStatusCallback(object : ChainMessage.ChainHandleStatusCallback {
    override fun onReport(isSuccess: Boolean, e: Exception?) {
      if (!isSuccess && it.isActive) {
        it.resumeWithException(e!!)
      }
    }
  })
  option.start()
  it.invokeOnCancellation {
    option.cancel()
  }
}

/**
 * Builds every builder item in order, on each call. A builder with no items gives an empty list,
 * and chains.last in the callers then throws NoSuchElementException before anything starts.
 */
private fun getBuildChains(builder: BleChainBuilder<*, *, *>): LinkedList<BaseChain<*>> {
  // A LinkedList lets the callers read the final element with last. With three items, the callers
  // configure only the third built chain.
  val chains = LinkedList<BaseChain<*>>()
  for (item in builder.chains) {
    chains.add(item.build())
  }
  return chains
}
