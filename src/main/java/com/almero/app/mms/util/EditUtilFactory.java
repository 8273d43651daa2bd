/*
 * Creates the slide-based editor helper, EditUtilSlide, from either a Context or a Fragment.
 */
package com.almero.app.mms.util;

import android.app.Fragment;
import android.content.Context;

public class EditUtilFactory {

    public static EditUtil createEditUtil(Context context) {

        return new EditUtilSlide(context);

    }

    public static EditUtil createEditUtil(Fragment fragment) {

        return new EditUtilSlide(fragment);

    }

}
