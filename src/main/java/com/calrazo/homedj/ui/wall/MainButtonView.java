/*
 * A compound button that inflates its own layout into itself and exposes setters for an icon, a
 * label and a count. Clicks on the inner `_main` view are sent to one stored listener, with this
 * view passed as the clicked view.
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

public class MainButtonView extends RelativeLayout implements View.OnClickListener {
  private ImageView _image;
  private TextView _text;
  private TextView _count;
  private View _main;
  private OnClickListener _onClick;
  public MainButtonView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The layout is attached to this view, so the later `findViewById` lookups search the inflated
    // children.
    LayoutInflater.from(context).inflate(R.layout.wall_main_button, this, true);
  }
  
  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    _image = (ImageView)findViewById(R.id._image);
    _text  = (TextView)findViewById(R.id._text);
    _count  = (TextView)findViewById(R.id._count);
    _main = findViewById(R.id._main);
    // Only `_main` receives touches. The overridden `setOnClickListener` below stores callers'
    // listeners instead of attaching them.
    _main.setOnClickListener(this);    
  }
  
  public void setImageResourceId(int resourceId) {
    _image.setImageResource(resourceId);
  }
  public void setText(CharSequence text) {
    _text.setText(text);
  }  
  /**
   * A negative value such as -1 shows the searching placeholder, and zero or more shows the
   * number. The count is unboxed for the comparison, so it must not be null.
   */
  public void setCount(Long count) {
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
    // Passes this view rather than the inner `v`, so listeners see the compound button as the
    // source.
    if(_onClick != null)
      _onClick.onClick(this);
  }
}
