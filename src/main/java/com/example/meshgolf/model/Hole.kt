/*
 * Holds one hole's number, par, yardage and stroke index, and the init block rejects any value
 * outside its checked range.
 */
package com.example.meshgolf.model

data class Hole(
    val number: Int,
    val par: Int,
    val yards: Int,
    val strokeIndex: Int = number,
) {
    init {
        require(number in 1..18) { "Hole number must be between 1 and 18" }
        require(par in 3..5) { "Par must be between 3 and 5" }
        require(yards > 0) { "Yardage must be positive" }
        require(strokeIndex in 1..18) { "Stroke index must be between 1 and 18" }
    }
}
