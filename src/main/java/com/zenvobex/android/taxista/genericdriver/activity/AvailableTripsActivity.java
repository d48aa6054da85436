/*
 * Shows the driver the trips open to them as a list split into a queue section and a pending
 * section, fetched from dS.getQueueOperations each time the screen resumes or the driver
 * refreshes. Each fetch parses the response rows into QueueItem objects and sorts them by status
 * into listQueue and listPending. uploadAdapter then writes a pinned header plus its rows into the
 * adapter while numbering sectionPosition and listPosition. Rows still in the queue get a
 * per-second countdown, and their timers are kept in timers so a reload or onDestroy can cancel
 * them. Tapping a queued row asks to join it over the socket; tapping a pending row opens its
 * detail screen, and a matching result closes this screen.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.TripsAvailableSeen;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.PinnedSectionListView;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.model.QueueItem;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;
import com.google.gson.Gson;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.List;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvailableTripsActivity extends DriverFragmentActivity implements
		AdapterView.OnItemClickListener {

   
	/**
	 * Set true by loadData and back to false only when loadTripsAvailable parses a response
	 * without an exception, including an empty one.
	 */
	public boolean statusLoading=false;

	public CustomAdapter customAdapter;
	@Inject.Content
	public PinnedSectionListView listAvailableTrips;
	@Inject.Content
	public TextView emptyList;
	@Inject.Content
	public ProgressBar loading;
	@Inject.Content
	public ImageButton refresh;
	@Inject.Content
	public LinearLayout viewNote;
	
	protected Sidebar sidebar;
	@Inject.Content
	public SwipyRefreshLayout swipyRefresh;
	private boolean isFastScroll;
	
	final int sectionsNumber = 2;
	
	/**
	 * Rows of the current fetch split by status; a row with any other status goes into neither
	 * list.
	 */
	List<QueueItem> listQueue = new ArrayList<QueueItem>();
	List<QueueItem> listPending = new ArrayList<QueueItem>();
	/** Every countdown started for the current rows; cancelled on reload and when the screen goes. */
	List<CountDownTimer> timers = new ArrayList<CountDownTimer>();
	/**
	 * Running counters for uploadAdapter: sectionPosition is the index of the next header and
	 * listPosition the adapter index of the next row; both restart at 0 before each fetch.
	 */
	public int sectionPosition, listPosition;

	/**
	 * Header backgrounds, picked by sectionPosition modulo 4, so section 0 uses
	 * R.color.green_technorides and section 1 uses R.color.orange.
	 */
	private static final int[] COLORS = new int[] { R.color.green_technorides,R.color.orange, R.color.yellow_gold, R.color.transparentLightGray };

	

	/**
	 * Used both as the request code for the pending-trip detail screen and as the result code that
	 * makes onActivityResult finish this screen.
	 */
	public static int RESEND_TRIP_RESULT_CODE = 1000;

	protected Menu actionbar;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Set before super.onCreate runs; only onActivityResult turns it on, just before
		// finishing.
		goToSplashOnRestart = false;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.available_trips);

		// The injected views are first used here, after setContentView.
		swipyRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
		swipyRefresh.setColorSchemeResources(R.color.green_technorides);
		
		// A pull from the top reloads through refreshInBackGround, which keeps the current rows on
		// screen until a response with rows is parsed.
		swipyRefresh.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() 
		{
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) 
			{
				refreshInBackGround();
			}
		});

		listAvailableTrips.setOnItemClickListener(AvailableTripsActivity.this);
		
		
		// Registers this activity with the shared DriverMessageHandler instance.
		DriverMessageHandler.instance().setActivity(this);
		initTripPendingAlarm();
		sidebar = getSidebar();
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every return to the screen rebuilds the adapter and fetches again.
		loadData();
	}
	
	public void loadData()
	{
		statusLoading=true;
		// setupAdapter must run before initializeAdapter: it empties the old adapter and cancels
		// its rows' timers, and only then does initializeAdapter replace customAdapter with a new,
		// empty one.
		setupAdapter();
        initializeAdapter();
        
		loadTripsAvailable();
	}
	
	public void refreshInBackGround()
	{
		// Resets the counters and lists but not the adapter or the running timers, so the old rows
		// stay visible while the request runs.
		sectionPosition=0;
		listPosition=0;
		listQueue.clear();
		listPending.clear();
		
		// A pull has already turned the spinner on; this turns it on when the method is called
		// while the spinner is off.
		if(!swipyRefresh.isRefreshing())
		{
			swipyRefresh.setRefreshing(true);
		}
		
		refreshList();
	}
	
	 public void refreshList()
	 {
	    	// Unlike loadTripsAvailable, this neither rewrites TripsAvailableSeen.TripRegular nor
	    	// shows the loading note first.
	    	dS.getQueueOperations(String.valueOf(0), new Async.Observer<JSONObject>() 
	    	{
				@Override
				public void onResult(JSONObject result) 
				{
	             try
	             {
	                 Log.d("TRIPS AVAILABLE >>> ", result.toString());  
	                 JSONArray rows = result.getJSONArray("rows");
	                 
	                 // An empty response hides the list and shows the empty note; the spinner is
	                 // still stopped below.
	                 if(rows.length() == 0) 
	                 {
	                     showNoFoundData();   
	                 }
	                 else
	                 {
		                for (int i = 0; i < rows.length(); i++) 
		                {
		                	JSONObject row  = (JSONObject)rows.get(i);
		                	QueueItem queueItem = new Gson().fromJson(row.toString(),QueueItem.class);
		                	queueItem.typeItem = 0;
		                	// Status decides the section: IN_QUEUE rows go to the queue with a
		                	// countdown, PENDING rows go to pending with -1, and any other status
		                	// is dropped.
		                	if(queueItem.getStatus().equals("IN_QUEUE"))
		                	{
		                		// Milliseconds left to join. For disputeTimeTrip 30000 and a queue
		                		// date of 12000, the row counts down 18000 ms. A queue date of
		                		// 40000 gives -10000, which is clamped to 0, and the row then
		                		// shows the check icon instead of a countdown.
		                		long timerCount = dS.getCredentials().disputeTimeTrip - queueItem.getQueueDate();
		                		Log.d(" TIME >>> "," DIFFERENCE TIME IN LONG = "+queueItem.getQueueDate()+ " TIMER COUNT = "+timerCount);
		                		
			                	if(timerCount < 0)
			                		timerCount = 0;
			                		
			                	queueItem.setTimerCount(timerCount);
			                	listQueue.add(queueItem);
		                	}
		                	else if(queueItem.getStatus().equals("PENDING"))
		                	{
		                		// -1 keeps pending rows out of the countdown and out of the join
		                		// branch of onItemClick.
		                		queueItem.setTimerCount(-1);
		                		listPending.add(queueItem);
		                	}
		                }
		                // The adapter is cleared only after every row has parsed, so an exception
		                // in the loop leaves the old rows in place.
		                customAdapter.clear();
                
		                // The queue section is added before pending, so it takes sectionPosition 0
		                // whenever it has rows.
		                if(listQueue.size() != 0)
		                	uploadAdapter(getResources().getString(R.string.queue),listQueue);
                
		                if(listPending.size() != 0)
		                	uploadAdapter(getResources().getString(R.string.pending),listPending);
		                
		                hideLoading();
	                 }
					swipyRefresh.setRefreshing(false);
	             }
	             catch (Exception e)
	             {   
	                 // Parse errors take the same path as a failed request.
	                 onError(e);
	             }         
	         }

	         @Override
	         public void onError(Throwable error) 
	         {
	              error.printStackTrace();
	              // The rows shown stay; the spinner stops and the driver can pull again.
	              swipyRefresh.setRefreshing(false);
	              showMessage(getResources().getString(R.string.error_try_again_later));
	         }
	    	} ); 
	 }
	 
	 public void setupAdapter()
	 {
		 // Null on the first load, before initializeAdapter has run.
		 if(customAdapter!=null)
			 customAdapter.clear();
		
		 listQueue.clear();
		 listPending.clear();
		 // Timers of rows about to be dropped are cancelled so they stop writing to row views, and
		 // the list is then emptied.
		 for (CountDownTimer timer : timers)
			 timer.cancel();
		 timers.clear();
		 
		 sectionPosition=0;
		 listPosition=0;
	 }
	
	 public void loadTripsAvailable()
     {
		 // Shows the loading note and hides the list until the response arrives.
		 showLoading();
         dS.getQueueOperations(String.valueOf(0), new Async.Observer<JSONObject>() 
         {
			@Override
			public void onResult(JSONObject result) 
			{
              try
              {
                  Log.d("TRIPS AVAILABLE >>> ", result.toString());  
                  JSONArray rows = result.getJSONArray("rows");
                  
                  // Rebuilt on every load with one id per response row, in response order,
                  // including rows whose status neither section shows.
                  TripsAvailableSeen.TripRegular = new long[rows.length()];
                  
                  if(rows.length() == 0) 
                  {
                      showNoFoundData();  
                  }
                  else
                  {
	                for (int i = 0; i < rows.length(); i++) 
	                {
	                	JSONObject row  = (JSONObject)rows.get(i);
	                	QueueItem queueItem = new Gson().fromJson(row.toString(),QueueItem.class);
	                	queueItem.typeItem = 0;
	                	if(queueItem.getStatus().equals("IN_QUEUE"))
	                	{
	                		long timerCount = dS.getCredentials().disputeTimeTrip - queueItem.getQueueDate();
	                		Log.d(" TIME >>> "," DIFFERENCE TIME IN LONG = "+queueItem.getQueueDate()+ " TIMER COUNT = "+timerCount);
	                		
		                	if(timerCount < 0)
		                		timerCount = 0;
		                		
		                	queueItem.setTimerCount(timerCount);	
		                	listQueue.add(queueItem);
	                	}
	                	else if(queueItem.getStatus().equals("PENDING"))
	                	{
	                		queueItem.setTimerCount(-1);
	                		listPending.add(queueItem);
	                	}
	                	
	                	TripsAvailableSeen.TripRegular[i] = queueItem.getId(); 
	                }
	                
	                if(listQueue.size() != 0)
	                	uploadAdapter(getResources().getString(R.string.queue),listQueue);
	                
	                if(listPending.size() != 0)
	                	uploadAdapter(getResources().getString(R.string.pending),listPending);
	                
	                hideLoading();
                  }
                  
				swipyRefresh.setRefreshing(false);
				statusLoading=false;
              }
              catch (Exception e)
              {   
                  e.printStackTrace();
                  // A parse error shows the no-data note in place of the list.
                  showNoFoundData();    
              }         
          }

          @Override
          public void onError(Throwable error) 
          {
               error.printStackTrace();
               hideLoading();
               showNoFoundData();
          }
         } ); 
     }
	
	// Adds a section header (type 1) followed by its trip rows
	public void uploadAdapter(String titleHeader,List<QueueItem> list)
	{
		// Header rows carry typeItem 1, which getItemViewType reports and isItemViewTypePinned
		// pins.
		QueueItem section = new QueueItem(1,titleHeader);
        section.sectionPosition = sectionPosition;
        // With 2 queued rows and 1 pending row, the queue header gets 0 and its rows 1 and 2, the
        // pending header gets 3 and its row 4, and sectionPosition ends at 2.
        section.listPosition = listPosition++;
        // Lets FastScrollAdapter index the header by section; CustomAdapter ignores the call.
        customAdapter.onSectionAdded(section, sectionPosition);
        customAdapter.add(section);
        
        for(QueueItem item : list)
        {
        	item.sectionPosition = sectionPosition;
        	item.listPosition = listPosition++;
        	customAdapter.add(item);
        }
        
        sectionPosition++;
	}

	 @Override
		public boolean onCreateOptionsMenu(Menu menu) 
	 	{
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.main_action_bar, menu);
	        this.actionbar = menu;
	        // The GPS and connection items are hidden before the base class handles the menu.
	        actionbar.findItem(R.id.actionbar_gps).setVisible(false);
	        actionbar.findItem(R.id.actionbar_connection).setVisible(false);
	        
	        boolean res = super.onCreateOptionsMenu(menu);
	        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
	        return res;
		}
	 
		@Inject.Listener
		public void refresh_OnClick(View v)
		{
			// The refresh button, shown with the empty note, runs the same full reload as
			// onResume.
			loadData();
		}

	public void onAssignTrip(JSONObject message) {

		// The sound plays before parsing, so it plays even when the message has no valid
		// operation; a JSON error is logged to Mint and the screen stays put.
		playTripStartSound();

		try {
			JSONObject operation = message.getJSONObject("operation");
			DriverTrip trip = new DriverTrip(operation);

			goToTrip(trip.toBundle());

		} catch (JSONException e) {
			Mint.logException(e);
		}
	}
	@Override
	public void onBackPressed() {
		// An open sidebar is closed first, so only a second press leaves the screen.
		if ( sidebar.isVisible() ) {
			sidebar.hide();
		} else {
			super.onBackPressed();
		}
	}
	@Override
	protected void onDestroy() {
		// Stops every countdown so no tick writes to the views of a destroyed screen.
		for (CountDownTimer timer : timers)
			timer.cancel();
		super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both codes must match: only a RESEND_TRIP_RESULT_CODE result for the detail request
		// finishes this screen with goToSplashOnRestart on.
		if ( requestCode == RESEND_TRIP_RESULT_CODE && resultCode == RESEND_TRIP_RESULT_CODE ) {
			goToSplashOnRestart = true;
			finish();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// Headers (typeItem 1) and null items do nothing.
		QueueItem queueItem = (QueueItem)(parent.getAdapter().getItem(position));
		if (queueItem != null && queueItem.getTypeItem() == 0) 
		{ 
             // A queued row can be joined only while inQueue holds for disputeTimeTrip and some
             // time is left.
             if (queueItem.inQueue(dS.getCredentials().disputeTimeTrip)
                     && queueItem.getTimerCount() > 0 && queueItem.getStatus().equals("IN_QUEUE")) 
             {
		             DriverSocketMessageSender.getInstance(dS).joinToQueue(queueItem.getId());
		             // Marked right after sending, so a second tap matches neither branch and
		             // sends nothing.
		             queueItem.setStatus("IS_NOT_QUEUE");
             }
             else if(queueItem.getStatus().equals("PENDING"))
             {
	             Intent intent = new Intent(AvailableTripsActivity.this, HistoryDetailActivity.class);
	             intent.putExtra(HistoryDetailActivity.HISTORY_ITEM, queueItem);
	             startActivityForResult(intent, RESEND_TRIP_RESULT_CODE);
             }

        }
		
	}
	
	private void initializeAdapter() {
		// Each call builds a new adapter; with fast scroll on, FastScrollAdapter adds section
		// indexing.
		listAvailableTrips.setFastScrollEnabled(isFastScroll);
        if ( isFastScroll ) {
            // setFastScrollAlwaysVisible exists only from API 11.
            if ( Build.VERSION.SDK_INT >= 11 )
            	listAvailableTrips.setFastScrollAlwaysVisible(true);
            	
            customAdapter = new FastScrollAdapter(this);
            listAvailableTrips.setAdapter(customAdapter);
        } else {
            customAdapter = new CustomAdapter(this);
            listAvailableTrips.setAdapter(customAdapter);
        }
	}
	
    /**
     * Drives one row's countdown text; at zero it swaps the counter for the check icon and takes
     * the trip out of the queue.
     */
    public class CustomCountDownTimer extends CountDownTimer
    {
        private CustomAdapter.ViewHolder holder;
        private QueueItem queueItem;
        // Elapsed-realtime at which the countdown ends.
        private final long end;
        
    	public CustomCountDownTimer(long startTime, long interval, CustomAdapter.ViewHolder holder, QueueItem queueItem) 
		{
			super(startTime, interval);
			// Stored so stop() can work out the time left: a timer started with 18000 at elapsed
			// time 1000 ends at 19000, and a stop at 6000 saves 13000.
			end = SystemClock.elapsedRealtime() + startTime;
			this.holder = holder;
			// While counting, the row shows the counter and not the check icon.
			holder.checkTripQueue.setVisibility(View.GONE);
			holder.timerCount.setVisibility(View.VISIBLE);
			this.queueItem = queueItem;
		}

        @Override
        public void onFinish()
        {
        	Utils.startScaleAnimationView(getApplicationContext(), holder.checkTripQueue, holder.timerCount);
        	
        	queueItem.setStatus("IS_NOT_QUEUE");
        	// Status and queue date are cleared, so later binds and taps no longer treat the trip
        	// as joinable.
        	queueItem.setQueueDate(0);
        }

        @Override
        public void onTick(long millisUntilFinished) 
        {
        	// Whole seconds left, rounded down: 17990 ms shows 17.
        	holder.timerCount.setText(String.valueOf(millisUntilFinished / 1000));
        }

        /** Stops when the holder shows another trip; this trip keeps its time left for its next bind. */
        public void stop()
        {
        	cancel();
        	queueItem.setTimerCount(end - SystemClock.elapsedRealtime());
        }
        
    }
	
	/**
	 * Two view types share one layout: typeItem 0 trip rows and typeItem 1 section headers, which
	 * the pinned list keeps at the top while scrolling.
	 */
	public class CustomAdapter extends ArrayAdapter<QueueItem> implements PinnedSectionListView.PinnedSectionListAdapter
	{
        public CustomAdapter(Context context) {
            super(context, R.layout.history_item);
        }

        /**
         * Hooks that do nothing here; FastScrollAdapter overrides both to index sections.
         */
        protected void prepareSections(int sectionsNumber) {}

        protected void onSectionAdded(QueueItem section, int sectionPosition) {}
    	
        @Override
        public int getViewTypeCount() {
            // Must cover both typeItem values, because getItemViewType returns typeItem directly.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
        	QueueItem queueItem = getItem(position);
            return queueItem.typeItem;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return viewType == 1;
        }
    	
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        ViewHolder h = null;
	        // New views get a ViewHolder in their tag and recycled views reuse it. Because the
	        // view types are separate, a header view is never recycled into a trip row, so neither
	        // branch has to reset what the other hides or colours.
	        if (v == null) {
	            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		     		v = inflater.inflate(R.layout.history_item, null);
	            h = new ViewHolder();
	            h.title = (TextView) v.findViewById(R.id.history_item_title);
	            h.subtitle = (TextView) v.findViewById(R.id.history_item_subtitle);
	            h.image = (ImageView) v.findViewById(R.id.history_item_image);
	            h.viewDetail = (FrameLayout)v.findViewById(R.id.viewDetail);
	            h.itemClock = (ImageView) v.findViewById(R.id.history_item_clock);
	            h.timerCount = (TextView) v.findViewById(R.id.timerCount);
	            h.checkTripQueue = (ImageView) v.findViewById(R.id.checkTripQueue);
	            v.setTag(h);
	            
	        } else {
	            h = (ViewHolder) v.getTag();
	        }
	        
	        final QueueItem queueItem = getItem(position);
	        if (queueItem.getTypeItem() == 0) 
	        {
	        	showAddress(h,queueItem);
	        } 
	        else if (queueItem.getTypeItem() == 1) 
	        {
	        	h.viewDetail.setVisibility(View.GONE);
	            h.image.setVisibility(View.GONE);
	            h.title.setText(queueItem.titleHeader);
	            h.title.setTextColor(getResources().getColor(R.color.white));
	            // Header colour cycles through COLORS by section index.
	            v.setBackgroundColor(parent.getResources().getColor(COLORS[queueItem.sectionPosition % COLORS.length]));
	        }
	        return v;
	    }
	    
	    /**
	     * Fills a trip row and keeps its countdown matched to the trip while the holder is reused
	     * across positions.
	     */
	    public void showAddress(final CustomAdapter.ViewHolder h, final QueueItem queueItem)
	    {

    		h.viewDetail.setVisibility(View.VISIBLE);
            h.title.setText(queueItem.getPlaceFrom().getStreet());
            h.subtitle.setText(queueItem.getCreatedDate());

            int typeDrawable = R.drawable.ic_history_regular;

            // SCHEDULED and CORPORATE get their own icon; every other type keeps the regular icon.
            switch (queueItem.getType()) {
                case SCHEDULED:
                    typeDrawable = R.drawable.ic_history_scheduled;
                    break;
                case CORPORATE:
                    typeDrawable = R.drawable.ic_history_corporate;
                    break;
                
                default:
                    break;
            }

            h.image.setImageResource(typeDrawable);

            // A recycled row stops the countdown of the trip it showed before; the same trip keeps
            // its running countdown.
            if (h.timer != null && h.timer.queueItem != queueItem)
            {
            	h.timer.stop();
            	h.timer = null;
            	h.timerCount.setVisibility(View.GONE);
            }

            if (queueItem.getStatus().equals("IN_QUEUE")) 
            {
            	// A timer already running for this trip is kept; otherwise a new one starts from
            	// the time left. A queued trip with no time left shows the check icon instead.
            	if(queueItem.inQueue(dS.getCredentials().disputeTimeTrip) && queueItem.getTimerCount() > 0)
            	{
            		if (h.timer == null)
            			startCountDownTimer(h, queueItem);
            	}
            	else
            	{
            		h.timerCount.setVisibility(View.GONE);
            		h.checkTripQueue.setVisibility(View.VISIBLE);
            	}
            }
            else if (queueItem.getStatus().equals("PENDING")) {
                // Pending rows show neither the counter nor the check icon.
                h.timerCount.setVisibility(View.GONE);
                h.checkTripQueue.setVisibility(View.GONE);
            }
	    }
	    
	    public void startCountDownTimer(CustomAdapter.ViewHolder h, QueueItem queueItem)
	    {
    	   try 
    	   {
	            // Ticks once per second from the trip's stored time left, and is recorded in
	            // timers so reloads and onDestroy can cancel it.
	            h.timer = new CustomCountDownTimer(queueItem.getTimerCount(), 1000, h, queueItem);
	            h.timer.start();
	            timers.add(h.timer);
    	   } 
    	   catch (Exception e) 
    	   {
    		   e.printStackTrace();
    	   }
	    }

        public class ViewHolder 
        {
            TextView title;
            TextView subtitle;
            ImageView image;
            FrameLayout viewDetail;
            ImageView itemClock;
            TextView timerCount;
            ImageView checkTripQueue;
            CustomCountDownTimer timer;
        }
    }
	
    /**
     * Adds SectionIndexer over the header rows so fast scrolling can jump between sections.
     */
    public class FastScrollAdapter extends CustomAdapter implements SectionIndexer {
        private QueueItem[] sections;

        public FastScrollAdapter(Context context) {
            super(context);
        }

        @Override
        protected void prepareSections(int sectionsNumber) {
            // One slot per sectionPosition; onSectionAdded fills the slot for each header as
            // uploadAdapter adds it.
            sections = new QueueItem[sectionsNumber];
        }

        @Override
        protected void onSectionAdded(QueueItem section, int sectionPosition) {
            sections[sectionPosition] = section;
        }

        @Override
        public QueueItem[] getSections() {
            return sections;
        }

        @Override
        public int getPositionForSection(int section) {
            // An out-of-range section falls back to the last one: with 2 sections, asking for 5
            // gives section 1 and the list position of its header.
            if (section >= sections.length) {
                section = sections.length - 1;
            }
            return sections[section].listPosition;
        }

        @Override
        public int getSectionForPosition(int position) {
            // A position past the end uses the last row, whose sectionPosition is returned.
            if (position >= getCount()) {
                position = getCount() - 1;
            }
            return getItem(position).sectionPosition;
        }
    }
    
    /**
     * Hides the list and shows the empty note with the refresh button.
     */
    public void showNoFoundData()
    {
    	viewNote.setVisibility(View.VISIBLE);
    	loading.setVisibility(View.GONE);
    	emptyList.setVisibility(View.VISIBLE);
    	emptyList.setText(getResources().getString(R.string.empty_list));
    	refresh.setVisibility(View.VISIBLE);
    	listAvailableTrips.setVisibility(View.GONE);
    }
    
    /**
     * Hides the note panel and shows the list; the spinner, refresh button and note text keep
     * their state under the hidden panel.
     */
    public void hideLoading()
    {
    	viewNote.setVisibility(View.GONE);
    	listAvailableTrips.setVisibility(View.VISIBLE);
    }
    
    /**
     * Shows the note panel with the spinner and loading text, hiding the list and the refresh
     * button.
     */
    public void showLoading()
    {
    	viewNote.setVisibility(View.VISIBLE);
    	loading.setVisibility(View.VISIBLE);
    	emptyList.setText(getResources().getString(R.string.loading));
    	refresh.setVisibility(View.GONE);
    	listAvailableTrips.setVisibility(View.GONE);
    }
	 
}
