{
  "Model": "brataLia",
  "PageName": "brataLia",
  "Title": {"default": "brataLia"},
  "Subtitle": {"default": "Built-in page"},
  "Version": "1.0",
  "UiUpdateMode": "background",
  "LoadUiOnPlug": true,
  "Cache": true
}
