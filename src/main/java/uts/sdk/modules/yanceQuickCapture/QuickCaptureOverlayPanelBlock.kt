package uts.sdk.modules.yanceQuickCapture

import io.dcloud.uts.UTSObject

// 覆盖层结果面板内容块。
open class QuickCaptureOverlayPanelBlock (
  // 板块标题。
  var title: String? = null,
  // 板块正文。
  var content: String? = null,
  // 色调。
  var tone: String? = null,
  // 可复制文本。
  var copyText: String? = null
) : UTSObject()
