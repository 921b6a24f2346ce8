/*
 * Runs one shared background thread that keeps calling playout on every registered track,
 * alongside a parallel list of the per-track data each track's prepare returned. assignTask starts
 * the thread when no tracks and no thread exist, and marks the first track of type 1 as the sync
 * track. removeTask unprepares the data, shifts the sync index and, once the list is empty, tells
 * the thread to stop. The worker passes -1 to the sync track and passes that track's last returned
 * timestamp to the others. The two static methods lock the class, but the worker reads the lists
 * without that lock.
 */
package org.fenvavia.ngn.media;

import android.util.Log;

import java.util.Vector;

public class SinglePlayoutThread {
	static final String		TAG							= SinglePlayoutThread.class.getCanonicalName();
	/**
	 * Kept index-aligned with trackDataList: the data at position i belongs to the track at
	 * position i.
	 */
	static Vector trackList = new Vector(2);
	static Vector trackDataList = new Vector(2);
	static private MyWorkerThread main_thread;
	static private boolean		sync_track_selected			= false;
	/**
	 * Only meaningful while sync_track_selected is true; the worker does not check that flag, so
	 * with no sync track chosen, track 0 gets the sync role.
	 */
	static int 					sync_track_index 			= 0;

	private SinglePlayoutThread() {
	}

	public synchronized static void assignTask(ITrack track) {
		// A new thread is started after removeTask has cleared main_thread, so the worker can be
		// restarted.
		if (trackList.size() == 0 && main_thread == null) {
			main_thread = new MyWorkerThread("SinglePlayoutThread");
			main_thread.start();
		}
        Object track_data = track.prepare();
		trackDataList.add(track_data);

		if (!sync_track_selected && track.getTrackType() == 1) {
			sync_track_selected = true;
			// The index is taken before the add, so it is the position the track is about to get;
			// with two tracks present, it becomes 2.
			sync_track_index = trackList.size();
		}

		trackList.add(track);

	}

	public synchronized static void removeTask(ITrack track) {

		if (trackList.size() > 0) {

			for (int i = 0; i < trackList.size(); i++) {
				if (((ITrack) trackList.elementAt(i)).equals(track)) {
					trackList.remove(track);
					// Removing the sync track leaves no sync track; a later assignTask can choose
					// a new one.
					if (i == sync_track_index && sync_track_selected) {
						sync_track_index = 0;
						sync_track_selected = false;
					}
					else if (i < sync_track_index) {
						sync_track_index--;
					}
					track.unprepare(trackDataList.remove(i));
					break;
				}
			}
		}

		// Clearing m_started only ends the loop after the worker's current pass and sleep.
		if (trackList.size() <= 0 && main_thread != null) {
			main_thread.m_started = false;
			main_thread = null;
		}

	}

	/**
	 * Loops until m_started is false, with one playout pass over all tracks per round.
	 */
	static class MyWorkerThread  extends Thread{
	    public boolean m_started;
	    long current_playout_ts=0;
	    long next_schedule_ts=0;
	    public MyWorkerThread(String name){
	        super(name);
	        m_started = true;
	    }
	    @Override
	    public void run() {
	        Log.d("RunnablePlayerThread", "===== AV Session Thread (Start) =====<" + android.os.Process.myTid() + ">");
	        // Playout runs at audio priority to keep its timing.
	        android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_URGENT_AUDIO );

	        m_started = true;
	        long sleep_time=0;
	        long playout_result_ts=0;
	        while(m_started){
	            int i=0;
	            try{
	                for(i=0;i<SinglePlayoutThread.trackList.size();i++) {
	                    ITrack track = (ITrack) SinglePlayoutThread.trackList.elementAt(i);
	                    try {
	                        // The sync track gets -1; the other tracks get the timestamp the sync
	                        // track returned earlier.
	                        playout_result_ts = i==SinglePlayoutThread.sync_track_index?-1:current_playout_ts;
	                        playout_result_ts = track.playout(playout_result_ts,SinglePlayoutThread.trackDataList.elementAt(i));
	                    } catch (Exception ex) {
	                        ex.printStackTrace();
	                        Log.e(SinglePlayoutThread.TAG, ex.getMessage());
	                    }
	                    //check if sync track used current playout ts or not
	                    if (i == SinglePlayoutThread.sync_track_index) {
	                        // If the sync track returns the same timestamp as before, it has
	                        // nothing new to play, so the worker waits 10 ms. For example, 3200
	                        // then 3200 gives a 10 ms sleep.
	                        if (current_playout_ts == playout_result_ts) {
	                            sleep_time = 10;

	                        }
	                        current_playout_ts=playout_result_ts;
	                    }
	                } //end of for loop
	            } catch(Exception ex){
	                // track list changed while iterating; end this round
	            }
	            // No track was visited, so the worker idles for 50 ms.
	            if (i<=0) sleep_time=50;
	            if (sleep_time>0) {
	                try{
	                    sleep(sleep_time);
	                    // If the sleep is interrupted, sleep_time keeps its value, and the next
	                    // round sleeps again.
	                    sleep_time=0;
	                } catch(Exception ex){
	                    Log.e(SinglePlayoutThread.TAG, ex.getMessage());
	                }
	            }
	        }
	        Log.d("RunnablePlayerThread", "===== AV Session Thread (Stop) =====");
	    }


	}

}
