/*
 * Shows one packed item as a card with its name, the box it sits in and that box's room, the
 * quantity, the box's state label, and an open button. The card only reads the two JSON objects.
 * Its one write happens on tap, through SelectBoxAndResetQuery, which updates the shared selected,
 * tab and query states.
 */
package store.tastyplay.movedesk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

    internal class MoveItemCard(
        private val item: JSONObject,
        private val box: JSONObject,
        private val selected: MutableState<String>,
        private val tab: MutableIntState,
        private val query: MutableState<String>,
    ) {
        @Composable
        fun ColumnScope.Content() {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // org.json getString and getInt throw JSONException when a key is absent, so item
                // needs "name" and "quantity" and box needs "room" and "state".
                Text(item.getString("name"), fontSize = 18.sp)
                Text("${boxLabel(box)} → ${box.getString("room")}")
                Text("Количество: ${item.getInt("quantity")} · ${getBoxStates()[box.getString("state")].toString()}")
                TextButton(
                    onClick = remember(box) {
                        SelectBoxAndResetQuery(
                            box,
                            selected,
                            tab,
                            query,
                        )
                    },
                    content = { Text("Открыть") },
                )
            }
        }
    }
