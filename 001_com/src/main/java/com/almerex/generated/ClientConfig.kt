/*
 * Builds the client's settings menu as a tree and provides a reset that writes default values for
 * every toggle in that tree into a SettingsManager. gameSettingsMenu has two top-level sections:
 * "almerex.autoAction" holds two nested sections of ToggleItems, and "almerex.ui" holds
 * ToggleItems directly. Each toggle carries a dotted key and a default value. resetSettings first
 * calls clear on the store. It then stores null for the OAuth and client keys and the two default
 * coach names, writes section metadata, and writes each toggle key with a literal boolean. It
 * never reads gameSettingsMenu, so the menu and the reset stay aligned only because the key
 * strings and defaults match by hand.
 */
package com.almerex.generated

import com.pelvevan.utils.SettingsManager

/**
 * The "by lazy" delegate builds the whole tree on the first read of gameSettingsMenu and returns
 * that same instance on every later read. Kotlin's default lazy mode is synchronized, so two
 * threads reading it for the first time still get one tree. Every list comes from listOf and is
 * read-only through the List type, so a default can only change by editing this source. The tree
 * holds 50 toggles: 8 under actions, 37 under skills and 5 under ui.
 */
val gameSettingsMenu: GameMenu by lazy {
    // There are two top-level sections. "almerex.autoAction" sets subsections = true and holds only
    // MenuSection items. "almerex.ui" sets it false and holds ToggleItems directly. Every toggle id
    // starts with the id of the section that contains it and ends in ".value". For example,
    // "almerex.autoAction.skills.useClaws.value" sits under "almerex.autoAction.skills". Adding,
    // removing or renaming a toggle here, or changing its default, needs the same change in
    // resetSettings. Otherwise a reset stores a value that differs from the default listed here,
    // or skips the key entirely.
    GameMenu(
        sections = listOf(
            MenuSection(
                id = "almerex.autoAction",
                label = "Auto Actions",
                subsections = true,
                items = listOf(
                    MenuSection(
                        id = "almerex.autoAction.actions",
                        label = "Automated Actions",
                        subsections = false,
                        items = listOf(
                            ToggleItem(
                                id = "almerex.autoAction.actions.doNotRerollSuccessfulActions.value",
                                label = "Do not reroll successful actions",
                                description = "Accept D6 rolls that are a success (Will assume Diving Tackle is used if applicable)",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.actions.selectKickingPlayer.value",
                                label = "Select kicking player",
                                description = "Will prioritize players with Kick",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.actions.endPlayerActionIfOnlyOption.value",
                                label = "End player action",
                                description = "Ends the player's activation when it is the only option",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.actions.selectBlockTypeIfOneOption.value",
                                label = "Select Block type",
                                description = "Selects the available Block type if there is only one option",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.actions.selectBlockDieIfOneOption.value",
                                label = "Select Block die",
                                description = "Selects the available Block die if there is only one option",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.actions.pushPlayerIntoCrowd.value",
                                label = "Push player into the crowd",
                                description = "Push an opponent into the crowd if possible",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.actions.acceptTeamCaptainResult.value",
                                label = "Team Captain",
                                description = "Ask to use Team Re-rolls on failed Team Captain rolls.",
                                value = false,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.actions.useAllOffensiveFoulAssists.value",
                                label = "Offensive Foul Assists",
                                description = "Use all available assists to foul.",
                                value = true,
                            )
                        )
                    ),
                    MenuSection(
                        id = "almerex.autoAction.skills",
                        label = "Automated Skill Usage",
                        subsections = false,
                        items = listOf(
                            ToggleItem(
                                id = "almerex.autoAction.skills.useArmBarOnArmourRoll.value",
                                label = "Arm Bar (Armour Roll)",
                                description = "Use on Armour Roll if needed to break armour (only if one applicable player).",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.useArmBarOnInjuryRoll.value",
                                label = "Arm Bar (Injury Roll)",
                                description = "Use on Injury Roll if possible (only if one applicable player).",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.alwaysUseBigHand.value",
                                label = "Big Hand",
                                description = "Improve Pickup and Secure the Ball",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.useBullseye.value",
                                label = "Bullseye",
                                description = "Use Bullseye when using Throw Team-mate (unless at max range)",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.useCatchSkillReroll.value",
                                label = "Catch",
                                description = "Reroll failed catch attempts",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.useClaws.value",
                                label = "Claws",
                                description = "Use on Armour Roll if possible",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.useDirtyPlayerOnArmourRoll.value",
                                label = "Dirty Player (Armour Roll)",
                                description = "Use on Armour Roll if needed to break armour",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.useDirtyPlayerOnInjuryRoll.value",
                                label = "Dirty Player (Injury Roll)",
                                description = "Use on Injury Roll if possible",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.alwaysUseDivingCatchOnTarget.value",
                                label = "Diving Catch (On Target)",
                                description = "Use to catch when ball is on target square",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.alwaysUseDivingCatchOnAdjacent.value",
                                label = "Diving Catch (Adjacent Square)",
                                description = "Include in pool of players available to catch the ball",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.ignoreDivingTackleIfNoEffect.value",
                                label = "Diving Tackle (No Effect)",
                                description = "Do not use Diving Tackle to go Prone if it has no effect",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.alwaysUseEyeGouge.value",
                                label = "Eye Gouge",
                                description = "Use when pushing back players",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.alwaysUseGrab.value",
                                label = "Grab",
                                description = "Use to control opponent pushback direction",
                                value = false,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.alwaysUseIronHardSkin.value",
                                label = "Iron Hard Skin",
                                description = "Use to prevent opponents Armour Roll modifiers",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.alwaysUseLeapModifier.value",
                                label = "Leap (Modifier)",
                                description = "Apply modifier when leaping over opponents",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.useLethalFlightOnArmourRoll.value",
                                label = "Lethal Flight (Armour Roll)",
                                description = "Use on Armour Roll if needed to break armour",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.useLethalFlightOnInjuryRoll.value",
                                label = "Lethal Flight (Injury Roll)",
                                description = "Use on Injury Roll if possible",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.acceptLonerResult.value",
                                label = "Loner",
                                description = "Ask to use Team Re-rolls on failed Loner rolls.",
                                value = false,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.useMightyBlowOnArmourRoll.value",
                                label = "Mighty Blow (Armour Roll)",
                                description = "Use on Armour Roll if needed to break armour",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.useMightyBlowOnInjuryRoll.value",
                                label = "Mighty Blow (Injury Roll)",
                                description = "Use on Injury Roll if possible",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.usePassSkillReroll.value",
                                label = "Pass",
                                description = "Reroll failed pass attempts",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.acceptProResult.value",
                                label = "Pro",
                                description = "Ask to use Team Re-rolls on failed Pro rolls.",
                                value = false,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.alwaysUseSafePairOfHands.value",
                                label = "Safe Pair of Hands",
                                description = "Place ball before being Knocked Down, Fall Over or Placed Prone",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.alwaysUseSafePass.value",
                                label = "Safe Pass",
                                description = "Prevent fumbles on pass attempts",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.alwaysUseSidestep.value",
                                label = "Sidestep",
                                description = "Uses to control pushback direction",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.alwaysUseSneakyGit.value",
                                label = "Sneaky Git",
                                description = "Uses Sneaky Git to avoid being sent off",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.alwaysUseStandFirm.value",
                                label = "Stand Firm",
                                description = "Prevent being pushed back during block",
                                value = false,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.alwaysSteadyFooting.value",
                                label = "Steady Footing",
                                description = "Prevent being Knocked Down or Fall Over",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.alwaysStripBall.value",
                                label = "Strip Ball",
                                description = "Use to knock ball loose after following up in a Block",
                                value = false,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.alwaysStrongArm.value",
                                label = "Strong Arm",
                                description = "Improve accuracy when throwing players",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.useSureHandReroll.value",
                                label = "Sure Hand (Pickup)",
                                description = "Reroll failed Pickup attempts",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.useSureHandPushback.value",
                                label = "Sure Hand (Pushed Back)",
                                description = "Prevent Strip Ball",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.alwaysUseTackleInStumble.value",
                                label = "Tackle (Stumble)",
                                description = "Cancel opponent's Dodge during a Stumble block result",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.alwaysUseTackleToPreventDodge.value",
                                label = "Tackle (Dodge Away)",
                                description = "Prevent opponent from using Dodge when moving away",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.alwaysUseTwoHeads.value",
                                label = "Two Heads",
                                description = "Improve Dodge rolls with Two Heads",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.alwaysUseThickSkull.value",
                                label = "Thick Skull",
                                description = "Apply modifier to injury rolls",
                                value = true,
                            ),
                            ToggleItem(
                                id = "almerex.autoAction.skills.alwaysUseVeryLongLegs.value",
                                label = "Very Long Legs",
                                description = "Use modifier when during a Jump or Leap",
                                value = true,
                            )
                        )
                    )
                )
            ),
            MenuSection(
                id = "almerex.ui",
                label = "UI Settings",
                subsections = false,
                items = listOf(
                    ToggleItem(
                        id = "almerex.ui.enableAnimations.value",
                        label = "Enable Animations",
                        description = "Enables animations",
                        value = true,
                    ),
                    ToggleItem(
                        id = "almerex.ui.showDogoutBackground.value",
                        label = "Dogout Background",
                        description = "Shows the dugout background image behind players in the dugout area",
                        value = true,
                    ),
                    ToggleItem(
                        id = "almerex.ui.usePitchWeatherAsGameBackground.value",
                        label = "Pitch weather as game background",
                        description = "Uses the current pitch weather conditions as the game background",
                        value = false,
                    ),
                    ToggleItem(
                        id = "almerex.ui.showMouseOverEffectOnSquare.value",
                        label = "Highlight current square",
                        description = "Highlight pitch square when the mouse pointer is over it",
                        value = true,
                    ),
                    ToggleItem(
                        id = "almerex.ui.hideJumpIfLeapIsAvailable.value",
                        label = "Hide Jump if Leap is available",
                        description = "Hide the Jump action when the Leap action is available",
                        value = true,
                    )
                )
            )
        )
    )
}

/**
 * Writes in a fixed order: clear, then six null entries, then the autoAction section metadata,
 * then 8 action toggles, then 37 skill toggles, then the ui metadata, then 5 ui toggles. The
 * toggles follow the same order as the menu, so a missed key is easiest to find by reading the two
 * lists side by side. The function returns Unit. It does not check or report the result of any set
 * call, so a failed write goes unnoticed here.
 */
fun resetSettings(settings: SettingsManager) {
    // clear is the first call, so none of the values written below can be undone by it. Moving any
    // set above this line would put that key under the clear instead of after it.
    settings.clear()
    // These four keys and the two coach-name keys below are written explicitly as null rather than
    // skipped. Any code that reads them after a reset must be ready for null instead of a string.
    settings.set("fumbbl.oauth.token", null)
    settings.set("fumbbl.client.name", null)
    settings.set("fumbbl.client.id", null)
    settings.set("fumbbl.client.secret", null)
    // Both default coach names, for the client and for the host, are stored as null in the same
    // way as the OAuth and client keys above.
    settings.set("almerex.default.client.coach.name", null)
    settings.set("almerex.default.host.coach.name", null)
    // This text must equal the label of the menu section with id "almerex.autoAction", which is
    // "Auto Actions". Renaming that label in the menu needs the same edit here.
    settings.set("almerex.autoAction.sectionLabel", "Auto Actions")
    // The value stored here is the key's own name, which is also the section id in the menu. Only
    // the two top-level sections get this self-named key and a sectionLabel. The actions and
    // skills subsections appear in the store only as suffixes in the list written next.
    settings.set("almerex.autoAction", "almerex.autoAction")
    // A comma-separated list with no spaces, in menu order. "actions" and "skills" are the id
    // suffixes of "almerex.autoAction.actions" and "almerex.autoAction.skills". A third subsection
    // added to the menu would need its suffix appended here, e.g. "actions,skills,extra".
    settings.set("almerex.autoAction.sections", "actions,skills")
    // These are the eight toggles of the actions subsection, written in menu order. Each key is
    // exactly the ToggleItem id from the menu, including the trailing ".value".
    settings.set("almerex.autoAction.actions.doNotRerollSuccessfulActions.value", true)
    settings.set("almerex.autoAction.actions.selectKickingPlayer.value", true)
    settings.set("almerex.autoAction.actions.endPlayerActionIfOnlyOption.value", true)
    settings.set("almerex.autoAction.actions.selectBlockTypeIfOneOption.value", true)
    settings.set("almerex.autoAction.actions.selectBlockDieIfOneOption.value", true)
    settings.set("almerex.autoAction.actions.pushPlayerIntoCrowd.value", true)
    // This is the only action toggle whose default is false, matching the false value on the same
    // id in the menu.
    settings.set("almerex.autoAction.actions.acceptTeamCaptainResult.value", false)
    settings.set("almerex.autoAction.actions.useAllOffensiveFoulAssists.value", true)
    // These are the 37 skill toggles, in menu order. Five of them default to false: alwaysUseGrab,
    // acceptLonerResult, acceptProResult, alwaysUseStandFirm and alwaysStripBall. All the others
    // are true, as in the menu.
    settings.set("almerex.autoAction.skills.useArmBarOnArmourRoll.value", true)
    settings.set("almerex.autoAction.skills.useArmBarOnInjuryRoll.value", true)
    settings.set("almerex.autoAction.skills.alwaysUseBigHand.value", true)
    settings.set("almerex.autoAction.skills.useBullseye.value", true)
    settings.set("almerex.autoAction.skills.useCatchSkillReroll.value", true)
    settings.set("almerex.autoAction.skills.useClaws.value", true)
    settings.set("almerex.autoAction.skills.useDirtyPlayerOnArmourRoll.value", true)
    settings.set("almerex.autoAction.skills.useDirtyPlayerOnInjuryRoll.value", true)
    settings.set("almerex.autoAction.skills.alwaysUseDivingCatchOnTarget.value", true)
    settings.set("almerex.autoAction.skills.alwaysUseDivingCatchOnAdjacent.value", true)
    // This key starts with "ignore", so true means the toggle is on. It does not mean the skill
    // gets used. The boolean is copied from the menu entry as it stands.
    settings.set("almerex.autoAction.skills.ignoreDivingTackleIfNoEffect.value", true)
    settings.set("almerex.autoAction.skills.alwaysUseEyeGouge.value", true)
    // False here, and false on alwaysUseGrab in the menu. Flipping it in only one place would make
    // a reset disagree with the menu's default.
    settings.set("almerex.autoAction.skills.alwaysUseGrab.value", false)
    settings.set("almerex.autoAction.skills.alwaysUseIronHardSkin.value", true)
    settings.set("almerex.autoAction.skills.alwaysUseLeapModifier.value", true)
    settings.set("almerex.autoAction.skills.useLethalFlightOnArmourRoll.value", true)
    settings.set("almerex.autoAction.skills.useLethalFlightOnInjuryRoll.value", true)
    // acceptLonerResult and acceptProResult below default to false, as does
    // acceptTeamCaptainResult in the actions group. The same value is set in the menu for each of
    // them.
    settings.set("almerex.autoAction.skills.acceptLonerResult.value", false)
    settings.set("almerex.autoAction.skills.useMightyBlowOnArmourRoll.value", true)
    settings.set("almerex.autoAction.skills.useMightyBlowOnInjuryRoll.value", true)
    settings.set("almerex.autoAction.skills.usePassSkillReroll.value", true)
    settings.set("almerex.autoAction.skills.acceptProResult.value", false)
    settings.set("almerex.autoAction.skills.alwaysUseSafePairOfHands.value", true)
    settings.set("almerex.autoAction.skills.alwaysUseSafePass.value", true)
    settings.set("almerex.autoAction.skills.alwaysUseSidestep.value", true)
    settings.set("almerex.autoAction.skills.alwaysUseSneakyGit.value", true)
    // alwaysUseStandFirm defaults to false, and so does alwaysStripBall two lines down. The other
    // keys in this stretch are true.
    settings.set("almerex.autoAction.skills.alwaysUseStandFirm.value", false)
    // The next three keys are spelled alwaysSteadyFooting, alwaysStripBall and alwaysStrongArm,
    // without the "Use" that most neighbouring keys have. The menu ids are spelled the same way.
    // Changing the spelling in only one place would break the match between menu and store.
    settings.set("almerex.autoAction.skills.alwaysSteadyFooting.value", true)
    settings.set("almerex.autoAction.skills.alwaysStripBall.value", false)
    settings.set("almerex.autoAction.skills.alwaysStrongArm.value", true)
    // One skill gets two separate keys, told apart by the Reroll and Pushback endings. Each must
    // match its own menu entry.
    settings.set("almerex.autoAction.skills.useSureHandReroll.value", true)
    settings.set("almerex.autoAction.skills.useSureHandPushback.value", true)
    // The two Tackle keys are also separate toggles, for Stumble and for preventing Dodge, and
    // both default to true.
    settings.set("almerex.autoAction.skills.alwaysUseTackleInStumble.value", true)
    settings.set("almerex.autoAction.skills.alwaysUseTackleToPreventDodge.value", true)
    settings.set("almerex.autoAction.skills.alwaysUseTwoHeads.value", true)
    settings.set("almerex.autoAction.skills.alwaysUseThickSkull.value", true)
    // This is the last skill toggle, matching the last ToggleItem in the skills section of the
    // menu.
    settings.set("almerex.autoAction.skills.alwaysUseVeryLongLegs.value", true)
    // This must match the label of the "almerex.ui" section in the menu, which is "UI Settings".
    // No "almerex.ui.sections" key is written, because that section has subsections = false and
    // holds its toggles directly.
    settings.set("almerex.ui.sectionLabel", "UI Settings")
    // This is the same self-named key as "almerex.autoAction" above, with the section id stored as
    // its own value.
    settings.set("almerex.ui", "almerex.ui")
    // These are the five ui toggles, in menu order. Only usePitchWeatherAsGameBackground defaults
    // to false. For example, "almerex.ui.enableAnimations.value" is written as true, like the
    // ToggleItem with that id.
    settings.set("almerex.ui.enableAnimations.value", true)
    // The key is spelled "showDogoutBackground", the same as the menu id. Both must stay identical
    // for the reset to hit the key the menu uses.
    settings.set("almerex.ui.showDogoutBackground.value", true)
    // This false value matches the menu's default for the pitch-weather toggle. It is the only
    // false default among the ui keys.
    settings.set("almerex.ui.usePitchWeatherAsGameBackground.value", false)
    settings.set("almerex.ui.showMouseOverEffectOnSquare.value", true)
    // This is the final write. If a ui toggle is added to the menu without a line here, a reset
    // never writes that key.
    settings.set("almerex.ui.hideJumpIfLeapIsAvailable.value", true)
}
