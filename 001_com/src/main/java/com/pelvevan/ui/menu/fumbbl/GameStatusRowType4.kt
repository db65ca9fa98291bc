/*
 * Draws one fixed sample row of a match status: two team blocks on either side of a central score
 * box, with all names, coaches, values and scores written in as literals. Two roster logos are
 * held in remembered state and loaded once by a launched effect; each logo image is composed only
 * after its load has assigned a bitmap. Until then the padded logo boxes stay empty. The left
 * block puts text before its logo and the right block puts its logo before text, so both logos sit
 * next to the score.
 */
package com.pelvevan.ui.menu.fumbbl

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.pelvevan.engine.model.TeamId
import com.pelvevan.engine.sprites.SingleSprite
import com.pelvevan.ui.ICON_FACTORY
import com.pelvevan.ui.game.icons.LogoSize
import com.pelvevan.ui.game.view.AlmerexTheme
import com.pelvevan.ui.menu.components.AlmerexCircularProgressIndicator

@Composable
fun ColumnScope.GameStatusRowType4(
    textColor: Color = AlmerexTheme.contentTextColor,
    backgroundColor: Color = AlmerexTheme.rulebookPaperMediumDark,
) {
    // Both logos use this size, and width, height and aspectRatio(1f) keep each one a 75dp square.
    val imageSize = 75.dp
    val fontSize = 14.sp
    // This gap on both sides separates the team name and roster lines from the coach and CTV
    // lines.
    val spaceBetweenTeamAndCoach = 4.dp

    // Remember keeps the bitmaps across recompositions, and they start as null so the first frames
    // skip both images.
    var orc by remember { mutableStateOf<ImageBitmap?>(null) }
    var amazonLogo by remember { mutableStateOf<ImageBitmap?>(null) }
    // The Unit key runs the loads once when the row enters composition, not on each recomposition.
    // Each assignment to the state triggers a recomposition that shows that logo.
    LaunchedEffect(Unit) {
        orc = ICON_FACTORY.loadRosterIcon(TeamId("orc"), SingleSprite.embedded("almerex/roster/logo_orc_small.png"), LogoSize.SMALL)
        amazonLogo = ICON_FACTORY.loadRosterIcon(TeamId("gnome"), SingleSprite.embedded("almerex/roster/logo_amazon_small.png"), LogoSize.SMALL)
    }

    // Background comes before padding, so the color also fills the 8dp vertical padding. The two
    // weight(1f) side rows split the width left over after the fixed 110dp centre box equally; for
    // example, a 400dp row gives each side 145dp.
    Row(
        modifier = Modifier
            .background(backgroundColor)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Left side
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the text column take what the logo box leaves, and End alignment
            // pushes the text toward the logo and the score.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.End,
            ) {
                // One line with an ellipsis truncates a long team name instead of wrapping it.
                Text(
                    text = "Blackfang Blitzers",
                    color = textColor,
                    fontSize = fontSize,
                    textAlign = TextAlign.End,
                    lineHeight = 1.em,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // A line height of 1em stacks the roster line tightly under the team name.
                Text(
                    text = "Orc",
                    color = textColor,
                    fontSize = 12.sp,
                    textAlign = TextAlign.End,
                    lineHeight = 1.em,
                )
                Spacer(modifier = Modifier.height(spaceBetweenTeamAndCoach))
                Text(
                    text = "(Star) Coach_A",
                    color = textColor,
                    fontSize = fontSize,
                    textAlign = TextAlign.End,
                )
                Text(
                    text = "CTV 1.000K",
                    color = textColor,

                    fontSize = fontSize,
                    textAlign = TextAlign.End,
                    lineHeight = 1.2.em,
                )
            }
            // With a loaded logo this box is 107dp wide (75dp plus 16dp on each side); without one
            // it is just the 32dp of padding.
            Box (modifier = Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.Center) {
                orc?.let {
                    Image(
                        bitmap = it,
                        contentDescription = "",
                        modifier = Modifier.width(imageSize).height(imageSize).aspectRatio(1f),
                        contentScale = ContentScale.FillWidth
                    )
                }
            }
        }
        Box(
            modifier = Modifier.width(110.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The indicator is the first child of the Box, so the score row and label are drawn on
            // top of it.
            AlmerexCircularProgressIndicator(percentage = 0.1f)
            // The 80dp spacer leaves 30dp of the 110dp box, so each weighted score text gets 15dp
            // at the outer edges.
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The offset moves only where the text is drawn, not its layout slot, so the other
                // score keeps its place.
                Text(
                    text = "0",
                    modifier = Modifier.weight(1f).offset(x = (-2).dp),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                    lineHeight = 1.0f.em,
                    maxLines = 1,
                )
                Spacer(modifier = Modifier.width(80.dp))
                Text(
                    text = "0",
                    modifier = Modifier.weight(1f),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Start,
                    lineHeight = 1.0f.em,
                    maxLines = 1,
                )
            }

            // This label is another child of the centred Box, so it sits over the middle of the
            // indicator between the two scores.
            Text(
                text = "h1t2",
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 1.0f.em,
                maxLines = 1,
            )
        }

        // Right side
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The logo comes first here, mirroring the left side so it sits beside the score box.
            Box (modifier = Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.Center) {
                amazonLogo?.let {
                    Image(
                        bitmap = it,
                        contentDescription = "",
                        modifier = Modifier.width(imageSize).height(imageSize).aspectRatio(1f),
                        contentScale = ContentScale.FillWidth,
                    )
                }
            }
            // Start alignment mirrors the left column, keeping this text against the logo.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Skullcrack Syndicate",
                    color = textColor,
                    fontSize = fontSize,
                    textAlign = TextAlign.End,
                    lineHeight = 1.em,
                    maxLines = 1,
                )
                // With no textAlign set, this line uses the default start alignment.
                Text(
                    text = "Amazon",
                    color = textColor,
                    fontSize = 12.sp,
                    lineHeight = 1.em,
                )
                Spacer(modifier = Modifier.height(spaceBetweenTeamAndCoach))
                Text(
                    text = "Coach_B (Legend)",
                    color = textColor,
                    fontSize = fontSize,
                )
                // A line height of 1.2em gives the CTV line a little more room than the 1em lines
                // above.
                Text(
                    text = "CTV 1.000K",
                    color = textColor,
                    fontSize = fontSize,
                    lineHeight = 1.2.em,
                )
            }
        }
    }
}
