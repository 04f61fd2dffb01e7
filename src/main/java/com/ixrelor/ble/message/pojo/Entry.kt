package com.ixrelor.ble.message.pojo

/**
 * A key and its value, such as the RSSI and the scan record of a scan result.
 */
class Entry<K, V>(val key: K, val value: V)
