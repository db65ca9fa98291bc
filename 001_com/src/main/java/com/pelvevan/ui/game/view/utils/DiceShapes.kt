package com.pelvevan.ui.game.view.utils

import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape

// Outlines of the dice pictures: a rounded square, a diamond and a hexagon (also for the d16).
val d6Shape = RoundedCornerShape(15)

val d8Shape = GenericShape { size, _ ->
    moveTo(size.width / 2, 0f)
    lineTo(size.width, size.height / 2)
    lineTo(size.width / 2, size.height)
    lineTo(0f, size.height / 2)
    close()
}

val d20Shape = GenericShape { size, _ ->
    moveTo(size.width / 2, 0f)
    lineTo(size.width, size.height / 4)
    lineTo(size.width, size.height * 3 / 4)
    lineTo(size.width / 2, size.height)
    lineTo(0f, size.height * 3 / 4)
    lineTo(0f, size.height / 4)
    close()
}
