/*
 * Models a 9- or 18-hole course, rejecting malformed holes at construction and deriving total par
 * and yardage.
 */
package com.example.meshgolf.model

/**
 * The default id lowercases the name, turns each run of non-alphanumerics into one dash and trims
 * edge dashes, so "Lava Links!" gives "lava-links".
 */
data class Course(
    val name: String,
    val holes: List<Hole>,
    val id: String = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-'),
    val teeName: String = "Club",
    val builtIn: Boolean = false,
) {
    init {
        // A name made only of symbols, such as "!!!", gives an empty id and fails here.
        require(id.isNotBlank()) { "Course id cannot be blank" }
        require(name.isNotBlank()) { "Course name cannot be blank" }
        require(teeName.isNotBlank()) { "Tee name cannot be blank" }
        require(holes.size == 9 || holes.size == 18) { "A course must have 9 or 18 holes" }
        require(holes.map { it.number } == (1..holes.size).toList()) { "Holes must be numbered consecutively in order" }
        require(holes.map { it.strokeIndex }.distinct().size == holes.size) { "Stroke indexes must be unique" }
        require(holes.all { it.strokeIndex <= holes.size }) { "Stroke index exceeds hole count" }
    }
    val totalPar = holes.sumOf { it.par }
    val totalYards = holes.sumOf { it.yards }
    /**
     * Hole n sits at index n-1, so a number outside 1..size throws IndexOutOfBoundsException.
     */
    fun hole(number: Int) = holes[number - 1]
}
