package com.almero.app.mms.model;

/**
 * The interface listens for MMS model changes. A model notifies its
 * observers of its changes by calling {@link IModelChangedObserver#onModelChanged} method.
 *
 */
public interface IModelChangedObserver {
    /**
     * Notify an observer of a model change by calling <code>onModelChanged</code> when the observed model
     * has changed.
     *
     * @param model A model who called this method.
     * @param dataChanged True if only the model's data changed, including changes to text, the value of a
     *		   media item, the size of an attachment, etc.
     */
    public void onModelChanged(Model model, boolean dataChanged);
}
