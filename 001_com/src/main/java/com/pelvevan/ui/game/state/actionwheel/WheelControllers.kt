/*
 * Finds the wheel controller for an engine node. [all] lists every controller. A map from each
 * controller's nodes to that controller answers forNode. The map is built on the first lookup and
 * then kept.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.fsm.Node

/**
 * The wheel controllers, and the one that asks the decision of a node.
 */
object WheelControllers {
    /**
     * Order matters only when two controllers claim the same node: toMap keeps the last pair for a
     * key, so the controller later in this list wins.
     */
    val all: List<WheelController> = listOf(
        ChainsawWheelController,
        ChompWheelController,
        ProWheelController,
        PuntDistanceWheelController,
        UseBullseyeWheelController,
        UseChainsawWheelController,
        UseClawsWheelController,
        UseDirtyPlayerWheelController,
        UseDivingCatchWheelController,
        UseDodgeWheelController,
        UseEyeGougeWheelController,
        UseFendWheelController,
        UseFumblerooskiWheelController,
        UsePileDriverWheelController,
        UsePlagueDoctorWheelController,
        UseSafePairOfHandsWheelController,
        UseSafePassWheelController,
        UseSidestepWheelController,
        UseSneakyGitWheelController,
        UseSprintWheelController,
        UseStandFirmWheelController,
        UseSteadyFootingWheelController,
        UseStripBallWheelController,
        UseStrongArmWheelController,
        UseSureHandsWheelController,
        UseSwoopWheelController,
        UseTackleWheelController,
        UseTauntWheelController,
        UseThickSkullWheelController,
        UseTwoHeadsWheelController,
        UseVeryLongLegsWheelController,
        UseWrestleWheelController,
        ZapWheelController,
    )

    /**
     * Built lazily, once, from all. A node that no controller lists has no key, so forNode returns
     * null for it, and for a null node as well.
     */
    private val byNode: Map<Node, WheelController> by lazy { all.flatMap { controller -> controller.nodes.map { it to controller } }.toMap() }

    /** The controller whose decision [node] asks, or `null` if the node asks none of the wheel's. */
    fun forNode(node: Node?): WheelController? = byNode[node]
}
