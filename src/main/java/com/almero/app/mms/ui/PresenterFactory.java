package com.almero.app.mms.ui;

import android.content.Context;

import com.almero.app.mms.model.Model;
import com.almero.app.mms.util.Log;

import java.lang.reflect.Constructor;

/**
 * Makes a presenter by class name. A name without a package is taken from this package, so
 * "MmsThumbnailPresenter" names com.almero.app.mms.ui.MmsThumbnailPresenter. The class needs a
 * (Context, ViewInterface, Model) constructor.
 */
public class PresenterFactory {
    private static final String TAG = "PresenterFactory";
    private static final String PRESENTER_PACKAGE = "com.almero.app.mms.ui.";

    private PresenterFactory() {
    }

    /**
     * Returns null when the class is missing or cannot be made.
     */
    public static Presenter getPresenter(String className, Context context,
            ViewInterface view, Model model) {
        try {
            if (className.indexOf('.') == -1) {
                className = PRESENTER_PACKAGE + className;
            }
            Class<?> c = Class.forName(className);
            Constructor<?> constructor = c.getConstructor(Context.class, ViewInterface.class,
                    Model.class);
            return (Presenter) constructor.newInstance(context, view, model);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Can't make presenter " + className, e);
        } catch (ClassCastException e) {
            Log.e(TAG, className + " is not a presenter", e);
        }
        return null;
    }
}
