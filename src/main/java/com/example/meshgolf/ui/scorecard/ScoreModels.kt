package com.example.meshgolf.ui.scorecard

val CoursePars = listOf(4, 5, 3, 4, 4, 3, 5, 4, 4, 4, 4, 3, 5, 4, 3, 4, 5, 4)

fun formatToPar(value: Int): String = when {
    value > 0 -> "+$value"
    value == 0 -> "E"
    else -> value.toString()
}

/**
 * For example, scores [5, 4] minus pars 4 + 5 gives 0, shown as "E".
 */
fun PlayerScore.toPar(throughHole: Int = scores.size): Int {
    val actualThroughPar = scores.take(throughHole).sum()
    val parThroughHole = CoursePars.take(throughHole).sum()
    return actualThroughPar - parThroughHole
}
