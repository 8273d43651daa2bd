/*
 * Activity that shows the search list: it sets the search layout and adds a search-type MsgboxList
 * to R.id.created.
 */
package com.almero.app.mms.ui.msgbox;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.almero.app.mms.R;

public class SearchboxListContainer extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.msgbox_list_search);

    FragmentTransaction ft = getFragmentManager().beginTransaction();
    Fragment newFragment = getFragmentManager().findFragmentById(R.id.created);
    // A fragment already in R.id.created, as after the activity is recreated, is kept instead of
    // adding a second one.
    if(newFragment == null){
    	newFragment = MsgboxList.newInstance(MsgboxList.LIST_TYPE_SEARCHBOX);
        ft.add(R.id.created,  newFragment);
        ft.commit();
    }
  }

}
