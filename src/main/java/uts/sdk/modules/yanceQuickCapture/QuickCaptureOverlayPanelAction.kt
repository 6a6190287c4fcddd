package uts.sdk.modules.yanceQuickCapture

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 覆盖层结果面板动作。
open class QuickCaptureOverlayPanelAction (
  // 按钮文案。
  @JsonNotNull var label: String,
  // 动作类型。
  @JsonNotNull var kind: String,
  // 样式变体。
  var variant: String? = null,
  // 按钮目标。
  var payload: String? = null
) : UTSObject()
