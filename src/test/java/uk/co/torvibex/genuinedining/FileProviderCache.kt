package uk.co.torvibex.genuinedining

import androidx.core.content.FileProvider

/** FileProvider keeps each authority's roots in a static cache, while Robolectric gives each test new folders. */
fun clearFileProviderCache() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
