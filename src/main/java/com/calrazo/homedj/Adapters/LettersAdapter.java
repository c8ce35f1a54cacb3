/*
 * Shows LetterItem entries as a list of letters. populate replaces the contents in one pass, and
 * getView inflates or reuses letters_list_item, writes the letter into its _letter text view and
 * tags the view with its LetterItem.
 */
package com.calrazo.homedj.Adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calrazo.homedj.Model.LetterItem;
import com.calrazo.homedjlib.R;

public class LettersAdapter extends ArrayAdapter<LetterItem> {
	
	private LayoutInflater _inflater;
	
	public LettersAdapter(Context context) {
		super(context, R.layout.letters_list_item);
		
		_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	public void populate(LetterItem[] items) {
		// With notification off, clear and each add do not notify observers one by one. An empty
		// array leaves the adapter empty, and setting the flag back to true does not itself send a
		// notification.
		this.setNotifyOnChange(false);
		clear();
		for (LetterItem item : items) {
			add(item);
		}
		this.setNotifyOnChange(true);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = null;
		if (convertView == null) {
			v = _inflater.inflate(R.layout.letters_list_item, parent, false);	 
		}
		else {
			v = convertView;
		}
		
		TextView letter = (TextView)v.findViewById(R.id._letter);
		String str = ((LetterItem)getItem(position)).Letter;
		// A space letter is shown as a visible "open box" symbol
		if (" ".equals(str))
			letter.setText(Html.fromHtml(new StringBuilder().append("<span>&#x23b5;</span>").toString()));
		else
			letter.setText(str);
		
		// The tag carries the LetterItem, so code that holds only the view can tell which letter
		// it shows.
		v.setTag(getItem(position));
		
		return v;
	}
}
