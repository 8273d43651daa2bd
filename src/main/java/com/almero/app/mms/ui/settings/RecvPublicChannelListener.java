/*
 * Listens for a switch being checked or unchecked and stores the new state through
 * SettingEnvPersister.setRecvLGUPublicChannel; the SettingEnvironment it is given is kept in a
 * field that onCheckedChanged never reads.
 */
package com.almero.app.mms.ui.settings;

import android.widget.CompoundButton;

import com.almero.app.mms.data.SettingEnvPersister;

class RecvPublicChannelListener implements CompoundButton.OnCheckedChangeListener {

    final SettingEnvironment environment;

    RecvPublicChannelListener(SettingEnvironment settingEnvironment) {
        super();
        environment = settingEnvironment;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
        SettingEnvPersister.setRecvLGUPublicChannel(flag);
    }

}
