{"wrUrl": "http://www.vendor.example/OHA/OHA_API/brataLia/", "wrModel": "brataLia:B-0042", "msg": "Write the brataLia page to the device",
 "check": {"validDate": "20991231", "model": "brataLia:B-0042"}}
