/*
 * Shows a floating list menu inside the host activity's own layout, placed next to a given anchor
 * view. show creates a new instance, which finds the list view by id. It installs the click
 * handler, fills the adapter, then sizes and places the list from text widths and screen metrics
 * and plays an enter animation. The newest instance is kept as the static current menu. A click or
 * hideNow hides the list at once and drops the list and listener; hide plays an exit animation
 * instead and clears the list when that ends. The overlay view, when present, follows the list's
 * visibility.
 */
package com.calrazo.homedj.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrazo.Logger;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.ui.ServiceBoundFragmentActivity;
import com.calrazo.homedjlib.R;

import java.util.List;

public class PopupMenuView
{
    //region Constants

    private static final boolean DIM_SCREEN = true;

    //endregion

    //region Classes

    public static class PopupMenuItem
    {
        /**
         * The click listener receives this value as both position and id; POPUP_SEPARATOR here
         * turns the row into a separator that cannot be clicked.
         */
        public int Index;
        public String Text;
        public int ImageResourceId;
        public boolean Visible;
        /**
         * Defaults to true; when false the adapter reports the row disabled and its text is drawn
         * disabled.
         */
        public boolean Enabled = true;
    }

    //endregion

    //region Variables

    private int _lastSelectedPos = -1;
    /**
     * Starts at -1 so the first setPopupVisibility call always acts; it then holds VISIBLE or GONE
     * as last applied.
     */
    private int _currentVisibility = -1;

    private ListView _list;
    private OnItemClickListener _listener;
    /**
     * Measured once per instance and used both as extra width per item and as the height of each
     * row.
     */
    private int _itemHeight;
    /**
     * Usable height in pixels, used to decide whether the popup opens below or above the anchor.
     */
    private int _screenHeight;

    /**
     * Cast from the list's own layout params, so the list's parent must use margin-based params;
     * the margins place the popup.
     */
    ViewGroup.MarginLayoutParams layoutParams;

    /**
     * Sentinel Index value that turns an item into a separator row.
     */
    public static final int POPUP_SEPARATOR = 99999999;

    //endregion

    //region Initialization

    private PopupMenuView(Context context)
    {
        try
        {
            // The context must be an Activity; a failed cast is logged and the constructor returns
            // with _list left null.
            Activity act = (Activity)context;

            _list = act.findViewById(R.id._popupmenuitems);
        }
        catch (Throwable t)
        {
            Logger.Error.Write(t);
            return;
        }

        try
        {
            // If the lookup found no view, this call throws, the error is swallowed and _list
            // stays null.
            _list.setDrawingCacheEnabled(false);
        }
        catch (Throwable ignored)
        {

        }
    }

    //endregion

    //region Properties

    private static PopupMenuView _current = null;

    /**
     * Returns the menu from the latest show, or null before any show; a hidden menu stays current
     * until the next show.
     */
    public static synchronized PopupMenuView Current()
    {
        return _current;
    }

    private void setOnItemClickListener(final OnItemClickListener listener)
    {
        _listener = listener;

        if (_list != null)
            _list.setOnItemClickListener(new OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    try
                    {
                        if (_list != null)
                        {
                            // Copied before hideNow, because hideNow sets _listener to null.
                            OnItemClickListener tmp = _listener;

                            hideNow("_list.setOnItemClickListener");

                            // The item's Index is passed on instead of the row position, so a
                            // separator at row 1 followed by an item with Index 5 at row 2 reports
                            // 5.
                            PopupMenuView.PopupMenuItem item = (PopupMenuView.PopupMenuItem)view.getTag();
                            if (item != null)
                                tmp.onItemClick(parent, view, item.Index, item.Index);
                        }
                    }
                    catch (Throwable t)
                    {
                        Logger.Error.Write(t);
                    }
                }
            });
    }

    /**
     * True only after the show path set VISIBLE and before any hide.
     */
    public boolean isShown()
    {
        return _currentVisibility == View.VISIBLE;
    }

    /**
     * Static cache: decided once from the first menu's activity configuration and reused for every
     * later menu.
     */
    private static Boolean _isLarge = null;

    private boolean isLargeScreen()
    {
        Activity activity = (Activity)_list.getContext();
        if (_isLarge == null)
        {
            // The mask isolates the size class; LARGE and XLARGE both count as large, all other
            // classes do not.
            switch (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
            {
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    _isLarge = true;
                    break;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    _isLarge = true;
                    break;
                default:
                    _isLarge = false;
                    break;
            }
        }
        return _isLarge;
    }


    //endregion

    //region Methods

    private class Adapter extends ArrayAdapter<PopupMenuItem>
    {
        /**
         * Fetched lazily on the first getView and reused for every later row.
         */
        LayoutInflater vi = null;

        public Adapter(Context context, List<PopupMenuItem> objects)
        {
            super(context, R.layout.popupmenu_item, 0, objects);
        }

        @Override
        public boolean isEnabled(int position)
        {
            PopupMenuItem popupItem = getItem(position);
            // Separators and items with Enabled false cannot be clicked, and the selection
            // listener steps over them.
            return popupItem.Index != POPUP_SEPARATOR && popupItem.Enabled;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            PopupMenuItem popupItem = getItem(position);
            if (vi == null)
                vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v;
            // Each call inflates a fresh row, using the separator layout for POPUP_SEPARATOR items
            // and the item layout otherwise.
            if (popupItem.Index == POPUP_SEPARATOR)
                v = vi.inflate(R.layout.popupmenu_sep, null);
            else
                v = vi.inflate(R.layout.popupmenu_item_linear, null);

            if (popupItem.Index != POPUP_SEPARATOR)
            {
                TextView text = v.findViewById(R.id._text);
                if (text != null)
                {
                    text.setEnabled(popupItem.Enabled);
                    text.setText(popupItem.Text);
                }

                try
                {
                    // An ImageResourceId of 0 keeps the layout's own icon; any failure while
                    // setting the icon is ignored.
                    ImageView icon = v.findViewById(R.id._popup_menu_icon);
                    if (icon != null)
                        if (popupItem.ImageResourceId != 0)
                            icon.setImageResource(popupItem.ImageResourceId);
                }
                catch (Throwable ignored)
                {

                }
                // Click and selection handlers read this tag to map a row back to its item;
                // separator rows carry no tag.
                v.setTag(popupItem);
            }
            return v;
        }
    }

    /**
     * Fills the list and lays it out, then shows it. The list is kept invisible while the adapter,
     * width, height and margins are set, so it is never seen at a stale position. The popup's
     * right edge lines up with the anchor's right edge and its top with the anchor's top. The
     * selection handler is installed next, and the list is made visible last. Any error is
     * printed, and the list then stays invisible.
     */
    @SuppressLint("InflateParams")
    private void addItems_linear(View v, List<PopupMenuItem> items)
    {
        try
        {
            _list.setVisibility(View.INVISIBLE);

            WindowManager wm = (WindowManager)v.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            // Example: 800 px high at density 2 gives 800 - 64*2 = 672 usable pixels.
            _screenHeight = (int)metrics.heightPixels;
            if (DIM_SCREEN)
                _screenHeight -= 64 * metrics.density;
            _list.setAdapter(new Adapter(_list.getContext(), items));

            _list.requestLayout();

            int xPos;
            int yPos;

            int[] location = new int[2];
            v.getLocationOnScreen(location);

            // Screen coordinates of the anchor's top-right corner.
            xPos = location[0] + v.getWidth();
            yPos = location[1];
            if (yPos - v.getHeight() < 0)
                yPos = yPos;

            _list.requestLayout();

            // Read once from the declared height of the item layout's first child; if that throws,
            // 42 dp is used, for example 84 px at density 2.
            if (_itemHeight == 0)
            {
                LayoutInflater vi = (LayoutInflater)v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout tmpView = (RelativeLayout)vi.inflate(R.layout.popupmenu_item_linear, null);
                try
                {
                    tmpView.requestLayout();
                    _itemHeight = tmpView.getChildAt(0).getLayoutParams().height;
                }
                catch (Throwable t)
                {
                    _itemHeight = (int)(42 * metrics.density);
                    t.printStackTrace();
                }
            }

            // The popup's top is never placed above this 24 dp margin.
            final int actionBarHeight = (int)(24 * metrics.density);

            Paint mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setStrokeWidth(5f);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            // This paint only measures item text; it uses 24 dp text on large screens and 20 dp
            // otherwise, matching the padding added below.
            mPaint.setTextSize((this.isLargeScreen() ? 24 : 20) * metrics.density);
            mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

            // Width starts at 100 px and becomes the widest text plus one item height. At density
            // 2 with 84 px items and 200 px of text, that gives 284, plus 40 padding, for 324 px.
            int popupWidth = 100;
            int additional = _itemHeight;

            for (PopupMenuItem txt : items)
            {
                int tw = (int)mPaint.measureText(txt.Text, 0, txt.Text.length()) + additional;
                if (tw > popupWidth) popupWidth = tw;
            }

            popupWidth = (int)((this.isLargeScreen() ? 24 : 20) * metrics.density + popupWidth);
            layoutParams = (ViewGroup.MarginLayoutParams)_list.getLayoutParams();
            layoutParams.width = popupWidth;


            // Item count times item height, plus one pixel per item; for example, 5 items of 84 px
            // give 425.
            int popupHeight = items.size() * _itemHeight;
            popupHeight += items.size();

            int popupTop = yPos;
            // A popup that would run past the usable height opens above the anchor instead.
            // Example: top 500, height 425, limit 672 gives 925 > 672, so the top becomes 75.
            if (popupTop + popupHeight > _screenHeight)
            {
                popupTop -= popupHeight;
            }

            if (popupTop < actionBarHeight)
            {
                popupTop = actionBarHeight;
            }

            // Right-aligned to the anchor; if that would go past the left edge, the popup sits 4
            // px from it.
            int popupLeft = xPos - popupWidth;

            if (popupLeft < 0)
            {
                popupLeft = 4;
            }

            _list.requestLayout();

            layoutParams.setMargins(popupLeft, popupTop, 0, 0);
            _list.setLayoutParams(layoutParams);

            _list.setOnItemSelectedListener(new OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    try
                    {
                        // Key navigation that lands on a disabled row moves one more step in the
                        // same direction, judged against the last position. Moving down from 1
                        // onto a separator at 2 gives 3; moving up from 3 onto it gives 1. A
                        // result outside the list wraps to 0.
                        if (!_list.getAdapter().isEnabled(position))
                        {
                            int newPos;

                            if (_lastSelectedPos < position)
                                newPos = position + 1;
                            else
                                newPos = position - 1;

                            if (newPos < 0 || newPos >= _list.getAdapter().getCount())
                                newPos = 0;

                            _lastSelectedPos = newPos;
                            _list.setSelection(newPos);
                        }
                        else
                        {
                            if (view != null)
                            {
                                PopupMenuItem tag = (PopupMenuItem)view.getTag();
                                // An enabled row without a tag sends the selection back to the
                                // first row.
                                if (tag == null)
                                {
                                    _lastSelectedPos = 0;
                                    _list.setSelection(0);
                                }
                                else
                                {
                                    _lastSelectedPos = position;
                                }
                            }
                            else
                            {
                                _lastSelectedPos = position;
                            }
                        }
                    }
                    catch (Throwable e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });

            setPopupVisibility(View.VISIBLE, false);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the visibility is unchanged, so repeated hides or shows are ignored. The
     * overlay only follows when the host is a ServiceBoundFragmentActivity.
     */
    private void setPopupVisibility(int visibility, boolean immediate)
    {
        if (_currentVisibility != visibility)
        {
            _currentVisibility = visibility;

            if (_list.getContext() instanceof ServiceBoundFragmentActivity)
            {
                ServiceBoundFragmentActivity activity = (ServiceBoundFragmentActivity)_list.getContext();
                View popupmenuoverlay = activity.findViewById(R.id._popupoverlay);
                if (popupmenuoverlay != null)
                    popupmenuoverlay.setVisibility(visibility);
            }

            if (_list != null)
            {
                // Hiding drops the focus listener first, so losing focus no longer pulls focus
                // back. Without immediate, an exit animation runs and only its end hides the list
                // and clears _list.
                if (visibility == View.GONE)
                {
                    _list.setOnFocusChangeListener(null);
                    if (!immediate)
                    {
                        Animation popupAnimation = AnimationUtils.loadAnimation(_list.getContext(), R.anim.popup_exit_material);
                        popupAnimation.setAnimationListener(new Animation.AnimationListener()
                        {
                            @Override
                            public void onAnimationStart(Animation animation)
                            {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation)
                            {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation)
                            {
                                try
                                {
                                    if (_list != null)
                                    {
                                        _list.setOnFocusChangeListener(null);
                                        _list.setVisibility(View.GONE);
                                    }
                                }
                                catch (Throwable ignored)
                                {

                                }
                                _list = null;
                            }
                        });
                        _list.startAnimation(popupAnimation);
                    }
                    else
                    {
                        if (_list != null)
                        {
                            _list.setOnFocusChangeListener(null);
                            _list.setVisibility(visibility);
                        }
                    }
                }
                else
                {
                    Animation popupAnimation = AnimationUtils.loadAnimation(_list.getContext(), R.anim.popup_enter_material);
                    popupAnimation.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                            // The list was left INVISIBLE by addItems_linear; it becomes visible
                            // as the enter animation starts.
                            if (_list != null)
                                _list.setVisibility(visibility);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            if (_list != null)
                                _list.requestFocus();

                            // A hideNow during the animation leaves _list null here; nothing more
                            // is done then.
                            View view = _list;
                            if (view == null)
                                return;
                            // Keeps focus inside the open popup. Whenever the list loses focus,
                            // selection resets to the first row and focus is asked for again on
                            // the next pass of the UI loop.
                            view.setOnFocusChangeListener(new View.OnFocusChangeListener()
                            {
                                @Override
                                public void onFocusChange(View view, boolean hasFocus)
                                {
                                    if (!hasFocus)
                                    {
                                        if (_list != null)
                                        {
                                            _list.setSelection(0);
                                            _list.post(new Runnable()
                                            {

                                                @Override
                                                public void run()
                                                {
                                                    if (_list != null)
                                                        _list.requestFocus();
                                                }

                                            });
                                        }
                                    }
                                }
                            });

                            // Logged as an error, but focus is still requested.
                            if (!view.isFocusable())
                                Logger.Error.Write(this, "", "VIEW IS NOT FOCUSABLE");
                            view.requestFocus();
                        }
                    });

                    _list.startAnimation(popupAnimation);
                }
            }
        }
    }

    /**
     * Hides without animation and drops both the list and the listener, so this instance cannot be
     * shown again; the caller tag goes to the interaction log.
     */
    public synchronized void hideNow(String who)
    {
        InteractionLogging.Action(PopupMenuItem.class, "PopupMenu", "hideNow: " + who);
        try
        {
            setPopupVisibility(View.GONE, true);
        }
        catch (Throwable ignored)
        {
        }
        _list = null;
        _listener = null;
    }

    /**
     * Animated hide: the listener is cleared now, while the list reference is cleared when the
     * exit animation ends.
     */
    public synchronized void hide(String who)
    {
        InteractionLogging.Action(PopupMenuItem.class, "PopupMenu", "hide: " + who);
        try
        {
            setPopupVisibility(View.GONE, false);
        }
        catch (Throwable ignored)
        {
        }
        _listener = null;
    }

    /**
     * The listener is installed before items are added. A menu that is already open is not hidden
     * here; the new one simply replaces it as current.
     */
    public static synchronized void show(View attachedToView, List<PopupMenuItem> items, OnItemClickListener listener)
    {
        PopupMenuView menu = new PopupMenuView(attachedToView.getContext());
        menu.setOnItemClickListener(listener);
        menu.addItems_linear(attachedToView, items);

        _current = menu;
    }

    //endregion
}
