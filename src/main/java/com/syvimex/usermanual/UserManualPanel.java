/*
 * Shows a manual panel over a container, listing cure diseases, body positions, reflect regions
 * and favorites read from a PointDatabase and a FavoriteStore, and opens an AcupointPanel popup
 * for a picked row. The integer mode decides what refreshList builds. Modes 1, 8 and 9 fill an
 * ExpandableListView through GroupedListAdapter. Modes 0, 2 to 7 and 10 fill the flat items list,
 * with notes in modes 3 to 7, which ManualListAdapter shows. Flat-list clicks read the row text
 * back, strip its "N." prefix, load the entry through pageDb and pass a mode, a name and a string
 * array to the popup's show3. show2 opens both databases, rebuilds the action bar and then
 * refreshes, so every list and click path depends on show2 having run first.
 */
package com.syvimex.usermanual;

import android.app.ActionBar;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.icon.FavoriteStore;
import app.icon.PointDatabase;
import app.massage.PositionPanel;

import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

public class UserManualPanel
{
	// *******************現在的顯示狀態參數：模式與選項名稱******************************
	int mode = 1;  //0 = points of one cure disease, 1 = cure disease categories, 2 and 3-7 = cure disease lists, 8 = reflect regions, 9 = body regions, 10 = favorites
	/**
	 * Name of the selected entry: mode 0 lists the rows of this cure disease, the star shows its
	 * favorite state, and most modes write it to the title.
	 */
	String currentKey = "";

	/**
	 * Every row click opens this popup through show3; while it is attached, list clicks are
	 * ignored and handleBack closes it first.
	 */
	AcupointPanel detailPopup;
	PositionPanel positionPanel;  //the grid of position pictures over the body regions (mode 9)
	/**
	 * hide calls this without a null check, so setListener must run before the panel is first
	 * hidden.
	 */
	OnCloseListener listener;

	//*********************lists shown in the manual****************************
	ArrayList items = new ArrayList();  //to store strings showing in the main list of manual
	/**
	 * Feature notes for modes 3 to 7, kept at the same index as their item so getView can read
	 * notes.get(position).
	 */
	ArrayList notes = new ArrayList();
	/**
	 * In mode 0 this starts with one entry for the headline row and then gets one entry per listed
	 * position.
	 */
	ArrayList details = new ArrayList();  //pulse settings for the items of the main list
	ArrayList extras = new ArrayList();

	ArrayList childLists = new ArrayList();  //to store strings showing in the expandable list of manual
	/**
	 * Flat-list boundary. In mode 0 it counts the headline plus the positions, which is also the
	 * index of the reflect headline. In mode 10 it is the number of favorite positions plus their
	 * headline.
	 */
	int groupCount;
	/**
	 * Used only in mode 10: items.size() after the favorite cure diseases and their headline,
	 * which is the index of the positions headline. It is zero when there are no favorite cure
	 * diseases.
	 */
	int firstGroupEnd;
	/**
	 * Used only in mode 10: the number of reflect rows including their headline, computed as what
	 * is left after the first two groups.
	 */
	int secondGroupEnd;

	/**
	 * True from show2 until hide; handleBack and hide act only while it is set.
	 */
	public boolean attached;
	boolean favoriteMode = false;
	/**
	 * Parent given to show2; rootView is added to it and removed from it, and the popup is shown
	 * over it.
	 */
	private ViewGroup container;
	
	String logTag = "_user_manual_";  //for debug log
	Context context;
	/**
	 * Each fill method for modes 1, 8 and 9 replaces this with a new adapter.
	 */
	GroupedListAdapter groupAdapter;
	

	//UI	
	TextView titleText;
	/**
	 * The three tab buttons switch to modes 1, 8 and 9, but bindButtons sets all of them GONE.
	 */
	Button firstTabButton;
	Button thirdTabButton;
	Button secondTabButton;
	/**
	 * Flat list for modes 0, 2 to 7 and 10; refreshList makes either this or expandableList
	 * visible, never both.
	 */
	private ListView listView;
	/**
	 * Grouped list for modes 1, 8 and 9; the expand listener in findViews keeps at most one group
	 * open.
	 */
	private ExpandableListView expandableList;
	ImageView homeButton;
	/**
	 * Star in the action bar's custom view; setupActionBar looks it up, so it is null until that
	 * method has run.
	 */
	ImageView favoriteIcon;
	ImageView backButton;
	private LayoutInflater inflater;
	/**
	 * Inflated once in the constructor, then added to the container on show2 and removed on hide.
	 */
	private View rootView;
	/**
	 * Opened by the first show2 and kept open; every refresh and click path reads from it, so none
	 * of them can run before show2.
	 */
	private PointDatabase pageDb;

	/**
	 * Opened alongside pageDb in show2; it supplies the favorite cure units, positions and
	 * reflects for mode 10, and the star toggles entries in it.
	 */
	private FavoriteStore favoriteDb;
	private ActionBar actionBar;
	

		
	/**
	 * Holds, as strings, the TimePeriod, Frequency, Strength and PulseWidth column values of a
	 * unit position row; each is empty until refreshList fills it in mode 0.
	 */
	public class PulseSetting
	{
		private String timePeriod = "";
		private String frequency = "";
		private String strength = "" ;
		private String pulseWidth = "";
	}

	/**
	 * Inflates the panel layout and creates the popup and the position grid once; the popup's
	 * close callback restores this panel's action bar. The databases are opened later, in show2,
	 * not here.
	 */
	public UserManualPanel(Context context)
	{
		this.context = context;
		
    	inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
    	rootView = inflater.inflate(R.layout.usermanual_panel, null);

    	detailPopup = new AcupointPanel(this.context) ;
    	positionPanel = new PositionPanel(this.context);
    	detailPopup.setCloseListener(
    		    new AcupointPanel.CloseListener()
    		    {
    		    	public void close()
    		    	{
    		    		setupActionBar(); //back to user manual actionbar
				    }
    		    });
    	
		// Must come after the inflate, because findViews looks up children of rootView.
		init();
	}

	/**
	 * Builds the mode 9 grouped list: each position category becomes a group, its positions become
	 * children, and the result goes to expandableList through a new GroupedListAdapter. The local
	 * summary and details lists shadow the fields of the same name. Each group's names are also
	 * appended to childLists.
	 */
	private void fillBodyLineList()
	{	
		if (AppConfig.logEnabled)
		{				
			Log.i(logTag, "FillBodyLineExpandableList...Begin...");			
		}		
		
        List summary=new ArrayList();
        List details=new ArrayList();

        //先取得群集名稱
        Map<String,String> categoryMap = new LinkedHashMap<String,String>();
        // Categories are gathered in a LinkedHashMap keyed by name, so a category repeated across
        // rows becomes one group at its first position.
        Cursor odr = pageDb.getPositionCategories();

        if((odr!=null)&&(odr.getCount()>0))
        {
        	if(odr.moveToFirst())
        	{
        		do
        		{
                	//category_method_1 : group name
                	String recipeGroupName=odr.getString(odr.getColumnIndex("category_method_1"));
                	String groupCoordValues=odr.getString(odr.getColumnIndex("picture_coordinate"));
                	// Each picture_coordinate value must contain a colon, or pictureloc[1] throws;
                	// a category whose second part is "0,0" gets no group.
                	String[] pictureloc=(groupCoordValues.split(":"));
                	//skip groups without a picture coordinate
                	if(!pictureloc[1].equals("0,0"))
                	{
                		categoryMap.put(recipeGroupName,recipeGroupName);
                	}
           	    }while(odr.moveToNext()); 
        		
        		odr.close();
        	}     // move to first if
        }
		
        //依照群集名稱取得穴道名稱
        for (Entry<String, String> entry : categoryMap.entrySet())
        {
            //group item
            Map curGroupMap = new HashMap();
            
            //取得群集名稱
            String curGroupKey = entry.getKey();
            
        	//放入groupList
        	curGroupMap.put("group", curGroupKey);
        	// Each group is a map with the single key "group", which getGroupView reads.
        	summary.add(curGroupMap);           
            
        	//child item
        	List childList = new ArrayList();
        	ArrayList childText=new ArrayList();
            Cursor odr2 = pageDb.getPositionsByCategory(curGroupKey);
            if((odr2!=null) && (odr2.getCount()>0))
            {
            	if(odr2.moveToFirst())
            	{
            		// One map is shared by all children of this group and gets the keys
            		// child_key0, child_key1 and so on; getChildView picks the text by child
            		// position. For positions A, B, C the map is {child_key0:A, child_key1:B,
            		// child_key2:C}, and childList holds that same map three times.
            		Map curChildMap = new HashMap();
            		int i=0;
            		do
            		{
                		String strPointName=odr2.getString(odr2.getColumnIndex("position_name"));
                		
                		childText.add(strPointName);
                		
                		curChildMap.put(String.format("child_key%d", i), strPointName);               		
                		childList.add(curChildMap);	
                		
                		i=i + 1;   //next sub index                		
            		}while(odr2.moveToNext()); 
            			                        
                    odr2.close(); 
          }}
          	
         	// A group with an empty cursor still gets an empty child list, so groups and details
         	// stay index-aligned.
         	childLists.add(childText);
         	details.add(childList);        	
         }

		if (AppConfig.logEnabled)
		{				
			Log.i(logTag, "FillExpandableList...End...");			
		}		

		groupAdapter=new GroupedListAdapter(context,summary,details);
		expandableList.setAdapter(groupAdapter);
		
		if (AppConfig.logEnabled)
		{				
			Log.i(logTag, "FillExpandableList...SetAdapterDone...");			
		}				
	}		 
	
	/**
	 * Rebuilds the display for the current mode and currentKey. Modes 1, 8 and 9 fill the grouped
	 * list and return early. Other modes rebuild items, plus notes or details, then show listView
	 * with a fresh ManualListAdapter and a click listener that routes each row to the popup. It
	 * writes titleText and may touch favoriteIcon, so setupActionBar must have run first.
	 */
	private void refreshList()
	{
		titleText.setText(currentKey);
		if(mode==0)
	    {
			if(items!=null)
			{
				items.clear();
				details.clear();
			}
			if(favoriteMode)
				favoriteIcon.setVisibility(View.VISIBLE);
			
			items=null;
			items=new ArrayList();
			details=null;
			details=new ArrayList();
			// Row 0 is a headline; getView and the click listener match its exact text to style it
			// and to ignore clicks on it.
			items.add(context.getResources().getString(R.string.user_manual_fill_gufang));
			//one pulse setting object is shared by all the rows
			PulseSetting tmpPulse=new PulseSetting();
			details.add(tmpPulse);

			// Only the first matching cure disease row is used; its unit_id selects the positions
			// of that unit.
			Cursor administerCursor =pageDb.findCureSick(currentKey);
			groupCount=0;
			if(administerCursor!=null && (administerCursor.getCount()>0))
			{

				if(administerCursor.moveToFirst())
				{
					String unitID=administerCursor.getString(administerCursor.getColumnIndex("unit_id"));
					Cursor cureUnitSps = pageDb.getUnitPositions(unitID);   //to get positions for one curedisease
					if((cureUnitSps!=null) && (cureUnitSps.getCount()>0))
		   	    	{	
							if(cureUnitSps.moveToFirst())
							{
								int timePeriodidx=cureUnitSps.getColumnIndex("TimePeriod");
								int freqidx=cureUnitSps.getColumnIndex("Frequency");
								int strengthidx=cureUnitSps.getColumnIndex("Strength");
								int pulseWidthidx=cureUnitSps.getColumnIndex("PulseWidth");
								
								do
								{
									 String spid=cureUnitSps.getString(cureUnitSps.getColumnIndex("sick_position_id"));
									 
									 // Positions without a picture are left out of the list.
									 if(pageDb.hasPicture(spid)==true)
									 {
										 String positionName = pageDb.getPositionName(spid);
										 items.add(positionName);
										 
										 tmpPulse.timePeriod=cureUnitSps.getString(timePeriodidx);
										 tmpPulse.frequency=cureUnitSps.getString(freqidx);
										 tmpPulse.strength=cureUnitSps.getString(strengthidx);
										 tmpPulse.pulseWidth=cureUnitSps.getString(pulseWidthidx);
										 details.add(tmpPulse);
										 
									 }

								} while(cureUnitSps.moveToNext());
	
				           
								
							}   //move to first if
						cureUnitSps.close();
						}					
						else if (cureUnitSps!=null)
							cureUnitSps.close();
					
				}
			
			administerCursor.close();
			
			}
			
			// groupCount now counts the headline plus the listed positions. For a headline and two
			// positions it is 3, so the reflect headline lands at index 3 and clicks at indexes 1
			// and 2 open positions.
			groupCount=items.size();

			  //reflect items are only shown for Chinese locales
			  Locale currentLocale =context.getResources().getConfiguration().locale;
			  // The configuration locale is compared by reference with the Locale constants.
			  // Failing that, the default locale's string form must be zh_TW or zh_CN, and the
			  // configuration locale must not be the KOREA or ENGLISH constant.
			  boolean localeNeedReflect =
				  			(currentLocale == Locale.TAIWAN) ||
				  			(currentLocale == Locale.CHINA) ||
				  			(
				  				(currentLocale != Locale.KOREA) &&
				  				(currentLocale != Locale.ENGLISH) &&
				  				(
							  	Locale.getDefault().toString().equals("zh_TW") ||
							  	Locale.getDefault().toString().equals("zh_CN")
				  				)
							);
			  secondGroupEnd=0;

			  if(localeNeedReflect)
			  {
				  // The reflect headline is added whenever the locale allows it, even when no
				  // reflect rows follow.
				  items.add(context.getResources().getString(R.string.user_manual_fill_reflect));  //read Reflect points list

		    // As with positions, only the first reflect unit row is read.
		    Cursor odrRecipes2 = pageDb.getReflectUnit(currentKey);

		    if(odrRecipes2!=null && odrRecipes2.getCount()>0)
		    {

				if(odrRecipes2.moveToFirst())
				{
					String strunit=odrRecipes2.getString(odrRecipes2.getColumnIndex("unit_id"));
					Cursor cureUnitSps = pageDb.getUnitReflects(strunit);   //to get reflect points for one curedisease if yes
					if((cureUnitSps!=null) && (cureUnitSps.getCount()>0))
		   	    	{
							if(cureUnitSps.moveToFirst())
							{
								 int reflectidx=cureUnitSps.getColumnIndex("sick_reflect_id");
								 do
								 {
									 String reflectName = cureUnitSps.getString(reflectidx);
									 // Each sick_reflect_id is turned into a display name before
									 // it is listed.
									 reflectName = pageDb.getReflectName(reflectName);
									 items.add(reflectName);

								 } while(cureUnitSps.moveToNext());

							}   //move to first if
							cureUnitSps.close();

		  			}
				}
		    
		   odrRecipes2.close(); 	
		   
		    }
			  }
	    }
		else if(mode==2)
	    {
			// Mode 2 lists each cure disease name from queryCureSick that has a unit in mode "2"
			// with at least one position that has a picture.
			items=null;
			items=new ArrayList();
			Cursor odr = pageDb.queryCureSick();
			
			if(odr!=null)
			{
				if(odr.moveToFirst())
				{
					 int cureSickNameidx=odr.getColumnIndex("cure_sick");
					 do 
					 {
						 String strname = odr.getString(cureSickNameidx);
						 if(hasUnitData(strname, "2"))
						 {
							 items.add(strname);  
						 }
							
					 } while(odr.moveToNext());
		               
					    
					 odr.close();
	       
				}  //move to first	
			}
	    }
		else if((mode==4)||(mode==3)||(mode==5)||(mode==6)||(mode==7))
	    {
			// Modes 3 to 7 query cure diseases with the mode number as a string (mode 5 passes
			// "5") and keep items and notes parallel.
			items=null;
			items=new ArrayList();
			notes=null;
			notes=new ArrayList();
			Cursor odr = pageDb.getCureSicksByMode(String.format("%s", mode));
			int cureSickNameidx=odr.getColumnIndex("cure_sick");
			int cureSickNoteidx=odr.getColumnIndex("_note");
			
			if(odr.moveToFirst())
			{       
				 do 
				 {
					 String strname = odr.getString(cureSickNameidx);
					 // A name that is already listed is skipped, so a duplicate from the query
					 // appears once, with the note of its first row.
					 if(items.indexOf(strname)==-1)
					 {
						 //find if still have the point list needed by the curedisease					
						 if(hasUnitData(strname, String.format("%s", mode))) 
						 {
							items.add(strname);  
							String strnote = odr.getString(cureSickNoteidx);  //read the feature description for the cure name
							notes.add(strnote);
						}
					  }
				} while(odr.moveToNext());
	                    
				    
				 odr.close();
	                  
				
			}  //move to first		
	    }
	    else if(mode==1)
	    {
	    	// Modes 1, 8 and 9 show the grouped list and return before any flat-list adapter or
	    	// listener is set.
	    	titleText.setText(context.getResources().getText(R.string.user_manual));	
	    	listView.setVisibility(View.INVISIBLE);
	    	expandableList.setVisibility(View.VISIBLE);
    		fillExpandableList();
    		return;
	    }
	    else if(mode==9)
	    {			
	    	titleText.setText(context.getResources().getText(R.string.user_manual_ui_region_recipe));	
	    	if(items!=null)
				items.clear();
			
	    	items=null;
	    	items=new ArrayList();
	    	listView.setVisibility(View.INVISIBLE);
	    	expandableList.setVisibility(View.VISIBLE);
    		
    		fillBodyLineList();	
	    	return;
	    }
	    else if(mode==8)   //reflect list for all kind points
	    {	
	    	titleText.setText(context.getResources().getText(R.string.user_manual_ui_region_reflect));	
	    	listView.setVisibility(View.INVISIBLE);
	    	expandableList.setVisibility(View.VISIBLE);
    		
	    	fillReflectList();
	    	return;
	    }
		else if(mode==10)  //favorite mode
	    {
			// Mode 10 lays items out as up to three headed groups: favorite cure diseases,
			// favorite positions, then favorite reflects when the locale allows. firstGroupEnd,
			// groupCount and secondGroupEnd mark the boundaries between them.
			if(items!=null)
				items.clear();
			
	    	items=null;
	    	items=new ArrayList();
	    	
	    	titleText.setText(currentKey);	

			// Get all the favorite Cure Disease and Position
			
			Cursor odrRecipes2 = favoriteDb.getFavoriteCureUnits();
		    // The boundaries are reset so that a missing group counts as zero rows.
		    groupCount=0;
		    firstGroupEnd=0;
		    secondGroupEnd=0;
		    
	        if (odrRecipes2!=null && (odrRecipes2.getCount()>0))
	        {
	        	//add a dummy headline here
	      	  items.add(context.getResources().getString(R.string.user_manual_ui_favorite_cureuint));
	      	  if(odrRecipes2.moveToFirst())
	      	  {
	      		int sickUnitidx=odrRecipes2.getColumnIndex("sick_unit_id");
	      		
	      		do
	      		{
	            	String strUnit2=odrRecipes2.getString(sickUnitidx);
	            	// Favorites store unit IDs; each one is mapped to its cure disease name for
	            	// display.
	            	String cureDiseaseName = pageDb.getCureSickName(strUnit2);

		    			items.add(cureDiseaseName);
	            }while(odrRecipes2.moveToNext());
		    			
	      		// Example: a headline and two cure diseases give firstGroupEnd 3, so index 3 holds
	      		// the positions headline.
	      		firstGroupEnd=items.size();
	      		odrRecipes2.close(); 
	        }
	      }

		 //start to add all the favorite points
		  Cursor odrRecipes = favoriteDb.getFavoritePositions();
		    // Reset again, so groupCount stays zero when no favorite position exists.
		    groupCount=0;
	        if (odrRecipes!=null)
	        {
	      	  if(odrRecipes.moveToFirst())
	      	  {
	      		//add a dummy headline here
	      	  	  items.add(context.getResources().getString(R.string.user_manual_ui_favorite_position));
	      	  	  int fvrtPositionidx=odrRecipes.getColumnIndex("position_international_code");	        		  


	     		 do 
	     		 {	     			
	     			 String spid = odrRecipes.getString(fvrtPositionidx);
	     			 String pointName2 = pageDb.getPositionName(spid);

	     			 items.add(pointName2);

	     		 }while(odrRecipes.moveToNext());

	     	     // Continuing the example, a headline and two positions make items.size() 6 and
	     	     // groupCount 3, so the positions sit at indexes 4 and 5.
	     	     groupCount = items.size() - firstGroupEnd;
	     		 odrRecipes.close(); 
	        }
	      }  //not null	
	        
		  //reflect items are only shown for Chinese locales
		  Locale currentLocale =context.getResources().getConfiguration().locale;
		  boolean localeNeedReflect =
			  			(currentLocale == Locale.TAIWAN) ||
			  			(currentLocale == Locale.CHINA) ||
			  			(
			  				(currentLocale != Locale.KOREA) &&
			  				(currentLocale != Locale.ENGLISH) &&
			  				(
						  	Locale.getDefault().toString().equals("zh_TW") ||
						  	Locale.getDefault().toString().equals("zh_CN")
			  				)
						);
		  secondGroupEnd=0;
	        
	        if(localeNeedReflect)
	        {
			    Cursor odrRecipes3 = favoriteDb.getFavoriteReflects();
			    
			    if (odrRecipes3!=null)
		        {
			      	  if(odrRecipes3.moveToFirst())
			      	  {
			      		//add a dummy headline here
			      	  	  items.add(context.getResources().getString(R.string.user_manual_ui_favorite_reflect));
			      	  	  int fvrtReflectidx=odrRecipes3.getColumnIndex("reflect_unit_id");
			      	  	  
			     		 do 
			     		 {
			     			 String strUnit = odrRecipes3.getString(fvrtReflectidx);
			     			 // Each reflect_unit_id value is turned into a name through
			     			 // getReflectName.
			     			 String pointName3 = pageDb.getReflectName(strUnit);
			     			 items.add(pointName3);

			     		 }while(odrRecipes3.moveToNext());

			    		// With a headline and two reflects after that, items.size() is 9 and
			    		// secondGroupEnd is 9 - 3 - 3 = 3.
			    		secondGroupEnd = items.size() - groupCount - firstGroupEnd;
			     		 odrRecipes3.close(); 
			      	  }
			     }
	        }
	    }
		
		// Reached by modes 0, 2 to 7, 10 and any other mode value. A new adapter is set each time,
		// and ListView drops its recycled views when its adapter is replaced, so each row is
		// inflated with the layout for the current mode.
		listView.setVisibility(View.VISIBLE);
		expandableList.setVisibility(View.INVISIBLE);
	    listView.setAdapter(new ManualListAdapter(context));
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			// Turns the clicked row into the arguments for show3. skinShowMode starts at 1 and
			// skinShowString at null; each mode branch may change both and calls a pageDb load
			// method before the popup opens.
			public void onItemClick(AdapterView adapterView, View view, int position, long id)
			{
				int skinShowMode=1;
				String[] skinShowString=null;

				// A click while the popup is open is ignored.
				if (detailPopup.attached == true)
				{
					return;
				}

				// The name comes from the row's visible text, which still carries the "N." prefix
				// added in getView.
				TextView textView = (TextView) view.findViewById(R.id.main_text);
				String name = textView.getText().toString();
				
				if(mode==0)
				{					
					// Headline rows are recognised by their exact text. Other rows lose everything
					// up to and including the first dot, so "2.Name" becomes "Name"; a text with
					// no dot stays whole, because indexOf gives -1.
					if( 
							(name.equals(context.getResources().getString(R.string.user_manual_fill_gufang)))||
							(name.equals(context.getResources().getString(R.string.user_manual_fill_reflect)) )
						)
					{
						//headline rows are not clickable
						return;
					}
					else
						//取得穴道名稱
						 name=name.substring(name.indexOf(".")+1, name.length());
					
					//調整點穴
					if(position<groupCount)
					{
						// Rows before groupCount are positions and open the popup in mode 9; rows
						// after the reflect headline open it in mode 8.
						skinShowString = context.getResources().getStringArray(R.array.userManual_YaoJiSkinDetail);
						pageDb.loadPosition(name);
						skinShowMode = 9;
					}
					//調整反射區
					else
					{
						pageDb.loadSelection(name);
						
						skinShowString = context.getResources().getStringArray(R.array.userManual_ReflectSkinDetail);
						skinShowMode= 8;
					}
				}
				else if(mode==10)
				{	
					if( 
							(name.equals(context.getResources().getString(R.string.user_manual_ui_favorite_cureuint)))||
							(name.equals(context.getResources().getString(R.string.user_manual_ui_favorite_position)) )||
							(name.equals(context.getResources().getString(R.string.user_manual_ui_favorite_reflect)) )
						)
					{
						//headline rows are not clickable
						return;
					}
					else
						//取得穴道名稱
						 name=name.substring(name.indexOf(".")+1, name.length());
					
					// Rows before firstGroupEnd are favorite cure diseases; clicking one turns the
					// panel into the mode 0 list for that disease instead of opening the popup.
					if(position<firstGroupEnd) //is cure disease
					{
						mode=0;
						currentKey=name;//assign select cure disease to title
				    	refreshList(); //re-new for cure disease mode
				    	updateFavoriteIcon();
				    	return;
					}
					//調整點穴
					else if((position>firstGroupEnd) && 
							(position<(firstGroupEnd + groupCount))
							)
					{
						// The positions lie between the positions headline at firstGroupEnd and
						// the reflect headline at firstGroupEnd + groupCount. With boundaries 3
						// and 3, indexes 4 and 5 open mode 9 and later rows open mode 8.
						skinShowString = context.getResources().getStringArray(R.array.userManual_YaoJiSkinDetail);
						pageDb.loadPosition(name);
						
						skinShowMode = 9;
					}
					//調整反射區
					else
					{
						pageDb.loadSelection(name);
						
						skinShowString = context.getResources().getStringArray(R.array.userManual_ReflectSkinDetail);
						skinShowMode= 8;
					}
				}
				//以病名進行穴道列表
				else if(mode==2)
				{
					name=name.substring(name.indexOf(".")+1, name.length());
						
					//取得疾病名稱-->疾病ID-->穴道ID
					Cursor c = pageDb.findCureSickInMode(name, "2");
					// The first mode "2" unit of the disease supplies the position IDs that have
					// pictures, which become skinShowString. skinShowMode stays 1, the same mode
					// the grouped list passes for a mode 1 click.
					if((c!=null) && (c.getCount()>0))
					{
						if (c.moveToFirst())
						{
							//取得疾病名稱的 unit ID
							int unitidx=c.getColumnIndex("unit_id");
							String unitID=c.getString(unitidx);

						    Cursor odrPosition=pageDb.getUnitPositions(unitID);

						    if(odrPosition!=null && (odrPosition.getCount()>0))
						    {
					           ArrayList<String> PalaceIDs=new ArrayList<String>();
					           
						       if(odrPosition.moveToFirst())
						       {
									int spidx=odrPosition.getColumnIndex("sick_position_id");
			    					do {
			    						String strls_spid=odrPosition.getString(spidx);
			    						
			    						//validate the SPID here
			    						if (pageDb.hasPicture(strls_spid)==true)
			    						{        
			    							PalaceIDs.add(strls_spid);
			    						}           					   
			    					} while(odrPosition.moveToNext());
			    					 
			    					skinShowString=PalaceIDs.toArray(new String[0]); 
						       }
						    }
						    odrPosition.close();
							pageDb.loadSelection(name);
						}
					      c.close();
					}//end if	
				}
				//以脈診名稱或穴道名稱進行列表
				else if((mode==4)||(mode==3)||(mode==5)||(mode==6)||(mode==7))
				{
					// Same lookup as in mode 2, but the unit is searched within the current mode,
					// for example "6" for mode 6; skinShowMode again stays 1.
					name=name.substring(name.indexOf(".")+1, name.length());
					
					//取得疾病名稱-->疾病ID-->穴道ID
					Cursor c = pageDb.findCureSickInMode(name, String.format("%d",mode));
					if((c!=null) && (c.getCount()>0))
					{
						if (c.moveToFirst())
						{
							//取得疾病名稱的 unit ID
							int unitidx=c.getColumnIndex("unit_id");
							String unitID=c.getString(unitidx);
						    Cursor odrPalace=pageDb.getUnitPositions(unitID);
						    
						    if(odrPalace!=null && odrPalace.getCount()>0)
						    {
					           ArrayList<String> PalaceIDs=new ArrayList<String>();
					           
						       if(odrPalace.moveToFirst())
						       {
									int spidx=odrPalace.getColumnIndex("sick_position_id");
			    					do {
			    						String strls_spid=odrPalace.getString(spidx);
			    						
			    						//validate the SPID here
			    						if (pageDb.hasPicture(strls_spid)==true)
			    						{        
			    							PalaceIDs.add(strls_spid);
			    						}           					   
			    					} while(odrPalace.moveToNext());
			    					 
			    					skinShowString=PalaceIDs.toArray(new String[0]); 
						       }
						    }
						    odrPalace.close();
							pageDb.loadSelection(name);							    
						}
						c.close();
					}//end if
				}
				else
				{
					// Any other mode opens the popup with an empty name and the mode itself.
					name="";
					skinShowMode=mode;
				}
				
				//popup new window
				detailPopup.show3(container, skinShowMode ,name, skinShowString);				
			}
			
		});  //listView set on	
	}

    /**
     * Builds the mode 8 grouped list the same way as fillBodyLineList, from reflect categories and
     * their reflect_region names, with no picture filter. It empties items first.
     */
    private void fillReflectList()
    {
		if(AppConfig.logEnabled)
		{			
			Log.i(logTag, "FillReflectExpandableList...Begin...");		
		}
		
        List summary=new ArrayList();
        List details=new ArrayList();
        
        //先取得群集名稱
        Map<String,String> categoryMap = new LinkedHashMap<String,String>();
        Cursor odr = pageDb.getReflectCategories();
        items.clear();
       
        if((odr!=null)&&(odr.getCount()>0))
        {
        	if(odr.moveToFirst())
        	{
        		do
        		{
		        	//category_method_1 : group name
		        	String recipeGroupName=odr.getString(odr.getColumnIndex("category_method_1"));		        
		        	{
		        		categoryMap.put(recipeGroupName,recipeGroupName);
		        	}
		   	    }while(odr.moveToNext()); 
				    
			    odr.close();
				    
            }     // move to first if
         }
        
        //依照群集名稱取得反射區名稱
        for (Entry<String, String> entry : categoryMap.entrySet())
        {
            //group item
            Map curGroupMap = new HashMap();
            
            //取得群集名稱
            String curGroupKey = entry.getKey();
            
            //放入groupList
            curGroupMap.put("group", curGroupKey);
            summary.add(curGroupMap);           
            
            //child item
            List childList = new ArrayList();
            ArrayList childText=new ArrayList();
            Cursor odr2 = pageDb.getReflectsByCategory(curGroupKey);
            
            if((odr2!=null) && (odr2.getCount()>0))
            {
                if(odr2.moveToFirst())
                {
                	// Same shared child map as in fillBodyLineList, keyed child_key0 upward.
                	Map curChildMap = new HashMap();
                    int i=0;
                    
                    do
                    {
                    	String strPointName=odr2.getString(odr2.getColumnIndex("reflect_region"));
                    	childText.add(strPointName);                 		
                        curChildMap.put(String.format("child_key%d", i), strPointName);               		
                        childList.add(curChildMap);         		
                        i=i + 1;   //next sub index                		
                    }while(odr2.moveToNext()); 
                	                            
                    odr2.close(); 
              }}
                
            childLists.add(childText);
            details.add(childList);             
        }

		if(AppConfig.logEnabled)
		{			
			Log.i(logTag, "FillExpandableList...End...");		
		}		

        groupAdapter = new GroupedListAdapter(context,summary,details);
        expandableList.setAdapter(groupAdapter);
        
		if(AppConfig.logEnabled)
		{			
			Log.i(logTag, "FillExpandableList...SetAdapterDone...");		
		}		            
	}	
	
    /**
     * Builds the mode 1 grouped list. Each cure_sick_category value becomes a group and its cure
     * diseases become children, keeping only those for which hasPositionData finds a position with
     * a picture.
     */
    private void fillExpandableList()
    {
		if(AppConfig.logEnabled)
		{			
			Log.i(logTag, "FillExpandableList...Begin...");		
		}
		
        List summary=new ArrayList();
        List details=new ArrayList();
        
        //先取得群集名稱
        Map<String,String> categoryMap = new LinkedHashMap<String,String>();
        Cursor odr = pageDb.getCureSickCategories();
        items.clear();
       
        if((odr!=null)&&(odr.getCount()>0))
        {
        	if(odr.moveToFirst())
        	{
        		do
        		{
		        	String recipeGroupName=odr.getString(odr.getColumnIndex("cure_sick_category"));

		        	{
		        		categoryMap.put(recipeGroupName,recipeGroupName);
		        	}
		   	    }while(odr.moveToNext()); 
		    
			    odr.close();
		    
            }     // move to first if
         }
        
        //依照群集名稱取得病名
        for (Entry<String, String> entry : categoryMap.entrySet())
        {
            //group item
            Map curGroupMap = new HashMap();
            
            //取得群集名稱
            String curGroupKey = entry.getKey();
            
            //放入groupList
            curGroupMap.put("group", curGroupKey);
            summary.add(curGroupMap);           
            
            //child item
            List childList = new ArrayList();
            ArrayList childText=new ArrayList();
            Cursor odr2 = pageDb.getCureSicksByCategory(curGroupKey);
            
            if((odr2!=null) && (odr2.getCount()>0))
            {
                if(odr2.moveToFirst())
                {
                	Map curChildMap = new HashMap();
                    int i=0;
                    
                    do
                    {
                    	String strPointName=odr2.getString(odr2.getColumnIndex("cure_sick"));
                    	//only list cure diseases that have position data
                    	if(hasPositionData(strPointName)==true)
                    	{
                    		// i grows only for kept rows, so the keys stay contiguous and
                    		// child_keyN matches child position N. If two of three diseases are
                    		// kept, they get child_key0 and child_key1.
                    		childText.add(strPointName);                 		
                    		curChildMap.put(String.format("child_key%d", i), strPointName);               		
                    		childList.add(curChildMap);         		
                    		i=i + 1;   //next sub index
                    	}
                    }while(odr2.moveToNext()); 
                	                            
                    odr2.close(); 
              }}
                
            // A category whose diseases are all filtered out still shows as a group with no
            // children.
            childLists.add(childText);
            details.add(childList);             
        }

		if(AppConfig.logEnabled)
		{			
			Log.i(logTag, "FillExpandableList...End...");		
		}		
   
        
        groupAdapter=new GroupedListAdapter(context,summary,details);
        (expandableList).setAdapter(groupAdapter);
        
		if(AppConfig.logEnabled)
		{			
			Log.i(logTag, "FillExpandableList...SetAdapterDone...");		
		}		            
    }
	
	

	/**
	 * Each tab sets its mode, rebuilds the lists and updates the star. The three tabs are then set
	 * GONE, so these handlers run only if the buttons are shown again.
	 */
	private void bindButtons() {

		firstTabButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mode=1;
				refreshList();
				updateFavoriteIcon();

			}
		});

		secondTabButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mode=8;
				refreshList();
				updateFavoriteIcon();

			}
		});
		

		thirdTabButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mode=9;
				refreshList();
				updateFavoriteIcon();

			}
		});
		
        //for custom action bar
		secondTabButton.setVisibility(View.GONE);
		thirdTabButton.setVisibility(View.GONE);
		firstTabButton.setVisibility(View.GONE);		

	}

	/**
	 * Short toast on the panel's context; the favorite star uses it.
	 */
	private void showToast(String str)
	{
		Toast toast=Toast.makeText(context, str, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Views of one flat-list row, cached in the row's tag. Which fields are set depends on the
	 * layout inflated for the mode. background keeps the row's original drawable so that a reused
	 * row can drop a headline background.
	 */
	static class ItemViewHolder {
		TextView mainText=null;
		TextView subText=null;
		TextView hintText=null;
		LinearLayout container=null;
		Drawable background=null;
	}

	/**
	 * Arrow and title of a group row in the grouped list.
	 */
	static class GroupViewHolder{
		ImageView arrowView;
		TextView titleView;
	}
	
	/**
	 * Text view of a child row in the grouped list.
	 */
	static class ChildViewHolder{
		TextView textView;
	}
	
	/**
	 * hide notifies this after the panel has left its container.
	 */
	public interface OnCloseListener
	{
		public void onClose();
	}
		
	/**
	 * Returns false only when the back press just closed the detail popup, or the position grid's
	 * picture or the grid. Otherwise the panel is hidden if it is shown, and true is returned.
	 */
	public boolean handleBack()
	{		
		if(attached)
		{
			if(detailPopup.attached)
			{
				detailPopup.hide();
				
				return false;
			}
			else if(positionPanel.shown)
			{
				// the grid closes its picture first, then itself; the lists stay
				positionPanel.handleBack();
				return false;
			}
			else
			{
				hide();	
			}			
		}
		return true;
	}   // handleBack()

	/**
	 * The star shows only in mode 0, and its image tells whether the key that pageDb gives for
	 * currentKey is a favorite. favoriteIcon must already be set by setupActionBar.
	 */
	void updateFavoriteIcon()
	{		
		if(mode==0)
		{
	  		favoriteIcon.setVisibility(View.VISIBLE);
			
			String selectionKey = pageDb.getPointKeyType1(currentKey);

	  		if (favoriteDb.isFavoriteType1(selectionKey) == true)
	  		{
	  			favoriteIcon.setImageResource(R.drawable.icon_fvrt_yellow);	
	  		}
	  		else
	  		{
	  			favoriteIcon.setImageResource(R.drawable.icon_fvrt_empty);
	  		}
		}
		else 
		{
			favoriteIcon.setVisibility(View.INVISIBLE);
		}		
	}
	
	/**
	 * Asks an open popup to lay out its views again; nothing happens when no popup is attached.
	 */
	public void onPause()
	{
		if (detailPopup != null && detailPopup.attached)
		{
			detailPopup.relayoutViews();
		}
	}
	
	/**
	 * Adds the panel to container and shows newMode for newKey. setupActionBar must find the title
	 * and star before refreshList writes them. The panel must be hidden first: rootView is added
	 * as is, and ViewGroup.addView throws when the view already has a parent.
	 */
	public void show2(ViewGroup container, int newMode, String newKey)
	{
		this.container = container;
		attached = true;
		container.addView(rootView);
		
		// refreshList and the click handlers query both databases, so they are opened before the
		// first refresh. They are opened on the first show and kept for later ones.
		if (pageDb == null)
		{
			pageDb=new PointDatabase(context);
			pageDb.open();
		}
		
		if (favoriteDb == null)
		{
			favoriteDb = new FavoriteStore(context);
			favoriteDb.open();
		}
		
		mode = newMode;
		currentKey =newKey;	
		setupActionBar();
		refreshList();
		// Mode 9 also shows the position grid over the same container.
		if(mode==9)
			positionPanel.show(container);
		
		expandableList.setEnabled(true);
		attached = true;
	}

    /**
     * True when the first cure disease row for keyStr has a unit with at least one position that
     * hasPicture accepts; it stops at the first such position. It returns false for a null or
     * empty cursor and for a unit with no positions.
     */
    boolean hasPositionData(String keyStr)
    {
    	boolean notempty = false;
    	Cursor cursure= pageDb.findCureSick(keyStr);
    	
    	if(cursure==null)
    	{
    		return notempty;
    	}
    	
    	if(cursure.moveToFirst())
		{
			int unitidx=cursure.getColumnIndex("unit_id");
			String unitID=cursure.getString(unitidx);

		    Cursor odrPositions=pageDb.getUnitPositions(unitID);

		    
		    if (odrPositions!=null && odrPositions.getCount()>0 && odrPositions.moveToFirst()) 
		    {
				int spidx=odrPositions.getColumnIndex("sick_position_id");			   
			   ArrayList<String> PalaceIDs=new ArrayList<String>();
			   
				do 
				{
					String strls_spid=odrPositions.getString(spidx);
					
					//validate the SPID here
					pageDb.lookupPosition(strls_spid);
					if (pageDb.hasPicture(strls_spid)==true)
					{        
						notempty=true;
						break;
					}
						   
				} while(odrPositions.moveToNext());
				
			}
			if (odrPositions!=null)
				odrPositions.close();
	    	cursure.close();
		}	
    	return notempty;
    }
    
    /**
     * Same test as hasPositionData, but the disease is looked up within strMode, so refreshList
     * keeps only names that have a position with a picture in the mode being listed.
     */
    boolean hasUnitData(String cureSickName, String strMode)
    {
    	boolean notempty = false;
    	Cursor cursor= pageDb.findCureSickInMode(cureSickName,strMode);
    	
    	if(cursor==null)
    	{
    		return notempty;
    	}
    	
    	if(cursor.moveToFirst())
		{
			int unitidx=cursor.getColumnIndex("unit_id");
			String unitID=cursor.getString(unitidx);

		    Cursor odrPositions=pageDb.getUnitPositions(unitID);
		    
		    if (odrPositions!=null && odrPositions.moveToFirst()) 
		    {
				int spidx=odrPositions.getColumnIndex("sick_position_id");			   
			   ArrayList<String> PalaceIDs=new ArrayList<String>();
			   
				do 
				{
					String strls_spid=odrPositions.getString(spidx);
					
					//validate the SPID here
					if (pageDb.hasPicture(strls_spid)==true)
					{        
						notempty=true;
						break;
					}
						   
				} while(odrPositions.moveToNext());
				
			}
			if (odrPositions!=null)
				odrPositions.close();
	    	cursor.close();
		}	
    	return notempty;
    }
    
    /**
     * Removes the panel, closes the position grid through its own back handling, clears attached
     * and notifies the listener. Does nothing when the panel is not attached.
     */
    public void hide()
	{
		if (attached)
		{
			container.removeView(rootView);
			// the position grid's picture, then the grid
			if(!positionPanel.handleBack())
				positionPanel.hide();
			attached = false;
			listener.onClose();
		}
	}

    /**
     * Adapter over items for the flat list; row text and numbering depend on mode and on the group
     * boundaries computed by refreshList.
     */
    private class ManualListAdapter extends BaseAdapter
    {
        private LayoutInflater inflater = null;

        public ManualListAdapter(Context context)
        {
        	inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        public int getCount()
        {
            return items.size();
        }

        /**
         * Returns the position, not the string; the click listener reads the text from the row
         * view instead.
         */
        public Object getItem(int i)
        {
            return i;
        }

        public long getItemId(int i)
        {
            return i;
        }
        
        public View getView(int position, View convertView, ViewGroup parent)
        {   
            View view;
            ItemViewHolder holder;
            // A row is inflated once and then reused through the holder in its tag. Mode 0 uses
            // the recipe row layout with a hint text; other modes use a group row with its arrow
            // hidden.
            if (convertView == null)
            {
	        	holder = new ItemViewHolder();
				if (AppConfig.logEnabled)
				{                            
					Log.i(logTag, String.format("getView...%d", position));	
				}
				if(mode==0)
				{
					view=inflater.inflate(R.layout.user_manual_recipe_item,null);
					
	        		holder.container=(LinearLayout)view.findViewById(R.id.indications_container);
					holder.hintText=(TextView)view.findViewById(R.id.for_selected_item);
				}
	        		
				else
				{
					view=inflater.inflate(R.layout.user_manual_group_item,null);
	        		
	        		ImageView imgView = (ImageView)view.findViewById(R.id.imgViewGroupFrom);
	        		imgView.setVisibility(View.GONE);
					
					holder.subText=(TextView)view.findViewById(R.id.sub_text);
				}				
				
				holder.mainText=(TextView)view.findViewById(R.id.main_text);
				// Saved before any headline background is applied, so it can be put back when the
				// row is reused.
				holder.background=view.getBackground();
				view.setTag(holder);
            }
            else
            {
                view = convertView;
                holder = (ItemViewHolder)view.getTag();
            }
            
            String item = (String)items.get(position);
            
            int offset=0;
            
            // First numbered as position+1, then renumbered within its group below.
            if(mode==10)
            {
  				holder.mainText.setText(String.format("%d.%s", (position+1), item));
  				
  				//number the items inside each favorite group
 				if( 
 					(position>firstGroupEnd)&&(position<(firstGroupEnd+groupCount))
 					)
 				{
 					// Positions count from the positions headline at firstGroupEnd, and reflects
 					// from the reflect headline at firstGroupEnd + groupCount. With boundaries 3
 					// and 3, index 5 shows as 2 and index 7 as 1. Cure diseases keep offset 0, so
 					// index 1 shows as 1.
 					offset=firstGroupEnd;
 				}
 				else if(position>(firstGroupEnd+groupCount))
 				{
 					offset=firstGroupEnd+groupCount;
 				}

 				// Headline rows show their plain text on the headline background.
 				if (item.equals(context.getResources().getString(R.string.user_manual_ui_favorite_cureuint)) || 
 					item.equals(context.getResources().getString(R.string.user_manual_ui_favorite_position))||
 					item.equals(context.getResources().getString(R.string.user_manual_ui_favorite_reflect))
 					)
                {
                     holder.mainText.setText(item);
 				     view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.userreference_background));
                }
                else
                {
                	// A reused row may still carry a headline background, so the saved background
                	// is put back.
                	view.setBackgroundDrawable(holder.background);
                	holder.mainText.setText(String.format("%d.%s", (position-offset), item));
                }            
            }
            else if(mode==2)
            {
				holder.mainText.setText(String.format("%d.%s", (position+1), item));
         	}
            else if((mode==4)||(mode==3)||(mode==5)||(mode==6)||(mode==7)) //直接用一階選單
            {
				holder.mainText.setText(String.format("%d.%s", (position+1), item));
                // For these modes notes is index-aligned with items; a note of two characters or
                // fewer hides the sub text.
                String note=(String) notes.get(position);
                
				if(note.length()>2)
                {
	                holder.subText.setVisibility(View.VISIBLE);
	                holder.subText.setText(note);
                }
                else
                    holder.subText.setVisibility(View.GONE);
            }
            else
            {
            	// Mode 0 rows start with their indications container hidden.
            	if (holder.container !=null)
            		holder.container.setVisibility(View.INVISIBLE);
                // Rows after the reflect headline are renumbered from it: with groupCount 3, index
                // 4 shows as 1. Position rows keep their own index, so index 2 shows as 2.
                if(position>groupCount)
					{
						holder.hintText.setVisibility(View.VISIBLE);
			            
						position=position-groupCount;
					}
				
				
				// Both headlines show their text in the main and hint views, on the headline
				// background.
				if(item.equals(context.getResources().getString(R.string.user_manual_fill_gufang)))
				{
							holder.mainText.setText(item);
							view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.userreference_background));
							holder.container.setVisibility(View.INVISIBLE);
						
						 holder.hintText.setVisibility(View.VISIBLE);
						 holder.hintText.setText(item);
				}				
				else if(item.equals(context.getResources().getString(R.string.user_manual_fill_reflect)))
				{
							holder.mainText.setText(item);
							view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.userreference_background));
							
							holder.container.setVisibility(View.INVISIBLE);


				 holder.hintText.setVisibility(View.VISIBLE);
				 holder.hintText.setText(item);
							
				}
				else
				{      
				     // Other rows get the saved background back and show the same numbered text in
				     // both views.
				     view.setBackgroundDrawable(holder.background);
				     holder.mainText.setText(String.format("%d.%s", (position), item));
					 holder.hintText.setText(String.format("%d.%s", (position), item));
 				     holder.hintText.setVisibility(View.VISIBLE);
				}
            }
            
            return view;
        }           
    }//Mainlist end
	
	/**
	 * Adapter over groups, which are maps with the key "group", and children, which hold one list
	 * per group whose entries are maps keyed child_keyN; used for modes 1, 8 and 9. Child clicks
	 * are handled by listeners set on each child view.
	 */
	class GroupedListAdapter extends BaseExpandableListAdapter
	{
		private Context context;
		List groups;
		List children;
		private LayoutInflater inflater;

		public GroupedListAdapter(Context context, List groups, List children) {
		this.groups = groups;
		this.children = children;
		this.context = context;

		inflater = LayoutInflater.from(this.context);
		}

		
		public Object getChild(int groupPosition, int childPosition)
		{
			return ((List)children.get(groupPosition)).get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition)
		{
			return childPosition;
		}

		public int getChildrenCount(int groupPosition)
		{
			return ((List)children.get(groupPosition)).size();
		}

		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			View view;
			ChildViewHolder holder;
			if (AppConfig.logEnabled)
			{	
				Log.i(logTag, String.format("getChildView...Gropupositon[%d]:childPosition[%d]",groupPosition, childPosition));					
			}
			
		    if(convertView==null)
		    {
		    	holder=new ChildViewHolder();
		    	view = inflater.inflate(R.layout.user_manual_text_item,null);
				
				holder.textView=(TextView)view.findViewById(R.id.main_text);
				view.setTag(holder);
		    }
		    else
		    {
		        view = convertView;
		        holder = (ChildViewHolder)view.getTag();		        
		    }

	    	// The child's text is read from the group's shared map under the key for its own
	    	// position.
	    	String childTag = String.format("child_key%d", childPosition);
	    	@SuppressWarnings("unchecked")
			Map<String, String> tmpmap =(Map<String, String>) getChild(groupPosition, childPosition);
	    	String textDayDate = tmpmap.get(childTag);
			holder.textView.setText(textDayDate);
			if (AppConfig.logEnabled)
			{	
				Log.i(logTag, String.format("getChildView...textDayDate[%s]",textDayDate));					
			}
			
			// A new click listener is set each time the view is bound, so a reused view acts for
			// its current child.
			view.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					String[] skinShowString = null;
					
					// Ignored while the popup is open.
					if(detailPopup.attached == true)
					{
						 if (AppConfig.logEnabled)
							{	
								Log.i(logTag, String.format("click return"));			
							}	
						 return;	
					}

					// Child rows carry no number prefix, so their text is used as is.
					TextView textView = (TextView) v.findViewById(R.id.main_text);
					String name = textView.getText().toString();
					
					// Mode 1 children are cure diseases. The popup gets the position IDs with
					// pictures from the first matching unit, or null when the disease or its unit
					// has no position rows.
					if(mode==1)
					{
						//取得疾病名稱-->疾病ID-->穴道ID
						Cursor c = pageDb.findCureSick(name);
						
						if((c!=null) && (c.getCount()>0))
						{
							if (c.moveToFirst())
							{
								//取得疾病名稱的 unit ID
								int unitidx=c.getColumnIndex("unit_id");
								String unitID=c.getString(unitidx);

							    Cursor odrPalace=pageDb.getUnitPositions(unitID);
							    if(odrPalace!=null && odrPalace.getCount()>0 && odrPalace.moveToFirst())
							    {
								   int spidx=odrPalace.getColumnIndex("sick_position_id");			                   
								   ArrayList<String> PalaceIDs=new ArrayList<String>();
								   
									do {
										String strls_spid=odrPalace.getString(spidx);
										pageDb.lookupPosition(strls_spid);
										//validate the SPID here
										if (pageDb.hasPicture(strls_spid)==true)
										{        
											PalaceIDs.add(strls_spid);
										}
												   
									} while(odrPalace.moveToNext());
									
									skinShowString=PalaceIDs.toArray(new String[0]); 
							     odrPalace.close();
								}
								else if (odrPalace!=null)
									odrPalace.close();
								c.close();
							}

						}
						
					    	// loadCureSick and show3 run even when no cure disease row was found.
					    	pageDb.loadCureSick(name);
					    	//popup new window
						detailPopup.show3(container, mode, name,skinShowString);	
						
					}
					else if(mode==9)
					{
						// Mode 9 children are positions; they open the popup in mode 9 with the
						// position detail strings.
						skinShowString = context.getResources().getStringArray(R.array.userManual_YaoJiSkinDetail);
						//取得穴道ID
						pageDb.loadPosition(name);
						//popup new window
						detailPopup.show3(container, 9, name,skinShowString);						

					}
					else
					{						
						// Any other mode, which is 8 for this list, treats the child as a reflect
						// region.
						skinShowString = context.getResources().getStringArray(R.array.userManual_ReflectSkinDetail);
						pageDb.loadSelection(name);
						//popup new window
						detailPopup.show3(container, mode, name,skinShowString);
					}
					
				}
			});
			
		return view;
	}
	
	

	public Object getGroup(int groupPosition)
	{
		return groups.get(groupPosition);
	}

	public int getGroupCount()
	{
		return groups.size();
	}

	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	/**
	 * The arrow shows whether the group is expanded, and the title is numbered from 1.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent)
	{
		GroupViewHolder holder;
		if (AppConfig.logEnabled)
		{			
			Log.i(logTag, String.format("getGroupView...groupPosition[%d] begin...", groupPosition));	
		}
		
	    if (view == null)
	    {
			holder = new GroupViewHolder();
			view = inflater.inflate(R.layout.user_manual_group_item, null);
			
			holder.arrowView=(ImageView)view.findViewById(R.id.imgViewGroupFrom);
			holder.titleView=(TextView)view.findViewById(R.id.main_text);
			view.setTag(holder);
	    }
	    else
	    {
	    	holder=(GroupViewHolder)view.getTag();
	    }
		
		if(!isExpanded)
			holder.arrowView.setImageResource(R.drawable.arrow);
		else
			holder.arrowView.setImageResource(R.drawable.arrow_down);
		
		//取出group名稱
		String groupTag = "group";
    	@SuppressWarnings("unchecked")
		Map<String, String> tmpmap =(Map<String, String>) getGroup(groupPosition);
		String groupValue = tmpmap.get(groupTag);
		holder.titleView.setText(String.format("%d. %s", (groupPosition+1), groupValue));
		return view;
	}

	public boolean hasStableIds()
	{
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return false;
	}
	
	}   //GroupedListAdapter end here
	
	/**
	 * Must run once after rootView is inflated; it finds the panel's views and wires the tabs.
	 */
	public void init()
	{
		findViews();
		bindButtons();
	}

	public void setListener(OnCloseListener listener)
    {
		this.listener = listener;
	}
	
	
	/**
	 * Replaces the activity's action bar with the custom layout and binds the title, star and back
	 * icon from it; context must be a Home activity. When the popup is attached, the popup sets up
	 * its own bar and this one is left as it is.
	 */
	public void setupActionBar()
	{	
		Home home=(Home)context;
		home.hideNavigation();
		
		if(detailPopup != null)
		{
			if(detailPopup.attached)
			{
				detailPopup.setupActionBar();
				return;
			}
		}
		
		actionBar = ((Home)context).getActionBar();			
		// A mask of -1 with no bits set clears every display option before the ones below are set.
		actionBar.setDisplayOptions(0,-1);
		actionBar.setTitle("");
		
        actionBar.setDisplayHomeAsUpEnabled(false);	//show "home icon" next to app icon
        actionBar.setDisplayShowCustomEnabled(true); // allow the app to add "custom" view
        actionBar.setDisplayShowHomeEnabled(false);	//show the home icon or app icon
        actionBar.setDisplayShowTitleEnabled(false);	//show the title next to app_icon
        actionBar.setDisplayUseLogoEnabled(false);	//show the actual logo defined in the manifest
        actionBar.setHomeButtonEnabled(false);	//true means can be clicked
        
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customView = li.inflate(R.layout.custom_action_bar, null,false);
		
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT
				);
		
		actionBar.setCustomView(customView,layout);
		actionBar.show();
		// These lookups go through the activity, so from here on titleText points at the action
		// bar title rather than the one in rootView.
		favoriteIcon=(ImageView)((Home)context).findViewById(R.id.favoriteIcon);
		titleText=(TextView)((Home)context).findViewById(R.id.title);
		backButton=(ImageView)((Home)context).findViewById(R.id.backIcon);
		if(favoriteMode)
			updateFavoriteIcon();
		else
			favoriteIcon.setVisibility(View.INVISIBLE);
		titleText.setText(currentKey);
		//assign a background just behind the icon and title
		ColorDrawable colorDrawable = new ColorDrawable();
		colorDrawable.setColor(0xFFFEFEFE);
		actionBar.setBackgroundDrawable(colorDrawable);
		
		//===update the favorite imageview picture depends on the status drawable===
		favoriteIcon.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String selectionKey = pageDb.getPointKeyType1(currentKey);
		    	if (favoriteDb.isFavoriteType1(selectionKey) == true)
				{
					if (favoriteDb.removeFavoriteType1(selectionKey) == true)
					{
						favoriteIcon.setImageResource(R.drawable.icon_fvrt_empty);
						showToast(context.getString(R.string.favorite_removal_hint));
					}
				}
				else
				{
					favoriteDb.addFavoriteType1(selectionKey);
					favoriteIcon.setImageResource(R.drawable.icon_fvrt_yellow);
					showToast(context.getString(R.string.fvrt_add_hint));
				}
			}
		});
		
		// The back icon hides the panel directly, without the popup checks that handleBack makes.
		backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
		    	hide();
			}
		});
	}
	
	private void findViews()
	{
		expandableList = (ExpandableListView)rootView.findViewById(R.id.user_manual_list);
		// Expanding a group collapses every other group. getCount counts visible rows, which is at
		// least the number of groups, so the loop reaches each group.
		expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
		{
			public void onGroupExpand(int groupPosition)
			{
				//close all the groups except the one you have chosen
				for( int i=0; i<expandableList.getCount(); i++)
				{
				    if(groupPosition!=i)
				    {
				         expandableList.collapseGroup(i);
				    }
				}
			}
		});
		// The grouped list starts hidden, and refreshList later chooses which list to show.
		expandableList.setVisibility(View.INVISIBLE);
		homeButton=(ImageView)rootView.findViewById(R.id.backIcon);
		listView=(ListView)rootView.findViewById(R.id.user_manual_list2);		
		firstTabButton = (Button)rootView.findViewById(R.id.firstTab);
		thirdTabButton = (Button)rootView.findViewById(R.id.thirdTab);
		secondTabButton = (Button)rootView.findViewById(R.id.secondTab);
		// setupActionBar later replaces this with the action bar title.
		titleText=(TextView)rootView.findViewById(R.id.title);
	}
}
