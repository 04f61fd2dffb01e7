package com.ixrelor.ble

import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Runs [chains] one after another on the chain thread. A dump stops the message.
 */
class ChainMessage(private val chains: List<BaseChain<*>>) {
  private var callback: ChainHandleStatusCallback? = null
  @Volatile
  private var future: Future<*>? = null

  @Volatile
  private var cancelled = false

  /** Gets the report of the whole message, on the chain thread. */
  interface ChainHandleStatusCallback {
    fun onReport(isSuccess: Boolean, e: Exception?)
  }

  fun setHandleStatusCallback(callback: ChainHandleStatusCallback) {
    this.callback = callback
  }

  fun start() {
    future = executor.submit(::run)
  }

  /** Abandons the waiting chain; no further chain runs and nothing more is reported. */
  fun cancel() {
    cancelled = true
    future?.cancel(true)
  }

  private fun run() {
    for (chain in chains) {
      if (cancelled) return
      val e = try {
        chain.run()
      } catch (_: InterruptedException) {
        return
      }
      if (e != null) {
        if (!cancelled) callback?.onReport(false, e)
        return
      }
    }
    if (!cancelled) callback?.onReport(true, null)
  }

  private companion object {
    /** The one chain thread, shared by all messages. */
    val executor = Executors.newSingleThreadExecutor()
  }
}
