/*
 * Wraps a block of work in metric callbacks for every plugin in a list: each plugin is started
 * before the block runs and finished afterwards, even when the block throws. If anything throws,
 * every plugin first gets onError, then the throwable is rethrown. Being inline, a block may
 * return from its caller, and finishing still happens.
 */
package org.gallarel.android.sdk.api.extensions

import org.gallarel.android.sdk.api.metrics.MetricPlugin
import org.gallarel.android.sdk.api.metrics.SpannableMetricPlugin

/**
 * Measure a metric with a [MetricPlugin] list
 */
inline fun List<MetricPlugin>.measureMetric(block: () -> Unit) {
    try {
        // An empty list runs the block with no callbacks; a throw from a startTransaction is
        // handled like one from the block, so every plugin still receives onError and
        // finishTransaction.
        forEach {
            it.startTransaction()
        }
        block()
    } catch (t: Throwable) {
        forEach {
            it.onError(t)
        }
        throw t
    } finally {
        forEach {
            it.finishTransaction()
        }
    }
}

/**
 * Measure a metric with a [SpannableMetricPlugin] list
 */
inline fun List<SpannableMetricPlugin>.measureSpannableMetric(block: List<SpannableMetricPlugin>.() -> Unit) {
    try {
        forEach {
            it.startTransaction()
        }
        // The list is the receiver so the block can call measureSpan on it to open nested spans
        // inside this transaction.
        this.block()
    } catch (t: Throwable) {
        forEach {
            it.onError(t)
        }
        throw t
    } finally {
        forEach {
            it.finishTransaction()
        }
    }
}

/**
 * Measure a span with a [SpannableMetricPlugin] list
 */
inline fun List<SpannableMetricPlugin>.measureSpan(operation: String, description: String, block: () -> Unit) {
    try {
        forEach {
            it.startSpan(operation, description)
        }
        block()
    } catch (t: Throwable) {
        forEach {
            it.onError(t)
        }
        throw t
    } finally {
        forEach {
            it.finishSpan()
        }
    }
}
