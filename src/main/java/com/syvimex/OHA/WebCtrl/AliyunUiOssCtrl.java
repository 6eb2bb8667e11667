package com.syvimex.OHA.WebCtrl;

import android.content.Context;

import app.util.AppLog;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class AliyunUiOssCtrl {

    private Context     context;
    private n.c_2 ossClient=null;
    private static final String bucketName = "oha-oss";
    private static final String syncPrefix = "sync/";


    public AliyunUiOssCtrl(Context context) {
        this.context=context;
        // The library must load before the native getters below are called, or construction fails
        // with UnsatisfiedLinkError.
        System.loadLibrary("SecurityNew");
        q.c_2 credentialProvider = new q.c_2(getKeyId(),getSecretId());
        // client configuration
        n.a_2 conf = new n.a_2();
        conf.e(2 * 1000);
        conf.h(2 * 1000);
        conf.f(5);
        conf.g(2);
        this.ossClient = new n.d_2(this.context.getApplicationContext(), getEndPoint(), credentialProvider, conf);

    }

    /**
     * Any exception of either caught type yields false, so a failed request reads the same as a
     * missing object.
     */
    private boolean isObjectExist(String fullObjectName) {
        AppLog.logInfo("AliyunOssCtrl.isObjectExist("+fullObjectName+")");
        t.a_2 getObjectRequest = new t.a_2(bucketName,fullObjectName);
        try {
            ossClient.a(getObjectRequest);
            return true;
        } catch (n.b_2 e1) {

            e1.printStackTrace();
            AppLog.logInfo("AliyunOssCtrl.isObjectExist ClientException:" + e1.getMessage());
        } catch (n.e_2 oe) {
            oe.printStackTrace();
            AppLog.logInfo("AliyunOssCtrl.isObjectExist ServiceException:" + oe.getMessage());
        }
        return false;
    }

    public InputStream getInputStream(String url) throws n.b_2, n.e_2 {
        AppLog.logInfo("AliyunCtrl.getInputStream() start");
        // Drops the first 23 characters of url; a shorter url throws
        // StringIndexOutOfBoundsException.
        String fileName=syncPrefix+url.substring(23);

        t.a_2 getObjectRequest=new t.a_2(bucketName,fileName);
        // Nothing here closes the returned stream; the caller must.
        InputStream in = ossClient.a(getObjectRequest).f();
        AppLog.logInfo("AliyunCtrl.getInputStream() end");
        return in;
    }

    public boolean isObjectExistForUrl(String url) throws MalformedURLException {
        // the URL path already starts with '/'
        String objectName="sync"+new URL(url).getPath();

        return isObjectExist(objectName);
    }

    private native String getEndPoint();
    private native String getKeyId();
    private native String getSecretId();

}
