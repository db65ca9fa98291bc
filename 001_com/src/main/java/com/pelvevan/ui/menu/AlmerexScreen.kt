/*
 * Holds the marker type for the menus' and the game's screen models, a full-window frame painted
 * with the rule-book paper that pages draw into, and the title-bar button that puts an icon above
 * its label.
 */
package com.pelvevan.ui.menu

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.ScreenModel
import com.pelvevan.ui.game.view.AlmerexTheme
import com.pelvevan.ui.game.view.utils.paperBackground
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * The screen models of the menus and the game.
 */
interface AlmerexScreenModel : ScreenModel

/**
 * A full-window screen on the rule book's paper.
 */
@Composable
fun AlmerexScreen(menuViewModel: MenuViewModel, content: @Composable () -> Unit) {
    // The Box fills the whole window and paints the paper first, so the content lies on paper even
    // where it leaves gaps.
    Box(Modifier.fillMaxSize().paperBackground(AlmerexTheme.rulebookPaper)) {
        content()
    }
}

/**
 * An icon with its title under it, on a page's title bar.
 */
@Composable
fun TopbarButton(icon: DrawableResource, title: String, onClick: () -> Unit) {
    // clickable comes before padding, so the 4 dp padding is part of the click area.
    Column(
        modifier = Modifier.clickable(onClick = onClick).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The tint paints the whole icon white, whatever colours the drawable has, and the title
        // doubles as its content description.
        Icon(painterResource(icon), contentDescription = title, tint = AlmerexTheme.white, modifier = Modifier.size(40.dp))
        Text(title, color = AlmerexTheme.white, fontSize = 12.sp)
    }
}
