/*
 * Mutable holder for one parsed text message and the data of its thread. Chained setters let the
 * parser fill an instance in one expression, and the parser keeps a clone of the last message it
 * sent so it can compare times.
 */
package com.tormerio.gvoice;

public class GoogleSmsInfo implements Cloneable{
   
    private String from;
    private String text;
    
    /**
     * As the parser fills them, month is 1-based and year holds the two-digit value before 2000 is
     * added.
     */
    private int day;
    private int month;
    private int year;
    
    private long time;
    private long UTCtime;
    private String phoneNumber;
    private String  displayNumber;
    
    
    /**
     * Shallow copy through Object.clone. Every field is a primitive or an immutable String, so the
     * copy shares nothing mutable. The catch cannot run while the class implements Cloneable.
     */
    public GoogleSmsInfo clone() {
    	GoogleSmsInfo cloned = null;
    	try {
			cloned = (GoogleSmsInfo)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return cloned;
    }
    
    /**
     * Matches on from, text and time only, and is false when this object's from or text is null.
     * It takes a GoogleSmsInfo rather than an Object, so it is an overload chosen only when the
     * argument's static type is GoogleSmsInfo. A null argument throws NullPointerException once
     * from is non-null.
     */
    public boolean equals(GoogleSmsInfo newsmsInfo) {
    	return (getFrom()!=null && getFrom().equals(newsmsInfo.getFrom()) && getText()!=null && getText().equals(newsmsInfo.getText()) && getTime() == newsmsInfo.getTime());
    	
    }
    public int getDay() {
        return day;
    }
    public String getDisplayNumber() {
        return displayNumber;
    }
    public String getFrom() {
        return from;
    }
    public int getMonth() {
        return month;
    }
    public String getPhoneNumber() {
        return phoneNumber;
    }
    public String getText() {
        return text;
    }
    public long getTime() {
        return time;
    }
    public long getUTCtime() {
		return UTCtime;
	}
	public int getYear() {
        return year;
    }
    public GoogleSmsInfo setDay(int day) {
        this.day = day;
        return this;
    }
    public GoogleSmsInfo setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
        return this;
    }
    public GoogleSmsInfo setFrom(String from) {
        this.from = from;
        return this;
    }
    public GoogleSmsInfo setMonth(int month) {
        this.month = month;
        return this;
    }
    public GoogleSmsInfo setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }
    public GoogleSmsInfo setText(String text) {
        this.text = text;
        return this;
    }
    public GoogleSmsInfo setTime(long time) {
        this.time = time;
        return this;
    }
	/**
	 * Unlike the other setters this returns void, so it must come last in any setter chain.
	 */
	public void   setUTCtime(long utctime) {
		UTCtime = utctime;
	}
    public GoogleSmsInfo setYear(int year) {
        this.year = year;
        return this;
    }
	@Override
	public String toString() {
		return "{ PhoneNumber="+phoneNumber+" content="+text+" time="+time +" UTCtime="+UTCtime+" }";
	}
    
}
