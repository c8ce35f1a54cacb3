/*
 * A compound button with the same icon, label, count and click forwarding as `MainButtonView`,
 * built from a shadowed layout, that can also hide its count. Callers' click listeners are stored
 * and invoked with this view as the source when the inner `_main` view is tapped.
 */
package com.calrazo.homedj.ui.wall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrazo.homedjlib.R;

public class ShadowedButtonView extends RelativeLayout implements View.OnClickListener {
  private ImageView _image;
  private TextView _text;
  private TextView _count;
  private View _main;
  private OnClickListener _onClick;
  public ShadowedButtonView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Inflated with `attachToRoot` true, so the children below are found on this view.
    LayoutInflater.from(context).inflate(R.layout.wall_shadowed_button, this, true);
  }
  
  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    _image = (ImageView)findViewById(R.id._image);
    _text  = (TextView)findViewById(R.id._text);
    _count  = (TextView)findViewById(R.id._count);
    _main = findViewById(R.id._main);
    // Routes inner clicks through `onClick`, which relays them to the stored listener.
    _main.setOnClickListener(this);    
  }
  
  public void setImageResourceId(int resourceId) {
    _image.setImageResource(resourceId);
  }
  public void setText(CharSequence text) {
    _text.setText(text);
  }
  public void hideCounts() {
    // `GONE` also removes the count's space from the layout. A later `setCount` changes its text
    // but leaves it hidden.
    _count.setVisibility(GONE);
  }
  public void setCount(Long count) {
    // -1 displays "Searching..." and 0 displays "0". A null count fails when unboxed.
    if(count<0)
      _count.setText("Searching...");
    else
      _count.setText(count.toString());
  }
  @Override
  public void setOnClickListener(OnClickListener l) {
    _onClick = l;
  }
  
  @Override
  public void onClick(View v) {
    // Reports this compound view, not the inner `_main`, as the clicked view.
    if(_onClick != null)
      _onClick.onClick(this);
  }
}
