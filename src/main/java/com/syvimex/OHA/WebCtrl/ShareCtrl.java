package com.syvimex.OHA.WebCtrl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import app.util.AppLog;

import com.syvimex.OHA.R;
import com.syvimex.home.AppConfig;

import java.net.URLDecoder;

/**
 * Sharing control
 */

public class ShareCtrl {

    public static String sharePrefix = "oha://share";

    /*
    * Global Intent data
    * */
    public String targetPrefix = sharePrefix + "Target";
    public String titlePrefix = sharePrefix + "Title";
    public String msgPrefix = sharePrefix + "Msg";
    public String imagePrefix = sharePrefix + "Image";
    public String runPrefix = sharePrefix + "Run";
    public String wechatKey="weixin";
    Context context;

    public ShareCtrl(Context context) {
        this.context = context;
    }

    /*
    * Current Intent data
    * */

    String sharePackage = "";
    String shareTitle = "";
    String shareMsg = "";
    String shareImageUrl = "";
    Bitmap shareBitmap=null;

    /*
    * Resolve  target name
    * */

    String resolvePackage(String targetName) {
        // Only "weixin", in any letter case, maps to a package. Any other name gives "", which
        // leaves the share intent without a package restriction.
        if (targetName.equalsIgnoreCase(wechatKey)) return "com.tencent.mm";

        return "";
    }

    /*
    * parse  share data
    * */
    public String parseShareData(String url) {
        // indexOf accepts the prefix anywhere in the string, not only at the start.
        if (url.indexOf(sharePrefix) == -1) {
            return "-1";
        }

        String strings[] = url.split("_");
        int pairs = strings.length;
        try {
            if (pairs >= 2) {
                if (strings[0].indexOf(targetPrefix) >= 0) {
                    sharePackage= resolvePackage(strings[1]) ;
                    return "OK";
                }

                if (strings[0].indexOf(titlePrefix) >= 0) {
                    // Title and message keep everything after the first underscore, so underscores
                    // inside the text survive. The image branch below uses only strings[1], which
                    // cuts at the second underscore.
                    shareTitle=decodeUrl(url.substring(url.indexOf("_") + 1));
                    return "OK";
                }

                if (strings[0].indexOf(msgPrefix) >= 0) {
                    shareMsg=decodeUrl(url.substring(url.indexOf("_") + 1));
                    return "OK";
                }

                if (strings[0].indexOf(imagePrefix) >= 0) {
                    shareImageUrl=decodeUrl(strings[1]);
                    return "OK";
                }
            }else if(pairs>=1) {
                if (strings[0].indexOf(runPrefix) >= 0) {
                    shareByCmd();
                }

            }
        } catch (Exception ex) {
            AppLog.logError("JudgeSharData Exception:" + ex.toString());
            ex.printStackTrace();
            return "-1";
        }
        return "OK";
    }

    /**
     * shareBitmap is not cleared here, so a bitmap set once is sent again with later shares until
     * it is replaced.
     */
    void resetShareData()
    {
        sharePackage="";
        shareTitle="";
        shareMsg="";
        shareImageUrl="";
    }

    public  void setShareBitmap(Bitmap bitmap)
    {
            shareBitmap=bitmap;
    }

    /*
    * Share by command
    * */
    public void shareByCmd() {
        Intent intent=new Intent(Intent.ACTION_SEND);
        if(shareBitmap!=null)
        {   //is share image
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
            intent.putExtra("Kdescription", shareMsg);

            String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), shareBitmap,"Image Description", null);
            Uri imageUri = Uri.parse(path);
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);

            intent.setType("image/*");
        }
        else  {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
        }

        AppLog.logInfo("ShareByCmd = "+sharePackage);
        // An empty package lets the chooser list every app that accepts the intent.
        if(sharePackage.length()>0) {
            intent.setPackage(sharePackage);

        }
        try {
            context.startActivity(Intent.createChooser(intent, shareTitle));
        }catch (Exception ex)
        {
            ex.printStackTrace();
            AppLog.logError("share execption:"+ex.toString());
        }

        // The reset runs even when startActivity failed, so target, title and message must be sent
        // again before the next Run.
        resetShareData();
    }

    /*
    * Share the app
    * */
    public void shareOha() {
        AppLog.logInfo("share ShareOha:");
        String  shareSms=AppConfig.shareSmsText;
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("image/*");
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.df_oha_722);
        Uri imageUri = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, null, null));
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name)+context.getString(R.string.share_step));
        intent.putExtra("sms_body", shareSms);
        intent.putExtra("Kdescription", shareSms);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
        // These flags let the receiving app read and write the media-store image URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_TEXT, shareSms);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_to_friend)));    }

    /*
    * Decode url
    * */
    String decodeUrl(String urlString)
    {
        try {
            // Turns '+' into a space and decodes %XX escapes as UTF-8, so "Hi%20there+all" becomes
            // "Hi there all". A malformed escape returns "" instead of throwing.
            return URLDecoder.decode(urlString, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
