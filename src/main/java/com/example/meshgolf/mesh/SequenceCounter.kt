/*
 * Hands out increasing numbers, starting at 1, one per synchronized call.
 */
package com.example.meshgolf.mesh

class SequenceCounter { private var value = 0L; @Synchronized fun next(): Long { value += 1; return value } }
