/*
 * Renders a four-tab desk screen inside a column: boxes, the things of one box, a search across
 * all things, and an info note. The tab is held in `step`, and the list shows only the branch for
 * the current value. The caller owns the state holders, and the rows and toolbars write back into
 * them. Opening a box or a search hit switches `step` to 1 and records the box id in `pendingBox`.
 * Adding a box or thing reads the text from `query`, checks `book.persisted`, then runs
 * `performDeskAction` in `scope` and reports through `notice`.
 */
package store.tastyplay.movedesk

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
private fun ColumnScope.deskLayoutContent(
  book: DeskBook,
  boxes: List<JSONObject>,
  scope: CoroutineScope,
  selectedBox: JSONObject?,
  onAction: (JSONArray, String) -> Unit,
  context: Context,
  launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
  shareLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
  step: MutableIntState,
  query: MutableState<String>,
  notice: MutableState<String>,
  loading: MutableState<Boolean>,
  selectedThing: MutableState<String?>,
  pendingBox: MutableState<String?>,
  pendingThing: MutableState<String?>,
  lastAction: MutableState<String?>,
  thingsFilter: MutableState<ThingFilter>,
  editName: MutableState<String>,
  editNote: MutableState<String>,
) {
  Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    // The label index becomes the `step` value, so this order must match the branches below.
    // Switching tabs also clears the typed query and any notice.
    listOf("Коробки", "Вещи", "Поиск", "Копия").forEachIndexed { i, label ->
      TextButton(
        onClick = {
          step.intValue = i
          query.value = ""
          notice.value = ""
        },
        modifier = Modifier.weight(1f),
      ) { Text(label, fontSize = 12.sp) }
    }
  }

  // The book's own error and the local notice can both show at once, one above the other.
  if (book.error.isNotEmpty()) DeskNotice(book.error)
  if (notice.value.isNotEmpty()) DeskNotice(notice.value)
  if (loading.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

  // `weight(1f)` lets the list take the column height left over after the tab row, notices and
  // progress bar.
  LazyColumn(
    modifier = Modifier.weight(1f),
    contentPadding = PaddingValues(bottom = 16.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    if (step.intValue == 0) {
      item {
        DeskBoxesToolbar(
          persisted = book.persisted,
          syncBusy = loading.value,
          onAddBox = {
            val input = query.value.trim()
            when {
              // Non-persisted books are refused before input is checked. With a query of "  A12 ",
              // the trimmed "A12" is sent as the box code.
              !book.persisted -> notice.value = "По ссылке коробки не добавить — откройте рабочий стол"
              input.isEmpty() -> notice.value = "Введите код коробки в поле поиска"
              else -> scope.launch {
                // `query` and `notice` are updated only after `performDeskAction` returns inside
                // the launched coroutine.
                loading.value = true
                performDeskAction(book, onAction, MoveDeskQueue.buildCreateBox(input), input)
                query.value = ""
                notice.value = "Запрос на создание коробки $input"
              }
            }
          },
          modifier = Modifier.fillMaxWidth(),
        )
      }
      // Rows are filtered live by the query and keyed by their "id". `getString` throws if "id` is
      // absent, and LazyColumn rejects duplicate keys.
      items(boxes.filter { boxMatches(it, query.value) }, key = { it.getString("id") }) { box ->
        DeskBoxRow(
          row = box,
          persisted = book.persisted,
          pending = pendingBox.value == box.getString("id"),
          onOpen = {
            pendingBox.value = box.getString("id")
            step.intValue = 1
            selectedThing.value = ""
          },
        )
      }
    }
    // With no `selectedBox`, the toolbar's add action returns early and the list below is empty.
    if (step.intValue == 1) {
      item {
        DeskThingsToolbar(
          selectedBox = selectedBox,
          persisted = book.persisted,
          syncBusy = pendingThing.value != null,
          onAddThing = {
            val box = selectedBox ?: return@DeskThingsToolbar
            val noteTrim = query.value.trim()
            when {
              !book.persisted -> notice.value = "Добавить вещь нельзя — обычная ссылка"
              noteTrim.isEmpty() -> notice.value = "Введите текст вещи в поле поиска"
              else -> scope.launch {
                loading.value = true
                // While the create request runs, `pendingThing` holds the box id, which also
                // drives the toolbar's `syncBusy`. It is reset to null afterwards.
                pendingThing.value = box.getString("id")
                performDeskAction(book, onAction, MoveDeskQueue.buildCreateText(box.getString("id"), noteTrim), "Новая вещь")
                query.value = ""
                notice.value = "Запрос на создание вещи"
                pendingThing.value = null
              }
            }
          },
          modifier = Modifier.fillMaxWidth(),
        )
      }
      // Each thing row reports filter changes to `thingsFilter` and sends edits as an id/text pair
      // into `editName` and `editNote`.
      items(selectedBox?.things() ?: emptyList(), key = { it.getString("id") }) { thing ->
        DeskThingRow(
          row = thing,
          persisted = book.persisted,
          pending = pendingThing.value == thing.getString("id"),
          onFilter = { thingsFilter.value = it },
          onEdit = { id, text ->
            editName.value = id
            editNote.value = text
          },
        )
      }
    }
    if (step.intValue == 2) {
      item {
        DeskSearchBar(query.value, onQueryChange = { q ->
          query.value = q
        }, onVoice = {
          try {
            // Without an app that handles speech recognition, `launch` throws. The exception
            // message, or an empty string, goes to `notice` instead.
            launcher.launch(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH))
          } catch (e: ActivityNotFoundException) {
            notice.value = e.message.orEmpty()
          }
        })
      }
      // A blank or whitespace-only query shows no hits, not all things.
      if (query.value.trim().isNotEmpty()) {
        // Each box adds its own `items` block, so thing ids must be unique across all boxes, not
        // just within one.
        boxes.forEach { bx ->
          val boxMatchesList = bx.things().filter { thingMatches(it, query.value) }
          items(boxMatchesList, key = { it.getString("id") }) { thing ->
            DeskSearchHit(row = thing, boxTitle = boxLabel(bx), onOpen = {
              pendingBox.value = bx.getString("id")
              step.intValue = 1
            })
          }
        }
      }
    }
    if (step.intValue == 3) {
      item {
        // The note text is found by resource name at runtime, so no compile-time reference to it
        // exists.
        Text(context.getString(context.resources.getIdentifier("server_truth_note", "string", context.packageName)), fontSize = 11.sp)
      }
    }
  }
}
