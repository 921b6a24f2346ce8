/*
 * Parcelable message record whose fields all live in one Bundle, so parceling writes only that
 * bundle. A static singly linked pool, guarded by sPoolSync and capped at ten, lets obtain reuse
 * instances that recycle has cleared.
 */
package com.tormerio.gvoice;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class GvoiceSms implements Parcelable{
	
	private static final int MAX_POOL_SIZE = 10;
	private static final Object sPoolSync = new Object();
	private static GvoiceSms sPool;
	private static int sPoolSize = 0;
	Bundle mBundle = new Bundle();
	/**
	 * Links this instance to the next one while it sits in the pool. It is null once the instance
	 * is handed out.
	 */
	GvoiceSms next;
	/**
	 * Resets every field, so a reused instance carries no data from its last use.
	 */
	private void clearForRecycle(){
		setFrom(null);
		setText(null);
		setDisplayNumber(null);
    	setPhoneNumber(null);
    	setTime(0);
	}
	public static boolean  isEmpty(){
		return false;
	}
	/**
	 * Pops the head of the pool if there is one, otherwise allocates a new instance.
	 */
	public static GvoiceSms obtain(){
		synchronized (sPoolSync) {
            if (sPool != null) {
                GvoiceSms m = sPool;
                sPool = m.next;
                m.next = null;
                sPoolSize--;
                return m;
            }
        }
        return new GvoiceSms();
	}
    /**
     * Unparcelled instances are new, not taken from the pool, and use the bundle read from the
     * parcel as their storage.
     */
    public static final Parcelable.Creator CREATOR
    = new Parcelable.Creator()
    {
        @Override
        public GvoiceSms createFromParcel(final Parcel in)
        {
            GvoiceSms mgroupRemoteMsgs = new GvoiceSms();
            Bundle b = in.readBundle();
            mgroupRemoteMsgs.mBundle = b;
            return mgroupRemoteMsgs;
        }

        @Override
        public GvoiceSms[] newArray(int size)
        {
            return new GvoiceSms[size];
        }
    };
    @Override
    public int describeContents() 
    {
        return 0;
    }
    public String getDisplayNumber() 
    {
    	// Getter and setter keys must match exactly, including case, or the getter returns null,
    	// or 0 for time.
    	return mBundle.getString("DisplayNumber");
    }
    public String getFrom() 
    {
    	return mBundle.getString("from");
    }
    public String getPhoneNumber() 
    {
    	return mBundle.getString("PhoneNumber");
    }
    public String getText() 
    {
    	return mBundle.getString("text");
    }
    public long getTime()
    {
    	return mBundle.getLong("time");
    }
    /**
     * Clears the instance and pushes it onto the pool. Once ten are pooled, further instances are
     * simply not kept. It must not be used after this call.
     */
    public void recycle() {
        clearForRecycle();
        synchronized (sPoolSync) {
        	if (sPoolSize < MAX_POOL_SIZE) {
        		next = sPool;
        		sPool = this;
        		++sPoolSize;
        	}
        }
	}
    public GvoiceSms setDisplayNumber(String displayNumber) {
        mBundle.putString("DisplayNumber",displayNumber);
        return this;
    }
    public GvoiceSms setFrom(String from) {
    	mBundle.putCharSequence("from",from);
        return this;
    }
    public GvoiceSms setPhoneNumber(String phoneNumber) {
    	mBundle.putString("PhoneNumber",phoneNumber);
        return this;
    }
    public GvoiceSms setText(String text) {
    	mBundle.putString("text",text);
        return this;
    }
    public GvoiceSms setTime(long time) {
        mBundle.putLong("time",time);
        return this;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) 
    {
        dest.writeBundle(mBundle);
    }
}
