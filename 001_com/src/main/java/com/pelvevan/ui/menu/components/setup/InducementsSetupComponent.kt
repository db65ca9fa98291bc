/*
 * Renders a centered, vertically scrolling list of inducements from a view model, with a small
 * header for each category followed by that category's rows. Each row shows a switch, the
 * inducement's name, a read-only max field and a read-only price field. Toggling a switch reports
 * the category, inducement type and new value to the view model. The switch reflects the
 * inducement's enabled value, so it changes only when the view model's data does.
 */
package com.pelvevan.ui.menu.components.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelvevan.ui.formatCurrency
import com.pelvevan.ui.game.view.AlmerexTheme
import com.pelvevan.ui.menu.components.AlmerexSwitch
import com.pelvevan.ui.menu.components.SmallHeader
import com.pelvevan.ui.menu.components.smallHeaderTopPadding

/**
 * Display the available Inducements grouped by category, with their max amount, their cost
 * and a switch to enable or disable each of them.
 */
@Composable
fun InducementsSetupComponent(viewModel: InducementsSetupComponentModel) {
    val inducementCategories = viewModel.inducementCategories
    val inducementData = viewModel.inducements

    Box(
        modifier = Modifier.fillMaxSize().padding(top = 16.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // The column is fixed at 750dp wide and scrolls on its own. The Box's TopCenter alignment
        // centers it horizontally on wider screens.
        Column(
            modifier = Modifier
                .width(750.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(16.dp))
            // Only the first header drops its top padding, leaving the 16dp spacer alone above it.
            // Every later header uses smallHeaderTopPadding to set the categories apart.
            inducementCategories.forEachIndexed { index, category ->
                val topPadding = if (index == 0) 0.dp else smallHeaderTopPadding
                SmallHeader(
                    category,
                    topPadding,
                    0.dp
                )
                Spacer(Modifier.height(8.dp))
                // A category with no entry in the inducements map shows only its header, because
                // the safe call skips the loop. rowNo restarts at 0 in each category, so the
                // striping starts transparent again under every header.
                inducementData[category]?.forEachIndexed { rowNo, inducement ->
                    InducementRow(rowNo, inducement) {
                        // The row keeps no state of its own. The new checked value goes to the
                        // view model together with the category and type that identify the
                        // inducement.
                        viewModel.updateInducementEnabled(category, inducement.type, it)
                    }
                }
            }
        }
    }
}

/**
 * Draws one stateless inducement row. A switch change is handed to onCheckChanged instead of
 * updating anything locally.
 */
@Composable
private fun ColumnScope.InducementRow(
    rowNo: Int,
    inducement: InducementData,
    onCheckChanged: (Boolean) -> Unit
) {
    // Rows with odd rowNo (1, 3, ...) get the darker paper background and even rows stay
    // transparent, which produces alternating stripes.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (rowNo % 2 == 0) Color.Transparent else AlmerexTheme.rulebookPaperMediumDark)
            .padding(start = 0.dp, top = 4.dp, end = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.width(85.dp).padding(start = 16.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            AlmerexSwitch(enabled = true, checked = inducement.enabled, onCheckedChange = { onCheckChanged(it) })
        }
        Text(
            inducement.name,
            modifier = Modifier.weight(1f).wrapContentHeight(Alignment.CenterVertically),
            textAlign = TextAlign.Start,
        )
        // Int.MAX_VALUE is treated as having no limit and shown as "-"; a max of 2 shows "2".
        val max = if (inducement.max == Int.MAX_VALUE) "-" else inducement.max.toString()
        // With enabled false, readOnly true and an empty onValueChange, the field only displays
        // the value and can't be edited.
        OutlinedTextField(
            value = max,
            onValueChange = {},
            modifier = Modifier.width(70.dp).wrapContentHeight().align(Alignment.CenterVertically),
            enabled = false,
            readOnly = true,
            label = { Text("Max") },
            maxLines = 1,
        )
        // A null price is shown as "Varies"; any other price is formatted by formatCurrency.
        val price = if (inducement.price == null) "Varies" else formatCurrency(inducement.price!!)
        OutlinedTextField(
            value = price,
            onValueChange = { },
            modifier = Modifier.width(125.dp),
            enabled = false,
            readOnly = true,
            label = { Text("Price") },
            maxLines = 1,
        )
    }
}
