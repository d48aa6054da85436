/*
 * Receives voice messages that arrive as Base64 text, shows the sender's name in a toast, writes
 * the decoded bytes to a file named by the key under a folder in the public Downloads directory,
 * then adds that file's path to the play queue and fires the PLAY trigger on the radio state
 * machine. Messages whose sender matches the given credentials are ignored. Saving and queuing
 * each rebuild the same folder and path from the key, and each rejects a key whose canonical path
 * falls outside that folder. The queue and state machine are supplied by the constructor.
 */
package com.zenvobex.android.taxista.genericdriver.audio;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.taxista.genericdriver.socket.Sender;
import com.splunk.mint.Mint;
import com.technorides.common.audio.RadioStateMachine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Queue;

public class VoiceMessagesController {

	private static final String LOG_TAG = "VoiceMessagesController"; 
	
	private Context mContext;
    private RadioStateMachine mStateMachine;
    private Queue<String> mPlayQueue;

    public VoiceMessagesController(Context context, RadioStateMachine stateMachine, Queue<String> queue) {
        mContext = context;
        mStateMachine = stateMachine;
        mPlayQueue = queue;
    }

    public void onReceiveMessage(String key, Sender sender, String packet,
            Credentials cred) {
        // A sender matching these credentials gets no toast, no file and no playback.
        if (!sender.is(cred)) {
            notifyMessageReceived(sender);
            // The file is written before its path is queued, so the player finds it on disk; a
            // file that could not be written is not queued.
            if (saveFile(key, packet)) {
                playNext(key);
            }
        }
    }
    
    private void notifyMessageReceived(Sender sender) {
        CharSequence text = sender.getName();
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(mContext, text, duration);
        toast.show();    	
    }

    private boolean saveFile( String key, String packet) {
		File mediaStorageDir
			= new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS), "RadioDigital-down");
		
		// exists() short-circuits, so mkdirs() runs only when the folder is missing, and a failed
		// creation stops the save before anything is written.
		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
		    Log.d(LOG_TAG, "failed to create directory");
		    return false;
		} else {
		    
		    String path = mediaStorageDir.getPath() + File.separator + key;
		    File f = new File(path);
		    // Keys such as "../x" resolve outside the folder and are refused here, before any
		    // bytes are decoded or written.
		    if (!isInsideDirectory(mediaStorageDir, f)) {
		        Log.d(LOG_TAG, "invalid file name: " + key);
		        return false;
		    }
		    byte[] raw = Base64.decode(packet, Base64.DEFAULT);
		    try {
		    				    		
		    	// FileOutputStream truncates an existing file, so a repeated key replaces the
		    	// earlier recording.
		    	FileOutputStream out = new FileOutputStream(f);
		    	try {
		    		out.write(raw);
		    		out.flush();
		    	} finally {
		    		// Closing in finally releases the descriptor even when write fails; that
		    		// IOException then reaches the catch, and the method returns false.
		    		out.close();
		    	}
		    } catch (IOException e) {
		    	Mint.logException( e);
		    	e.printStackTrace();
		    	return false;
		    }
		}
		return true;
    }

    private void playNext(String key) {
        File mediaStorageDir
        	= new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS), "RadioDigital-down");
        
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.d(LOG_TAG, "failed to create directory");
        } else {
            String path = mediaStorageDir.getPath() + File.separator + key;
            if (!isInsideDirectory(mediaStorageDir, new File(path))) {
                Log.d(LOG_TAG, "invalid file name: " + key);
                return;
            }
            // offer returns false when the queue refuses the element, as a full capacity-bounded
            // queue does, and then PLAY is not triggered.
            if( mPlayQueue.offer(path)) {
                mStateMachine.triggerTransition(RadioStateMachine.Trigger.PLAY);
            }
        }
    }

    private boolean isInsideDirectory(File dir, File f) {
        try {
            // The trailing separator forces a whole-component match: with base
            // "/d/RadioDigital-down/", the path "/d/RadioDigital-down2/x" fails, and so does the
            // folder itself, which is what a key of "." resolves to.
            String base = dir.getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the folder.
            return false;
        }
    }
}
