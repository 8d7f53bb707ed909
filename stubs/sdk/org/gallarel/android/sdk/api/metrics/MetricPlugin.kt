/* Stand-in for the SDK's metric plugins, measured through measureMetric & co. (MetricsExtensions.kt). */
package org.gallarel.android.sdk.api.metrics

interface MetricPlugin {
    fun startTransaction()
    fun finishTransaction()
    fun onError(throwable: Throwable)
}

interface SpannableMetricPlugin : MetricPlugin {
    fun startSpan(operation: String, description: String)
    fun finishSpan()
}
