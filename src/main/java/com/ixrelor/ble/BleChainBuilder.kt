package com.ixrelor.ble

import java.util.LinkedList

/**
 * Makes one chain, [chain], and adds itself to [chains]: the builders of one list form one message.
 */
abstract class BleChainBuilder<B : BleChainBuilder<B, C, T>, C : BaseChain<T>, T>(
  private val chain: C,
  val chains: LinkedList<BleChainBuilder<*, *, *>>,
) {
  init {
    chains.add(this)
  }

  /** The chain of this builder, the same object on every call. */
  fun build(): C = chain

  /** The message that runs the chains of [chains] in order. */
  fun prepare() = ChainMessage(chains.map { it.build() })
}
