// Stand-in for the IDE platform's progress manager: nothing here is cancelled.
package com.intellij.openapi.progress

object ProgressManager {
  /**
   * Never throws, unlike the platform's, which throws ProcessCanceledException on cancellation.
   */
  fun checkCanceled() {}
}
