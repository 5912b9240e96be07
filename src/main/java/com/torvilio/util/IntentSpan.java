/*
 * A ClickableSpan that passes clicks to a shared View.OnClickListener.
 */
package com.torvilio.util;

import android.text.style.ClickableSpan;
import android.view.View;

public class IntentSpan extends ClickableSpan   {
    private final View.OnClickListener listener;  
    private final Object tag;  
  
    public IntentSpan(View.OnClickListener listener, Object tag) {  
        this.listener = listener;  
        this.tag = tag;  
    }  
  
    @Override  
    public void onClick(View view) {  
        // Putting the tag on the view first lets one listener tell which span was clicked; a null
        // tag leaves the view's old tag in place.
        if (tag != null) {  
            view.setTag(tag);  
        }  
        listener.onClick(view);  
    }  
}
