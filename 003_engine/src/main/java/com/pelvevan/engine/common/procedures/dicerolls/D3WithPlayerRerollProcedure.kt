package com.pelvevan.engine.common.procedures.dicerolls

import com.pelvevan.engine.actions.D3Result


/**
 * A D3 rolled for a player, with the player's rerolls.
 */
abstract class D3WithPlayerRerollProcedure : WithPlayerRerollProcedure() {

    abstract class AbstractRollDie(procedure: WithPlayerRerollProcedure? = null) :
        RollDieNode<D3Result>(procedure, D3Result::class)

    abstract class AbstractReRollDie(procedure: WithPlayerRerollProcedure? = null) :
        ReRollDieNode<D3Result>(procedure, D3Result::class)
}
