/*
 * Renders a player's stat card from a Flow of UiPlayerCard. The card stays empty until the flow
 * emits, and each new emission redraws it. PlayerStatsCard picks the home or away team colour and
 * derives lighter and darker shades from it. It reads the card width through BoxWithConstraints:
 * the portrait height comes from that width, and the top band's minimum height comes from the
 * portrait height, so the whole layout scales with the card. The private helpers StatBox,
 * PlayerName and StatusText draw the stat cells, the outlined player name and the coloured chips
 * in the skills box.
 */
package com.pelvevan.ui.game.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.pelvevan.engine.bb2025.modifiers.PlayerStatusEffectType2025
import com.pelvevan.engine.common.modifiers.PlayerStatusEffectTypeCommon
import com.pelvevan.engine.model.PlayerPitchState
import com.pelvevan.engine.model.isOnHomeTeam
import com.pelvevan.engine.rules.common.roster.PlayerSpecialRule
import com.pelvevan.ui.ICON_FACTORY
import com.pelvevan.ui.game.model.UiPlayerCard
import com.pelvevan.ui.game.view.utils.paperBackground
import com.pelvevan.ui.utils.BottomEndFlowRow
import com.pelvevan.ui.utils.applyIf
import com.pelvevan.ui.utils.darken
import com.pelvevan.ui.utils.getJdp
import com.pelvevan.ui.utils.getJsp
import com.pelvevan.ui.utils.lighten

import kotlinx.coroutines.flow.Flow

// -----------------------------------------------------------------------------------------------
// The player card is composed of several different sections. There are lots of text that needs to
// be scaled, either font size or padding.
//
// The top-most level is the player stat Card (thick outline), which is a view over an opaque
// background color. We can use BoxWithConstrains in order to get the width of the card.
//
// 1. The thick frame around the whole card. `bigBorderSize`
// 2. The team band (the top of the card). It consists of a stat box and a position name.
// 3. The player image (the bottom of the card). It also contains the name and the skills box
//    (with the thin inside border). The skills box is also where we show modifiers (anything with
//    a visual representation) and other status effects.
//
// -----------------------------------------------------------------------------------------------

@Composable
fun PlayerStatsCard(
    flow: Flow<UiPlayerCard>,
    onClick: (() -> Unit)? = null
) {
    // collectAsState starts at null, so nothing is drawn until the flow's first emission; every
    // later emission recomposes with the newest card.
    val card: UiPlayerCard? by flow.collectAsState(null)
    // Only a true result from isOnHomeTeam selects the home colour; a null card, before the first
    // emission, falls back to the away colour.
    val teamColor = when (card?.let { card!!.model.isOnHomeTeam() }) {
        true -> AlmerexTheme.homeTeamColor
        false, null -> AlmerexTheme.awayTeamColor
    }

    // Configuration used when rendering the player card
    val statWidthFactor = 0.3f
    // statWidthFactor and imageWidthFactor are row weights that sum to 1, so the left stat column
    // takes 30% of each row's width and the right side takes 70%.
    val imageWidthFactor = 0.7f
    // The shades are used as follows: the light one is the position band background, the 0.25 dark
    // one is the stat value background, and the 0.50 dark one is both the Card container colour
    // and the stat title strip.
    val lightTeamColor = lighten(teamColor, 0.15f)
    val darkTeamColor = darken(teamColor, 0.25f)
    val darkerTeamColor = darken(teamColor, 0.50f)
    val skillsBoxColor = AlmerexTheme.white
    val skillBoxTitleColor = darkerTeamColor
    val skillBoxTextColor = darkTeamColor
    // borderSize spaces the inner sections and sets the width of the white frames; bigBorderSize
    // pads the whole column and the level/SPP row.
    val borderSize = getJdp(6)
    val bigBorderSize = getJdp(8)

    // While card is null the Card is not composed at all, so the caller sees empty space rather
    // than a placeholder.
    card?.let { player ->
        Card(

            modifier = Modifier
                .fillMaxWidth()
                .applyIf(onClick != null) { clickable(onClick = onClick!!) }
                .onPointerEvent(PointerEventType.Enter) {
                }
                .onPointerEvent(PointerEventType.Exit) {
                },
            shape = RectangleShape,
            colors = CardDefaults.cardColors(
                containerColor = darkerTeamColor,
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
        ) {
            BoxWithConstraints {
                // For example, with a maxWidth of 300dp and an 8dp big border, (300 - 16) * 0.7 =
                // 198.8dp, and 198.8 * 147 / 95 gives a portrait about 307.6dp tall.
                val boxWidth = this.maxWidth
                // The proportions of a card is 95x147
                val portraitHeight = (boxWidth - bigBorderSize * 2) * imageWidthFactor * 147f / 95f

                // The padding is applied after paperBackground, so the team-coloured paper shows
                // through the padded ring as the thick outer frame. The children stack in order:
                // position band, portrait row, level/SPP row, skills box.
                Column(
                    modifier = Modifier
                        .paperBackground(teamColor)
                        .padding(bigBorderSize),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // # Top third of card
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(IntrinsicSize.Min)
                            // Derive a minimum height for the top band from the portrait height,
                            // minus the border spacing.
                            .heightIn(min = (portraitHeight - borderSize * 3) / 4f),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Continuing the example with a 6dp borderSize, the band's minimum height
                        // is (307.6 - 18) / 4 ≈ 72.4dp. height(IntrinsicSize.Min) lets the MV
                        // column's fillMaxHeight match the band's final height.
                        val move = player.model.move
                        // This column uses the same weight as the portrait row's stat column, so
                        // the MV box lines up above ST to AV. The end padding comes before
                        // background, which leaves a borderSize gap where the paper shows through.
                        Column(
                            modifier = Modifier
                                .weight(statWidthFactor)
                                .padding(end = borderSize)
                                .fillMaxHeight()
                                .background(teamColor),
                            verticalArrangement = Arrangement.spacedBy(borderSize),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // MV is the only box in this column, so it fills the band's full
                            // height.
                            StatBox(Modifier.fillMaxSize(), "MV", "$move", skillBoxTitleColor, skillBoxTextColor)
                        }
                        // The 0.7f weight here equals imageWidthFactor, so the position title band
                        // lines up with the portrait below it.
                        Box(
                            modifier = Modifier
                                .weight(0.7f)
                                .fillMaxSize()
                                .paperBackground(lightTeamColor),
                            contentAlignment = Alignment.Center,
                        ) {
                            val fontSize = getJsp(26)
                            // remember is keyed on the title, so the split runs again only when
                            // the title changes. A two-word title such as "Orc Blitzer" becomes
                            // two lines, "Orc" and "Blitzer". One word, or three or more, is kept
                            // unchanged. The split is on single spaces, so a double space changes
                            // the part count.
                            val type = remember(player.model.position.title) {
                                player.model.position.title.split(" ").let { parts ->
                                    if (parts.size == 2) {
                                        parts[0] + "\n" + parts[1]
                                    } else {
                                        player.model.position.title
                                    }
                                }
                            }
                            // White text with a black shadow two pixels down keeps the title
                            // readable on the light paper band; overflow ends in an ellipsis.
                            Text(
                                text = type,
                                modifier = Modifier
                                    .padding(getJdp(2))
                                    .fillMaxWidth(),
                                color = Color.White,
                                fontSize = fontSize,
                                fontFamily = AlmerexTheme.fontFamily(),
                                letterSpacing = getJsp(1),
                                textAlign = TextAlign.Center,
                                overflow = TextOverflow.Ellipsis,
                                style = TextStyle.Default.copy(
                                    shadow = Shadow(
                                        color = Color.Black,
                                        offset = Offset(0f, 2f),
                                        blurRadius = 2f
                                    )
                                ),
                            )
                        }
                    }
                    // The gap between the band and the portrait row equals the spacing between the
                    // stat boxes, so all section seams stay the same width.
                    Spacer(Modifier.height(borderSize))
                    // # Player Image / Skill box
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(portraitHeight),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The four stat boxes split the row height equally through weight(1f),
                        // with borderSize gaps between them. One Modifier value is reused for all
                        // four, which works because Compose modifiers are immutable.
                        Column(
                            modifier = Modifier
                                .weight(statWidthFactor)
                                .fillMaxSize()
                                .padding(end = borderSize),
                            verticalArrangement = Arrangement.spacedBy(borderSize),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            val modifier = Modifier.weight(1f)
                            StatBox(modifier, "ST", "${player.model.strength}", skillBoxTitleColor, skillBoxTextColor)
                            StatBox(modifier, "AG", "${player.model.agility}+", skillBoxTitleColor, skillBoxTextColor)
                            // Passing is nullable. Null shows as "-", otherwise the value gets a
                            // "+" suffix, so 3 shows as "3+". Agility and armour always get the
                            // suffix, and strength never does.
                            StatBox(modifier, "PA", "${player.model.passing?.let { "$it+" } ?: "-"}", skillBoxTitleColor, skillBoxTextColor)
                            StatBox(modifier, "AV", "${player.model.armour}+", skillBoxTitleColor, skillBoxTextColor)
                        }
                        // Modifier.border draws after the content, so the white frame lies over
                        // the portrait's edges. BottomCenter alignment puts the name box at the
                        // foot of the image.
                        Box(
                            modifier = Modifier
                                .weight(imageWidthFactor)
                                .fillMaxSize()
                                .border(borderSize, skillsBoxColor),
                            contentAlignment = Alignment.BottomCenter,
                        ) {
                            // The portrait is looked up by player id and fitted inside the box.
                            // FilterQuality.None scales it with nearest-neighbour sampling, so
                            // pixel edges stay hard.
                            Image(
                                bitmap = ICON_FACTORY.getPlayerPortrait(player.model.id),
                                contentDescription = "Image of ${player.model.name}",
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clip(RectangleShape)
                                    .graphicsLayer{
                                        // The graphicsLayer scale enlarges the drawn image by 5%
                                        // around its centre without changing its layout size. The
                                        // clip earlier in the chain cuts off whatever spills past
                                        // the image bounds.
                                        this.scaleX = 1.05f
                                        this.scaleY = 1.05f
                                    }
                                    ,
                                alignment = Alignment.Center,
                                contentScale = ContentScale.Fit,
                                filterQuality = FilterQuality.None
                            )
                            // The bottom padding lifts the name clear of the white frame. The
                            // inner horizontal padding of borderSize + 3dp keeps the name's
                            // outline off the frame's sides.
                            Box(
                                modifier = Modifier
                                    .padding(bottom = borderSize)
                                    .background(Color.Black.copy(alpha = 0f))
                                    .padding(start = borderSize + 3.dp, top = getJdp(4),  end = borderSize + 3.dp, bottom = getJdp(4)),
                                contentAlignment = Alignment.Center,
                            ) {
                                // PlayerName draws three stacked Text layers, so the name keeps
                                // its outline over any portrait.
                                PlayerName(player.model.name, borderSize)
                            }
                        }
                    }
                    // The Spacer with weight(1f) between the two texts pushes the SPP count to the
                    // right edge. Each text is limited to one line with an ellipsis.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = bigBorderSize, bottom = bigBorderSize),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        val fontSize = getJsp(16)
                        val fontFamily = AlmerexTheme.fontFamily()
                        Text(
                            text = player.model.level.description,
                            color = Color.White,
                            fontSize = fontSize,
                            fontFamily = fontFamily,
                            letterSpacing = getJsp(1),
                            textAlign = TextAlign.Start,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = TextStyle.Default.copy(
                                shadow = Shadow(
                                    color = Color.Black,
                                    offset = Offset(0f, 2f),
                                    blurRadius = 2f
                                )
                            ),
                        )
                        // The Spacer takes all width the two texts leave over, so the level
                        // description stays at the left edge.
                        Spacer(Modifier.weight(1f))
                        Text(
                            text = "${player.model.starPlayerPoints} SPP",
                            color = Color.White,
                            fontSize = fontSize,
                            fontFamily = fontFamily,
                            letterSpacing = getJsp(1),
                            textAlign = TextAlign.Start,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = TextStyle.Default.copy(
                                shadow = Shadow(
                                    color = Color.Black,
                                    offset = Offset(0f, 2f),
                                    blurRadius = 2f
                                )
                            ),
                        )
                    }
                    // Skill box (the inside contours)
                    Column(
                        modifier = Modifier
                            .paperBackground()
                            .border(borderSize, skillsBoxColor)
                            .fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // weight(1f) gives the skills list all the height the status chips below
                        // do not use. There is no bottom padding here because the Spacer after
                        // this column supplies that gap.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .padding(start = borderSize * 2, top = borderSize * 2, end = borderSize * 2),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            val skillsFontSize = getJsp(16)
                            val skills = player.model.skills
                            // With no skills, only "No Skills" is shown. statModifiers are listed
                            // only in the non-empty branch, so they do not appear in that case.
                            if (skills.isEmpty()) {
                                Text(
                                    "No Skills",
                                    modifier = Modifier.padding(getJdp(0)).fillMaxWidth(),
                                    color = AlmerexTheme.contentTextColor,
                                    fontSize = skillsFontSize,
                                    fontStyle = FontStyle.Italic,
                                    fontWeight = FontWeight.SemiBold,
                                    textAlign = TextAlign.Center,
                                )
                            } else {
                                // A compulsory skill gets a trailing "*", a skill found in
                                // extraSkills is drawn in light green, and a skill marked used is
                                // struck through. The marks can combine, for example a used extra
                                // compulsory skill.
                                skills.forEach {
                                    Text(
                                        it.name + if (it.compulsory) "*" else "",
                                        modifier = Modifier.padding(getJdp(0)).fillMaxWidth(),
                                        color = if (player.model.extraSkills.contains(it)) {
                                            AlmerexTheme.lightGreen
                                        } else {
                                            AlmerexTheme.contentTextColor
                                        },
                                        fontSize = skillsFontSize,
                                        fontWeight = FontWeight.SemiBold,
                                        textDecoration = if (it.used) TextDecoration.LineThrough else TextDecoration.None,
                                        lineHeight = 1.5.em,
                                    )
                                }
                                // Stat modifiers follow the skills in the same font and line
                                // height, with no colour or strike-through rules.
                                player.model.statModifiers.forEach {
                                    Text(
                                        it.description,
                                        modifier = Modifier.padding(getJdp(0)).fillMaxWidth(),
                                        color = AlmerexTheme.contentTextColor,
                                        fontSize = skillsFontSize,
                                        fontWeight = FontWeight.SemiBold,
                                        lineHeight = 1.5.em,
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(borderSize))
                        // Chips are added in this order: pitch state, special rules, status
                        // effects, keywords. BottomEndFlowRow receives borderSize as both its
                        // horizontal and vertical gap.
                        BottomEndFlowRow(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    start = borderSize * 2,
                                    end = borderSize * 2,
                                    bottom = borderSize * 2
                                ),
                            horizontalGap = borderSize,
                            verticalGap = borderSize,
                        ) {
                            // Only prone and the two stunned states get a chip; both stunned
                            // states share the "Stunned" label and colour.
                            when (player.model.state) {
                                PlayerPitchState.PRONE -> StatusText("Prone", AlmerexTheme.statusProne)
                                PlayerPitchState.STUNNED -> StatusText("Stunned", AlmerexTheme.statusStunned)
                                PlayerPitchState.STUNNED_OWN_TURN -> StatusText("Stunned", AlmerexTheme.statusStunned)
                                else -> Unit // Do not show
                            }
                            // Show any displayable rule
                            player.model.specialRules.forEach { rule ->
                                when (rule) {
                                    // TEAM_CAPTAIN is the only rule with its own label; any other
                                    // rule shows as a white "Unknown" chip.
                                    PlayerSpecialRule.TEAM_CAPTAIN -> StatusText("Team Captain", AlmerexTheme.ruleTeamCaptain)
                                    else -> StatusText("Unknown", AlmerexTheme.white)
                                }
                            }
                            // Show any player status effects
                            player.model.statusEffects.forEach { effect ->
                                when (effect.type) {
                                    // Five effect types have fixed labels and colours, and Eye
                                    // Gouge alone uses white text. Any other type shows its own
                                    // label on the Distracted colour.
                                    PlayerStatusEffectTypeCommon.ROOTED -> StatusText("Rooted", AlmerexTheme.statusRooted)
                                    PlayerStatusEffectType2025.DISTRACTED -> StatusText("Distracted", AlmerexTheme.statusDistracted)
                                    PlayerStatusEffectType2025.CHOMPED -> StatusText("Chomped", AlmerexTheme.statusChomped)
                                    PlayerStatusEffectType2025.EYE_GOUGE -> StatusText("Eye Gouge", AlmerexTheme.statusEyeGouge, AlmerexTheme.white)
                                    PlayerStatusEffectType2025.DODGY_SNACK -> StatusText("Dodgy Snack", AlmerexTheme.statusDodgySnack)
                                    else -> StatusText(effect.type.label, AlmerexTheme.statusDistracted)
                                }
                            }
                            // Every keyword gets a chip with white text, red for a home-team
                            // player and blue otherwise.
                            player.model.keywords.forEach { keyword ->
                                StatusText(keyword.description, if (player.model.isOnHomeTeam()) AlmerexTheme.rulebookRed else AlmerexTheme.rulebookBlue, AlmerexTheme.white)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one chip: the background goes behind the padding, so the padding area is coloured too.
 * lineHeight 1.0em keeps chips of different labels the same height.
 */
@Composable
private fun StatusText(
    text: String,
    backgroundColor: Color,
    textColor: Color = AlmerexTheme.contentTextColor,
) {
    Text(
        text = text,
        modifier = Modifier
            .background(backgroundColor)
            .padding(getJdp(4)),
        color = textColor,
        fontSize = getJsp(14),
        fontWeight = FontWeight.SemiBold,
        lineHeight = 1.0.em,
    )
}

/**
 * The name is drawn three times in the same Box slot, each layer over the last: a blurred black
 * stroke as a soft shadow, a white stroke as the outline, and the plain black fill on top. The
 * strokes are centred on the glyph edges, so half their width reaches outside the letters.
 */
@Composable
private fun PlayerName(name: String, borderSize: Dp) {
    val playerNameStyle = MaterialTheme.typography.bodySmall.copy(
        fontSize = getJsp(20),
        fontFamily = AlmerexTheme.fontFamily(),
        letterSpacing = 1.sp,
        textAlign = TextAlign.Center,
        lineHeight = 1.4.em
    )
    // Stroke width is given in pixels, so the value from getJdp(6) goes through the current
    // density. The same number serves as the shadow layer's miter limit.
    val fontOutlineSize = with(LocalDensity.current) { getJdp(6).toPx() }

    // Draw a shadow as a blurred outline of the text
    Text(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                // BlurEffect radii are also in pixels. TileMode.Clamp repeats the layer's edge
                // pixels rather than fading past the bounds.
                renderEffect = BlurEffect(getJdp(2).toPx(), getJdp(2).toPx(), TileMode.Clamp)
            },
        text = name,
        overflow = TextOverflow.Ellipsis,
        style = playerNameStyle.copy(
            color = AlmerexTheme.black,
            // Only the outline of the text will be drawn
            drawStyle = Stroke(
                width = fontOutlineSize,
                miter = fontOutlineSize,
                join = StrokeJoin.Round // Rounded stroke joins,
            )
        )
    )

    // White border
    Text(
        modifier = Modifier.fillMaxWidth(),
        text = name,
        overflow = TextOverflow.Ellipsis,
        style = playerNameStyle.copy(
            color = AlmerexTheme.white,
            // Only the outline of the text will be drawn
            drawStyle = Stroke(
                width = fontOutlineSize,
                miter = 2f, // Same default value
                cap = StrokeCap.Butt, // Regular cap
                join = StrokeJoin.Miter // Regular join
            )
        )
    )

    // Text
    Text(
        modifier = Modifier.fillMaxWidth(),
        text = name,
        overflow = TextOverflow.Ellipsis,
        style = playerNameStyle.copy(color = AlmerexTheme.black)
    )
}

/**
 * StatBox stacks a title strip over a value cell. The value cell is measured first at 65% of the
 * incoming height, and the weighted title takes the rest, so a 100dp box gives a 65dp value cell
 * under a 35dp title.
 */
@Composable
private fun StatBox(
    modifier: Modifier,
    title: String,
    value: String,
    labelBackgroundColor: Color,
    backgroundColor: Color
) {
    // The Column background uses the same colour as the value cell, so the area left by the
    // value's upward offset shows no seam.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .background(backgroundColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(labelBackgroundColor)
                .wrapContentHeight(Alignment.CenterVertically),
            color = Color.White,
            fontSize = getJsp(12),
            fontWeight = FontWeight.Normal,
            letterSpacing = getJsp(1),
            textAlign = TextAlign.Center,
            lineHeight = 1.em,
            maxLines = 1,
        )
        // The value cell is shifted up by the getJdp(-1) offset so it meets the title strip. It is
        // capped at one line and centred vertically in its 65% share.
        Text(
            text = value,
            modifier = Modifier
                .offset(y = getJdp(-1))
                .fillMaxHeight(0.65f)
                .fillMaxWidth()
                .background(backgroundColor)
                .wrapContentHeight(Alignment.CenterVertically),
            color = AlmerexTheme.white,
            fontSize = getJsp(30),
            fontFamily = AlmerexTheme.fontFamily(),
            letterSpacing = getJsp(2),
            textAlign = TextAlign.Center,
            lineHeight = 1.em,
            maxLines = 1,
            style = TextStyle.Default.copy(
                shadow =  Shadow(
                    color = AlmerexTheme.black,
                    offset = Offset(getJdp(2).value, getJdp(2).value),
                    blurRadius = getJdp(2).value
                )
            )
        )
    }
}
