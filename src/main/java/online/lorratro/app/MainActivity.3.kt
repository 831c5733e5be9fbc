package online.lorratro.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun Empty(title: String, subtitle: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, fontSize = 22.sp)
        Spacer(Modifier.height(8.dp))
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun TaskCard(
    item: Item,
    edit: () -> Unit,
    delete: () -> Unit,
    conflict: () -> Unit,
    complete: () -> Unit,
    doubleTap: Boolean = false,
    waiting: Boolean = false,
) {
    // optBoolean yields false when "completed" is absent or not a boolean, so such items show as
    // not done.
    val done = item.payload.optBoolean("completed")
    val ctx = LocalContext.current
    // Keyed on ctx, so Reminders.get runs again only when the context changes, not on every
    // recomposition.
    val alarms = remember(ctx) { Reminders.get(ctx) }
    val active by alarms.active.collectAsState()
    // The bell shows only for unfinished items whose id matches an active alarm; ticking an item
    // hides it even while the alarm still runs.
    val rings = !done && active.any { it.id == item.id }
    // A read-only item gets no tick action, no conflict button and no menu, though the card itself
    // still calls edit.
    val shared = item.payload.optBoolean("readOnly")
    var menu by remember { mutableStateOf(false) }
    // With doubleTap the card opens through calendarOpen instead of a plain click; both paths end
    // in edit.
    Card(
        Modifier
            .fillMaxWidth()
            .then(if (doubleTap) Modifier.calendarOpen(item.id, edit) else Modifier.clickable(onClick = edit)),
        RoundedCornerShape(14.dp),
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.Top) {
            if (item.kind == "note") {
                // A note has no done state; its icon shows the page size.
                val big = item.payload.optString("page") == "big"
                Icon(
                    if (big) SyncBuoy.PAGE_BIG else SyncBuoy.PAGE_SMALL,
                    null,
                    tint = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.padding(top = 2.dp).size(24.dp),
                )
            } else {
                // Hollow ring to tick; full when done.
                Icon(
                    if (done) Icons.Filled.RadioButtonChecked else Icons.Outlined.RadioButtonUnchecked,
                    null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier
                        .padding(top = 2.dp)
                        .size(24.dp)
                        .then(if (!shared) Modifier.clickable(onClick = complete) else Modifier),
                )
            }
            // A waiting item is shown in italics, tinted like a provider's item
            val waitish = waiting && !done
            // A provider item gets the orange tint whether or not it is waiting; waiting only adds
            // italics.
            val tint = when {
                item.provider != null -> ProviderOrange
                waitish -> ProviderOrange
                else -> MaterialTheme.colorScheme.onSurface
            }
            // Without an emoji a pencil is shown, so every label has a leading symbol.
            Text(
                "${item.emoji ?: "✏\uFE0F"} ${item.label}",
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontStyle = if (waitish) FontStyle.Italic else FontStyle.Normal,
                textDecoration = if (done) TextDecoration.LineThrough else TextDecoration.None,
                color = tint,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp),
            )
            if (rings) {
                // A reminder is ringing for this item.
                Icon(Icons.Filled.NotificationsActive, "Alarm", tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(22.dp))
                Spacer(Modifier.width(4.dp))
            }
            if (!shared && item.conflictId != null) {
                // Conflict marker; tapping it calls conflict.
                IconButton(onClick = conflict, modifier = Modifier.size(40.dp)) {
                    Icon(Icons.Filled.WarningAmber, "Conflict", tint = MaterialTheme.colorScheme.error)
                }
                Spacer(Modifier.width(4.dp))
            }
            // The member's avatar, else three hearts
            member(Alliance.byId(ctx), item.who)?.let { AvatarDot(it) }
                ?: Row {
                    Icon(Icons.Filled.Favorite, "Électron 1", tint = Color(0xFFC62828), modifier = Modifier.size(14.dp))
                    Icon(Icons.Filled.Favorite, "Électron 2", tint = Color(0xFF1565C0), modifier = Modifier.size(14.dp))
                    Icon(Icons.Filled.Favorite, "Electron 3", tint = Color(0xFF2E7D32), modifier = Modifier.size(14.dp))
                }
            // The menu does not open for these items
            val menuEmpty = shared || item.payload.optString("mode")
                .ifEmpty { "freezer" } == "remove"
            Box {
                // The button stays but does nothing when menuEmpty holds: read-only items, and
                // items whose "mode" is exactly "remove". A missing or empty "mode" counts as
                // "freezer", so it never disables the menu.
                IconButton(onClick = { if (!menuEmpty) menu = true }, modifier = Modifier.size(40.dp)) {
                    Icon(Icons.Filled.MoreVert, "Options")
                }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // The menu is closed before the callback runs, so it does not stay open if the
                    // callback fails or navigates away.
                    DropdownMenuItem(text = { Text("Modifier") }, onClick = { menu = false; edit() })
                    DropdownMenuItem(text = { Text("Supprimer") }, onClick = { menu = false; delete() })
                }
            }
        }
    }
}
