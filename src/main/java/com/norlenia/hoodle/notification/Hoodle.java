/*
 * Base for each hoodle card: it holds the byte type given at construction, and each subclass
 * builds the notification for it.
 */
package com.norlenia.hoodle.notification;

import android.app.Notification;

import com.norlenia.hoodle.HoodleFactory;

public abstract class Hoodle {

    private byte hoodleType ;

    public Hoodle(byte hoodleType){
        this.hoodleType = hoodleType;
    }

    public abstract Notification getHoodleNotification();

    public byte getHoodleType(){
        return this.hoodleType;
    }

    public boolean isDefaultHoodle(){
        return this.hoodleType == HoodleFactory.DEFAULT_HOODLE_TYPE;
    }
}
