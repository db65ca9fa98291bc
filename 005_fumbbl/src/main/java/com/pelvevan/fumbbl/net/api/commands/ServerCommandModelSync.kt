package com.pelvevan.fumbbl.net.api.commands

import com.pelvevan.fumbbl.net.model.change.ModelChangeList
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Changes to the game model, with the reports that explain them.
 */
@Serializable
@SerialName("serverModelSync")
data class ServerCommandModelSync(
    override val netCommandId: String = "serverModelSync",
    override val commandNr: Int,
    val modelChangeList: ModelChangeList,
    val reportList: ReportList,
) : ServerCommand
