/*
 * Draws the titles of up to five pages around the pager's position, sliding each between fixed
 * slots as the pager scrolls. Below them it draws a footer line and an optional triangle or
 * underline marking the highlighted title. The view registers as the ViewPager's page-change
 * listener, keeps the current page and offset from those callbacks, and passes every callback on
 * to an optional outside listener. slotX gives the base positions, and a second pass pushes
 * neighbours outwards so no titles overlap. Each draw saves the highlighted title's bounds, and
 * onTouchEvent compares a tap against them to move the pager one page back or forward.
 */
package com.calrazo.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.calrazo.R;

/**
 * Strip above a ViewPager showing the current page's title in the middle and its neighbours at the
 * edges; titles slide while the pager scrolls. Tapping a side title moves the pager one page.
 */
public class TitlePageIndicator extends View implements PageIndicator {

    /**
     * Values that _footerIndicatorStyle is compared against. onMeasure reserves indicator height
     * for every value except FOOTER_NONE, while onDraw draws only a triangle or an underline.
     */
    private static final int FOOTER_NONE = 0;
    private static final int FOOTER_TRIANGLE = 1;
    private static final int FOOTER_UNDERLINE = 2;

    /**
     * _currentPage plus _pageOffset is the pager's fractional position that onDraw lays out from;
     * page 2 scrolled 0.4 toward page 3 gives 2.4.
     */
    private ViewPager _viewPager;
    private ViewPager.OnPageChangeListener _listener;
    private int _currentPage;
    private float _pageOffset;
    /**
     * Lets onPageSelected leave position updates to onPageScrolled while the pager is moving.
     */
    private int _scrollState = ViewPager.SCROLL_STATE_IDLE;

    private final Paint _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _footerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path _path = new Path();
    private int _textColor;
    private int _selectedColor;
    private boolean _selectedBold;
    private float _titlePadding;
    private float _clipPadding;
    private float _topPadding;
    private float _footerPadding;
    private float _footerLineHeight;
    private float _footerIndicatorHeight;
    private float _footerIndicatorUnderlinePadding;
    private int _footerIndicatorStyle;

    /** Bounds of the highlighted title from the last draw, for tap handling. */
    private float _selectedLeft;
    private float _selectedRight;
    /**
     * Where the last touch went down; on release this is checked against the touch slop and the
     * saved title bounds.
     */
    private float _downX;
    private float _downY;
    /**
     * Movement below the platform's scaled touch slop counts as a tap rather than a drag.
     */
    private final int _touchSlop;

    public TitlePageIndicator(Context context) {
        this(context, null);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        Resources res = getResources();
        // Values from XML or the style win; each getter falls back to the matching resource
        // default.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitlePageIndicator, defStyle, 0);
        try {
            _textPaint.setTextSize(a.getDimension(R.styleable.TitlePageIndicator_android_textSize,
                    res.getDimension(R.dimen.default_title_indicator_text_size)));
            _textColor = a.getColor(R.styleable.TitlePageIndicator_android_textColor,
                    res.getColor(R.color.default_title_indicator_text_color));
            _selectedColor = a.getColor(R.styleable.TitlePageIndicator_selectedColor,
                    res.getColor(R.color.default_title_indicator_selected_color));
            _selectedBold = a.getBoolean(R.styleable.TitlePageIndicator_selectedBold,
                    res.getBoolean(R.bool.default_title_indicator_selected_bold));
            _titlePadding = a.getDimension(R.styleable.TitlePageIndicator_titlePadding,
                    res.getDimension(R.dimen.default_title_indicator_title_padding));
            _clipPadding = a.getDimension(R.styleable.TitlePageIndicator_clipPadding,
                    res.getDimension(R.dimen.default_title_indicator_clip_padding));
            _topPadding = a.getDimension(R.styleable.TitlePageIndicator_topPadding,
                    res.getDimension(R.dimen.default_title_indicator_top_padding));
            _footerPadding = a.getDimension(R.styleable.TitlePageIndicator_footerPadding,
                    res.getDimension(R.dimen.default_title_indicator_footer_padding));
            _footerLineHeight = a.getDimension(R.styleable.TitlePageIndicator_footerLineHeight,
                    res.getDimension(R.dimen.default_title_indicator_footer_line_height));
            _footerIndicatorHeight = a.getDimension(R.styleable.TitlePageIndicator_footerIndicatorHeight,
                    res.getDimension(R.dimen.default_title_indicator_footer_indicator_height));
            _footerIndicatorUnderlinePadding = a.getDimension(R.styleable.TitlePageIndicator_footerIndicatorUnderlinePadding,
                    res.getDimension(R.dimen.default_title_indicator_footer_indicator_underline_padding));
            _footerIndicatorStyle = a.getInt(R.styleable.TitlePageIndicator_footerIndicatorStyle,
                    res.getInteger(R.integer.default_title_indicator_footer_indicator_style));
            _footerPaint.setColor(a.getColor(R.styleable.TitlePageIndicator_footerColor,
                    res.getColor(R.color.default_title_indicator_footer_color)));
        } finally {
            // The styled attributes are recycled even if a lookup throws.
            a.recycle();
        }
        // One fill paint serves the footer line, the triangle and the underline.
        _footerPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * The setters only store the value and request a redraw; onDraw reads the value on the next
     * frame.
     */
    public void setSelectedBold(boolean selectedBold) {
        _selectedBold = selectedBold;
        invalidate();
    }

    public void setTitlePadding(float titlePadding) {
        _titlePadding = titlePadding;
        invalidate();
    }

    public void setSelectedColor(int selectedColor) {
        _selectedColor = selectedColor;
        invalidate();
    }

    public void setTextColor(int textColor) {
        _textColor = textColor;
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Passing the same pager again does nothing, so this view is never added twice as its
        // listener.
        if (_viewPager == view)
            return;
        // The old pager stops sending callbacks here before the new one is attached.
        if (_viewPager != null)
            _viewPager.removeOnPageChangeListener(this);
        _viewPager = view;
        if (_viewPager != null) {
            _viewPager.addOnPageChangeListener(this);
            // Starts from the new pager's page at rest, dropping any offset left from the previous
            // pager.
            _currentPage = _viewPager.getCurrentItem();
            _pageOffset = 0;
        }
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        // Moves the attached pager to initialPosition as well, not only the indicator.
        setCurrentItem(initialPosition);
    }

    @Override
    public void notifyDataSetChanged() {
        // Titles and the page count are read from the adapter on every draw, so a redraw is all a
        // data change needs.
        invalidate();
    }

    @Override
    public void setCurrentItem(int item) {
        if (_viewPager != null)
            _viewPager.setCurrentItem(item);
        // The indicator jumps to the item even when no pager is attached.
        _currentPage = item;
        _pageOffset = 0;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        _listener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Every scroll frame updates the position and redraws, so the titles follow the pager's
        // movement.
        _currentPage = position;
        _pageOffset = positionOffset;
        invalidate();
        if (_listener != null)
            _listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // While the pager is dragging or settling, onPageScrolled keeps the position current.
        // Jumping to the selected page here would make the titles snap ahead of the scroll.
        if (_scrollState == ViewPager.SCROLL_STATE_IDLE) {
            _currentPage = position;
            _pageOffset = 0;
            invalidate();
        }
        if (_listener != null)
            _listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Stored before forwarding, so onPageSelected can tell whether a scroll is under way.
        _scrollState = state;
        if (_listener != null)
            _listener.onPageScrollStateChanged(state);
    }

    private PagerAdapter getAdapter() {
        // No pager means no adapter, which onDraw and onTouchEvent treat as having no pages.
        return _viewPager == null ? null : _viewPager.getAdapter();
    }

    private String getTitle(PagerAdapter adapter, int position) {
        CharSequence title = adapter.getPageTitle(position);
        // A null title draws as an empty string, which takes no width.
        return title == null ? "" : title.toString();
    }

    private float getTextHeight() {
        Paint.FontMetrics fm = _textPaint.getFontMetrics();
        // Full line height from ascent to descent; the ascent is negative, so the difference is
        // positive.
        return fm.descent - fm.ascent;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width always takes whatever size the parent offers.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            // The wanted height stacks both paddings, the text line, the footer gap and the footer
            // line. Rounding up with ceil keeps a fractional pixel from being clipped.
            float h = getPaddingTop() + _topPadding + getTextHeight() + _footerPadding + _footerLineHeight + getPaddingBottom();
            if (_footerIndicatorStyle != FOOTER_NONE)
                h += _footerIndicatorHeight;
            height = (int) Math.ceil(h);
            // AT_MOST caps the wanted height at the parent's limit; UNSPECIFIED keeps it as
            // computed.
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Left edge of a title of width w whose distance from the current position is slot (-1 = left
     * neighbour, 0 = middle, 1 = right neighbour, beyond that off screen).
     */
    private float slotX(int slot, float w) {
        // Titles sit between the clip paddings, inside the view's own padding.
        float left = getPaddingLeft() + _clipPadding;
        float right = getWidth() - getPaddingRight() - _clipPadding;
        switch (slot) {
            case -1:
                return left;
            case 0:
                return (left + right - w) / 2f;
            case 1:
                return right - w;
            default:
                // Slots past the neighbours park a title just outside the view, one title padding
                // beyond either edge. Titles therefore slide in from and out to off screen.
                return slot < 0 ? -w - _titlePadding : getWidth() + _titlePadding;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PagerAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0)
            return;

        // Example: page 3 scrolled 0.6 toward page 4 gives 3.6, which rounds to 4 as the
        // highlighted page.
        float position = _currentPage + _pageOffset;
        // The cap keeps the highlight on the last page when the stored position lies past it, as
        // after setCurrentItem with a larger item.
        int selected = Math.min(count - 1, Math.round(position));
        // Two pages either side of the highlight are laid out, enough to fill the off-screen slots
        // on both sides.
        int first = Math.max(0, selected - 2);
        int last = Math.min(count - 1, selected + 2);

        int n = last - first + 1;
        String[] titles = new String[n];
        float[] widths = new float[n];
        float[] xs = new float[n];
        for (int i = 0; i < n; i++) {
            int page = first + i;
            titles[i] = getTitle(adapter, page);
            // Bold is set before measuring, so the highlighted title's measured width matches how
            // it is drawn.
            _textPaint.setFakeBoldText(page == selected && _selectedBold);
            widths[i] = _textPaint.measureText(titles[i]);

            // Interpolates between the two slots around the title's fractional distance.
            float d = page - position;
            // Example: page 4 at position 3.6 gives d = 0.4, lo = 0 and f = 0.4, so the title sits
            // 40% of the way from the middle slot to the right-hand slot.
            int lo = (int) Math.floor(d);
            float f = d - lo;
            xs[i] = slotX(lo, widths[i]) * (1 - f) + slotX(lo + 1, widths[i]) * f;
        }

        // Long titles push their neighbours outwards so they never overlap.
        int s = selected - first;
        // Working outwards from the highlighted title, a title on the left moves further left if
        // it would end within one title padding of its neighbour. The right side mirrors this, so
        // the highlighted title itself never moves.
        for (int i = s - 1; i >= 0; i--)
            xs[i] = Math.min(xs[i], xs[i + 1] - _titlePadding - widths[i]);
        for (int i = s + 1; i < n; i++)
            xs[i] = Math.max(xs[i], xs[i - 1] + widths[i - 1] + _titlePadding);

        // Subtracting the negative ascent puts the top of the text at the top padding.
        float baseline = getPaddingTop() + _topPadding - _textPaint.getFontMetrics().ascent;
        for (int i = 0; i < n; i++) {
            boolean isSelected = first + i == selected;
            _textPaint.setFakeBoldText(isSelected && _selectedBold);
            _textPaint.setColor(isSelected ? _selectedColor : _textColor);
            canvas.drawText(titles[i], xs[i], baseline, _textPaint);
        }
        // Saved for onTouchEvent, so taps are judged against the most recently drawn frame.
        _selectedLeft = xs[s];
        _selectedRight = xs[s] + widths[s];

        float bottom = getHeight() - getPaddingBottom();
        // A footer line height of zero skips the line.
        if (_footerLineHeight > 0)
            canvas.drawRect(getPaddingLeft(), bottom - _footerLineHeight, getWidth() - getPaddingRight(), bottom, _footerPaint);

        // The indicator sits directly on top of the footer line and is _footerIndicatorHeight
        // tall.
        float top = bottom - _footerLineHeight - _footerIndicatorHeight;
        if (_footerIndicatorStyle == FOOTER_TRIANGLE) {
            // The triangle always points up at the view's horizontal centre; its base is twice its
            // height wide.
            float cx = getWidth() / 2f;
            _path.reset();
            _path.moveTo(cx, top);
            _path.lineTo(cx + _footerIndicatorHeight, bottom - _footerLineHeight);
            _path.lineTo(cx - _footerIndicatorHeight, bottom - _footerLineHeight);
            _path.close();
            canvas.drawPath(_path, _footerPaint);
        } else if (_footerIndicatorStyle == FOOTER_UNDERLINE) {
            // The underline spans the highlighted title plus the padding on each side, so it
            // slides along with the title.
            canvas.drawRect(_selectedLeft - _footerIndicatorUnderlinePadding, top,
                    _selectedRight + _footerIndicatorUnderlinePadding, bottom - _footerLineHeight, _footerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        PagerAdapter adapter = getAdapter();
        // With no pages, the touch is not consumed at all.
        if (adapter == null || adapter.getCount() == 0)
            return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _downX = event.getX();
                _downY = event.getY();
                // Consuming the down event is what lets this view receive the matching up.
                return true;
            case MotionEvent.ACTION_UP:
                // Only a tap (no drag) beside the highlighted title changes the page.
                if (Math.abs(event.getX() - _downX) < _touchSlop && Math.abs(event.getY() - _downY) < _touchSlop) {
                    // The pager's own current item, not the drawn position, decides the target
                    // page. The first page has no page before it and the last none after it.
                    int current = _viewPager.getCurrentItem();
                    if (_downX < _selectedLeft && current > 0) {
                        _viewPager.setCurrentItem(current - 1);
                    } else if (_downX > _selectedRight && current < adapter.getCount() - 1) {
                        _viewPager.setCurrentItem(current + 1);
                    }
                }
                return true;
        }
        // Moves and other actions are consumed as well, so the whole gesture stays with this view.
        return true;
    }
}
