package examples

import com.pelvevan.tourplay.TourPlayApi
import com.pelvevan.tourplay.loadTourPlayIconMapping
import kotlinx.coroutines.runBlocking
import stubs.tourplay.TourPlayStub

/**
 * 007_tourplay against the TourPlay stand-in on 127.0.0.1: fetches a roster by id and looks up
 * each player's icon and portrait through the icon mapping files.
 */
fun main() = runBlocking {
    val stub = TourPlayStub()
    System.setProperty("tourplay.api", "http://127.0.0.1:${stub.start()}/api")
    val detail = TourPlayApi.getRoster(2001)
    val icons = loadTourPlayIconMapping()
    println("${detail.roster.teamName} (${detail.roster.teamRace})")
    detail.lineUps.forEach { lineUp ->
        val position = lineUp.lineUpMaster.position
        println("  #${lineUp.number} ${lineUp.name}: $position, icon ${icons.getSprite(detail.roster.teamRace, position)?.path}, " +
            "portrait ${icons.getPortrait(detail.roster.teamRace, position)?.path}")
    }
    stub.stop()
}
