/*
 * Builds the form for starting a round: pick a built-in course or enter a custom 9- or 18-hole
 * one, choose a game mode, and edit a list of players. All form state lives in remembered
 * variables inside RoundSetupScreen, and the child editors only receive values and callbacks.
 * Every edit replaces a whole list with a changed copy, so Compose sees a new value and
 * recomposes. The Start button stays disabled until both the player and custom-course checks pass,
 * then turns the raw text into a RoundDraft and hands it to onCreate.
 */
package com.example.meshgolf.ui.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.example.meshgolf.newPlayer
import com.example.meshgolf.RoundDraft
import com.example.meshgolf.model.BuiltInCourses
import com.example.meshgolf.model.Course
import com.example.meshgolf.model.GameMode
import com.example.meshgolf.ui.components.MeshScreenScaffold
import java.util.Locale

/**
 * Holds raw field text rather than parsed values, so partial input such as an empty handicap can
 * be shown while typing; the handicap is converted to Int only when the round is created.
 */
private data class PlayerInput(
    val name: String = "",
    val handicap: String = "0",
    val team: String = ""
)

@Composable
fun RoundSetupScreen(
    onCreate: (RoundDraft) -> Unit,
) {
    /**
     * Defaults to the first built-in course; first() throws if BuiltInCourses.all is empty.
     */
    var selectedCourse by remember { mutableStateOf(BuiltInCourses.all.first()) }
    var mode by remember { mutableStateOf(GameMode.STROKE) }
    /**
     * Starts with two players, and PlayerEditor offers Remove only while more than two exist, so
     * the UI cannot shrink the list below two.
     */
    var players by remember {
        mutableStateOf(listOf(PlayerInput("You", "0"), PlayerInput("Friend", "0")))
    }
    var custom by remember { mutableStateOf(false) }
    var customName by remember { mutableStateOf("My course") }
    var customTee by remember { mutableStateOf("Club") }
    var customHoleCount by remember { mutableIntStateOf(18) }
    /**
     * The initial list size of 18 matches customHoleCount, which the custom validity check below
     * requires.
     */
    var customHoles by remember { mutableStateOf(List(18) { HoleInput() }) }

    /**
     * The scaffold's content padding is consumed as insets and added to the 16.dp list margin
     * through the private plus operator at the end of the file.
     */
    MeshScreenScaffold(title = "New round", onFore = { }) { contentPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().consumeWindowInsets(contentPadding),
            contentPadding = PaddingValues(16.dp) + contentPadding,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { SectionTitle("Course") }
            item { Text("Pick a built-in course or enter your own.") }
            item { Text("Built-in courses", style = MaterialTheme.typography.labelLarge) }
            item {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A built-in chip shows as selected only while Custom is off, so choosing
                    // Custom keeps selectedCourse unchanged and switching back restores the
                    // earlier pick.
                    BuiltInCourses.all.forEach { course ->
                        FilterChip(
                            selected = selectedCourse == course && !custom,
                            onClick = { selectedCourse = course; custom = false },
                            label = { Text("${course.teeName} · ${course.holes.size}") },
                        )
                    }
                    FilterChip(
                        selected = custom,
                        onClick = { custom = true },
                        label = { Text("Custom") },
                    )
                }
            }
            if (custom) {
                item {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        OutlinedTextField(
                            value = customName,
                            onValueChange = { customName = it },
                            label = { Text("Course name") },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            value = customTee,
                            onValueChange = { customTee = it },
                            label = { Text("Tees") },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Choosing 9 keeps the first nine holes and drops the rest, so edits
                            // to holes 10–18 are lost; choosing 18 pads with fresh HoleInput
                            // values, for example adding nine when coming from nine and none when
                            // already at 18.
                            listOf(9, 18).forEach { count ->
                                FilterChip(
                                    selected = customHoleCount == count,
                                    onClick = {
                                        customHoleCount = count
                                        customHoles = if (count == 9) customHoles.take(9)
                                        else customHoles + List(18 - customHoles.size) { HoleInput() }
                                    },
                                    label = { Text("$count holes") },
                                )
                            }
                        }
                        // Each hole edit copies the list and replaces only the entry at the given
                        // index.
                        CustomCourseEditor(
                            holes = customHoles,
                            onChange = { index, value ->
                                customHoles = customHoles.toMutableList().also { it[index] = value }
                            },
                        )
                    }
                }
            }
            item { SectionTitle("Mode") }
            item {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    GameMode.entries.forEach { m ->
                        FilterChip(
                            selected = mode == m,
                            onClick = { mode = m },
                            label = { Text(m.displayName()) },
                        )
                    }
                }
            }
            item { SectionTitle("Players") }
            // Each callback captures this row's index and player and writes a copied list with
            // that one entry replaced or removed.
            itemsIndexed(players) { index, player ->
                PlayerEditor(
                    value = player,
                    removable = players.size > 2,
                    onName = { name ->
                        players = players.toMutableList().also { it[index] = player.copy(name = name) }
                    },
                    onHandicap = { handicap ->
                        players = players.toMutableList().also {
                            it[index] = player.copy(handicap = handicap)
                        }
                    },
                    onTeam = { team ->
                        players = players.toMutableList().also { it[index] = player.copy(team = team) }
                    },
                    onRemove = { players = players.toMutableList().also { it.removeAt(index) } },
                )
            }
            // A new player starts with an empty name and handicap "0", so Start stays disabled
            // until a name is entered.
            item {
                OutlinedButton(
                    onClick = { players = players + PlayerInput() },
                ) {
                    Text("Add player")
                }
            }
            item {
                // A handicap must parse as an integer from 0 to 54; an empty field gives null and
                // fails. The editor's two-digit filter still allows values such as 60, which fail
                // here.
                val playersValid = players.all {
                    it.name.isNotBlank() && it.handicap.toIntOrNull()?.let { h -> h in 0..54 } == true
                }
                // With a built-in course this is always true; otherwise it needs a non-blank name,
                // a hole list whose size matches the chosen count, and every hole passing valid().
                val customValid = !custom || (customName.isNotBlank() &&
                    customHoles.size == customHoleCount && customHoles.all { it.valid() })
                Button(
                    onClick = {
                        val course = if (custom) {
                            customCourse(customName, customTee, customHoles)
                        } else {
                            selectedCourse
                        }
                        val draft = RoundDraft(
                            course = course,
                            players = players.map {
                                // toInt is reached only through the button, which is enabled only
                                // when playersValid has confirmed that every handicap parses.
                                newPlayer(it.name, it.handicap.toInt(), it.team)
                            },
                            gameMode = mode,
                        )
                        onCreate(draft)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = playersValid && customValid,
                ) {
                    Text("Start round")
                }
            }
        }
    }
}

@Composable
private fun PlayerEditor(
    value: PlayerInput,
    removable: Boolean,
    onName: (String) -> Unit,
    onHandicap: (String) -> Unit,
    onTeam: (String) -> Unit,
    onRemove: () -> Unit,
) {
    Card {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The Remove button is added only when removable, and the name field takes the
            // remaining width through weight.
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = value.name,
                    onValueChange = onName,
                    label = { Text("Name") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                if (removable) {
                    IconButton(onClick = onRemove) {
                        Text("Remove")
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Non-digits are dropped before the value reaches the caller, so "-3" becomes "3"
                // and a pasted "123" becomes "12".
                OutlinedTextField(
                    value = value.handicap,
                    // Keep at most two digits.
                    onValueChange = { onHandicap(it.filter { c -> c.isDigit() }.take(2)) },
                    label = { Text("Handicap") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                OutlinedTextField(
                    value = value.team,
                    onValueChange = onTeam,
                    label = { Text("Team") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun SectionTitle(value: String) {
    // Shared heading style for the Course, Mode and Players sections.
    Text(value, style = MaterialTheme.typography.titleLarge)
}

/**
 * Turns an enum name into a label, for example STROKE becomes "stroke" and then "Stroke".
 * Underscores become spaces. Locale.ROOT keeps the casing the same under any device locale.
 */
private fun GameMode.displayName(): String =
    name.lowercase(Locale.ROOT).replace('_', ' ').replaceFirstChar { it.uppercase(Locale.ROOT) }

/**
 * The name is trimmed but given no default, because the button requires a non-blank name first. A
 * blank tee name falls back to "Club".
 */
private fun customCourse(name: String, tee: String, holes: List<HoleInput>): Course {
    val courseName = name.trim()
    val teeName = tee.trim().ifBlank { "Club" }
    return Course(courseName, buildCustomHoles(holes), teeName = teeName)
}

/**
 * Both operands are resolved with Ltr, so left maps to start and right to end. Each side of the
 * result is the sum of the matching sides, for example 16.dp top plus 24.dp top gives 40.dp.
 */
private operator fun PaddingValues.plus(other: PaddingValues): PaddingValues = PaddingValues(
    start = calculateLeftPadding(LayoutDirection.Ltr) + other.calculateLeftPadding(LayoutDirection.Ltr),
    top = calculateTopPadding() + other.calculateTopPadding(),
    end = calculateRightPadding(LayoutDirection.Ltr) + other.calculateRightPadding(LayoutDirection.Ltr),
    bottom = calculateBottomPadding() + other.calculateBottomPadding(),
)
