/*
 * Builds the kotlinx.serialization module that lets values declared as the engine's shared
 * abstractions be encoded and decoded as their concrete 2025 classes. These abstractions are
 * rules, inducement effects, cards, spells, wizards, referees, team actions, skill settings and
 * dice tables. Each polymorphic block ties one base type to the concrete classes allowed under it.
 * When a value is written, the serializer is chosen by its runtime class under the declared base;
 * when it is read, the class is chosen by the serial name stored with it. A class missing from the
 * block for its declared base therefore fails in both directions. The module holds no state and
 * only takes effect once it is handed to a format's configuration.
 */
package com.pelvevan.engine.bb2025.serialization

import com.pelvevan.engine.bb2025.BB7Rules2025
import com.pelvevan.engine.bb2025.SkillSettings2025
import com.pelvevan.engine.bb2025.StandardBB2025Rules
import com.pelvevan.engine.bb2025.StandardBB2025RulesSerializer
import com.pelvevan.engine.bb2025.TeamActions2025
import com.pelvevan.engine.bb2025.inducements.InducementType2025
import com.pelvevan.engine.bb2025.inducements.biasedreferee.BiasedRefereeType2025
import com.pelvevan.engine.bb2025.inducements.biasedreferee.DodgyLeagueRep
import com.pelvevan.engine.bb2025.inducements.effects.DesperateMeasures
import com.pelvevan.engine.bb2025.inducements.effects.DiscardedBananaSkinCard
import com.pelvevan.engine.bb2025.inducements.effects.GrudgeMatchCard
import com.pelvevan.engine.bb2025.inducements.effects.HangoverCard
import com.pelvevan.engine.bb2025.inducements.effects.MagicScrollCard
import com.pelvevan.engine.bb2025.inducements.effects.RazzleDazzleCard
import com.pelvevan.engine.bb2025.inducements.effects.SetPieceCard
import com.pelvevan.engine.bb2025.inducements.effects.SportsEspionageCard
import com.pelvevan.engine.bb2025.inducements.effects.YouDopeCard
import com.pelvevan.engine.bb2025.inducements.wizards.Fireball
import com.pelvevan.engine.bb2025.inducements.wizards.SportsWizard
import com.pelvevan.engine.bb2025.inducements.wizards.Wizard2025
import com.pelvevan.engine.bb2025.inducements.wizards.WizardType2025
import com.pelvevan.engine.bb2025.inducements.wizards.Zap
import com.pelvevan.engine.bb2025.tables.ArgueTheCallTable2025
import com.pelvevan.engine.bb2025.tables.BB7ArgueTheCallTable
import com.pelvevan.engine.bb2025.tables.BB7DesperateMeasuresTable
import com.pelvevan.engine.bb2025.tables.BB7KickOffEventTable
import com.pelvevan.engine.bb2025.tables.BB7PrayersToNuffleTable
import com.pelvevan.engine.bb2025.tables.BB7StandardInjuryTable
import com.pelvevan.engine.bb2025.tables.BB7StuntyInjuryTable
import com.pelvevan.engine.bb2025.tables.CasualtyTable2025
import com.pelvevan.engine.bb2025.tables.LastingInjuryTable2025
import com.pelvevan.engine.bb2025.tables.RangeRuler2025
import com.pelvevan.engine.bb2025.tables.StandardInjuryTable2025
import com.pelvevan.engine.bb2025.tables.StandardKickOffEventTable2025
import com.pelvevan.engine.bb2025.tables.StandardPrayersToNuffleTable
import com.pelvevan.engine.bb2025.tables.StandardWeatherTable2025
import com.pelvevan.engine.bb2025.tables.StuntyInjuryTable2025
import com.pelvevan.engine.common.AbstractRules
import com.pelvevan.engine.common.procedures.inducements.spells.ZapSpell
import com.pelvevan.engine.model.inducements.InducementEffect
import com.pelvevan.engine.model.inducements.biasedreferee.BiasedReferee
import com.pelvevan.engine.model.inducements.biasedreferee.BiasedRefereeType
import com.pelvevan.engine.model.inducements.card.SpecialPlayCard
import com.pelvevan.engine.model.inducements.settings.InducementType
import com.pelvevan.engine.model.inducements.wizard.Spell
import com.pelvevan.engine.model.inducements.wizard.Wizard
import com.pelvevan.engine.model.inducements.wizard.WizardType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.actions.TeamActions
import com.pelvevan.engine.rules.common.skills.SkillSettings
import com.pelvevan.engine.rules.common.tables.ArgueTheCallTable
import com.pelvevan.engine.rules.common.tables.CasualtyTable
import com.pelvevan.engine.rules.common.tables.DesperateMeasuresTable
import com.pelvevan.engine.rules.common.tables.InjuryTable
import com.pelvevan.engine.rules.common.tables.KickOffTable
import com.pelvevan.engine.rules.common.tables.LastingInjuryTable
import com.pelvevan.engine.rules.common.tables.PrayersToNuffleTable
import com.pelvevan.engine.rules.common.tables.RangeRuler
import com.pelvevan.engine.rules.common.tables.WeatherTable

import kotlin.reflect.KClass

import kotlinx.serialization.KSerializer
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

/**
 * A top-level val, so the module is built once, when this file's class is first initialised. If
 * the same subclass were registered under one base with two different serializers, the builder
 * would throw here.
 */
val bb2025SerializerModule = SerializersModule {
    // Rules held as AbstractRules resolve to the BB7 or the standard 2025 rule set. The standard
    // set uses a hand-written serializer object rather than a generated one, and that same object
    // is passed wherever StandardBB2025Rules appears below.
    polymorphic(AbstractRules::class) {
        subclass(BB7Rules2025::class, BB7Rules2025.serializer())
        subclass(StandardBB2025Rules::class, StandardBB2025RulesSerializer)
    }
    // InducementEffect admits the eight special play cards and both spells, so an effect stored
    // through this base round-trips as one of these ten classes.
    polymorphic(InducementEffect::class) {
        subclass(DiscardedBananaSkinCard::class, DiscardedBananaSkinCard.serializer())
        subclass(GrudgeMatchCard::class, GrudgeMatchCard.serializer())
        subclass(HangoverCard::class, HangoverCard.serializer())
        subclass(MagicScrollCard::class, MagicScrollCard.serializer())
        subclass(RazzleDazzleCard::class, RazzleDazzleCard.serializer())
        subclass(SetPieceCard::class, SetPieceCard.serializer())
        subclass(SportsEspionageCard::class, SportsEspionageCard.serializer())
        subclass(YouDopeCard::class, YouDopeCard.serializer())
        subclass(Fireball::class, Fireball.serializer())
        subclass(Zap::class, Zap.serializer())
        // The polymorphic builder has no function of this name, so this call resolves to the
        // enclosing module builder. It registers DesperateMeasures as a base of its own; it does
        // not narrow InducementEffect.
        polymorphic(DesperateMeasures::class) {
            subclass(DiscardedBananaSkinCard::class, DiscardedBananaSkinCard.serializer())
            subclass(GrudgeMatchCard::class, GrudgeMatchCard.serializer())
            subclass(HangoverCard::class, HangoverCard.serializer())
            subclass(MagicScrollCard::class, MagicScrollCard.serializer())
            subclass(RazzleDazzleCard::class, RazzleDazzleCard.serializer())
            subclass(SetPieceCard::class, SetPieceCard.serializer())
            subclass(SportsEspionageCard::class, SportsEspionageCard.serializer())
            subclass(YouDopeCard::class, YouDopeCard.serializer())
        }
        // ZapSpell gets Zap as its only concrete class. Like the block above, it is a separate
        // base despite being written inside the InducementEffect block.
        polymorphic(ZapSpell::class) {
            subclass(Zap::class, Zap.serializer())
        }
        // These pairs match the top-level SpecialPlayCard block further down. Repeating a class
        // with the same generated serializer object leaves the module unchanged instead of
        // failing.
        polymorphic(SpecialPlayCard::class) {
            subclass(DiscardedBananaSkinCard::class, DiscardedBananaSkinCard.serializer())
            subclass(GrudgeMatchCard::class, GrudgeMatchCard.serializer())
            subclass(HangoverCard::class, HangoverCard.serializer())
            subclass(MagicScrollCard::class, MagicScrollCard.serializer())
            subclass(RazzleDazzleCard::class, RazzleDazzleCard.serializer())
            subclass(SetPieceCard::class, SetPieceCard.serializer())
            subclass(SportsEspionageCard::class, SportsEspionageCard.serializer())
            subclass(YouDopeCard::class, YouDopeCard.serializer())
            // A third registration of the DesperateMeasures base with the same eight card pairs.
            // It has no effect beyond the first, because every pair is identical.
            polymorphic(DesperateMeasures::class) {
                subclass(DiscardedBananaSkinCard::class, DiscardedBananaSkinCard.serializer())
                subclass(GrudgeMatchCard::class, GrudgeMatchCard.serializer())
                subclass(HangoverCard::class, HangoverCard.serializer())
                subclass(MagicScrollCard::class, MagicScrollCard.serializer())
                subclass(RazzleDazzleCard::class, RazzleDazzleCard.serializer())
                subclass(SetPieceCard::class, SetPieceCard.serializer())
                subclass(SportsEspionageCard::class, SportsEspionageCard.serializer())
                subclass(YouDopeCard::class, YouDopeCard.serializer())
            }
        }
        // Spell admits Fireball and Zap, and the nested ZapSpell block again resolves to the
        // module builder.
        polymorphic(Spell::class) {
            subclass(Fireball::class, Fireball.serializer())
            subclass(Zap::class, Zap.serializer())
            polymorphic(ZapSpell::class) {
                subclass(Zap::class, Zap.serializer())
            }
        }
    }
    // DodgyLeagueRep is the only class that can be stored behind BiasedReferee.
    polymorphic(BiasedReferee::class) {
        subclass(DodgyLeagueRep::class, DodgyLeagueRep.serializer())
    }
    // An enum implementing BiasedRefereeType is written by its generated enum serializer, which
    // stores the entry by name. Encoding looks up the value's runtime class, and for an entry that
    // has its own body that class is a subclass of the enum class. The casts below only satisfy
    // subclass's requirement that the class and the serializer share one type parameter. They are
    // unchecked at run time because of erasure.
    polymorphic(BiasedRefereeType::class) {
        subclass(BiasedRefereeType2025::class, BiasedRefereeType2025.serializer())
        // Also register the runtime class of the enum entry itself
        subclass(
            BiasedRefereeType2025.DODGY_LEAGUE_REP::class as KClass<BiasedRefereeType>,
            BiasedRefereeType2025.serializer() as KSerializer<BiasedRefereeType>
        )
    }
    // The top-level SpecialPlayCard registration: eight cards, plus DesperateMeasures with the
    // same eight as a separate base.
    polymorphic(SpecialPlayCard::class) {
        subclass(DiscardedBananaSkinCard::class, DiscardedBananaSkinCard.serializer())
        subclass(GrudgeMatchCard::class, GrudgeMatchCard.serializer())
        subclass(HangoverCard::class, HangoverCard.serializer())
        subclass(MagicScrollCard::class, MagicScrollCard.serializer())
        subclass(RazzleDazzleCard::class, RazzleDazzleCard.serializer())
        subclass(SetPieceCard::class, SetPieceCard.serializer())
        subclass(SportsEspionageCard::class, SportsEspionageCard.serializer())
        subclass(YouDopeCard::class, YouDopeCard.serializer())
        polymorphic(DesperateMeasures::class) {
            subclass(DiscardedBananaSkinCard::class, DiscardedBananaSkinCard.serializer())
            subclass(GrudgeMatchCard::class, GrudgeMatchCard.serializer())
            subclass(HangoverCard::class, HangoverCard.serializer())
            subclass(MagicScrollCard::class, MagicScrollCard.serializer())
            subclass(RazzleDazzleCard::class, RazzleDazzleCard.serializer())
            subclass(SetPieceCard::class, SetPieceCard.serializer())
            subclass(SportsEspionageCard::class, SportsEspionageCard.serializer())
            subclass(YouDopeCard::class, YouDopeCard.serializer())
        }
    }
    // InducementType has the single 2025 implementation.
    polymorphic(InducementType::class) {
        subclass(InducementType2025::class, InducementType2025.serializer())
    }
    // Repeats the Spell and ZapSpell pairs from inside the InducementEffect block with identical
    // serializers, so the module is unaffected.
    polymorphic(Spell::class) {
        subclass(Fireball::class, Fireball.serializer())
        subclass(Zap::class, Zap.serializer())
        polymorphic(ZapSpell::class) {
            subclass(Zap::class, Zap.serializer())
        }
    }
    // A wizard declared as Wizard or as Wizard2025 resolves to SportsWizard. The inner block
    // registers Wizard2025 as its own base.
    polymorphic(Wizard::class) {
        subclass(SportsWizard::class, SportsWizard.serializer())
        polymorphic(Wizard2025::class) {
            subclass(SportsWizard::class, SportsWizard.serializer())
        }
    }
    // Follows the same pattern as BiasedRefereeType: the enum class and the runtime class of its
    // SPORTS_WIZARD entry are both mapped to the enum serializer, cast to the base type.
    polymorphic(WizardType::class) {
        subclass(WizardType2025::class, WizardType2025.serializer())
        // Also register the runtime class of the enum entry itself
        subclass(
            WizardType2025.SPORTS_WIZARD::class as KClass<WizardType>,
            WizardType2025.serializer() as KSerializer<WizardType>
        )
    }
    // Rules accepts the same two rule sets as AbstractRules, so a game's rules decode whichever of
    // the two types a property is declared with.
    polymorphic(Rules::class) {
        subclass(BB7Rules2025::class, BB7Rules2025.serializer())
        subclass(StandardBB2025Rules::class, StandardBB2025RulesSerializer)
        polymorphic(AbstractRules::class) {
            subclass(BB7Rules2025::class, BB7Rules2025.serializer())
            subclass(StandardBB2025Rules::class, StandardBB2025RulesSerializer)
        }
    }
    // TeamActions and SkillSettings each have exactly one 2025 implementation, so decoding either
    // base always yields that class.
    polymorphic(TeamActions::class) {
        subclass(TeamActions2025::class, TeamActions2025.serializer())
    }
    polymorphic(SkillSettings::class) {
        subclass(SkillSettings2025::class, SkillSettings2025.serializer())
    }
    // Argue-the-call tables exist in a standard 2025 form and a BB7 form. Both are needed so that
    // either rule set's tables survive a round trip.
    polymorphic(ArgueTheCallTable::class) {
        subclass(ArgueTheCallTable2025::class, ArgueTheCallTable2025.serializer())
        subclass(BB7ArgueTheCallTable::class, BB7ArgueTheCallTable.serializer())
    }
    polymorphic(CasualtyTable::class) {
        subclass(CasualtyTable2025::class, CasualtyTable2025.serializer())
    }
    // Only the BB7 variant is registered for DesperateMeasuresTable, so a standard-rules value of
    // this type has no serializer here.
    polymorphic(DesperateMeasuresTable::class) {
        subclass(BB7DesperateMeasuresTable::class, BB7DesperateMeasuresTable.serializer())
    }
    // Four injury tables are registered: standard and stunty, each in a BB7 and a standard 2025
    // variant. An injury table property decodes to whichever of the four was written.
    polymorphic(InjuryTable::class) {
        subclass(BB7StandardInjuryTable::class, BB7StandardInjuryTable.serializer())
        subclass(BB7StuntyInjuryTable::class, BB7StuntyInjuryTable.serializer())
        subclass(StandardInjuryTable2025::class, StandardInjuryTable2025.serializer())
        subclass(StuntyInjuryTable2025::class, StuntyInjuryTable2025.serializer())
    }
    // Kick-off tables have one BB7 class and one standard 2025 class.
    polymorphic(KickOffTable::class) {
        subclass(BB7KickOffEventTable::class, BB7KickOffEventTable.serializer())
        subclass(StandardKickOffEventTable2025::class, StandardKickOffEventTable2025.serializer())
    }
    polymorphic(LastingInjuryTable::class) {
        subclass(LastingInjuryTable2025::class, LastingInjuryTable2025.serializer())
    }
    // Prayers to Nuffle tables likewise have a BB7 class and a standard class.
    polymorphic(PrayersToNuffleTable::class) {
        subclass(BB7PrayersToNuffleTable::class, BB7PrayersToNuffleTable.serializer())
        subclass(StandardPrayersToNuffleTable::class, StandardPrayersToNuffleTable.serializer())
    }
    // RangeRuler has the single 2025 implementation.
    polymorphic(RangeRuler::class) {
        subclass(RangeRuler2025::class, RangeRuler2025.serializer())
    }
    // Only the standard 2025 weather table is registered, so every weather table decoded through
    // this module is that class.
    polymorphic(WeatherTable::class) {
        subclass(StandardWeatherTable2025::class, StandardWeatherTable2025.serializer())
    }
}
