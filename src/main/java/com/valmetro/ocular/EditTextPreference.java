/*
 * Shows the preference's stored text plus "kb/s" as its summary and re-applies it whenever the
 * edit dialog closes.
 */
package com.valmetro.ocular;

import android.content.Context;
import android.util.AttributeSet;

public class EditTextPreference extends android.preference.EditTextPreference {

	public EditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public CharSequence getSummary() {
		return this.getText().concat("kb/s");
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		this.setSummary(this.getSummary());
	}

}
