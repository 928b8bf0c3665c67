/*
 * Renders the grid row for things done well, passing its click callback and completed flag
 * unchanged to AuditItemRow. doneWellItem builds the class and invokes it in the caller's grid
 * item scope.
 */
package uk.co.torvibex.genuinedining.presentation.audit

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import uk.co.torvibex.genuinedining.R

internal class DoneWellItemContent(
  private val onDoneWellClick: () -> Unit,
  private val goodCommentsCompleted: Boolean,
) {
  @Composable
  operator fun invoke(
    itemScope: LazyGridItemScope,
  ) {
    AuditItemRow(title = stringResource(R.string.things_done_well), onItemClick =
        onDoneWellClick, completed = goodCommentsCompleted)
  }
}

@Composable
internal fun LazyGridItemScope.doneWellItem(onClick: () -> Unit, completed: Boolean) =
  DoneWellItemContent(onClick, completed)(this)
