/*
 * Offers the built-in courses: the 18-hole concept course under a fixed id, and its first nine
 * holes as a separate 9-hole course.
 */
package com.example.meshgolf.model

object BuiltInCourses {
    val lavaLinks = ConceptCourse.course.copy(id = "lava-links-club", builtIn = true)

    val lavaLinksFrontNine = Course(
        name = "Lava Links",
        id = "lava-links-front-nine",
        teeName = "Club Front 9",
        builtIn = true,
        holes = lavaLinks.holes.take(9),
    )

    val all = listOf(lavaLinks, lavaLinksFrontNine)
}
