/*
 * Two contest kinds: closest to the pin and longest drive.
 */
package com.example.meshgolf.model

enum class ContestType { CLOSEST_TO_PIN, LONGEST_DRIVE }
