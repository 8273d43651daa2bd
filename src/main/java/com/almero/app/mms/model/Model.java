package com.almero.app.mms.model;

import java.util.ArrayList;

/**
 * Base of the MMS models: keeps the observers (IModelChangedObserver) that listen to a model and
 * tells them when the model changes.
 */
public class Model {
    private final ArrayList<IModelChangedObserver> mModelChangedObservers =
            new ArrayList<IModelChangedObserver>();

    /**
     * Adds an observer once; registering the same observer again has no effect.
     */
    public void registerModelChangedObserver(IModelChangedObserver observer) {
        synchronized (mModelChangedObservers) {
            if (observer != null && !mModelChangedObservers.contains(observer)) {
                mModelChangedObservers.add(observer);
            }
        }
    }

    /**
     * Calls every registered observer with this model. The list is copied first, so an observer
     * may register another while being notified.
     */
    protected void notifyModelChanged(boolean dataChanged) {
        ArrayList<IModelChangedObserver> observers;
        synchronized (mModelChangedObservers) {
            observers = new ArrayList<IModelChangedObserver>(mModelChangedObservers);
        }
        for (IModelChangedObserver observer : observers) {
            observer.onModelChanged(this, dataChanged);
        }
    }
}
