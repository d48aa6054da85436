/*
 * Fills the activity's customAdapter from a queue response, turning each row into a QueueItem
 * whose time left is disputeTimeTrip minus its queue date, clamped at 0. An empty or unparseable
 * response shows the activity's no-data note instead, and the pull-to-refresh spinner is stopped
 * on every path.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.util.Log;

import com.zenvobex.android.taxista.genericdriver.model.QueueItem;
import com.google.gson.Gson;

import me.android.tools.reflect.Async;

import org.json.JSONArray;
import org.json.JSONObject;

	/**
	 * Fills customAdapter from a queue response. Unlike the activity, it keeps rows of every status
	 * and does not set typeItem.
	 */
	class QueueResultObserver implements Async.Observer<JSONObject> 
	{
	    final AvailableTripsActivity activity;
	 
	    
	    QueueResultObserver(AvailableTripsActivity activity) 
	    {
	        this.activity = activity;
	    }
	 
	    @Override
	    @SuppressWarnings("deprecation")
	    public void onResult(JSONObject result) 
	    {
	    	// Cleared before parsing, so a failed parse leaves the list empty.
	    	activity.customAdapter.clear();
            try
            {
                JSONArray rows = result.getJSONArray("rows");
                if(rows.length() != 0) 
                {
                	activity.hideLoading();
                	for (int i = 0; i < rows.length(); i++) 
	                {
	                	JSONObject row  = (JSONObject)rows.get(i);
	                	QueueItem queueItem = new Gson().fromJson(row.toString(),QueueItem.class);
	                	
	                	// Same time left as in the activity: disputeTimeTrip 30000 minus a queue
	                	// date of 12000 gives 18000, and negatives become 0.
	                	long timerCount = activity.dS.getCredentials().disputeTimeTrip - queueItem.getQueueDate();
	                	Log.d("QUEUE DATE >> ","LONG "+queueItem.getQueueDate()+" DISPUTE TIME "+activity.dS.getCredentials().disputeTimeTrip+" TIMER COUNT "+timerCount);
	                	if(timerCount < 0)
	                		timerCount = 0;
	                			
	                	queueItem.setTimerCount(timerCount);	
                
	                	activity.customAdapter.add(queueItem);
	                }
	                	
                	// Sent once, after all rows are added.
                	activity.customAdapter.notifyDataSetChanged();
                }
                else
                {
                	
                	activity.showNoFoundData();    
                }
                
            }
            catch (Exception e)
            {   
                e.printStackTrace();
                activity.showNoFoundData();    
            }
            
            // Runs after the try block, so the spinner stops on success, on an empty response and
            // on a parse failure alike.
            activity.swipyRefresh.setRefreshing(false);
        }
 
        @Override
        public void onError(Throwable error) {
             error.printStackTrace();
             // hideLoading runs after showNoFoundData, so the note panel ends hidden and the list
             // shown.
             activity.showNoFoundData();
             activity.hideLoading();
             activity.swipyRefresh.setRefreshing(false);
        }
    }
