/*
 * Renders the grid row for things that need improving, passing its click callback and completed
 * flag unchanged to AuditItemRow. needImprovingItem builds the class and invokes it in the
 * caller's grid item scope.
 */
package uk.co.torvibex.genuinedining.presentation.audit

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import uk.co.torvibex.genuinedining.R

internal class NeedImprovingItemContent(
  private val onNeedImprovingClick: () -> Unit,
  private val badCommentsCompleted: Boolean,
) {
  @Composable
  operator fun invoke(
    itemScope: LazyGridItemScope,
  ) {
    AuditItemRow(title = stringResource(R.string.things_need_improving), onItemClick =
        onNeedImprovingClick, completed = badCommentsCompleted)
  }
}

@Composable
internal fun LazyGridItemScope.needImprovingItem(onClick: () -> Unit, completed: Boolean) =
  NeedImprovingItemContent(onClick, completed)(this)
