/*
 * Reasons for unavailability: the device lacks BLE support, or Bluetooth is off.
 */
package com.example.meshgolf.mesh

enum class UnavailableReason { BleNotSupported, BluetoothOff }
