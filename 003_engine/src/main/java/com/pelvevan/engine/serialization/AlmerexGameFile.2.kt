package com.pelvevan.engine.serialization

import com.pelvevan.engine.model.Team

const val FILE_FORMAT_VERSION = 1 // Increment ONLY when there is a change to the serialization format

const val FILE_EXTENSION_GAME_FILE = "jrg"
const val FILE_EXTENSION_ROSTER_FILE = "jrr"
const val FILE_EXTENSION_TEAM_FILE = "jrt"
const val FILE_EXTENSION_SETUP_FILE = "jrs"

fun Team.createTeamFile(): AlmerexTeamFile {
    return buildTeamFile {
        // Stamps the file with the current format version, so a reader can tell which
        // serialization layout it holds.
        setMetadata(AlmerexMetaData(FILE_FORMAT_VERSION))
        setTeam(this@createTeamFile)
        setRoster(this@createTeamFile.roster)
    }
}
