package com.almero.app.mms.ui;

import android.content.Context;

import com.almero.app.mms.model.IModelChangedObserver;
import com.almero.app.mms.model.Model;
import com.almero.app.mms.util.cache.ItemLoadedCallback;

/**
 * Puts a model (a slideshow) on a view: present() fills the view, present(callback) hands media
 * that loads later to the callback. It may observe the model and present again on its changes.
 */
public abstract class Presenter implements IModelChangedObserver {
    protected final Context mContext;
    protected ViewInterface mView;
    protected Model mModel;

    /**
     * With observeModel the presenter registers for the model's changes (onModelChanged).
     */
    public Presenter(Context context, ViewInterface view, Model model, boolean observeModel) {
        mContext = context;
        mView = view;
        mModel = model;
        if (observeModel && mModel != null) {
            mModel.registerModelChangedObserver(this);
        }
    }

    public abstract void present();

    public abstract void present(ItemLoadedCallback onLoadedCallback);

    /**
     * Stops the thumbnail loads that present started.
     */
    public abstract void cancelBackgroundLoading();
}
