/* Stand-in for the SDK's MatrixItem: the item (its id) whose name MatrixItemDisplayNameFallbackProvider falls back to. */
package org.gallarel.android.sdk.api.util

sealed class MatrixItem(val id: String)
