package com.cylara.mobiaudit.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

/**
 * Asks for a line of text. The activity that shows it gets the text, by the dialog's tag,
 * through OnPromptListener.
 */
public class PromptDialogFragment extends DialogFragment
{
	private static final String BUNDLEKEY_TITLE = "TITLE";
	private static final String BUNDLEKEY_MESSAGE = "MESSAGE";
	private static final String BUNDLEKEY_OK = "OKBUTTON";
	private static final String BUNDLEKEY_CANCEL = "CANCELBUTTON";
	private static final String BUNDLEKEY_TEXT = "TEXT";

	public interface OnPromptListener
	{
		/**
		 * text is null when the prompt was cancelled.
		 */
		void onPromptResult(String tag, String text);
	}

	public static PromptDialogFragment newInstance(int title, int message, int okButton, int cancelButton, String defaultText)
	{
		PromptDialogFragment dialog = new PromptDialogFragment();
		Bundle args = new Bundle();
		args.putInt(BUNDLEKEY_TITLE, title);
		args.putInt(BUNDLEKEY_MESSAGE, message);
		args.putInt(BUNDLEKEY_OK, okButton);
		args.putInt(BUNDLEKEY_CANCEL, cancelButton);
		args.putString(BUNDLEKEY_TEXT, defaultText);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		final EditText input = new EditText(getActivity());
		input.setText(args.getString(BUNDLEKEY_TEXT));

		return new AlertDialog.Builder(getActivity())
				.setTitle(args.getInt(BUNDLEKEY_TITLE))
				.setMessage(args.getInt(BUNDLEKEY_MESSAGE))
				.setView(input)
				.setPositiveButton(args.getInt(BUNDLEKEY_OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						answer(input.getText().toString());
					}
				})
				.setNegativeButton(args.getInt(BUNDLEKEY_CANCEL), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						answer(null);
					}
				})
				.create();
	}

	private void answer(String text)
	{
		if (getActivity() instanceof OnPromptListener)
		{
			((OnPromptListener) getActivity()).onPromptResult(getTag(), text);
		}
	}
}
