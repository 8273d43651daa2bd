package com.almero.app.mms.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.almero.app.mms.R;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.ui.MessageUtils;

/**
 * Opens the callback URL of a message: in the browser at once when the setting allows direct
 * connecting, otherwise through LinkPopupActivity's warning, which asks first.
 */
public class ViewLinkUrlUtil {
    /** LinkPopupActivity's scheme for asking before a URL is opened. */
    private static final String SCHEMA_URL_ALERT = "linkpopup_urlalert";

    private ViewLinkUrlUtil() {
    }

    public static void viewLinkUrl(Context context, String url) {
        if (SettingEnvPersister.getChattingURLConnecting()) {
            MessageUtils.actionBrowserView(context, MessageUtils.attachPrefixToWebUrl(url));
        } else {
            Uri uri = new Uri.Builder().scheme(SCHEMA_URL_ALERT).opaquePart(url).build();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage(context.getPackageName());
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.str_missing_app, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
