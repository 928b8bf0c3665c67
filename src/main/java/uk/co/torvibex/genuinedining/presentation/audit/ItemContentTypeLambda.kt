/*
 * Wraps a per-group content-type function as an index-based function by looking each index up in
 * the list.
 */
package uk.co.torvibex.genuinedining.presentation.audit

import uk.co.torvibex.genuinedining.data.app.model.QuestionGroup

private class ItemContentTypeLambda(
    private val contentType: (QuestionGroup) -> Any,
    private val items: List<QuestionGroup>
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return contentType(items[i])
    }

}
