/*
 * Content type function that returns null for every item, whatever the item is.
 */
package uk.co.torvibex.genuinedining.presentation.audit

object ItemsDefaultContentType : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?): Nothing? = null
}
