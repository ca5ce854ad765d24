package com.example.meshgolf.ui.scorecard

val CoursePars = listOf(4, 5, 3, 4, 4, 3, 5, 4, 4, 4, 4, 3, 5, 4, 3, 4, 5, 4)

fun formatToPar(value: Int): String = when {
    value > 0 -> "+$value"
    value == 0 -> "E"
    else -> value.toString()
}

/**
 * For example, scores [5, 4] minus pars 4 + 5 gives 0, shown as "E". An unscored hole (null)
 * counts neither strokes nor par.
 */
fun PlayerScore.toPar(throughHole: Int = scores.size, pars: List<Int> = CoursePars): Int {
    val played = scores.take(throughHole).withIndex().filter { it.value != null }
    val strokesThroughHole = played.sumOf { it.value!! }
    val parThroughHole = played.sumOf { pars[it.index] }
    return strokesThroughHole - parThroughHole
}
