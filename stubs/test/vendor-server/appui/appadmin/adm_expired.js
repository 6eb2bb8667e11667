{"wrUrl": "http://www.vendor.example/OHA/OHA_API/DemoTens/", "wrModel": "DemoTens", "msg": "An expired admin config",
 "check": {"validDate": "20200101", "model": "DemoTens"}}
