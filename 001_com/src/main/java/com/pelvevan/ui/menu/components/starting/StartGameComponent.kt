/*
 * Shows a two-tab view that switches between the home and away team tables. The two team flows are
 * collected into state, and one pager state drives both the tab row and the pager. A tab click
 * scrolls the pager, and a swipe changes the highlighted tab. Each page hands its team to
 * TeamData, which works out a table width and shows TeamTable, or a fallback text if no team has
 * been collected yet.
 */
package com.pelvevan.ui.menu.components.starting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevan.engine.model.Team
import com.pelvevan.ui.game.model.ModelRef
import com.pelvevan.ui.game.view.AlmerexTheme
import com.pelvevan.ui.game.view.TeamTable
import com.pelvevan.ui.game.view.utils.TitleBorder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Needs a ColumnScope receiver because the outer Box uses weight(1f), which only exists inside a
 * Column.
 */
@Composable
fun ColumnScope.StartGameComponent(
    homeTeam: Flow<ModelRef<Team?>>,
    awayTeam: Flow<ModelRef<Team?>>,
) {

    // Both states stay null until their flow first emits, so TeamData shows the fallback text
    // until then.
    val homeTeamState by homeTeam.collectAsState(null)
    val awayTeamState by awayTeam.collectAsState(null)
    // The page count of 2 must match the tabs list and the when branches in the pager; changing
    // one means changing all three.
    val pagerStateTop = rememberPagerState(
        initialPage = 0,
        initialPageOffsetFraction = 0f,
        pageCount = { 2 }
    )
    val tabs = listOf("Home Team", "Away Team")
    val scope = rememberCoroutineScope()
    // weight(1f) makes this Box take the height left over in the parent column.
    Box(
        Modifier.fillMaxSize().weight(1f),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            TitleBorder()

            // The selected index comes from the pager's currentPage, so a swipe also moves the
            // highlight. The empty indicator and divider remove the default underline, and the tab
            // background shows the selection instead.
            PrimaryTabRow(
                selectedTabIndex = pagerStateTop.currentPage,
                Modifier
                    .fillMaxWidth()
                    .height(36.dp),
                containerColor = Color.Transparent,
                indicator = { },
                divider = { },
            ) {
                tabs.forEachIndexed { index, title ->
                    val isSelected = pagerStateTop.currentPage == index
                    // The selected tab gets a red background with white text, and unselected tabs
                    // stay transparent with red text. The explicit Text color takes precedence
                    // over the content colors.
                    Tab(
                        selected = isSelected,
                        onClick = {
                            scope.launch {
                                // animateScrollToPage is a suspend function, so it runs in the
                                // composition's coroutine scope rather than directly in onClick.
                                pagerStateTop.animateScrollToPage(index)
                            }
                        },
                        modifier = Modifier.background(
                           if (isSelected) AlmerexTheme.rulebookRed else Color.Transparent,
                        ),
                        selectedContentColor = AlmerexTheme.rulebookRed,
                        unselectedContentColor = AlmerexTheme.white,
                        text = {
                            val fontColor = if (isSelected) AlmerexTheme.white else AlmerexTheme.rulebookRed
                            Text(
                                text = title.uppercase(),
                                color = fontColor,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    )
                }
            }

            TitleBorder()

            // A beyondViewportPageCount of 5 is larger than the two pages, so the page that is off
            // screen also stays composed.
            HorizontalPager(
                state = pagerStateTop,
                modifier = Modifier.fillMaxSize(),
                beyondViewportPageCount = 5
            ) { page ->
                when (page) {
                    0 -> TeamData(homeTeamState, true)
                    1 -> TeamData(awayTeamState, false)
                    else -> throw IllegalStateException("Invalid page index: $page")
                }
            }
        }
    }
}

/**
 * Renders one team's table in a vertically scrollable column, with a width capped at 950.dp. Each
 * page remembers its own scroll position.
 */
@Composable
private fun PagerScope.TeamData(
    team: ModelRef<Team?>?,
    isOnHomeTeam: Boolean = true
) {
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(20.dp))
        // defaultMinSize only raises the minimum width when the incoming minimum is zero.
        BoxWithConstraints(
            modifier = Modifier
                .defaultMinSize(minWidth = 950.dp)
                .padding(top = 0.dp),
            contentAlignment = Alignment.TopCenter,
            propagateMinConstraints = false
        ) {
            // Table width never exceeds 950.dp
            val tableWidth = if (950.dp < this.minWidth) {
                950.dp
            } else {
                // For example, a minimum of 600.dp gives a 600.dp table, while a minimum of
                // 1200.dp takes the branch above and gives 950.dp.
                this.minWidth
            }
            // Null here means no ModelRef has arrived from the flow yet. A ModelRef that holds a
            // null Team still goes to TeamTable.
            if (team != null) {
                TeamTable(tableWidth, team, isOnHomeTeam)
            } else {
                Text("No team data available.")
            }
        }
    }
}
