/*
 * Holds the string keys under which settings are stored and looked up. They are compile-time
 * constants that Kotlin inlines into each call site, so a changed value reaches callers only after
 * they are recompiled. There are flat credential and default entries, plus two sectioned groups,
 * autoAction and ui. Each sectioned group has a label key, a bare prefix key and entries ending in
 * ".value". The string, not the constant name, identifies an entry, so renaming a constant keeps
 * stored data reachable while editing a string does not.
 */
package com.almerex.generated

/**
 * Every member is a const val, so reads are inlined at compile time and never need this object's
 * instance.
 */
object SettingsKeys {
    /**
     * The fumbbl and default keys have neither a section prefix nor a ".value" suffix, so they do
     * not match the autoAction or ui key patterns.
     */
    const val FUMBBL_OAUTH_TOKEN = "fumbbl.oauth.token"
    const val FUMBBL_CLIENT_NAME = "fumbbl.client.name"
    const val FUMBBL_CLIENT_ID = "fumbbl.client.id"
    const val FUMBBL_CLIENT_SECRET = "fumbbl.client.secret"
    /**
     * Client and host default coach names are two separate keys, so each is stored under its own
     * entry.
     */
    const val ALMEREX_DEFAULT_CLIENT_COACH_NAME = "almerex.default.client.coach.name"
    const val ALMEREX_DEFAULT_HOST_COACH_NAME = "almerex.default.host.coach.name"
    /**
     * The section label, the bare section key and the "sections" key all share the
     * "almerex.autoAction" prefix. Every entry in this section extends that prefix with a group
     * segment, either "actions" or "skills".
     */
    const val ALMEREX_AUTO_ACTION_SECTION_LABEL = "almerex.autoAction.sectionLabel"
    /**
     * Worked example of the entry shape: removing "almerex.autoAction." and ".value" from the
     * first actions key leaves "actions.doNotRerollSuccessfulActions". The part before the first
     * dot is the group and the rest is the name.
     */
    const val ALMEREX_AUTO_ACTION = "almerex.autoAction"
    /**
     * Like the label key, this key starts with "almerex.autoAction." but does not end in ".value",
     * which sets it apart from the entries under that prefix.
     */
    const val ALMEREX_AUTO_ACTION_SECTIONS = "almerex.autoAction.sections"
    /**
     * Entry keys follow the pattern "almerex.autoAction.<group>.<name>.value". Code that builds or
     * splits keys by string must keep this shape, including the trailing ".value".
     */
    const val ALMEREX_AUTO_ACTION_ACTIONS_DO_NOT_REROLL_SUCCESSFUL_ACTIONS_VALUE = "almerex.autoAction.actions.doNotRerollSuccessfulActions.value"
    /**
     * This key and its neighbours through useAllOffensiveFoulAssists, eight in all, make up the
     * "actions" group.
     */
    const val ALMEREX_AUTO_ACTION_ACTIONS_SELECT_KICKING_PLAYER_VALUE = "almerex.autoAction.actions.selectKickingPlayer.value"
    const val ALMEREX_AUTO_ACTION_ACTIONS_END_PLAYER_ACTION_IF_ONLY_OPTION_VALUE = "almerex.autoAction.actions.endPlayerActionIfOnlyOption.value"
    const val ALMEREX_AUTO_ACTION_ACTIONS_SELECT_BLOCK_TYPE_IF_ONE_OPTION_VALUE = "almerex.autoAction.actions.selectBlockTypeIfOneOption.value"
    const val ALMEREX_AUTO_ACTION_ACTIONS_SELECT_BLOCK_DIE_IF_ONE_OPTION_VALUE = "almerex.autoAction.actions.selectBlockDieIfOneOption.value"
    const val ALMEREX_AUTO_ACTION_ACTIONS_PUSH_PLAYER_INTO_CROWD_VALUE = "almerex.autoAction.actions.pushPlayerIntoCrowd.value"
    const val ALMEREX_AUTO_ACTION_ACTIONS_ACCEPT_TEAM_CAPTAIN_RESULT_VALUE = "almerex.autoAction.actions.acceptTeamCaptainResult.value"
    const val ALMEREX_AUTO_ACTION_ACTIONS_USE_ALL_OFFENSIVE_FOUL_ASSISTS_VALUE = "almerex.autoAction.actions.useAllOffensiveFoulAssists.value"
    /**
     * From here to the end of the autoAction section, every key is in the "skills" group. Several
     * skills come as an armour-roll key and an injury-roll key, as arm bar does here, so each roll
     * has its own entry.
     */
    const val ALMEREX_AUTO_ACTION_SKILLS_USE_ARM_BAR_ON_ARMOUR_ROLL_VALUE = "almerex.autoAction.skills.useArmBarOnArmourRoll.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_USE_ARM_BAR_ON_INJURY_ROLL_VALUE = "almerex.autoAction.skills.useArmBarOnInjuryRoll.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_ALWAYS_USE_BIG_HAND_VALUE = "almerex.autoAction.skills.alwaysUseBigHand.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_USE_BULLSEYE_VALUE = "almerex.autoAction.skills.useBullseye.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_USE_CATCH_SKILL_REROLL_VALUE = "almerex.autoAction.skills.useCatchSkillReroll.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_USE_CLAWS_VALUE = "almerex.autoAction.skills.useClaws.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_USE_DIRTY_PLAYER_ON_ARMOUR_ROLL_VALUE = "almerex.autoAction.skills.useDirtyPlayerOnArmourRoll.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_USE_DIRTY_PLAYER_ON_INJURY_ROLL_VALUE = "almerex.autoAction.skills.useDirtyPlayerOnInjuryRoll.value"
    /**
     * Diving catch likewise has two keys, one for target and one for adjacent.
     */
    const val ALMEREX_AUTO_ACTION_SKILLS_ALWAYS_USE_DIVING_CATCH_ON_TARGET_VALUE = "almerex.autoAction.skills.alwaysUseDivingCatchOnTarget.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_ALWAYS_USE_DIVING_CATCH_ON_ADJACENT_VALUE = "almerex.autoAction.skills.alwaysUseDivingCatchOnAdjacent.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_IGNORE_DIVING_TACKLE_IF_NO_EFFECT_VALUE = "almerex.autoAction.skills.ignoreDivingTackleIfNoEffect.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_ALWAYS_USE_EYE_GOUGE_VALUE = "almerex.autoAction.skills.alwaysUseEyeGouge.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_ALWAYS_USE_GRAB_VALUE = "almerex.autoAction.skills.alwaysUseGrab.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_ALWAYS_USE_IRON_HARD_SKIN_VALUE = "almerex.autoAction.skills.alwaysUseIronHardSkin.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_ALWAYS_USE_LEAP_MODIFIER_VALUE = "almerex.autoAction.skills.alwaysUseLeapModifier.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_USE_LETHAL_FLIGHT_ON_ARMOUR_ROLL_VALUE = "almerex.autoAction.skills.useLethalFlightOnArmourRoll.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_USE_LETHAL_FLIGHT_ON_INJURY_ROLL_VALUE = "almerex.autoAction.skills.useLethalFlightOnInjuryRoll.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_ACCEPT_LONER_RESULT_VALUE = "almerex.autoAction.skills.acceptLonerResult.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_USE_MIGHTY_BLOW_ON_ARMOUR_ROLL_VALUE = "almerex.autoAction.skills.useMightyBlowOnArmourRoll.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_USE_MIGHTY_BLOW_ON_INJURY_ROLL_VALUE = "almerex.autoAction.skills.useMightyBlowOnInjuryRoll.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_USE_PASS_SKILL_REROLL_VALUE = "almerex.autoAction.skills.usePassSkillReroll.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_ACCEPT_PRO_RESULT_VALUE = "almerex.autoAction.skills.acceptProResult.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_ALWAYS_USE_SAFE_PAIR_OF_HANDS_VALUE = "almerex.autoAction.skills.alwaysUseSafePairOfHands.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_ALWAYS_USE_SAFE_PASS_VALUE = "almerex.autoAction.skills.alwaysUseSafePass.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_ALWAYS_USE_SIDESTEP_VALUE = "almerex.autoAction.skills.alwaysUseSidestep.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_ALWAYS_USE_SNEAKY_GIT_VALUE = "almerex.autoAction.skills.alwaysUseSneakyGit.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_ALWAYS_USE_STAND_FIRM_VALUE = "almerex.autoAction.skills.alwaysUseStandFirm.value"
    /**
     * These three names read "always" plus the skill, without the "Use" that the keys around them
     * carry. The stored strings match exactly, so a key built by hand must follow this form.
     */
    const val ALMEREX_AUTO_ACTION_SKILLS_ALWAYS_STEADY_FOOTING_VALUE = "almerex.autoAction.skills.alwaysSteadyFooting.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_ALWAYS_STRIP_BALL_VALUE = "almerex.autoAction.skills.alwaysStripBall.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_ALWAYS_STRONG_ARM_VALUE = "almerex.autoAction.skills.alwaysStrongArm.value"
    /**
     * Sure hand has separate reroll and pushback keys.
     */
    const val ALMEREX_AUTO_ACTION_SKILLS_USE_SURE_HAND_REROLL_VALUE = "almerex.autoAction.skills.useSureHandReroll.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_USE_SURE_HAND_PUSHBACK_VALUE = "almerex.autoAction.skills.useSureHandPushback.value"
    /**
     * Tackle has two keys, one for stumble and one for preventing dodge.
     */
    const val ALMEREX_AUTO_ACTION_SKILLS_ALWAYS_USE_TACKLE_IN_STUMBLE_VALUE = "almerex.autoAction.skills.alwaysUseTackleInStumble.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_ALWAYS_USE_TACKLE_TO_PREVENT_DODGE_VALUE = "almerex.autoAction.skills.alwaysUseTackleToPreventDodge.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_ALWAYS_USE_TWO_HEADS_VALUE = "almerex.autoAction.skills.alwaysUseTwoHeads.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_ALWAYS_USE_THICK_SKULL_VALUE = "almerex.autoAction.skills.alwaysUseThickSkull.value"
    const val ALMEREX_AUTO_ACTION_SKILLS_ALWAYS_USE_VERY_LONG_LEGS_VALUE = "almerex.autoAction.skills.alwaysUseVeryLongLegs.value"
    /**
     * The UI section has the same layout as autoAction: a label key, a bare section key, then
     * "almerex.ui.<name>.value" entries. Unlike autoAction, these entries have no group segment.
     */
    const val ALMEREX_UI_SECTION_LABEL = "almerex.ui.sectionLabel"
    /**
     * Worked example: removing "almerex.ui." and ".value" from "almerex.ui.enableAnimations.value"
     * leaves "enableAnimations", which has no dot. The same step on an autoAction key leaves
     * "group.name".
     */
    const val ALMEREX_UI = "almerex.ui"
    const val ALMEREX_UI_ENABLE_ANIMATIONS_VALUE = "almerex.ui.enableAnimations.value"
    const val ALMEREX_UI_SHOW_DOGOUT_BACKGROUND_VALUE = "almerex.ui.showDogoutBackground.value"
    const val ALMEREX_UI_USE_PITCH_WEATHER_AS_GAME_BACKGROUND_VALUE = "almerex.ui.usePitchWeatherAsGameBackground.value"
    const val ALMEREX_UI_SHOW_MOUSE_OVER_EFFECT_ON_SQUARE_VALUE = "almerex.ui.showMouseOverEffectOnSquare.value"
    /**
     * A new ui entry needs a string distinct from every other key here, since the string alone
     * identifies the setting.
     */
    const val ALMEREX_UI_HIDE_JUMP_IF_LEAP_IS_AVAILABLE_VALUE = "almerex.ui.hideJumpIfLeapIsAvailable.value"
}
