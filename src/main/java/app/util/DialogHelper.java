/*
 * Shows one shared AlertDialog from any thread by posting its creation and display to a Handler.
 * It also picks device-specific support titles, URLs and help text by matching the lower-cased
 * Build manufacturer and model strings against vendor names. The dialog, the builder and the
 * context are static, so all callers share one dialog. showDialog rebuilds the dialog unless it is
 * showing, prepareDialog builds it only while none exists, and dismissDialog posts its dismissal.
 * The stored context is cast to Home before showing, so callers must pass that activity, and
 * nothing is shown once it is finishing.
 */
package app.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;

import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.R;

public abstract class DialogHelper {
	/**
	 * Never reset to null in this class, so once set, prepareDialog reuses whichever dialog was
	 * last built, along with its title and message.
	 */
	static AlertDialog dialog;
	 static AlertDialog.Builder dialogBuilder = null;

	static Context context =null;

	/**
	 * A substring match on either string, so the vendor name anywhere in the manufacturer or the
	 * model counts.
	 */
	public static boolean  isOppo()
	{
		String manufa=android.os.Build.MANUFACTURER.toLowerCase();
		String model = android.os.Build.MODEL.toLowerCase();	
		return manufa.indexOf("oppo")>=0||model.indexOf("oppo")>=0;
	}
	public static boolean  isVivo()
	{
		String manufa=android.os.Build.MANUFACTURER.toLowerCase();
		String model = android.os.Build.MODEL.toLowerCase();	
		return manufa.indexOf("vivo")>=0||model.indexOf("vivo")>=0;
	}
	public static boolean  isSamsung()
	{
		String manufa=android.os.Build.MANUFACTURER.toLowerCase();
		String model = android.os.Build.MODEL.toLowerCase();	
		// When AppConfig.logEnabled is set, this returns true on every device, whatever its
		// strings.
		if(AppConfig.logEnabled)return true;
		return manufa.indexOf("samsung")>=0||model.indexOf("samsung")>=0;
	}
	/**
	 * The first two vendor checks take precedence over the third, which looks only at the
	 * manufacturer string. Devices that match none of them get an empty string.
	 */
	public static   String getSupportTitle(Context context)
	{		
		String manufa=android.os.Build.MANUFACTURER.toLowerCase();

			if(isOppo()==true)
		{
			return context.getResources().getString(R.string.oppo_support);
			
		}else if(isVivo()==true)
		{
			return context.getResources().getString(R.string.vivo_support);
			
		}
			if(manufa.indexOf("sony")>=0)
		{
			return context.getResources().getString(R.string.sony_support);
		}
			return ""; 
	}
	/**
	 * Returns a URL only for the first two vendor checks and an empty string for every other
	 * device.
	 */
	public static   String getSupportUrl()
	{		
		String manufa=android.os.Build.MANUFACTURER.toLowerCase();
		String model = android.os.Build.MODEL.toLowerCase();	
			if(isOppo()==true) return "http://www.vendor.example/Support/OTG/OPPO/";else
				if(isVivo()==true) return "http://www.vendor.example/Support/OTG/Vivo/";else return "";

	 
	}
	/**
	 * Uses the same precedence as getSupportTitle. Because the third check calls isSamsung, a
	 * device that misses the first two checks gets that text whenever logging is enabled.
	 */
	public static String getHelpText(Context context)
	{

		String helpText="";
		
			if(isOppo()==true)
			{
				helpText=context.getResources().getString(R.string.oppo_warning);
			}
			else
				{
					
						if(isVivo()==true)
						{
							helpText=context.getResources().getString(R.string.vivo_help_text);	
						}else if(isSamsung()==true){
							helpText=context.getResources().getString(R.string.samsung_help_text);				
						} 
					
				
				}
		return helpText;
	}
	/**
	 * Posts a dismissal only when a dialog exists and is showing. The dismissal runs on the
	 * handler's thread, and any exception there is printed and swallowed.
	 */
	public static void dismissDialog(Handler handler, final Context context) {
	 
		// The context is stored even when there is nothing to dismiss, which replaces the shared
		// one.
		DialogHelper.context=context;
		if(dialog==null)
		{
 			return;
		}
		if(dialog==null||!dialog.isShowing())
		{
			return;
		}
		handler.post(
			new Runnable(){

				@Override
				public void run() {
					try {
						dialog.dismiss();
					} catch (Exception exds) {
						exds.printStackTrace();
					}
					
				}

			}  
		);  
		}
	
	public static void showDialog(Handler handler, final Context context
     ,final String strTitle,final String strContent,final String strSet ) {
	 
		DialogHelper.context=context;
		

		{
			handler.post(
					new Runnable() { 

						public void run() {
							try
							{
							
							// Checked inside the posted Runnable, so the decision uses the state
							// at run time rather than at call time. A request that arrives while a
							// dialog is visible is dropped.
							if(dialog!=null&&dialog.isShowing()==true)
							{
							return ;
							}
								
							dialogBuilder=   new AlertDialog.Builder(DialogHelper.context).setIcon(R.drawable.oh_white_o).
							  setTitle(strTitle).setMessage(strContent)
							  .setPositiveButton(strSet,
									 new android.content.DialogInterface.OnClickListener() {
										// The listener is empty because an AlertDialog button
										// click already dismisses the dialog.
										public void onClick(DialogInterface dialog, int which) {

										}
									}); 
							
							dialog=dialogBuilder.create();
							
							 // Skips showing once the activity is finishing. Any context that is
							 // not a Home throws ClassCastException here, which the catch below
							 // prints.
							 if(!((Home)DialogHelper.context).isFinishing()){
								 dialog.show();
								 }
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
					
					}});

			  

		}
		
		}

	public static void prepareDialog(Handler handler, final Context context
		, final String strTitle,final String strContent,final String strSet ) {
 
		DialogHelper.context=context;
		// Builds the dialog on the calling thread, and only when none exists. While a dialog
		// exists, the new title, content and button text are ignored.
		if(dialog==null)
		{			
			try
			{
				dialogBuilder=   new AlertDialog.Builder(context).setIcon(R.drawable.oh_white_o).
				  setTitle(strTitle).setMessage(strContent)
				  .setPositiveButton(strSet,
					 new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					}); 
				 if(dialogBuilder!=null) 
					 {
					 	dialog=dialogBuilder.create();
					 }
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		if(dialog ==null )
		{
			return;
		}
		// isShowing is read on the calling thread, and a show is posted only when the dialog is
		// not visible at that moment.
		if(!dialog.isShowing())
		{
		 
			handler.post(
			 new Runnable() { 

				public void run() {
					
					try
					{
						if(!((Home)DialogHelper.context).isFinishing())
						{
							try
							{
								dialog.show();
							
							
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
					
						}
						
						
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				
				}});

		}

		}
	
}
