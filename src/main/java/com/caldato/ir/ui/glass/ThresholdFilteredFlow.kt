package com.caldato.ir.ui.glass

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.abs

// Passes on only the values that are within the threshold of the animation's target.
internal class ThresholdFilteredFlow(
  private val source: Flow<Float>,
  private val animation: DampedDragAnimation,
  private val threshold: Float
) : Flow<Float> {
  override suspend fun collect(collector: FlowCollector<Float>) {
    source.collect { value ->
      if (abs(value - animation.valueAnimation.targetValue) < threshold) {
        collector.emit(value)
      }
    }
  }
}
