{"wrUrl": "http://www.vendor.example/OHA/OHA_API/DemoTens/", "wrModel": "DemoTens", "msg": "Write the DemoTens page to the device",
 "check": {"validDate": "20991231", "model": "DemoTens,DemoTens:pro", "url": "http://www.vendor.example/OHA/OHA_API/DemoTens/"}}
