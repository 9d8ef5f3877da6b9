/*
 * Wraps dialog, toast, hint and text calls so each string passes through ArabicText before
 * reaching a view. Int overloads let the view resolve a resource first and then reprocess the
 * resolved text. items(int) and text(int) return their argument, so resource-id call sites keep
 * compiling through the same names. mark walks a finished view tree to reprocess text already set,
 * and Builder hooks mark into each dialog it creates.
 */
package org.dralara.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

final class OwnerUi237 {
	private OwnerUi237() {}

	static CharSequence text(CharSequence value) { return ArabicText.trustedText(value); }
	static void setText(TextView view, CharSequence value) { ArabicText.raw(view, value); }
	/**
	 * Lets the view resolve the resource id, then sends the resolved text through ArabicText.raw.
	 */
	static void setText(TextView view, int value) { view.setText(value); ArabicText.raw(view, view.getText()); }
	static void raw(TextView view, CharSequence value) { ArabicText.raw(view, value); }
	static void setHint(TextView view, CharSequence value) { view.setHint(text(value)); }
	static void setHint(TextView view, int value) { view.setHint(value); view.setHint(text(view.getHint())); }
	static CharSequence[] items(String[] values) {
		// A null array stays null. Otherwise each entry is converted into a new array of the same
		// length.
		if (values == null) return null;
		CharSequence[] result = new CharSequence[values.length];
		for (int i = 0; i < values.length; i++) result[i] = text(values[i]);
		return result;
	}
	static CharSequence[] items(CharSequence[] values) {
		if (values == null) return null;
		CharSequence[] result = new CharSequence[values.length];
		for (int i = 0; i < result.length; i++) result[i] = text(values[i]);
		return result;
	}
	static int items(int value) { return value; } static int text(int value) { return value; }
	static Toast toast(Context context, CharSequence value, int duration) { return Toast.makeText(context, text(value), duration); }

	/**
	 * Recursive depth-first pass that reprocesses TextView text (except EditText contents), every
	 * hint and every content description, then visits each child.
	 */
	static void mark(View view) {
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (!(text instanceof EditText)) ArabicText.raw(text, text.getText());
			CharSequence hint = text.getHint(); if (hint != null) setHint(text, hint);
		}
		CharSequence description = view.getContentDescription();
		if (description != null) view.setContentDescription(text(description));
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) mark(group.getChildAt(i));
		}
	}

	static final class Builder extends AlertDialog.Builder {
		Builder(Context context) { super(context); }
		/**
		 * Each override converts its text first and returns this Builder rather than the base
		 * type, so chained calls keep using these overrides.
		 */
		@Override public Builder setTitle(CharSequence title) { super.setTitle(text(title)); return this; }
		@Override public Builder setMessage(CharSequence message) { super.setMessage(text(message)); return this; }
		@Override public Builder setPositiveButton(CharSequence label, DialogInterface.OnClickListener listener) { super.setPositiveButton(text(label), listener); return this; }
		@Override public Builder setNegativeButton(CharSequence label, DialogInterface.OnClickListener listener) { super.setNegativeButton(text(label), listener); return this; }
		@Override public Builder setNeutralButton(CharSequence label, DialogInterface.OnClickListener listener) { super.setNeutralButton(text(label), listener); return this; }
		@Override public Builder setItems(CharSequence[] labels, DialogInterface.OnClickListener listener) { super.setItems(items(labels), listener); return this; }
		@Override public Builder setSingleChoiceItems(CharSequence[] labels, int checked, DialogInterface.OnClickListener listener) { super.setSingleChoiceItems(items(labels), checked, listener); return this; }
		@Override public Builder setMultiChoiceItems(CharSequence[] labels, boolean[] checked, DialogInterface.OnMultiChoiceClickListener listener) { super.setMultiChoiceItems(items(labels), checked, listener); return this; }
		@Override public AlertDialog create() {
			AlertDialog dialog = super.create();
			// The dialog's views are built when it is first shown, so theming and mark run from
			// the show listener. A later setOnShowListener call by the caller replaces this one.
			dialog.setOnShowListener(shown -> {
				if (CommunityTheme.enabled(dialog.getContext())) CommunityTheme.dialog(dialog);
				if (dialog.getWindow() != null) mark(dialog.getWindow().getDecorView());
			});
			return dialog;
		}
	}
}
