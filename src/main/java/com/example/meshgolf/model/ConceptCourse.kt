/*
 * Defines the 18-hole sample course Lava Links, whose id defaults from its name to "lava-links".
 */
package com.example.meshgolf.model

object ConceptCourse {
    /**
     * Course's init checks run on first access of this object, so hole numbers must stay 1 to 18
     * in order.
     */
    val course = Course(
        name = "Lava Links",
        holes = listOf(
            Hole(1, 4, 388), Hole(2, 4, 421), Hole(3, 3, 164),
            Hole(4, 5, 527), Hole(5, 4, 402), Hole(6, 3, 187),
            Hole(7, 4, 354), Hole(8, 5, 548), Hole(9, 4, 416),
            Hole(10, 4, 397), Hole(11, 3, 176), Hole(12, 5, 536),
            Hole(13, 4, 443), Hole(14, 4, 372), Hole(15, 3, 201),
            Hole(16, 5, 559), Hole(17, 4, 409), Hole(18, 4, 431),
        ),
    )
}
