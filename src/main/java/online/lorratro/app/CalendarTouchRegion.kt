package online.lorratro.app

import androidx.compose.ui.layout.LayoutCoordinates
import java.time.LocalDate

// Layout coordinates of one day column's touch area.
data class CalendarTouchRegion(
    val date: LocalDate,
    val timed: Boolean,
    val coordinates: LayoutCoordinates,
)
