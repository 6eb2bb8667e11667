/*
 * Reads objects from a single Alibaba Cloud OSS bucket, always under a "sync/" key prefix. The
 * constructor loads a native library, gets the endpoint and credentials from that library's native
 * methods, and builds one OSS client with short timeouts. All later calls use that client. Callers
 * can check whether the object for a URL's path exists, or open a stream on an object whose key
 * comes from cutting the first 23 characters off a URL.
 */
package com.syvimex.OHA.WebCtrl;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;

import app.util.AppLog;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class AliyunUiOssCtrl {

    private Context     context;
    private OSS ossClient=null;
    private static final String bucketName = "oha-oss";
    private static final String syncPrefix = "sync/";


    public AliyunUiOssCtrl(Context context) {
        this.context=context;
        // The library must load before the native getters below are called. If it cannot be found,
        // the error escapes the constructor and no client is built.
        System.loadLibrary("SecurityNew");
        OSSPlainTextAKSKCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(getKeyId(),getSecretId());
        // client configuration
        ClientConfiguration conf = new ClientConfiguration();
        // Connect and socket timeouts are 2000 ms each, with at most 5 requests in flight and 2
        // retries per failed request.
        conf.setConnectionTimeout(2 * 1000);
        conf.setSocketTimeout(2 * 1000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);
        this.ossClient = new OSSClient(this.context.getApplicationContext(), getEndPoint(), credentialProvider, conf);

    }

    /**
     * A successful HEAD request means the object exists. Any client or service error, including a
     * not-found reply, returns false, so a network failure looks the same as a missing object.
     */
    private boolean isObjectExist(String fullObjectName) {
        AppLog.logInfo("AliyunOssCtrl.isObjectExist("+fullObjectName+")");
        HeadObjectRequest headObjectRequest = new HeadObjectRequest(bucketName,fullObjectName);
        try {
            ossClient.headObject(headObjectRequest);
            return true;
        } catch (ClientException e1) {

            e1.printStackTrace();
            AppLog.logInfo("AliyunOssCtrl.isObjectExist ClientException:" + e1.getMessage());
        } catch (ServiceException oe) {
            oe.printStackTrace();
            AppLog.logInfo("AliyunOssCtrl.isObjectExist ServiceException:" + oe.getMessage());
        }
        return false;
    }

    public InputStream getInputStream(String url) throws ClientException, ServiceException {
        AppLog.logInfo("AliyunCtrl.getInputStream() start");
        // The key is "sync/" plus everything after the 23rd character. A 30-character url gives
        // "sync/" followed by its last 7 characters; a url shorter than 23 characters throws
        // StringIndexOutOfBoundsException.
        String fileName=syncPrefix+url.substring(23);

        GetObjectRequest getObjectRequest=new GetObjectRequest(bucketName,fileName);
        // OSS errors pass straight to the caller. The caller owns the returned stream and has to
        // close it.
        InputStream in = ossClient.getObject(getObjectRequest).getObjectContent();
        AppLog.logInfo("AliyunCtrl.getInputStream() end");
        return in;
    }

    /**
     * Unlike getInputStream, only the parsed path is used, so host and query are ignored. An
     * unparseable url throws MalformedURLException before any request is made.
     */
    public boolean isObjectExistForUrl(String url) throws MalformedURLException {
        // the URL path already starts with '/'
        String objectName="sync"+new URL(url).getPath();

        return isObjectExist(objectName);
    }

    /**
     * These three are implemented by the native library loaded in the constructor.
     */
    private native String getEndPoint();
    private native String getKeyId();
    private native String getSecretId();

}
