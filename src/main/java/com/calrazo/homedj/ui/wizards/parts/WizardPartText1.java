/*
 * Wizard step with one text field and an optional caption on top of the base step. The field's
 * hint and the caption text come from two hooks, and an empty value from either hides the matching
 * view. On next, the trimmed input is stored in Value. An empty result shows an error and stops
 * the step; otherwise the base class runs its background task, whose onNextExecute can read Value.
 */
package com.calrazo.homedj.ui.wizards.parts;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.calrazo.homedjlib.R;

public abstract class WizardPartText1 extends WizardPartBase {

    private TextView _caption1;
    protected EditText _editView1;
    /**
     * Set by onNextClick to the trimmed input before the background task starts.
     */
    protected String Value;

    @Override
    protected int getContentId() {
        // The layout that provides the text, caption and base-step ids looked up in onCreate.
        return R.layout.wizard_part_text1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _editView1 = (EditText) findViewById(R.id._wizard_part_text_1);
        _caption1 = (TextView) findViewById(R.id._wizard_part_caption);

        if (_editView1 != null)
        {
            if (TextUtils.isEmpty(onGetText1Caption()))
                _editView1.setVisibility(View.GONE);
            else {
                _editView1.setHint(onGetText1Caption());
                _editView1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                        // Editor Next, the next-button id, or IME_NULL (hardware Enter) moves
                        // focus to the next button instead of advancing; returning true consumes
                        // the action.
                        if (id == EditorInfo.IME_ACTION_NEXT || id == R.id._wizard_part_next
                                || id == EditorInfo.IME_NULL) {
                            _nextButton.requestFocus();
                            return true;
                        }
                        return false;
                    }
                });
            }
        }
        if (_caption1 != null)
        {
            if (TextUtils.isEmpty(onGetCaption()))
                _caption1.setVisibility(View.GONE);
            else
                _caption1.setText(onGetCaption());
        }
    }

    protected abstract String onGetText1Caption();

    protected abstract String onGetCaption();

    /**
     * Any throwable from setting the error is swallowed, so a failure here never interrupts
     * validation.
     */
    protected void setError(String txt)
    {
        try {
            if (_editView1 != null)
                _editView1.setError(txt);
        } catch (Throwable t){}
    }

    @Override
    protected boolean onNextClick() {
        // The field is read without a null check, so the layout must contain it; whitespace-only
        // input such as "  " trims to "" and is rejected.
        Value =_editView1.getText().toString().trim();

        if (TextUtils.isEmpty(Value))
        {
            setError("Cannot be empty");
            return false;
        }

        return true;
    }
}
