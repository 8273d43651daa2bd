/*
 * Wraps a layout holding a cancel view and a done view, both found by id once in the constructor.
 * Callers use it to set the layout's visibility, the click listeners, the done view's enabled
 * state and its label or icon. The text and image setters look up child views inside the done view
 * and skip any that are absent, so one wrapper serves layouts with either a plain label or an
 * icon-and-text button.
 */
package com.almero.app.mms.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.mms.R;

public class ConfirmButton {

  View layout;
  View cancel;
  View confirm;
  
  public ConfirmButton(View layout) {
    this.layout = layout;
    this.cancel = layout.findViewById(R.id.action_cancel);
    this.confirm = layout.findViewById(R.id.action_done);
  }
  
  public void setVisibility(int visibility) {
    layout.setVisibility(visibility);
  }
  
  public void setConfirmText(int id) {
    TextView text = (TextView)confirm.findViewById(R.id.action_done_text);
    if(text != null)text.setText(id);
  }
  
  public void setConfirmEnabled(boolean enabled) {
    // Only the done view is enabled or disabled; cancel stays as it is.
    confirm.setEnabled(enabled);
  }
  
  public void setCancelClickListener(View.OnClickListener listener) {
    cancel.setOnClickListener(listener);
  }

  
  public void setConfirmClickListener(View.OnClickListener listener) {
    confirm.setOnClickListener(listener);
  }
  
  public void setConfirmImageAndText(int textId, int imageId){
    TextView text = (TextView)confirm.findViewById(R.id.bottom_action_text);
    ImageView image = (ImageView)confirm.findViewById(R.id.bottom_action_icon);
    if(text != null)text.setText(textId);
    if(image != null)image.setImageResource(imageId);
  }
}
