/*
 * Hosts the spam list screen: it adds a MsgboxList fragment to the R.id.created container, typed
 * as the spam number list or the spam word list from the "spamtype" extra. After recreation the
 * fragment manager already holds a fragment there, so none is added again. The transaction is
 * committed even when it adds nothing.
 */
package com.almero.app.mms.ui.spam;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.almero.app.mms.R;
import com.almero.app.mms.ui.msgbox.MsgboxList;

public class RegisterSpam extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.msgbox_list);
        
        FragmentTransaction ft = getFragmentManager().beginTransaction();
    
        Fragment newFragment = getFragmentManager().findFragmentById(R.id.created);
        if (newFragment == null ) {
            Intent i = getIntent();
            if(i != null) {
                int iType;
                // "spamnum" (any case) selects the spam number list and anything else the spam word
                // list. The "spamtype" extra must be present.
                if(i.getStringExtra("spamtype").equalsIgnoreCase("spamnum"))
                    iType = MsgboxList.LIST_TYPE_SPAMNUMBOX;
                else 
                    iType = MsgboxList.LIST_TYPE_SPAMWORDBOX;
                newFragment = MsgboxList.newInstance(iType);
                ft.add(R.id.created, newFragment);
            }        
        }
    
        ft.commit();
    }
}
