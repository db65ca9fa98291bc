/*
 * The D6 form of WithPlayerRerollProcedure: subclasses supply the three typed nodes, and the
 * base-class node properties return them, so the shared roll, check and reroll flow runs on
 * D6Result dice.
 */
package com.pelvevan.engine.common.procedures.dicerolls

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.fsm.ActionNode

/**
 * A D6 rolled for a player, with the player's rerolls.
 */
abstract class D6WithPlayerRerollProcedure : WithPlayerRerollProcedure() {
    abstract val RollDie: AbstractRollDie
    abstract val ChooseReRollSource: AbstractChooseRerollSource
    abstract val ReRollDie: AbstractReRollDie

    override val rollDie: ActionNode get() = RollDie
    override val chooseReRollSource: ActionNode get() = ChooseReRollSource
    override val reRollDie: ActionNode get() = ReRollDie
    /**
     * The die type is fixed to D6Result, so castDie throws InvalidGameStateException for any other
     * action; a null procedure makes the node find its procedure on the stack.
     */
    abstract class AbstractRollDie(procedure: WithPlayerRerollProcedure? = null) :
        RollDieNode<D6Result>(procedure, D6Result::class)

    abstract class AbstractReRollDie(procedure: WithPlayerRerollProcedure? = null) :
        ReRollDieNode<D6Result>(procedure, D6Result::class)
}
