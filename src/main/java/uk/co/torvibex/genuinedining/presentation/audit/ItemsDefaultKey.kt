/*
 * Turns a grid index into a key by applying key to the item at that index.
 */
package uk.co.torvibex.genuinedining.presentation.audit

class ItemsDefaultKey(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : Function1<Int, Any> {
  override fun invoke(index: Int): Any = key(items[index])
}
