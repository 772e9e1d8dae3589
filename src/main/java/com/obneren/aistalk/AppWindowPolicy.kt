/*
 * Lays the window out edge to edge, leaves screen capture allowed, and pads the root view by the
 * system bar, display cutout and keyboard insets so content stays visible.
 */
package com.obneren.aistalk

import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

object AppWindowPolicy {
  fun configure(window: Window, root: View) {
    WindowCompat.setDecorFitsSystemWindows(window, false)
    allowCapture(window)

    // 시스템 바, 디스플레이 컷아웃, 키보드 영역만큼 루트 뷰에 여백을 둔다.
    ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
      val bars = insets.getInsets(
        WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout() or
          WindowInsetsCompat.Type.ime()
      )
      view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
      // Returning CONSUMED stops these insets from reaching child views, so only the root is
      // padded.
      WindowInsetsCompat.CONSUMED
    }
    ViewCompat.requestApplyInsets(root)
  }

  fun allowCapture(window: Window) {
    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
  }
}
