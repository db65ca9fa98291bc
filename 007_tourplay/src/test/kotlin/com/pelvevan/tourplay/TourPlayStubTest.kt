/*
 * Points TourPlayApi at a local TourPlayStub through the tourplay.api property. It then checks
 * that a known roster decodes with its players and skills and that an unknown id fails. It also
 * checks that the shipped icon mapping finds sprites and portraits by race and position.
 */
package com.pelvevan.tourplay

import com.pelvevan.engine.sprites.SingleSprite
import com.pelvevan.engine.sprites.SpriteSheet
import kotlinx.coroutines.runBlocking
import stubs.tourplay.TourPlayStub
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class TourPlayStubTest {
    @Test
    fun `a roster is fetched by id and its icons and portraits are looked up`() = runBlocking {
        val stub = TourPlayStub()
        // baseUrl is a getter that reads this property on each call, so setting it here redirects
        // every request below.
        System.setProperty("tourplay.api", "http://127.0.0.1:${stub.start()}/api")
        try {
            val detail = TourPlayApi.getRoster(2001)
            // The stub serves roster 2001 and fails for id 1.
            assertFailsWith<Exception> { TourPlayApi.getRoster(1) }
            val icons = loadTourPlayIconMapping()
            val race = detail.roster.teamRace
            val positions = detail.lineUps.map { it.lineUpMaster.position }
            assertEquals(listOf("Blitzer", "Lineman"), positions)
            assertEquals("Dodge", detail.lineUps.first().skills.single().skillMaster.name)
            assertEquals(listOf(SpriteSheet("sprites/darkelf_blitzer.png"), null), positions.map { icons.getSprite(race, it) })
            // The portraits list only a position, which serves every roster.
            assertEquals(listOf(null, SingleSprite("portraits/lineman.png")), positions.map { icons.getPortrait(race, it) })
            // A race without an entry in the mapping gets no sprite.
            assertNull(icons.getSprite("Wood Elf", "Blitzer"))
        } finally {
            stub.stop()
        }
    }
}
