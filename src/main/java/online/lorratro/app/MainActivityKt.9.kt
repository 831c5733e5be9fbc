package online.lorratro.app

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Two-digit year: 5 March 2024 formats as "05.03.24", and "uu" reads two digits back as 2000–2099.
 */
private val DateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.uu", French)
/**
 * The quoted h is literal, so 9:05 shows as "09h05".
 */
private val TimeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH'h'mm", French)
@Composable
fun DateEntry(label: String, value: String, change: (String) -> Unit) {
    val context = LocalContext.current
    // Opens a date picker seeded with the typed date, or today if it can't be parsed.
    val openPicker = remember(value, context, change) {
        {
            val current = parseDate(value) ?: LocalDate.now()
            // DatePickerDialog counts months from 0, so the picked month is shifted up by one and
            // the seed month down by one; March is 2 to the dialog.
            DatePickerDialog(context, { _, year, month, day ->
                change(LocalDate.of(year, month + 1, day).format(DateFormat))
            }, current.year, current.monthValue - 1, current.dayOfMonth).show()
        }
    }
    // Typed text reaches change unchecked; only picker results are rewritten through DateFormat.
    OutlinedTextField(value, change, Modifier.fillMaxWidth(), label = { Text(label) }, trailingIcon = {
        TextButton(onClick = openPicker) { }
    }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
}
@Composable
fun TimeEntry(label: String, value: String, change: (String) -> Unit) {
    val context = LocalContext.current
    // Opens a 24-hour time picker seeded with the typed time, or 09:00 if it can't be parsed.
    val openPicker = remember(value, context, change) {
        {
            val current = parseTime(value) ?: LocalTime.of(9, 0)
            // The final true selects the 24-hour dialog, matching HH.
            TimePickerDialog(context, { _, hour, minute -> change(LocalTime.of(hour, minute).format(TimeFormat)) }, current.hour, current.minute, true).show()
        }
    }
    OutlinedTextField(value, change, Modifier.fillMaxWidth(), label = { Text(label) }, trailingIcon = {
        TextButton(onClick = openPicker) { }
    }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
}
