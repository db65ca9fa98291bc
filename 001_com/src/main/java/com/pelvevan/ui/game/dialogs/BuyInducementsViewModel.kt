package com.pelvevan.ui.game.dialogs

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import com.pelvevan.engine.bb2025.inducements.InducementType2025
import com.pelvevan.engine.bb2025.inducements.Inducements2025
import com.pelvevan.engine.bb2025.inducements.biasedreferee.DodgyLeagueRep
import com.pelvevan.engine.bb2025.inducements.staff.PlagueDoctor
import com.pelvevan.engine.bb2025.inducements.wizards.SportsWizard
import com.pelvevan.engine.model.PlayerId
import com.pelvevan.engine.model.PlayerNo
import com.pelvevan.engine.model.SkillId
import com.pelvevan.engine.model.inducements.settings.InducementGroup
import com.pelvevan.engine.model.inducements.settings.InducementType
import com.pelvevan.engine.model.inducements.settings.SingleInducement
import com.pelvevan.engine.rules.common.roster.Position
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.serialization.SerializedPlayer
import com.pelvevan.engine.serialization.SerializedTeam
import com.pelvevan.engine.utils.dedupSkillsByType
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * A star player (an item of an inducement group) as the shop lists it; its position holds its
 * characteristics and its price.
 */
data class GroupItemView(val group: InducementGroup, val position: Position) {
    val key: String get() = position.id.value
    val name: String get() = position.title
    val price: Int get() = position.cost
}

/**
 * A mercenary in the cart: a position of the team's roster, hired with Loner (4+) and maybe one
 * extra skill.
 */
data class MercenaryCartEntry(val position: Position, val extraSkill: SkillId?, val price: Int) {
    val displayName: String
        get() = "Mercenary ${position.title}" + (extraSkill?.let { " + ${SkillType.fromId(it).description}" } ?: "")
}

/**
 * The inducement shop of one team before a game: star players (at most two), mercenaries and the
 * rule set's own [inducements] (each up to its max), paid from [budget]; only what [enabled] lets
 * the game have is offered. [buy] gives the team with them.
 */
class BuyInducementsViewModel(
    private val team: SerializedTeam,
    val budget: Int,
    starPlayers: List<Position> = readStarPlayers(),
    private val enabled: (InducementType) -> Boolean = { true },
    inducements: List<SingleInducement> = Inducements2025,
    private val isHomeTeam: Boolean = true,
) {
    val starPlayerGroup = STAR_PLAYERS
    val starPlayers: List<GroupItemView> = if (enabled(STAR_PLAYERS)) starPlayers.map { GroupItemView(starPlayerGroup, it) } else emptyList()
    val mercenaryPositions: List<Position> get() = if (enabled(MERCENARIES)) team.roster.positions else emptyList()

    /** The skills a mercenary may get on top of Loner, with their names. */
    val mercenarySkills: List<Pair<SkillId, String>> =
        listOf(SkillType.BLOCK, SkillType.DODGE, SkillType.GUARD, SkillType.MIGHTY_BLOW, SkillType.SURE_HANDS, SkillType.TACKLE)
            .map { it.id() to it.description }

    /** What is bought: [GroupItemView]s and [MercenaryCartEntry]s, in the order they were added. */
    val cartEntries = mutableStateListOf<Any>()

    /** The rule set's own inducements on offer, and how many of each are bought. */
    val simpleInducements: List<SingleInducement> = inducements.filter { it.enabled && enabled(it.type) }
    private val simpleCounts = mutableStateMapOf<InducementType, Int>()

    val spent: Int
        get() = cartEntries.sumOf { (it as? GroupItemView)?.price ?: (it as MercenaryCartEntry).price } +
            simpleInducements.sumOf { it.price * simpleCount(it.type) }
    val remaining: Int get() = budget - spent

    fun isInCart(key: String): Boolean = cartEntries.any { it is GroupItemView && it.key == key }

    fun canAddToGroup(group: InducementGroup, item: GroupItemView): Boolean =
        isInCart(item.key) || (cartEntries.count { it is GroupItemView && it.group == group } < group.max && item.price <= remaining)

    fun toggleGroupItem(item: GroupItemView) {
        if (isInCart(item.key)) cartEntries.removeAll { it is GroupItemView && it.key == item.key }
        else if (canAddToGroup(item.group, item)) cartEntries.add(item)
    }

    fun mercenaryPrice(position: Position, skill: SkillId?): Int =
        position.cost + MERCENARY_FEE + (if (skill != null) MERCENARY_SKILL_FEE else 0)

    fun isPositionLimitReached(position: Position): Boolean =
        team.players.count { it.position == position.id } + cartEntries.count { it is MercenaryCartEntry && it.position.id == position.id } >= position.quantity

    /** True while a mercenary of [position] with [skill] may still be hired and paid for. */
    fun canHire(position: Position, skill: SkillId?): Boolean =
        !isPositionLimitReached(position) && mercenaryPrice(position, skill) <= remaining

    fun addMercenary(position: Position, skill: SkillId?) {
        if (canHire(position, skill)) cartEntries.add(MercenaryCartEntry(position, skill, mercenaryPrice(position, skill)))
    }

    fun removeCartEntry(entry: Any) {
        cartEntries.remove(entry)
    }

    fun simpleCount(type: InducementType): Int = simpleCounts[type] ?: 0

    fun canAfford(inducement: SingleInducement): Boolean = simpleCount(inducement.type) < inducement.max && inducement.price <= remaining

    fun addSimple(inducement: SingleInducement) {
        if (canAfford(inducement)) simpleCounts[inducement.type] = simpleCount(inducement.type) + 1
    }

    fun removeSimple(inducement: SingleInducement) {
        if (simpleCount(inducement.type) > 0) simpleCounts[inducement.type] = simpleCount(inducement.type) - 1
    }

    /**
     * The team with the bought players added after its highest shirt number (star players with
     * their own positions, mercenaries with Loner (4+) and their extra skill), a team re-roll for
     * each Extra Team Training, a Sports Wizard for each Wizard, a Plague Doctor and a Dodgy League
     * Rep (the Biased Referee), paid from its treasury. The team keeps no other rule-set inducement.
     */
    fun buy(): SerializedTeam {
        var number = team.players.maxOfOrNull { it.number.value } ?: 0
        val stars = cartEntries.filterIsInstance<GroupItemView>().map { it.position }
        val hired = cartEntries.map { entry ->
            number += 1
            val id = PlayerId("${team.id.value}-hired-$number")
            when (entry) {
                is GroupItemView -> SerializedPlayer(id, entry.name, PlayerNo(number), entry.position.id)
                else -> {
                    val mercenary = entry as MercenaryCartEntry
                    val skills = dedupSkillsByType(mercenary.position.skills, listOfNotNull(SkillType.LONER.idTarget(4), mercenary.extraSkill))
                    SerializedPlayer(id, mercenary.displayName, PlayerNo(number), mercenary.position.id, skills.extraSkills)
                }
            }
        }
        return team.copy(
            roster = team.roster.copy(positions = team.roster.positions + stars.filter { it !in team.roster.positions }),
            treasury = (team.treasury - spent).coerceAtLeast(0),
            players = team.players + hired,
            rerolls = team.rerolls + simpleCount(InducementType2025.EXTRA_TEAM_TRAINING),
            wizards = team.wizards + List(simpleCount(InducementType2025.WIZARD)) { SportsWizard(isHomeTeam, team.wizards.size + it) },
            infamousCoachingStaff = team.infamousCoachingStaff + List(simpleCount(InducementType2025.PLAGUE_DOCTOR)) { PlagueDoctor(team.id) },
            biasedReferees = team.biasedReferees + List(simpleCount(InducementType2025.BIASED_REFEREE)) { DodgyLeagueRep(team.id) },
        )
    }

    companion object {
        const val MERCENARY_FEE = 30_000
        const val MERCENARY_SKILL_FEE = 50_000
        val STAR_PLAYERS = InducementGroup("Star Players", max = 2)
        /** Mercenaries are limited by the positions of the roster alone. */
        val MERCENARIES = InducementGroup("Mercenaries", max = Int.MAX_VALUE)

        /** The star players shipped in `inducements/star-players.json`. */
        fun readStarPlayers(): List<Position> = Json.decodeFromString(
            ListSerializer(Position.serializer()),
            BuyInducementsViewModel::class.java.getResource("/inducements/star-players.json")!!.readText(),
        )

        /**
         * What a team may spend: its treasury, and the difference in team value when the
         * [opponent]'s is higher (petty cash).
         */
        fun budget(team: SerializedTeam, opponent: SerializedTeam): Int =
            team.treasury + (teamValue(opponent) - teamValue(team)).coerceAtLeast(0)

        private fun teamValue(team: SerializedTeam): Int =
            team.players.sumOf { player -> team.roster.getPosition(player.position).cost } + team.rerolls * team.roster.rerollCost
    }
}
