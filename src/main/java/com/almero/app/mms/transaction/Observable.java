package com.almero.app.mms.transaction;

import com.almero.app.mms.util.Log;

import java.util.ArrayList;

/**
 * Keeps the observers attached to a transaction and tells each of them, through
 * {@link Observer#update(Observable)}, when the transaction has finished.
 */
public abstract class Observable {
    private static final String TAG = "Observable";
    private static final boolean LOCAL_LOGV = transConfig.LOCAL_LOGV_OBSERVABLE;

    private final ArrayList<Observer> mObservers = new ArrayList<Observer>();

    /**
     * An observer already attached is not added a second time.
     */
    public void attach(Observer observer) {
        synchronized (mObservers) {
            if (!mObservers.contains(observer)) {
                mObservers.add(observer);
            }
        }
        if (LOCAL_LOGV) {
            Log.v(TAG, "attach: " + observer + " to " + this);
        }
    }

    public void detach(Observer observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
        if (LOCAL_LOGV) {
            Log.v(TAG, "detach: " + observer + " from " + this);
        }
    }

    /**
     * Observers may detach themselves from inside update(), so a copy of the list is walked.
     */
    public void notifyObservers() {
        ArrayList<Observer> observers;
        synchronized (mObservers) {
            observers = new ArrayList<Observer>(mObservers);
        }
        if (LOCAL_LOGV) {
            Log.v(TAG, "notifyObservers: " + observers.size() + " observer(s) of " + this);
        }
        for (Observer observer : observers) {
            observer.update(this);
        }
    }
}
