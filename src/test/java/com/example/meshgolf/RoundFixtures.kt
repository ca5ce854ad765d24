package com.example.meshgolf

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.meshgolf.data.RoundRepository
import com.example.meshgolf.data.SharedPreferencesRoundStorage
import com.example.meshgolf.model.BuiltInCourses
import com.example.meshgolf.model.ContestType
import com.example.meshgolf.model.GameMode
import com.example.meshgolf.model.Player
import com.example.meshgolf.model.SideContest

/** The app's own round storage, as MainActivity opens it. */
fun appRounds() = SharedPreferencesRoundStorage(
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("rounds", Context.MODE_PRIVATE)
)

/**
 * Saves into the app's storage a round of [mode] on the built-in nine: a and b (team Red, both named Ann),
 * c (Cat, Blue), all scratch; hole 1 a 3, b 5, c 3; hole 2 a 4, b 3, c 4; par elsewhere; Cat won closest
 * to pin on 3. Finished when [finish]; kept beside what is stored unless [fresh].
 */
fun seedRound(mode: GameMode, finish: Boolean = false, fresh: Boolean = true): RoundRepository {
    val storage = appRounds()
    if (fresh) storage.save(null, emptyList())
    val repository = RoundRepository(storage)
    val course = BuiltInCourses.lavaLinksFrontNine
    repository.create(
        course, listOf(Player("a", "Ann", 0, "Red"), Player("b", "Ann", 0, "Red"), Player("c", "Cat", 0, "Blue")),
        mode, "seed",
    )
    val firstTwo = mapOf("a" to listOf(3, 4), "b" to listOf(5, 3), "c" to listOf(3, 4))
    course.holes.forEach { hole ->
        firstTwo.forEach { (id, s) -> repository.setScore("seed", id, hole.number, s.getOrElse(hole.number - 1) { hole.par }) }
    }
    repository.setSideContest("seed", SideContest(ContestType.CLOSEST_TO_PIN, 3, "c"))
    if (finish) repository.finish("seed")
    return repository
}
