/*
 * Wraps a bar holding one confirm button, found by id in the constructor, to set the bar's
 * visibility, the button's click handling and its animation. Disabling the button also makes it
 * unclickable and dims it to 0.2 alpha.
 */
package com.almero.app.mms.ui;

import android.view.View;
import android.view.animation.Animation;

import com.almero.app.mms.R;

public class ConfirmButtonEF78 {

  View layout;
  View confirm;
  
  public ConfirmButtonEF78(View layout) {
    this.layout = layout;
    this.confirm = layout.findViewById(R.id.bottom_delete_confirm_button);
  }
  
  public void setVisibility(int visibility) {
    layout.setVisibility(visibility);
  }
  
  public void setConfirmEnabled(boolean enabled) {
    confirm.setEnabled(enabled);
    confirm.setClickable(enabled);
    confirm.setAlpha(enabled?1.0f:0.2f);
  }
  
  public void setConfirmClickListener(View.OnClickListener listener) {
    confirm.setOnClickListener(listener);
  }
 
  public void startAnimation(Animation mAnimation){
    confirm.startAnimation(mAnimation);
  }
}
