{
  "Model": "DemoTens",
  "PageName": "Demo TENS",
  "Title": {"default": "Demo TENS", "zh-TW": "示範 TENS"},
  "Subtitle": {"default": "An example device page"},
  "Version": "1.0",
  "DateCode": "20240301",
  "UiUpdateMode": "background",
  "UiWebViewZoom": false,
  "LoadUiOnPlug": true,
  "Cache": true
}
