/*
 * Maps each game choice that can be made automatically to the string key its user preference is
 * kept under. Every key starts with "almerex.autoAction.", then "actions." or "skills.", and ends
 * with ".value". The key string, not the constant name, identifies the stored preference, so the
 * two sometimes differ in wording.
 */
package com.pelvevan.ui.game.viewmodel

/**
 * Features whose automatic behaviour can be changed by user preference.
 *
 * @param settingsKey the key the preference for this feature is stored under.
 */
public enum class Feature(public val settingsKey: String) {
    // Block rolls
    DO_NOT_REROLL_SUCCESSFUL_ACTIONS("almerex.autoAction.actions.doNotRerollSuccessfulActions.value"),

    // Activation
    SELECT_KICKING_PLAYER("almerex.autoAction.actions.selectKickingPlayer.value"),
    END_PLAYER_ACTION_IF_ONLY_OPTION("almerex.autoAction.actions.endPlayerActionIfOnlyOption.value"),

    // Other?
    SELECT_BLOCK_TYPE_IF_ONLY_OPTION("almerex.autoAction.actions.selectBlockTypeIfOneOption.value"),
    /**
     * Like the entry above it, this key says "IfOneOption" where the constant says "IfOnlyOption".
     */
    SELECT_BLOCK_DIE_IF_ONLY_OPTION("almerex.autoAction.actions.selectBlockDieIfOneOption.value"),
    PUSH_PLAYER_INTO_CROWD("almerex.autoAction.actions.pushPlayerIntoCrowd.value"),
    ALWAYS_USE_BIG_HAND("almerex.autoAction.skills.alwaysUseBigHand.value"),
    ALWAYS_USE_VERY_LONG_LEGS("almerex.autoAction.skills.alwaysUseVeryLongLegs.value"),

    // Dirty Player
    USE_DIRTY_PLAYER_ON_ARMOUR("almerex.autoAction.skills.useDirtyPlayerOnArmourRoll.value"),
    /**
     * Dirty Player has separate armour and injury entries, each with its own key, so each roll can
     * be switched on or off on its own.
     */
    USE_DIRTY_PLAYER_ON_INJURY("almerex.autoAction.skills.useDirtyPlayerOnInjuryRoll.value"),

    // Catch
    USE_CATCH_SKILL_REROLL("almerex.autoAction.skills.useCatchSkillReroll.value"),
    USE_PASS_SKILL_REROLL("almerex.autoAction.skills.usePassSkillReroll.value"),
    ALWAYS_USE_SAFE_PASS("almerex.autoAction.skills.alwaysUseSafePass.value"),
    ALWAYS_USE_TACKLE_ON_STUMBLE("almerex.autoAction.skills.alwaysUseTackleInStumble.value"),
    /**
     * The key reads "alwaysUseTackleToPreventDodge", so renaming this constant does not require
     * touching the key string.
     */
    ALWAYS_USE_TACKLE_ON_DODGE("almerex.autoAction.skills.alwaysUseTackleToPreventDodge.value"),
    ALWAYS_USE_TWO_HEADS("almerex.autoAction.skills.alwaysUseTwoHeads.value"),
    USE_SURE_HANDS_REROLL("almerex.autoAction.skills.useSureHandReroll.value"),
    /**
     * The key here is "useSureHandPushback" and shares no wording with "strip ball" in the
     * constant name.
     */
    USE_SURE_HANDS_ON_STRIP_BALL("almerex.autoAction.skills.useSureHandPushback.value"),

    // Skills
    ALWAYS_USE_THICK_SKULL("almerex.autoAction.skills.alwaysUseThickSkull.value"),
    ALWAYS_USE_LEAP_MODIFIER("almerex.autoAction.skills.alwaysUseLeapModifier.value"),
    ALWAYS_USE_SIDESTEP("almerex.autoAction.skills.alwaysUseSidestep.value"),
    ALWAYS_USE_GRAB("almerex.autoAction.skills.alwaysUseGrab.value"),
    ALWAYS_USE_STAND_FIRM("almerex.autoAction.skills.alwaysUseStandFirm.value"),
    /**
     * Some keys from here on drop "Use", as in "alwaysSteadyFooting" and "alwaysStripBall",
     * although their constants keep it.
     */
    ALWAYS_USE_STEADY_FOOTING("almerex.autoAction.skills.alwaysSteadyFooting.value"),
    ALWAYS_USE_STRIP_BALL("almerex.autoAction.skills.alwaysStripBall.value"),
    USE_MIGHTY_BLOW_ON_ARMOUR("almerex.autoAction.skills.useMightyBlowOnArmourRoll.value"),
    /**
     * Mighty Blow is split into armour and injury entries in the same way as Lethal Flight and Arm
     * Bar.
     */
    USE_MIGHTY_BLOW_ON_INJURY("almerex.autoAction.skills.useMightyBlowOnInjuryRoll.value"),
    ALWAYS_USE_STRONG_ARM("almerex.autoAction.skills.alwaysStrongArm.value"),
    ALWAYS_USE_SNEAKY_GIT("almerex.autoAction.skills.alwaysUseSneakyGit.value"),
    ALWAYS_USE_EYE_GOUGE("almerex.autoAction.skills.alwaysUseEyeGouge.value"),
    ALWAYS_USE_SAFE_PAIR_OF_HANDS("almerex.autoAction.skills.alwaysUseSafePairOfHands.value"),
    ALWAYS_USE_DIVING_CATCH_ON_TARGET("almerex.autoAction.skills.alwaysUseDivingCatchOnTarget.value"), // TODO Maybe this should be more fine tuned
    ALWAYS_USE_DIVING_CATCH_ON_ADJACENT("almerex.autoAction.skills.alwaysUseDivingCatchOnAdjacent.value"), // TODO Maybe this should be more fine tuned
    IGNORE_DIVING_TACKLE_IF_NO_EFFECT("almerex.autoAction.skills.ignoreDivingTackleIfNoEffect.value"),
    USE_LETHAL_FLIGHT_ON_ARMOUR("almerex.autoAction.skills.useLethalFlightOnArmourRoll.value"),
    USE_LETHAL_FLIGHT_ON_INJURY("almerex.autoAction.skills.useLethalFlightOnInjuryRoll.value"),
    /**
     * The key is "useBullseye", without the "always" that the constant name carries.
     */
    ALWAYS_USE_BULLSEYE("almerex.autoAction.skills.useBullseye.value"),

    // Reroll Skills
    ACCEPT_PRO_ROLL("almerex.autoAction.skills.acceptProResult.value"),
    ACCEPT_LONER_ROLL("almerex.autoAction.skills.acceptLonerResult.value"),
    /**
     * Unlike the Pro and Loner keys above it, this key sits under "actions." rather than
     * "skills.".
     */
    ACCEPT_TEAM_CAPTAIN_ROLL("almerex.autoAction.actions.acceptTeamCaptainResult.value"),

    // Other (move into Coach Actions?)
    USE_ALL_OFFENSIVE_FOUL_ASSISTS("almerex.autoAction.actions.useAllOffensiveFoulAssists.value"),

    // Weapons
    USE_ARM_BAR_ON_ARMOUR("almerex.autoAction.skills.useArmBarOnArmourRoll.value"),
    USE_ARM_BAR_ON_INJURY("almerex.autoAction.skills.useArmBarOnInjuryRoll.value"),
    ALWAYS_USE_CLAWS("almerex.autoAction.skills.useClaws.value"),
    /**
     * Kotlin numbers enum ordinals in declaration order, so appending new constants after this one
     * leaves every existing ordinal unchanged.
     */
    ALWAYS_USE_IRON_HARD_SKIN("almerex.autoAction.skills.alwaysUseIronHardSkin.value"), // Always use against claws
}
