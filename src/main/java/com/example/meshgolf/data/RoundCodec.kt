/*
 * Turns a round's event history into a line-based text format and rebuilds a round snapshot from
 * that text. encode writes a header line, then one line per audit event. decode checks the header,
 * parses each remaining line back into an event, and passes the whole list to RoundReducer.merge
 * starting from null. Each event line is pipe-separated: a type code, four common fields, then a
 * type-specific payload. Nested course, hole and player records use tildes, commas, colons and
 * semicolons, and text fields go through token/untoken so these separators never appear inside a
 * value.
 */
package com.example.meshgolf.data

import com.example.meshgolf.model.BallPositionSet
import com.example.meshgolf.model.ContestType
import com.example.meshgolf.model.Course
import com.example.meshgolf.model.CurrentHoleSet
import com.example.meshgolf.model.GameMode
import com.example.meshgolf.model.Hole
import com.example.meshgolf.model.Player
import com.example.meshgolf.model.PlayerUpdated
import com.example.meshgolf.model.RoundCreated
import com.example.meshgolf.model.RoundEvent
import com.example.meshgolf.model.RoundReducer
import com.example.meshgolf.model.RoundSnapshot
import com.example.meshgolf.model.RoundStatus
import com.example.meshgolf.model.RoundStatusSet
import com.example.meshgolf.model.ScoreCleared
import com.example.meshgolf.model.ScoreSet
import com.example.meshgolf.model.SideContest
import com.example.meshgolf.model.SideContestCleared
import com.example.meshgolf.model.SideContestSet
import java.util.Base64

object RoundCodec {
    /**
     * Must be the first non-blank line of any input; decode rejects anything else before parsing
     * events.
     */
    private const val HEADER = "MESHGOLF1"

    fun encode(snapshot: RoundSnapshot): String =
        buildString {
            appendLine(HEADER)
            // RoundCreated sorts first whatever its clock, then events order by logicalClock, with
            // eventId breaking ties. Example: created@5, score@2 with id "b", hole@2 with id "a"
            // encode as created, hole, score. trimEnd drops the newline left by the last
            // appendLine.
            snapshot.auditHistory
                .sortedWith(
                    compareBy<RoundEvent> { if (it is RoundCreated) 0 else 1 }
                        .thenBy { it.logicalClock }
                        .thenBy { it.eventId },
                ).forEach { appendLine(encodeEvent(it)) }
        }.trimEnd()

    fun decode(encoded: String): RoundSnapshot {
        // Blank lines are ignored, so trailing newlines or gaps between events do not matter.
        val lines = encoded.lineSequence().filter { it.isNotBlank() }.toList()
        require(lines.firstOrNull() == HEADER) { "Unsupported Mesh Golf round format" }
        // Any line that fails to parse (bad number, unknown enum name, invalid Base64) throws and
        // aborts the whole decode.
        val events = lines.drop(1).map(::decodeEvent)
        require(events.isNotEmpty()) { "Round contains no events" }
        // requireNotNull turns a null merge result into an IllegalArgumentException instead of
        // returning null.
        return requireNotNull(RoundReducer.merge(null, events))
    }

    /**
     * Delegates directly to encode, so exported text is exactly the codec format.
     */
    fun exportRound(snapshot: RoundSnapshot): String = encode(snapshot)

    /**
     * Delegates directly to decode, with the same header and parsing rules.
     */
    fun importRound(encoded: String): RoundSnapshot = decode(encoded)

    private fun encodeEvent(event: RoundEvent): String {
        // The three ids are tokenized, while the clock is written as plain decimal because digits
        // cannot clash with separators.
        val common =
            listOf(event.eventId, event.roundId, event.actorId)
                .map(::token) + event.logicalClock.toString()
        // This when is used as an expression and has no else branch, so every RoundEvent subtype
        // must be listed. A new subtype also needs a branch in typeCode and decodeEvent.
        val payload =
            when (event) {
                is RoundCreated -> listOf(
                    encodeCourse(event.course),
                    encodePlayers(event.players),
                    event.gameMode.name,
                )
                is PlayerUpdated -> listOf(encodePlayer(event.player))
                is ScoreSet ->
                    listOf(
                        token(event.playerId),
                        event.holeNumber.toString(),
                        event.strokes.toString(),
                    )
                is ScoreCleared -> listOf(token(event.playerId), event.holeNumber.toString())
                is BallPositionSet -> listOf(
                    token(event.playerId),
                    event.holeNumber.toString(),
                    event.distanceToPinMeters.toString(),
                )
                is CurrentHoleSet -> listOf(event.holeNumber.toString())
                is SideContestSet ->
                    event.contest.let {
                        // A null winner is written as an empty token, and decode maps empty back
                        // to null. An empty-string winner therefore reads back as null.
                        listOf(
                            it.type.name,
                            it.holeNumber.toString(),
                            token(it.winnerPlayerId.orEmpty()),
                            token(it.note),
                        )
                    }
                is SideContestCleared ->
                    listOf(event.type.name, event.holeNumber.toString())
                is RoundStatusSet -> listOf(event.status.name)
            }
        // Example: a 5-stroke score on hole 3 at clock 7 becomes
        // "score|<event>|<round>|<actor>|7|<player>|3|5".
        return (listOf(typeCode(event)) + common + payload).joinToString("|")
    }

    private fun decodeEvent(line: String): RoundEvent {
        val parts = line.split('|')
        // Only the common fields are checked here. Payload indices are read per type, so a line
        // that is too short for its type throws an index exception.
        require(parts.size >= 5) { "Malformed round event" }
        val eventId = untoken(parts[1])
        val roundId = untoken(parts[2])
        val actorId = untoken(parts[3])
        // A non-numeric clock throws NumberFormatException.
        val logicalClock = parts[4].toLong()
        // These strings must match typeCode exactly, or encoded events become unreadable.
        return when (parts[0]) {
            "created" ->
                RoundCreated(
                    eventId,
                    roundId,
                    actorId,
                    logicalClock,
                    decodeCourse(parts[5]),
                    decodePlayers(parts[6]),
                    GameMode.valueOf(parts[7]),
                )
            "player" -> PlayerUpdated(eventId, roundId, actorId, logicalClock, decodePlayer(parts[5]))
            "score" ->
                ScoreSet(
                    eventId,
                    roundId,
                    actorId,
                    logicalClock,
                    untoken(parts[5]),
                    parts[6].toInt(),
                    parts[7].toInt(),
                )
            "clear-score" ->
                ScoreCleared(eventId, roundId, actorId, logicalClock, untoken(parts[5]), parts[6].toInt())
            "ball" ->
                BallPositionSet(
                    eventId,
                    roundId,
                    actorId,
                    logicalClock,
                    untoken(parts[5]),
                    parts[6].toInt(),
                    parts[7].toDouble(),
                )
            "hole" -> CurrentHoleSet(eventId, roundId, actorId, logicalClock, parts[5].toInt())
            "contest" ->
                SideContestSet(
                    eventId,
                    roundId,
                    actorId,
                    logicalClock,
                    SideContest(
                        ContestType.valueOf(parts[5]),
                        parts[6].toInt(),
                        untoken(parts[7]).ifEmpty { null },
                        untoken(parts[8]),
                    ),
                )
            "clear-contest" ->
                SideContestCleared(
                    eventId,
                    roundId,
                    actorId,
                    logicalClock,
                    ContestType.valueOf(parts[5]),
                    parts[6].toInt(),
                )
            "status" ->
                RoundStatusSet(eventId, roundId, actorId, logicalClock, RoundStatus.valueOf(parts[5]))
            else -> error("Unknown round event type: ${parts[0]}")
        }
    }

    /**
     * The whole course fits in one pipe field. Its parts are joined by '~', and holes are written
     * as number:par:yards:strokeIndex joined by commas.
     */
    private fun encodeCourse(course: Course): String =
        listOf(
            token(course.id),
            token(course.name),
            token(course.teeName),
            if (course.builtIn) "1" else "0",
            course.holes.joinToString(",") { "${it.number}:${it.par}:${it.yards}:${it.strokeIndex}" },
        ).joinToString("~")

    /**
     * Field positions mirror encodeCourse. Only "1" reads as built-in; any other value reads as
     * false.
     */
    private fun decodeCourse(encoded: String): Course {
        val parts = encoded.split('~')
        return Course(
            id = untoken(parts[0]),
            name = untoken(parts[1]),
            teeName = untoken(parts[2]),
            builtIn = parts[3] == "1",
            holes =
                parts[4].split(',').map { hole ->
                    val holeParts = hole.split(':')
                    Hole(
                        number = holeParts[0].toInt(),
                        par = holeParts[1].toInt(),
                        yards = holeParts[2].toInt(),
                        strokeIndex = holeParts[3].toInt(),
                    )
                },
        )
    }

    /**
     * The player list takes a single pipe field, with ';' between players and '~' inside each
     * player.
     */
    private fun encodePlayers(players: List<Player>): String = players.joinToString(";") { encodePlayer(it) }

    private fun decodePlayers(encoded: String): List<Player> = encoded.split(';').map(::decodePlayer)

    /**
     * Field order is id, displayName, handicap, teamId. A null team becomes an empty token.
     */
    private fun encodePlayer(player: Player): String =
        listOf(
            token(player.id),
            token(player.displayName),
            player.handicap.toString(),
            token(player.teamId.orEmpty()),
        ).joinToString("~")

    /**
     * An empty team token decodes back to a null teamId.
     */
    private fun decodePlayer(encoded: String): Player {
        val parts = encoded.split('~')
        return Player(untoken(parts[0]), untoken(parts[1]), parts[2].toInt(), untoken(parts[3]).ifEmpty { null })
    }

    /**
     * Each code names the event type on the wire and must stay in step with decodeEvent's
     * branches.
     */
    private fun typeCode(event: RoundEvent): String =
        when (event) {
            is RoundCreated -> "created"
            is PlayerUpdated -> "player"
            is ScoreSet -> "score"
            is ScoreCleared -> "clear-score"
            is BallPositionSet -> "ball"
            is CurrentHoleSet -> "hole"
            is SideContestSet -> "contest"
            is SideContestCleared -> "clear-contest"
            is RoundStatusSet -> "status"
        }

    // URL-safe Base64 keeps the field separators out of free-text values.
    private fun token(value: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray(Charsets.UTF_8))

    /**
     * The URL decoder accepts unpadded input, so it reverses token, and untoken("") gives "".
     * Characters outside the URL-safe alphabet throw IllegalArgumentException.
     */
    private fun untoken(value: String): String = Base64.getUrlDecoder().decode(value).toString(Charsets.UTF_8)
}
