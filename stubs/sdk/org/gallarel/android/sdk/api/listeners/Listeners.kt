/* Stand-in for the SDK's progress listeners of the key backup calls. */
package org.gallarel.android.sdk.api.listeners

interface ProgressListener {
    fun onProgress(progress: Int, total: Int)
}

interface StepProgressListener {
    fun onStepProgress(step: String)
}
