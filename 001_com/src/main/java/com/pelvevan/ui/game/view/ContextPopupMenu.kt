package com.pelvevan.ui.game.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties

/**
 * hidePopup gets true when the popup is dismissed without a choice, and false when it closes
 * because there are no commands or one was chosen.
 */
@Composable
fun ContextPopupMenu(
    hidePopup: (Boolean) -> Unit, // Do we only need to hide the popup if the user click outside
    commands: List<ContextMenuOption>
) {
    // With no commands nothing is drawn, not even the capture surface, and the caller is told to
    // hide it as if an entry was chosen.
    if (commands.isEmpty()) {
        hidePopup(false)
        return
    }

    // A / the fullscreen transparent capture surface behind the context
    // menu that ensures we do not get any native clicks that can propage
    // through. This should be the lower panel in the zIndex order hierarchy.
    Box(
        modifier = Modifier.fillMaxSize().clickable {
            // Empty clickable block here is needed to not propage clicks
            // through the popups to the elements behind it.
        }
    ) {
        val positionProvider = object: PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize
            ): IntOffset {
                return calculateOffset(anchorBounds, windowSize, layoutDirection, popupContentSize)
            }
        }
        Popup(
            popupPositionProvider = positionProvider,
            onDismissRequest = { hidePopup(true) },
            properties = PopupProperties()
        ) {
            // IntrinsicSize.Max sizes the column to its widest title, and fillMaxWidth then
            // stretches every row to that width, so the whole row is clickable.
            Column(modifier = Modifier
                .width(IntrinsicSize.Max)
                .background(MaterialTheme.colorScheme.background)
            ) {
                commands.forEach {
                    Box(modifier = Modifier.fillMaxWidth()
                        .background(MaterialTheme.colorScheme.background)
                        .clickable {
                            // Close the menu before running the command, so a command that opens
                            // another menu or changes state does not find this one still open.
                            hidePopup(false)
                            it.command()
                        }
                    ) {
                        Text(
                            text = it.title,
                            modifier = Modifier.padding(4.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Calculate a proper offset for the popup menu. It should be inserted
 * to the right of the anchor if it is able to fit on the screen,
 * otherwise fallback to the left.
 *
 * If it cannot fit in either direction, it will be placed at the
 * furthest right position it can fit entirely.
 *
 */
private fun calculateOffset(
    anchorBounds: IntRect,
    windowSize: IntSize,
    layoutDirection: LayoutDirection,
    popupContentSize: IntSize
): IntOffset {
    val screenLeft = 0
    val screenRight = windowSize.width
    // For example, anchor left 250, right 300, popup width 120, window 400: the right edge would
    // reach 420, past 400, so the popup goes left at x = 130, y = anchor bottom.
    val popupLeft = anchorBounds.right
    val popupRight = popupLeft + popupContentSize.width

    // Try to show it to the right
    if (popupRight <= screenRight) {
        return IntOffset(
            x = anchorBounds.right,
            y = anchorBounds.bottom
        )
    }

    // Try to show it to the left
    if (screenLeft + popupContentSize.width <= anchorBounds.left) {
        return IntOffset(
            x = anchorBounds.left - popupContentSize.width,
            y = anchorBounds.bottom
        )
    }

    // Neither will probably work, so try to shoehorn it in to make it most as close to
    // inside the visible screen as possible.
    return IntOffset(
        x = anchorBounds.right.coerceIn(0, windowSize.width - popupContentSize.width),
        y = anchorBounds.top.coerceIn(0, windowSize.height - popupContentSize.height)
    )
}
