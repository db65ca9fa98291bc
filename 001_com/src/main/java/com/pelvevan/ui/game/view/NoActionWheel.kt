/*
 * Shared ActionWheelUiState singleton whose ring, top and bottom layout modes are all fixed to
 * ButtonLayoutMode.STABLE.
 */
package com.pelvevan.ui.game.view

import com.pelvevan.ui.game.dialogs.wheel.ButtonLayoutMode

object NoActionWheel : ActionWheelUiState() {
    override val ringAnimationMode: ButtonLayoutMode = ButtonLayoutMode.STABLE
    override val topAnimationType: ButtonLayoutMode = ButtonLayoutMode.STABLE
    override val bottomAnimationType: ButtonLayoutMode = ButtonLayoutMode.STABLE
}
