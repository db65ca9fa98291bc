/*
 * Draws one match status row from fixed sample text: the home team's details and logo on the left,
 * a circular progress ring with the score and a turn label in the centre, and the away logo and
 * details on the right. The two logo bitmaps live in remembered state that starts as null. A
 * one-time effect fills them, so the first frames draw no logos and a later recomposition adds
 * them. Because the function extends ColumnScope, it can only be called inside a Column. Text and
 * background colours default to theme values but can be passed in by the caller.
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
fun ColumnScope.GameStatusRowType2(
    textColor: Color = AlmerexTheme.contentTextColor,
    backgroundColor: Color = AlmerexTheme.rulebookPaperMediumDark
) {
    // Each logo stays null until its load finishes, and its Image is skipped while null.
    var lizardmenLogo by remember { mutableStateOf<ImageBitmap?>(null) }
    var vampireLogo by remember { mutableStateOf<ImageBitmap?>(null) }
    // Keyed on Unit, so it runs once when the row enters composition and not on recomposition. The
    // second load starts only after the first call returns.
    LaunchedEffect(Unit) {
        lizardmenLogo = ICON_FACTORY.loadRosterIcon(TeamId("lizardmen"), SingleSprite.embedded("almerex/roster/logo_lizardmen_small.png"), LogoSize.SMALL)
        vampireLogo = ICON_FACTORY.loadRosterIcon(TeamId("vampire"), SingleSprite.embedded("almerex/roster/logo_vampires_small.png"), LogoSize.SMALL)
    }
    // Both logos use this one size so the two halves stay mirror images.
    val imageSize = 75.dp
    val fontSize = 14.sp
    val spaceBetweenTeamAndCoach = 4.dp

    // The two team rows each take weight 1f, so they split equally whatever width the fixed 110 dp
    // centre box leaves. For example, 410 dp of width gives each side 150 dp. The padding is
    // vertical only, so it takes no width.
    Row(
        modifier = Modifier
            .background(backgroundColor)
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {

        // HOME TEAM
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Home team & coach
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.End,
            ) {
                // Held to one line with an ellipsis so a long name cannot make the block taller.
                // It is aligned to the end so it sits next to the logo.
                Text(
                    "Brackwater Brawlers 1234567890!",
                    color = textColor,
                    fontSize = fontSize,
                    textAlign = TextAlign.End,
                    lineHeight = 1.em,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The roster name is set a size smaller than the team name.
                Text(
                    "Lizardmen",
                    color = textColor,
                    fontSize = 12.sp,
                    textAlign = TextAlign.End,
                    lineHeight = 1.em
                )
                // Separates the team lines from the coach lines. The away column uses the same
                // gap.
                Spacer(Modifier.height(spaceBetweenTeamAndCoach))
                Text(
                    "(Rookie) Kestrel",
                    color = textColor,
                    fontSize = fontSize,
                    textAlign = TextAlign.End
                )
                // The line height of 1.2em is a little looser than the 1em lines above.
                Text(
                    "CTV 1.000K",
                    color = textColor,
                    fontSize = fontSize,
                    textAlign = TextAlign.End,
                    lineHeight = 1.2.em,
                )
            }

            // Home logo
            Box(
                modifier = Modifier.padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // While the bitmap is null the Box holds only its padding, 32 dp wide. After
                // loading it grows to 107 dp (75 + 32), which pushes the text column aside.
                lizardmenLogo?.let { logo ->
                    Image(
                        bitmap = logo,
                        contentDescription = "",
                        modifier = Modifier
                            .width(imageSize)
                            .height(imageSize)
                            .aspectRatio(1f),
                        contentScale = ContentScale.FillWidth
                    )
                }
            }
        }

        // PROGRESS INDICATOR
        Box(
            modifier = Modifier.width(110.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The Box stacks its children, so the score row and turn label are drawn on top of
            // this ring.
            AlmerexCircularProgressIndicator(0.4f)

            // Score
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The two weighted scores share what the 80 dp spacer leaves of the 110 dp box, 15
                // dp each. The home score is nudged 2 dp further left.
                Text(
                    "1",
                    modifier = Modifier
                        .weight(1f)
                        .offset(x = -2.dp),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                    lineHeight = 1f.em,
                    maxLines = 1
                )
                // Keeps the middle clear so the turn label, centred by the Box, does not collide
                // with the scores.
                Spacer(Modifier.width(80.dp))
                Text(
                    "1",
                    modifier = Modifier.weight(1f),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Start,
                    lineHeight = 1f.em,
                    maxLines = 1
                )
            }
            // Turn identifier
            Text(
                "h1t5",
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 1f.em,
                maxLines = 1
            )
        }

        // AWAY TEAM
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Away logo
            Box(
                modifier = Modifier.padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // This mirrors the home logo, but the logo comes before the text so both sides
                // read outward from the centre.
                vampireLogo?.let { logo ->
                    Image(
                        bitmap = logo,
                        contentDescription = "",
                        modifier = Modifier
                            .width(imageSize)
                            .height(imageSize)
                            .aspectRatio(1f),
                        contentScale = ContentScale.FillWidth,
                    )
                }
            }

            // Away team & coach
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
            ) {
                // Limited to one line with no overflow given, so Compose's default clipping
                // applies rather than an ellipsis. The Start alignment comes from the column.
                Text(
                    "The Blitzkrieg Banshees",
                    color = textColor,
                    fontSize = fontSize,
                    textAlign = TextAlign.End,
                    lineHeight = 1.em,
                    maxLines = 1
                )
                // The column's Start alignment left-aligns this and the lines below against the
                // logo.
                Text(
                    "Vampire",
                    color = textColor,
                    fontSize = 12.sp,
                    lineHeight = 1.em,
                )
                Spacer(Modifier.height(spaceBetweenTeamAndCoach))
                // The coach label is in normal size, matching the home side's coach line.
                Text(
                    "Marlow (Superstar)",
                    color = textColor,
                    fontSize = fontSize
                )
                // Uses the same looser line height as the home CTV line.
                Text(
                    "CTV 1.000K",
                    color = textColor,
                    fontSize = fontSize,
                    lineHeight = 1.2.em,
                )
            }
        }
    }
}
