/*
 * Composable building blocks for challenge lists and details: favourite, trophy and vote icons,
 * coloured metadata tags, and a scaled pitch preview with a delayed loading bar. The icon controls
 * hold no state of their own. Each reports a click through its callback and shows whatever flag
 * the caller passes back in. ChallengeMetadataTags turns a challenge's category, version, type and
 * free tags into coloured tag data, splits it into one or two rows through metadataTagRows, and
 * draws each tag with MetadataTag. ChallengeScreenshot draws a placeholder pitch, fades in the
 * live pitch once its view model emits a snapshot, and overlays the loading bar through
 * DelayedChallengeLoadingIndicator.
 */
package com.pelvevan.ui.menu.challenges

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource

import com.pelvevan.engine.challenge.ChallengeCategory
import com.pelvevan.engine.challenge.ChallengeScore
import com.pelvevan.engine.rules.builder.GameType
import com.pelvevan.engine.rules.builder.GameVersion
import com.pelvevan.shared.generated.resources.Res
import com.pelvevan.shared.generated.resources.challenge_default_pitch
import com.pelvevan.shared.generated.resources.almerex_icon_thumbs_up_large
import com.pelvevan.shared.generated.resources.almerex_icon_thumbs_up_large_selected
import com.pelvevan.shared.generated.resources.almerex_icon_trophy
import com.pelvevan.shared.generated.resources.almerex_icon_trophy_1st
import com.pelvevan.shared.generated.resources.almerex_icon_trophy_disabled
import com.pelvevan.shared.generated.resources.almerex_star_selected
import com.pelvevan.shared.generated.resources.almerex_star_unselected
import com.pelvevan.ui.game.view.AlmerexTheme
import com.pelvevan.ui.game.view.pitch.Pitch
import com.pelvevan.ui.game.view.pitch.calculatePitchSizeData
import com.pelvevan.ui.menu.GameScreenModel
import com.pelvevan.ui.menu.challenges.data.ChallengeUserState
import com.pelvevan.ui.menu.utils.AlmerexTooltip
import com.pelvevan.ui.utils.pixelSize

import kotlin.math.roundToInt
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource

import kotlinx.coroutines.delay

/**
 * Shared icon button for toggling a challenge favorite status.
 */
@Composable
fun FavoriteStar(
    isFavorite: Boolean,
    onToggle: () -> Unit,
) {
    // The icon only reflects the isFavorite argument, so a click changes nothing on screen until
    // the caller flips the flag and recomposes this star.
    val starIcon = if (isFavorite) Res.drawable.almerex_star_selected else Res.drawable.almerex_star_unselected

    // Clipping comes before clickable, so the click ripple is drawn inside the 2dp rounded corners
    // instead of as a hard square.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(2.dp))
            .clickable(onClick = onToggle),
        contentAlignment = Alignment.Center,
    ) {
        // An unselected star is drawn at 0.8 alpha so it reads as inactive next to the fully
        // opaque selected one.
        Image(
            painter = painterResource(starIcon),
            contentDescription = if (isFavorite) "Favorite Challenge Star" else "Not-Favorite Challenge Star",
            alpha = if (isFavorite) 1f else 0.8f,
        )
    }
}

/**
 * Shared icon for showing a challenge solved state.
 */
@Composable
fun SolvedTrophy(
    state: ChallengeUserState,
) {
    // The alpha animates whenever isSolved() changes, so the trophy fades between 0.4 and full
    // opacity instead of jumping.
    val solvedAlpha by animateFloatAsState(if (state.isSolved()) 1f else 0.4f)
    // The when covers every SolvedState constant, so adding a constant forces a matching icon here
    // and a matching description below.
    val solvedIcon = when (state.solved) {
        ChallengeUserState.SolvedState.UNSOLVED -> Res.drawable.almerex_icon_trophy_disabled
        ChallengeUserState.SolvedState.SOLVED -> Res.drawable.almerex_icon_trophy
        ChallengeUserState.SolvedState.BEST_IN_CLASS -> Res.drawable.almerex_icon_trophy_1st
    }
    // The same text serves as both tooltip and accessibility description, so the two always agree.
    val solvedDescription = when (state.solved) {
        ChallengeUserState.SolvedState.UNSOLVED -> {
            "Not Completed"
        }
        ChallengeUserState.SolvedState.SOLVED -> {
            // A date is appended only when a score exists, giving for example "Completed" plus a
            // space and the formatted date, or plain "Completed" without a score.
            val date = if (state.score != null) " ${state.formattedDate}" else ""
            "Completed$date"
        }
        ChallengeUserState.SolvedState.BEST_IN_CLASS -> {
            // A best-in-class state whose score is CompletionOnly is still worded as plain
            // "Completed", because no score ranking applies to it.
            val isCompletion = state.score is ChallengeScore.CompletionOnly
            val result = if (isCompletion) "Completed" else "Completed as Best in Class"
            val date = if (state.score != null) " ${state.formattedDate}" else ""
            "$result$date"
        }
    }
    // The tooltip wraps the whole 40dp box, so hovering anywhere in the touch area shows the
    // description, not just the visible icon pixels.
    AlmerexTooltip(message = solvedDescription) {
        Box(
            modifier = Modifier.size(40.dp),
            contentAlignment = Alignment.Center,
        ) {
            // ContentScale.None draws the trophy at its intrinsic size, centred in the 40dp box,
            // without stretching it.
            Image(
                painter = painterResource(solvedIcon),
                contentDescription = solvedDescription,
                contentScale = ContentScale.None,
                alpha = solvedAlpha,
            )
        }
    }
}

/**
 * Shared icon button for voting directly on challenges.
 */
@Composable
fun VoteControl(
    voted: Boolean,
    communityScore: Int,
    onVote: (Boolean) -> Unit,
    contentColor: Color,
    showCounter: Boolean = false,
) {
    // When enabled, the counter sits to the left of the thumb in left-to-right layouts, because
    // the Row starts with it.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The counter is optional, but communityScore is still read below for the image
        // description, so screen readers hear the count either way.
        if (showCounter) {
            Text(
                text = communityScore.toString(),
                color = contentColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
            )
        }
        // Clicking passes the negated current flag, so the caller receives the desired new vote
        // state rather than a toggle request, and it must store that value and pass it back as
        // voted.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clickable { onVote(!voted) },
            contentAlignment = Alignment.Center,
        ) {
            // The 28dp image sits in a 40dp box, so the clickable area is larger than the drawn
            // thumb.
            Image(
                painter = painterResource(if (voted) Res.drawable.almerex_icon_thumbs_up_large_selected else Res.drawable.almerex_icon_thumbs_up_large),
                contentDescription = "+${communityScore} Votes",
                modifier = Modifier.size(28.dp),
                alpha = if (voted) 1f else 0.8f,
            )
        }
    }
}

/**
 * Shared metadata tag for challenge rows and details.
 */
@Composable
fun CategoryTag(
    category: ChallengeCategory,
    modifier: Modifier = Modifier,
) {
    // Category colours come from the same private helpers that ChallengeMetadataTags uses, so a
    // category looks the same as a lone tag and inside a tag group.
    MetadataTag(
        text = category.label,
        modifier = modifier,
        background = categoryColor(category),
        textColor = categoryTextColor(category),
    )
}

/**
 * A small rounded label. The default colours are a 12% tint of the content text colour behind
 * full-strength text, matching the free-form tags built in ChallengeMetadataTags.
 */
@Composable
fun MetadataTag(
    text: String,
    modifier: Modifier = Modifier,
    background: Color = AlmerexTheme.contentTextColor.copy(alpha = 0.12f),
    textColor: Color = AlmerexTheme.contentTextColor,
) {
    // The text is uppercased for display only. Background is applied before padding, so the
    // coloured rounded box covers the padding as well as the glyphs.
    Text(
        text = text.uppercase(),
        modifier = modifier
            .background(background, RoundedCornerShape(3.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = textColor,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 1.em,
    )
}

/**
 * Builds a challenge's tag list in a fixed order and lays it out in one row, or in two balanced
 * rows when the combined length exceeds maxCharactersPerRow. The default tagLayoutDirection is
 * right-to-left, so rows start from the right edge unless the caller asks otherwise.
 */
@Composable
fun ChallengeMetadataTags(
    category: ChallengeCategory,
    gameVersion: GameVersion,
    gameType: GameType? = null,
    metaTags: List<String> = emptyList(),
    modifier: Modifier = Modifier,
    maxCharactersPerRow: Int = 28,
    tagLayoutDirection: LayoutDirection = LayoutDirection.Rtl,
) {
    // Order matters because metadataTagRows deals tags out in list order: category first, then
    // game version, then an optional game type, then each free tag as given.
    val tags = buildList {
        add(
            ChallengeMetadataTagData(
                text = category.label,
                background = categoryColor(category),
                textColor = categoryTextColor(category),
            )
        )
        // Both game versions currently use white text. Only the background changes per version.
        val versionColors = when (gameVersion) {
            GameVersion.BB2020 -> AlmerexTheme.challengeGameVersionBb2020Tag to AlmerexTheme.white
            GameVersion.BB2025 -> AlmerexTheme.challengeGameVersionBb2025Tag to AlmerexTheme.white
        }
        add(
            ChallengeMetadataTagData(
                text = gameVersion.name,
                background = versionColors.first,
                textColor = versionColors.second,
            )
        )
        // The standard game type is left out as the common case, so only variant types get a tag.
        // A null type also adds nothing.
        if (gameType != null && gameType != GameType.STANDARD) {
            val typeColors = when (gameType) {
                GameType.STANDARD -> AlmerexTheme.challengeGameTypeStandardTag to AlmerexTheme.white
                GameType.BB7 -> AlmerexTheme.challengeGameTypeBb7Tag to AlmerexTheme.black
                GameType.DUNGEON_BOWL -> AlmerexTheme.challengeGameTypeDungeonBowlTag to AlmerexTheme.black
                GameType.GUTTER_BOWL -> AlmerexTheme.challengeGameTypeGutterBowlTag to AlmerexTheme.black
            }
            add(
                ChallengeMetadataTagData(
                    text = gameType.name,
                    background = typeColors.first,
                    textColor = typeColors.second,
                )
            )
        }
        // Free tags are appended unchanged, and duplicates are shown as many times as they appear.
        // They all share the neutral default colours.
        metaTags.forEach { tag ->
            add(
                ChallengeMetadataTagData(
                    text = tag,
                    background = AlmerexTheme.contentTextColor.copy(alpha = 0.12f),
                    textColor = AlmerexTheme.contentTextColor,
                )
            )
        }
    }

    // Split only when needed, and keep the two rows visually balanced.
    val tagRows = metadataTagRows(tags, maxCharactersPerRow)
    // Start and End are relative alignments. The Column below is composed inside the provider, so
    // it resolves them against tagLayoutDirection, not the screen's direction.
    val rowAlignment = when (tagLayoutDirection) {
        LayoutDirection.Ltr -> Alignment.Start
        LayoutDirection.Rtl -> Alignment.End
    }

    // Lay out the tag rows in the requested direction, regardless of the surrounding one.
    CompositionLocalProvider(LocalLayoutDirection provides tagLayoutDirection) {
        // The column is capped at 240dp and otherwise wraps its rows, so the tag block stays
        // compact next to other row content.
        Column(
            modifier = modifier
                .widthIn(max = 240.dp)
                .wrapContentWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = rowAlignment,
        ) {
            // Each row gets its own Row with 4dp gaps, and the column places rows 4dp apart. When
            // there are two rows, metadataTagRows returns the top row first.
            tagRows.forEach { rowTags ->
                Row(
                    modifier = Modifier.wrapContentWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Inside each row, tags keep their list order, and the provided layout
                    // direction decides which edge the first tag starts from.
                    rowTags.forEach { tag ->
                        MetadataTag(
                            text = tag.text,
                            background = tag.background,
                            textColor = tag.textColor,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows a challenge's pitch scaled down to the available width. A static pitch image is drawn
 * first as a placeholder. The live pitch is drawn on top once screenModel is present and its
 * snapshot has arrived. A null screenModel counts as still loading and drives the delayed progress
 * bar.
 */
@Composable
fun ChallengeScreenshot(
    screenModel: GameScreenModel?,
    pitchWidth: Int = 26,
    pitchHeight: Int = 15,
    previewFadeInMs: Int = 300,
    previewBorder: Dp = 2.dp,
    minimumShowTime: Duration = 1.seconds,
    progressFadeIn: Duration = 300.milliseconds,
) {
    // BoxWithConstraints exposes maxWidth, which the scale factor below is derived from.
    // propagateMinConstraints is off, so the scaled box keeps its own pixel size.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp),
        contentAlignment = Alignment.Center,
        propagateMinConstraints = false
    ) {
        // Density is read here because the pitch layout maths and the width conversion below both
        // work in pixels.
        val density = LocalDensity.current
        // The pitch size is recomputed only when the width, density or pitch cell counts change.
        // With isProportional the result keeps the pitch's aspect ratio.
        val pitchSizeData = remember(maxWidth, density, pitchWidth, pitchHeight) {
            calculatePitchSizeData(
                availableWidth = maxWidth,
                density = density,
                pitchWidth = pitchWidth,
                pitchHeight = pitchHeight,
                pitchBorder = previewBorder,
                isProportional = true,
            )
        }
        // Worked example: with 300px available and a total pitch width of 600px, scale is 0.5. A
        // 400px pitch height then becomes a 200px tall preview.
        val availableWidthPx = with(density) { maxWidth.roundToPx() }
        // Scale the pitch so it fills the available width while keeping its aspect ratio.
        val scale = availableWidthPx.toFloat() / pitchSizeData.totalPitchWidthPx
        // The height is rounded to whole pixels because pixelSize takes an IntSize.
        val scaledHeightPx = (pitchSizeData.totalPitchHeightPx * scale).roundToInt()
        // This outer box takes exactly the scaled footprint, so surrounding layout reserves the
        // right space even though the pitch inside is laid out at full size.
        Box(
            modifier = Modifier
                .pixelSize(
                    IntSize(
                        width = availableWidthPx,
                        height = scaledHeightPx,
                    )
                )
                .background(AlmerexTheme.rulebookPaperMediumDark.copy(alpha = 0.5f))
                .border(previewBorder, Color.Black),
            contentAlignment = Alignment.Center
        ) {
            // Lay out at the full pitch size and scale the result, so the pitch and
            // all of its children scale together.
            val pitchScale = Modifier
                .pixelSize(
                    IntSize(
                        width = pitchSizeData.totalPitchWidthPx,
                        height = pitchSizeData.totalPitchHeightPx,
                    )
                )
                .graphicsLayer { scaleX = scale; scaleY = scale }
            // This box is laid out at full pitch size and only visually shrunk by graphicsLayer.
            // Its parent centres it, and the layer scales about its centre by default, so the
            // shrunk pitch lands inside the outer box.
            Box(
                modifier = pitchScale,
                contentAlignment = Alignment.Center
            ) {
                // Draw the default pitch image as a placeholder while the game state has not loaded yet.
                Image(
                    painter = painterResource(Res.drawable.challenge_default_pitch),
                    contentDescription = "Pitch acting as placeholder while game state is loading",
                    modifier = Modifier.fillMaxSize(),
                    alignment = Alignment.Center,
                    contentScale = ContentScale.Crop,
                )

                // Until a screen model exists, only the placeholder image and, after the grace
                // period, the loading bar are shown.
                screenModel?.let {
                    // The game screen model holds the pitch's view model of its game.
                    val pitchViewModel = remember(it) { it.pitchViewModel }
                    // The flow is remembered per view model, so recomposition reuses one
                    // subscription instead of calling observeSnapshot again each time.
                    val snapshotFlow = remember(pitchViewModel) { pitchViewModel.observeSnapshot() }
                    // Collection starts with null, so the live pitch stays invisible until the
                    // first snapshot arrives.
                    val snapshot by snapshotFlow.collectAsState(null)
                    // The alpha goes from 0 to 1 over previewFadeInMs once a snapshot exists, so
                    // the live pitch fades in over the placeholder.
                    val alpha by animateFloatAsState(
                        targetValue = if (snapshot != null) 1f else 0f,
                        animationSpec = tween(durationMillis = previewFadeInMs)
                    )
                    // The pitch layer fills the full-size box and sits above the placeholder
                    // because it is composed after it.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .alpha(alpha)
                            .pointerInput(Unit) { /* ignore all mouse input */ },
                        contentAlignment = Alignment.Center
                    ) {
                        // The pitch border uses the same previewBorder that was passed to the size
                        // calculation, so the drawn pitch matches the computed size.
                        Pitch(
                            modifier = Modifier,
                            viewModel = pitchViewModel,
                            pitchBorder = previewBorder,
                        )
                    }
                }

                // The progress bar is drawn above the pitch.
                DelayedChallengeLoadingIndicator(
                    isLoading = screenModel == null,
                    modifier = Modifier.align(Alignment.BottomCenter),
                    minimumShowTime = minimumShowTime,
                    progressFadeIn = progressFadeIn,
                ) {
                    // The bar is composed after the pitch so it draws on top of it, and it is
                    // aligned to the bottom centre of the full-size pitch box before scaling.
                    LoadingIndicator()
                }
            }
        }
    }
}

/**
 * A right-aligned "Loading..." label above a full-width bar. The bar gets no progress value, so
 * Material 3 animates it as indeterminate.
 */
@Composable
private fun LoadingIndicator() {
    // White text and bar are drawn straight over the pitch image, and the 25% white track stays
    // visible against it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End,
    ) {
        Text(
            "Loading...",
            color = AlmerexTheme.white,
            fontSize = 12.sp,
        )
        // The track uses a translucent copy of the bar colour, so the moving segment stands out.
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
            color = AlmerexTheme.white,
            trackColor = AlmerexTheme.white.copy(alpha = 0.25f),
        )
    }
}

/**
 * Shows content only when loading lasts longer than gracePeriod. Once shown, it stays for at least
 * minimumShowTime so a fast load does not flash a bar on and off. onLoadingFinished runs whenever
 * isLoading is false, including on first composition.
 */
@Composable
fun DelayedChallengeLoadingIndicator(
    isLoading: Boolean,
    modifier: Modifier = Modifier,
    gracePeriod: Duration = 400.milliseconds,
    minimumShowTime: Duration = 1.seconds,
    progressFadeIn: Duration = 300.milliseconds,
    onLoadingFinished: () -> Unit = { },
    content: @Composable () -> Unit,
) {
    // This flag drives AnimatedVisibility. It is set only by the effect below, never directly from
    // isLoading.
    var showLoadingIndicator by remember { mutableStateOf(false) }
    // The time mark of when the indicator appeared, used to work out how much of minimumShowTime
    // is left. It is null while hidden.
    var loadingIndicatorShownAt by remember { mutableStateOf<TimeMark?>(null) }

    // The effect restarts on every change of isLoading, which cancels a pending delay. If loading
    // ends within the grace period, the delay is cancelled before the flag is set, so nothing is
    // shown.
    LaunchedEffect(isLoading) {
        if (isLoading) {
            // The grace delay comes first. Only if it completes does the indicator appear and its
            // start time get recorded.
            delay(gracePeriod)
            showLoadingIndicator = true
            loadingIndicatorShownAt = TimeSource.Monotonic.markNow()
        } else {
            // If the indicator never appeared, there is nothing to hold on screen and the callback
            // fires at once.
            if (showLoadingIndicator) {
                // Keep the indicator on-screen long enough to avoid a flash, then remove it
                // as soon as loading finishes.
                val elapsed = loadingIndicatorShownAt?.elapsedNow() ?: minimumShowTime
                // Example: shown 300ms ago with a 1s minimum leaves 700ms to wait. If shown 1.5s
                // ago, the negative result is clamped to zero. A missing mark falls back to
                // minimumShowTime, which also gives zero.
                val remaining = (minimumShowTime - elapsed).coerceAtLeast(Duration.ZERO)
                // If isLoading turns true again during this wait, the effect is cancelled here.
                // The indicator then stays visible and its time mark is reset after the next grace
                // delay.
                delay(remaining)
                showLoadingIndicator = false
                loadingIndicatorShownAt = null
            }
            // The callback comes after the hide, so callers see it only once the indicator is
            // gone.
            onLoadingFinished()
        }
    }

    // This AnimatedVisibility deliberately uses no exit animation.
    AnimatedVisibility(
        visible = showLoadingIndicator,
        modifier = modifier,
        enter = fadeIn(animationSpec = tween(durationMillis = progressFadeIn.inWholeMilliseconds.toInt())),
        exit = ExitTransition.None,
    ) {
        // content is composed only while visible. With no exit transition, it disappears in the
        // same frame the flag turns false.
        content()
    }
}

/**
 * The when is exhaustive and used as an expression, so a new ChallengeCategory constant fails to
 * compile until it gets a colour here and in categoryTextColor.
 */
private fun categoryColor(category: ChallengeCategory): Color {
    return when (category) {
        ChallengeCategory.CROWD_SURFING -> AlmerexTheme.challengeCategoryCrowdSurfingTag
        ChallengeCategory.BLOCKING -> AlmerexTheme.challengeCategoryBlockingTag
        ChallengeCategory.SCORING -> AlmerexTheme.challengeCategoryScoringTag
        ChallengeCategory.BREAK_THE_CAGE -> AlmerexTheme.challengeCategoryBreakTheCageTag
        ChallengeCategory.ONE_TURN_TOUCHDOWNS -> AlmerexTheme.challengeCategoryOneTurnTouchdownsTag
    }
}

/**
 * Break the Cage is the only category with black text. All other categories use white.
 */
private fun categoryTextColor(category: ChallengeCategory): Color {
    return when (category) {
        ChallengeCategory.CROWD_SURFING,
        ChallengeCategory.BLOCKING,
        ChallengeCategory.SCORING,
        ChallengeCategory.ONE_TURN_TOUCHDOWNS,
        -> AlmerexTheme.white
        ChallengeCategory.BREAK_THE_CAGE -> AlmerexTheme.black
    }
}

/**
 * Returns a single row when everything fits. Otherwise it greedily deals tags into two rows,
 * always feeding the row with the smaller total. The top row is listed first.
 */
private fun metadataTagRows(
    tags: List<ChallengeMetadataTagData>,
    maxCharactersPerRow: Int,
): List<List<ChallengeMetadataTagData>> {
    // The check is inclusive, so tags whose lengths sum exactly to maxCharactersPerRow stay on one
    // row. An empty list also returns one empty row.
    if (tags.sumOf { it.characterLength } <= maxCharactersPerRow) {
        return listOf(tags)
    }

    // Both rows start empty, and ties go to the bottom row, so the first tag always lands at the
    // bottom.
    val bottomRow = mutableListOf<ChallengeMetadataTagData>()
    val topRow = mutableListOf<ChallengeMetadataTagData>()
    var bottomWidth = 0
    var topWidth = 0

    // Example with a limit of 20 and lengths 8, 6, 5, 4 (total 23): 8 goes bottom, then 6 top, 5
    // top (top is now 11), and 4 bottom (bottom is now 12). The result is a top row of 6 and 5 and
    // a bottom row of 8 and 4.
    tags.forEach { tag ->
        if (bottomWidth <= topWidth) {
            bottomRow += tag
            bottomWidth += tag.characterLength
        } else {
            topRow += tag
            topWidth += tag.characterLength
        }
    }

    // The top row is empty when a single tag alone exceeds the limit, and listOfNotNull then drops
    // it. In that case the result is one row rather than an empty line.
    return listOfNotNull(
        topRow.takeIf { it.isNotEmpty() },
        bottomRow,
    )
}
