/*
 * Application subclass that, in onCreate, records itself and the application context in static
 * fields so code without a Context can reach them. It also offers static bitmap, text and value
 * slots, instance getters for the first two, an activity list and a settable context field.
 */
package com.syvimex.home;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import app.icon.PointDatabase;

import java.util.LinkedList;
import java.util.List;

public class oMassageApp extends Application {
	 /** 上下文 */
    private static Context appContext; 
 
    
    /**
     * Assigned in onCreate; getInstance creates an object only if called before that.
     */
    private static oMassageApp instance;

	private Context context;

    public static Bitmap bitmap;
    public static String text ;
    public static int value ;
    
    private List activities = new LinkedList();  

  
	// 声明一个 PointDataBase 对象
	public PointDatabase pointDatabase;
    
    public static Context getAppContext() {  
 	   return appContext; 
   } 
 
	
    /**
     * An object built here before onCreate is not the running Application, and onCreate later
     * replaces it with the real one.
     */
    public static oMassageApp getInstance() {
	        if (instance == null) {
	            instance = new oMassageApp();
	
	        }
	
	        return instance;
    }
	
	
    public void setContext(Context mContext) {
	            this.context = mContext;
    }
	public void addActivity(Activity activity){
		activities.add(activity); 
	} 	
      
	/**
	 * The getters read static fields, so every instance returns the same values.
	 */
	public Bitmap getBitmap(){
	    	  
	               return bitmap;
	 }
		  
	public String getText(){
	    	
	               return text;
	}
	
    @Override  
    public void onCreate() {  
 	   super.onCreate(); 	   
	    instance = this;
	    appContext = getApplicationContext(); 
    }  
  	  
    
	

}
