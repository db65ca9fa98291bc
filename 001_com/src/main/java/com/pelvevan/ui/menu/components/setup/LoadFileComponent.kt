/*
 * Draws a centered save-file picker with a bordered title, a read-only field showing the chosen
 * path, a folder icon that asks the view model to open a file dialog, and an error line shown when
 * loading has failed. LoadFileComponent watches two state flows on the view model, so the field
 * and the error text redraw whenever the view model changes them. The component never edits the
 * path itself. LoadFileHeader is a private helper that places the title between two TitleBorder
 * lines in the same color.
 */
package com.pelvevan.ui.menu.components.setup

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevan.shared.generated.resources.Res
import com.pelvevan.shared.generated.resources.almerex_icon_menu_folder
import com.pelvevan.ui.game.view.AlmerexTheme
import com.pelvevan.ui.game.view.utils.TitleBorder
import org.jetbrains.compose.resources.painterResource

@Composable
fun LoadFileComponent(
    viewModel: LoadFileComponentModel,
    width: Dp = 600.dp,
    title: String = "Select Save File",
    hintText: String = "Save File",
    iconDescription: String? = "Find Save File",
) {
    // collectAsState keeps collecting while the composable stays in composition, and each new
    // value recomposes the parts that read it.
    val filePath: String by viewModel.filePath.collectAsState()
    val loadError: String? by viewModel.fileError.collectAsState()

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier =
                Modifier.width(width)
                    .padding(bottom = 100.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            LoadFileHeader(title)
            Spacer(modifier = Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Because the field is read-only and onValueChange does nothing, typing is
                // ignored, and filePath changes only through the view model, for example after
                // openFileDialog. weight(1f) gives the field all the row width the icon box does
                // not take.
                OutlinedTextField(
                    value = filePath,
                    label = { Text(hintText) },
                    readOnly = true,
                    singleLine = true,
                    onValueChange = { },
                    modifier =
                        Modifier.Companion
                            .weight(1f),
                )
                // The box is clipped before clickable is applied, so the click ripple stays inside
                // the 4.dp rounded corners. offset moves the drawing 4.dp right without changing
                // the space the box takes in layout.
                Box(
                    modifier =
                        Modifier
                            .padding(
                                start = 4.dp,
                                top = 16.dp,
                                bottom = 8.dp,
                            ).size(48.dp)
                            .offset(x = 4.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .clickable { viewModel.openFileDialog() },
                    contentAlignment = Alignment.Center,
                ) {
                    // fillMaxSize(0.8f) inside the 48.dp box gives a square icon of 38.4.dp.
                    Image(
                        painter = painterResource(Res.drawable.almerex_icon_menu_folder),
                        contentDescription = iconDescription,
                        modifier = Modifier.fillMaxSize(0.8f).aspectRatio(1f),
                        colorFilter = ColorFilter.tint(AlmerexTheme.rulebookRed),
                    )
                }
            }

            // The error row is composed only when there is a message. loadError is a delegated
            // property, so Kotlin cannot smart-cast it, which is why the !! below is needed after
            // this check.
            if (loadError != null) {
                Row(
                    modifier =
                        Modifier.Companion
                            .fillMaxWidth()
                            .padding(top = 16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = loadError!!,
                        color = AlmerexTheme.rulebookRed,
                        fontSize = 14.sp,
                    )
                }
            }
        }
    }
}

/**
 * The helper emits its children straight into the caller's Column, so the top border, the title
 * and the bottom border stack vertically there.
 */
@Composable
private fun LoadFileHeader(
    header: String,
    color: Color = AlmerexTheme.rulebookRed,
) {
    TitleBorder(color)
    Box(
        modifier =
            Modifier
                .height(36.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The 2.dp bottom padding nudges the title slightly upward within the 36.dp box.
        Text(
            text = header,
            modifier = Modifier.padding(bottom = 2.dp),
            color = color,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }
    TitleBorder(color)
}
