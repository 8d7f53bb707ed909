/* Stand-in for the SDK's small utility types: MatrixItem (an id with an optional name) and Cancelable. */
package org.gallarel.android.sdk.api.util

sealed class MatrixItem(open val id: String, open val displayName: String?) {
    data class UserItem(override val id: String, override val displayName: String? = null) : MatrixItem(id, displayName)
}

interface Cancelable {
    fun cancel() {}
}
