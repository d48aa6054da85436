/*
 * Static helpers and constants shared across the app: message, chat and queue type codes,
 * recording and timer intervals, date parsing and display for the server's "yyyy-MM-dd HH:mm:ss"
 * strings, audio duration lookup through MediaPlayer, a ChatUser built from the logged-in driver's
 * credentials, string truncation, and tab and animation setup for views. The date helpers use the
 * device's default time zone and locale. getUserSession reads credentials through
 * Global.getContext(), so the activity has to be registered there first.
 */
package com.zenvobex.android.taxista.genericdriver.global;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.model.ChatUser;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class Utils {
	
	/* Message types */
	
	public final static int TYPE_MESSAGE_AUDIO = 0;
	public final static int TYPE_MESSAGE_TEXT = 1;
	public final static int TYPE_MESSAGE_IMAGE = 2;
	
	public final static int TYPE_BROADCAST 	= 0;
	public final static int TYPE_ONE_TO_ONE 	= 1;
	
	/* Server date formats */
	public final static String DATE_FORMAT_INPUT = "yyyy-MM-dd"; 
	private final static String DATE_FORMAT_INPUT2 = "yyyy-MM-dd HH:mm:ss";
	public final static String DATE_FORMAT_TIME = "HH:mm:ss";
	public final static String DATE_FORMAT_DAY = "EEEE";
	public final static String DATE_FORMAT_CLASSIC = "dd/MM/yyyy";

	private final static String DATE_FORMAT_CHARGES_SPANISH = "EEEE, dd/MM/yyyy";
	private final static String DATE_FORMAT_CHARGES_ENGLISH = "EEEE, MM/dd/yyyy";
	
	/* Languages*/
	private final static String LANGUAGE_SPANISH = "es";
	private final static String LANGUAGE_ENGLISH = "en";
	
	/* QUEUE*/
	public final static String IN_QUEUE = "IN_QUEUE";
	public final static String IN_PENDING = "PENDING";
	public final static String IS_NOT_QUEUE = "IS_NOT_QUEUE";
	
	/* Available audio time */
	public static final int RECORD_MAX_LENGTH_INTERVAL = 10000;//limit to 10 seconds
	public static final int RECORD_MISSING_ENDING_FIX_INTERVAL = 500;
	
	/* Queue timer interval */
	public static final long TIMER_INTERVAL = 1000; //1 SEGUNDOS
	public static final String TYPE_USER_OPERATOR = "OPERADOR";
	public static final String TYPE_USER_DRIVER = "TAXISTA";
	
	
	/**
	 * The result is negative when queueDate is later than now.
	 */
	public static long getDifferenceMillis( Date queueDate) { 
		
		Date currentDate = Utils.getCurrentDate();
		long queueTime = queueDate.getTime();
		long currentTime = currentDate.getTime();
		
		Log.d("DATE >>>>>>>","QUEUE DATE " + queueDate.toString() + " << CURRENT DATE  >> " + currentDate.toString());
		Log.d("LONG >>>>>>>", queueTime+ " SECONDS "+ (queueTime/1000)+" <<<<>>>> "+currentTime+" SECONDS "+(currentTime/1000));
		
		// Positive for a past date: a queue time of 10000 and a current time of 13000 give 3000.
		return currentTime - queueTime;
		
	}
	
	public static Date getCurrentDate() {
        Calendar c = Calendar.getInstance();
        return c.getTime();
	}	
	
	public static String getCurrentTime( Date date) {
		
		SimpleDateFormat formatter = new SimpleDateFormat( DATE_FORMAT_TIME);
		return formatter.format( date);
		
	}	
	
	public static Date parseDate( String dateToParse) {
		
		SimpleDateFormat formatter = new SimpleDateFormat( DATE_FORMAT_INPUT2);
		// When parsing fails, this current time is returned instead of null.
		Date dateToParseDate = new Date(); 
		
	    try {
	    	dateToParseDate = formatter.parse( dateToParse);
	    } catch ( ParseException e) {
	    	e.printStackTrace();
	    }

	    return dateToParseDate;
		
	}
	
	public static String parseDateLanguage( String dateToParse) {
		
		SimpleDateFormat formatter = new SimpleDateFormat( DATE_FORMAT_INPUT2);
		Date dateToParseDate = new Date(); 
		
	    try {
	    	dateToParseDate = formatter.parse( dateToParse);
	    } catch ( ParseException e) {
	    	e.printStackTrace();
	    }

		// The day-first pattern is the default, and only a device language of exactly "en"
		// switches to month-first. Day names follow the default locale.
		formatter = new SimpleDateFormat( DATE_FORMAT_CHARGES_SPANISH);

		Locale current= Locale.getDefault();
		if (current.getLanguage().equals(LANGUAGE_ENGLISH))
			formatter = new SimpleDateFormat( DATE_FORMAT_CHARGES_ENGLISH);

		
		return  formatter.format( dateToParseDate);
		
	}	
	
	public static String getTimeCustom( String dateToParse) {
		
		// The input must have the "yyyy-MM-dd HH:mm:ss" layout and at least 19 characters; a
		// shorter string throws StringIndexOutOfBoundsException. Only the date part is parsed, and
		// the time part is returned as given when the day difference is 0.
		String date = dateToParse.substring( 0, 10);
		String time = dateToParse.substring( 11, 19);
		
		/* Default year, month, day format*/ 
		SimpleDateFormat formatter = new SimpleDateFormat( DATE_FORMAT_INPUT);
		Date dateToParseDate = new Date(); 
		
	    try {
	    	dateToParseDate = formatter.parse( date);
	    } catch ( ParseException e) {
	    	e.printStackTrace();
	    }
	    
    	// Compares now with midnight of the parsed day, truncating: any time today gives 0 and
    	// shows the time, yesterday gives 1 and shows the weekday, seven days back still shows the
    	// weekday, and eight or more gives dd/MM/yyyy. A future day yields 0 or a negative number,
    	// so it shows the time or the weekday.
    	long diffDays = getDifferenceDays( getCurrentDate(), dateToParseDate);
	    String dateFinal = time;
	    
	    
	    if ( diffDays != 0) {
	    	
	    	if ( diffDays > 7) {
	    		
	    		formatter = new SimpleDateFormat( DATE_FORMAT_CLASSIC);
			    dateFinal = formatter.format( dateToParseDate);
			    
	    	} else {
	    		
	    		formatter = new SimpleDateFormat( DATE_FORMAT_DAY);
	    		dateFinal = formatter.format( dateToParseDate);
	    		// Weekday names are lower case in some locales, such as Spanish "lunes", so the
	    		// first letter is raised to give "Lunes".
	    		char primero = dateFinal.charAt( 0);
	    		dateFinal = Character.toUpperCase( primero) + dateFinal.substring( 1, dateFinal.length());
	    		
	    	}
	    	
	    }

	    return  dateFinal;
		
	}	
	
	public static long getDifferenceDays( Date d1, Date d2) {
	    // 86400000 is the number of milliseconds in a day, and integer division truncates toward
	    // zero, so 36 hours gives 1 and minus 12 hours gives 0.
	    return ((d1.getTime() - d2.getTime()) / 86400000);
	}	
	
	/* Validate if an audio file exists */

	public static boolean fileExists( String fileName) {

		File file = new File( fileName);
		return file.exists();
		
	}

	public static int getDurationAudioFile( String fileAudio) {
		// Returned unchanged when the file cannot be opened or prepared.
		int duration = 1;
		
        MediaPlayer mp = new MediaPlayer();
        
        File file = new File( fileAudio);
        
        // The stream is closed and the player released whatever happens; a file that can't be
        // prepared keeps the initial 1.
        try (FileInputStream fs = new FileInputStream( file)) {
        	FileDescriptor fd = fs.getFD();
            
        	mp.setDataSource( fd);
        	mp.prepare();

        	duration = mp.getDuration();
        	
        } catch ( Exception e) {
        	e.printStackTrace();
        } finally {
        	mp.release();
        }
        
        return duration;
		
	}
	
	public static ChatUser getUserSession() {
		
		
		final Credentials credentials = Global.getContext().getDS().getCredentials();
			
		ChatUser user = new ChatUser();
		// Integer.parseInt throws NumberFormatException when the credential id is not a plain
		// decimal integer.
		user.setId(Integer.parseInt(credentials.getId()))
		.setFirstName(credentials.getFirstName()).setLastName(credentials.getLastName());

		return user;		
		
	}
	
	public static String cutString( String string, int maxLength) {
		
		// A string exactly at the limit also gets the suffix: "abcde" with a limit of 5 becomes
		// "abcde..", with no characters removed.
		if (string.length() >= maxLength) {
			string = string.substring(0, maxLength)+"..";;
		}
		
		return string;
		
	}
	
	public static boolean getRandomBoolean() {
        Random rand = new Random();
        return rand.nextBoolean();
	}
	
	public static void setNewTab ( Context context, TabHost  tabHost, String tag, int tabLabel, int tabContent) {

		TabHost.TabSpec tabSpec  = tabHost.newTabSpec( tag);
		// The indicator is inflated with the TabHost's own context, and the label is a string
		// resource id.
		tabSpec.setIndicator( Utils.getTabIndicator( tabHost.getContext(), tabLabel));
		tabSpec.setContent( tabContent);
		tabHost.addTab( tabSpec);
		
	}	
	
	public static View getTabIndicator( Context context, int name) {
		
	    View view = LayoutInflater.from( context).inflate( R.layout.tab_layout, null);
	    TextView tv = ( TextView)view.findViewById( R.id.tvNameTab);
	    // setText(int) resolves the resource id to text, so name must be a valid string resource.
	    tv.setText( name);
	    return view;
	}	

	public static void startScaleAnimationView( Context context, View viewVisible, View viewGone) {
		
		/* View visible */
		Animation visibleAnimation = AnimationUtils.loadAnimation( context, R.anim.scale_view_visible);
		visibleAnimation.setFillAfter( false);
		
		viewVisible.startAnimation( visibleAnimation);
		// The visibility change is applied at once, and the animation provides the only visual
		// transition. With fill-after off, the view does not keep the animation's final transform.
		viewVisible.setVisibility( View.VISIBLE);
		
		/* View Gone */
		Animation goneAnimation = AnimationUtils.loadAnimation( context, R.anim.scale_view_gone);
		goneAnimation.setFillAfter( false);
		
		viewGone.startAnimation( goneAnimation);
		// Hidden immediately, as with the visible view above.
		viewGone.setVisibility( View.GONE);
		
	}
	
}
