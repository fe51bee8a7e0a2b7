/*
 * Base for queued work. Each request carries a listener, an optional phone number and key, and a
 * priority plus sequence that set its order. run only calls execute, so a request can run wherever
 * a Runnable is accepted. compareTo puts higher priority first and, at equal priority, the higher
 * sequence first. A sequence must be set before getSequence is called or two requests of equal
 * priority are compared.
 */
package com.norlenia.request;

public abstract class Request implements Comparable<Request>, Runnable {
    protected Priority priority = Priority.NORMAL;
    /**
     * Boxed so that an unset sequence can be told apart from zero.
     */
    private Integer mSequence;
    protected int requestType;
    protected String phoneNumber;
    protected RequestListener<?> listener;
    private String mRequestKey;

	public Request(RequestListener<?> listener) {
		this.listener=listener;
	}

	protected abstract void execute();

    public boolean isCanceled(){
        return false;
    }

	public int getType() {
		return requestType;
	}
	


    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority){
        this.priority = priority;
    }

    public enum Priority {
        /**Lowest priority;*/
        LOW(0),

        /**Normal priority. This is the default.*/
        NORMAL(1),

        /**High Priority*/
        HIGH(2),

        /**
         * compareTo ranks by ordinal, which equals value for every constant here, so declaration
         * order sets the ranking.
         */
        IMMEDIATE(3);

        private final int value;

        Priority(int value){
            this.value = value;
        }

        public final int getValue(){
            return value;
        }
    }

    public final int getSequence(){
        if(mSequence == null){
            throw new IllegalStateException("getSequence called before setSequence");
        }
        return mSequence;
    }

    public final Request setSequence(int sequence){
        mSequence = sequence;
        return this;
    }

    @Override
    public int compareTo(Request other) {
        // Example: HIGH (ordinal 2) against NORMAL (ordinal 1) gives 1 - 2 = -1, so HIGH sorts
        // first; two NORMAL requests with sequences 5 and 3 give 3 - 5 = -2 for the one with 5, so
        // it sorts first.
        Priority left = this.getPriority();
        Priority right = other.getPriority();

        //Higher priority first; with equal priority the higher sequence comes first
        return left == right?
                other.mSequence-this.mSequence:
                right.ordinal() - left.ordinal();
    }
    
    @Override
    	public void run() {
    	   execute();
    }

    public String getPhoneNumber(){
        return phoneNumber;
    }

    public String getRequestKey(){
        return mRequestKey;
    }

    public void setRequestKey(String key){
        mRequestKey = key;
    }
}
