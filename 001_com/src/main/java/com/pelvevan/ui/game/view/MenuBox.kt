/*
 * Draws square menu buttons that sit in a row: a single-label button, and a split variant that
 * stacks two or three separately clickable sections in the same space. Each button takes a weight
 * share of 0.25 without being forced to fill it. It is 90% of the row height and square.
 * BoxWithConstraints gives each label area its own width, so the font size scales with the button.
 * A section without an action gets the disabled background and no click handler. The split variant
 * also keeps a remembered label for its middle section, which pointer enter and exit events swap
 * while hosting is unavailable.
 */
package com.pelvevan.ui.game.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.pelvevan.ui.utils.jdp

/**
 * Shows an uppercased, single-line label anchored at the bottom-right corner. When enabled is
 * false, the clickable modifier is never attached, so taps do nothing.
 */
@Composable
fun RowScope.MenuBox(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    // With fill = false, the weight only caps the width. The square comes from 90% of the row
    // height through aspectRatio(1.0f), so the width follows the height.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxHeight(0.9f)
            .weight(0.25f, fill = false)
            .aspectRatio(1.0f)
            .then(
                if (enabled) Modifier.background(AlmerexTheme.rulebookBlue).clickable(onClick = onClick)
                else Modifier.background(AlmerexTheme.rulebookDisabled)
            ),
        contentAlignment = Alignment.BottomEnd,
    ) {
        // Font size is proportional to the box width. For example, a 300 dp wide box gives 300 *
        // 0.08722 ≈ 26.17 sp.
        val fontSize = (maxWidth.value * 0.08722f).sp
        // A line height of 1em, bottom alignment and a trimmed last-line bottom keep the text
        // flush against the bottom padding instead of floating above it.
        Text(
            text = label.uppercase(),
            modifier = Modifier.padding(16.jdp),
            color = AlmerexTheme.buttonTextColor,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            maxLines = 1,
            style = LocalTextStyle.current.copy(
                lineHeight = 1.0.em,
                lineHeightStyle = LineHeightStyle(
                    alignment = LineHeightStyle.Alignment.Bottom,
                    trim = LineHeightStyle.Trim.LastLineBottom
                )
            )
        )
    }
}

/**
 * Menu button split into a top, a middle and an optional bottom part, each with its own onClick
 * method, taking up the space of a single menu button.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun RowScope.SplitMenuBox(
    labelTop: String,
    onClickTop: (() -> Unit)?,
    labelMiddle: String,
    onClickMiddle: () -> Unit,
    labelBottom: String? = null,
    onClickBottom: (() -> Unit)? = null,
    p2pHostAvailable: Boolean,
    aspectRatio: Float = 0.67f,
) {
    // The gap is fixed, so the sections shrink to make room for it rather than the gap scaling.
    val spaceBetweenButtons = 32.jdp
    // The inner column is 0.67 times as wide as it is tall, so this larger factor keeps labels
    // close to MenuBox size. In a 300-high slot the sections are about 201 wide, and 201 * 0.13015
    // ≈ 26.16 sp, matching MenuBox's 26.17 sp.
    val fontScaleFactor = 0.13015f

    // Label of the middle button, replaced by a hint while hovering if hosting is unavailable.
    var hostLabel by remember { mutableStateOf(labelMiddle) }

    // The outer column uses the same sizing as MenuBox, so a split button occupies exactly one
    // normal button slot.
    Column(
        modifier = Modifier
            .fillMaxHeight(0.9f)
            .weight(0.25f, fill = false)
            .aspectRatio(1.0f)
    ) {
        // Sections divide the remaining height equally through weight(1.0f) after the fixed
        // spacers. A third section therefore makes every section shorter without changing the
        // overall size.
        Column(
            modifier = Modifier
                .aspectRatio(aspectRatio)
                .fillMaxSize()
        ) {
            // A null onClickTop both greys the section and leaves out clickable, so the look and
            // the behaviour cannot disagree.
            BoxWithConstraints(
                modifier = Modifier
                    .then(
                        if (onClickTop == null)
                            Modifier.background(AlmerexTheme.rulebookDisabled)
                        else
                            Modifier.background(AlmerexTheme.rulebookBlue)
                    )
                    .weight(1.0f)
                    .fillMaxSize()
                    .then(
                        if (onClickTop != null) Modifier.clickable(onClick = onClickTop)
                        else Modifier
                    ),
                contentAlignment = Alignment.BottomEnd,
            ) {
                // All sections share the inner column's width, so they all compute the same font
                // size.
                val fontSize = (maxWidth.value * fontScaleFactor).sp
                Text(
                    text = labelTop.uppercase(),
                    modifier = Modifier.padding(16.jdp),
                    color = AlmerexTheme.buttonTextColor,
                    fontSize = fontSize,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                    maxLines = 2,
                    style = LocalTextStyle.current.copy(
                        lineHeight = 1.0.em,
                        lineHeightStyle = LineHeightStyle(
                            alignment = LineHeightStyle.Alignment.Bottom,
                            trim = LineHeightStyle.Trim.LastLineBottom
                        )
                    )
                )
            }

            Spacer(modifier = Modifier.height(spaceBetweenButtons))

            // The middle section is enabled by p2pHostAvailable rather than by its callback, which
            // is never null here.
            BoxWithConstraints(
                modifier = Modifier
                    .then(
                        if (!p2pHostAvailable)
                            Modifier.background(AlmerexTheme.rulebookDisabled)
                        else
                            Modifier.background(AlmerexTheme.rulebookBlue)
                    )
                    .weight(1.0f)
                    .fillMaxSize()
                    .onPointerEvent(PointerEventType.Enter) {
                        // The hint contains a line break, so it uses both lines allowed by
                        // maxLines = 2.
                        if (!p2pHostAvailable) hostLabel = "Requires\nDesktop/iOS Client"
                    }
                    .onPointerEvent(PointerEventType.Exit) {
                        // Leaving the section restores the original label. Nothing changes on
                        // hover while hosting is available.
                        if (!p2pHostAvailable) hostLabel = labelMiddle
                    }
                    .then(
                        if (p2pHostAvailable) Modifier.clickable(onClick = onClickMiddle) else Modifier
                    ),
                contentAlignment = Alignment.BottomEnd,
            ) {
                val fontSize = (maxWidth.value * fontScaleFactor).sp
                Text(
                    text = hostLabel.uppercase(),
                    modifier = Modifier.padding(16.jdp),
                    color = AlmerexTheme.buttonTextColor,
                    fontSize = fontSize,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                    maxLines = 2,
                    style = LocalTextStyle.current.copy(
                        lineHeight = 1.0.em,
                        lineHeightStyle = LineHeightStyle(
                            alignment = LineHeightStyle.Alignment.Bottom,
                            trim = LineHeightStyle.Trim.LastLineBottom
                        )
                    )
                )
            }

            // If bottom menu was specified, add it here:
            // Ensure the button size and margins matches the size of the main buttons.
            if (labelBottom == null) return@Column

            // This is reached only when labelBottom is non-null. A label given without
            // onClickBottom shows a greyed, non-clickable section, and onClickBottom is ignored
            // when there is no label.
            Spacer(modifier = Modifier.height(spaceBetweenButtons))
            BoxWithConstraints(
                modifier = Modifier
                    .then(
                        if (onClickBottom == null)
                            Modifier.background(AlmerexTheme.rulebookDisabled)
                        else
                            Modifier.background(AlmerexTheme.rulebookBlue)
                    )
                    .weight(1.0f)
                    .fillMaxSize()
                    .then(
                        if (onClickBottom != null) Modifier.clickable(onClick = onClickBottom)
                        else Modifier
                    ),
                contentAlignment = Alignment.BottomEnd,
            ) {
                // After the early return, labelBottom is smart-cast to non-null, which allows the
                // plain uppercase() call below.
                val fontSize = (maxWidth.value * fontScaleFactor).sp
                Text(
                    text = labelBottom.uppercase(),
                    modifier = Modifier.padding(16.jdp),
                    color = AlmerexTheme.buttonTextColor,
                    fontSize = fontSize,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                    maxLines = 2,
                    style = LocalTextStyle.current.copy(
                        lineHeight = 1.0.em,
                        lineHeightStyle = LineHeightStyle(
                            alignment = LineHeightStyle.Alignment.Bottom,
                            trim = LineHeightStyle.Trim.LastLineBottom
                        )
                    )
                )
            }
        }
    }
}
