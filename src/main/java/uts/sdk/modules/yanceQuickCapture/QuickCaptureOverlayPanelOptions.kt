package uts.sdk.modules.yanceQuickCapture

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

// 覆盖层结果面板参数。
open class QuickCaptureOverlayPanelOptions (
  // 当前状态。
  var state: String? = null,
  // 主标题。
  var title: String? = null,
  // 主结论或提示。
  var message: String? = null,
  // 主详情。
  var body: String? = null,
  // 扩展内容块。
  var blocks: UTSArray<QuickCaptureOverlayPanelBlock>? = null,
  // 动作按钮。
  var actions: UTSArray<QuickCaptureOverlayPanelAction>? = null,
  // 英雄区文案。
  var hero: String? = null,
  // 色调。
  var tone: String? = null
) : UTSObject()
