/*
 * Numeric keypad for entering a positive amount with at most two decimals and returning it, with
 * the operation id it was opened for, to the caller. A preset amount from the starting intent
 * fills the field, and hasPressedKey makes the first digit, dot or delete replace the preset
 * instead of editing it. A text watcher enables confirm only while the text parses to a number
 * above zero. Confirm is the only way to leave, since back is ignored.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.zenvobex.android.taxista.genericdriver.R;
import com.splunk.mint.Mint;

import me.android.tools.reflect.Inject;

public class SetAmountActivity extends DriverFragmentActivity {

	@Inject.Content
	public Button confirm;
	@Inject.Content
	public ImageButton delete;
	@Inject.Content
	public EditText amount;
	@Inject.Content
	public Button enterDot;
	public Button[] enterNumber = new Button[10];

	public static int GET_INPUT = 1111;
	public static String OP_ID = "operationId";
	public static String OP_AMOUNT = "operationAmount";
	/**
	 * Passed to setResult on confirm instead of Activity.RESULT_OK, so callers must compare the
	 * result code with this value.
	 */
	public static int RESULT_OK = 1234;
	
	boolean hasPressedKey;
	private class AmountChangeListener implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Dims the confirm button to alpha 50 out of 255 while the text is not a positive
			// number.
			boolean isValid = isInputValid(s.toString());
			confirm.setEnabled(isValid);
			try {
				confirm.getBackground().setAlpha(isValid ? 255 : 50);
			} catch (Exception e) {
				Mint.logException(e);
			}
		}

	}
	
	private class DigitInputListener implements View.OnClickListener {
		final int digit;
		
		public DigitInputListener(int digit) {
			this.digit = digit;
		}
		
		@Override
		public void onClick(View v) {
			if (!hasPressedKey) {
				amount.setText("");
			}
			hasPressedKey = true;			
			String text = amount.getText().toString();
			int dotIndex = text.indexOf(".");
			// Rejects a digit once two digits follow the dot. For "12.34" the dot is at 2 and 2 <
			// 5 - 2, so the digit is rejected. For "12.3" the check 2 < 2 fails, so the digit is
			// added.
			if (dotIndex > -1 && dotIndex < text.length() - 2) {
				/* Don't allow more than two digits after the dot */
				return;
			}
			amount.append("" + digit);			
		}
	}
	long operationId;
	double presetAmount;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_amount);
		Inject.into(this);
		for (int i = 0; i < enterNumber.length; i++) {
			// The buttons are found by the resource names enter0 to enter9, and each is wired to
			// the digit of its index.
			int id = getResources().getIdentifier("enter" + i, "id", getPackageName());		
			enterNumber[i] = (Button) findViewById(id);
			enterNumber[i].setOnClickListener(new DigitInputListener(i));
		}
		amount.addTextChangedListener(new AmountChangeListener());
		Intent intent = getIntent();
		operationId = intent.getLongExtra(OP_ID, -1);
		presetAmount = intent.getDoubleExtra(OP_AMOUNT, 0);
		if (presetAmount > 0.0) {
			// String.format follows the default locale and may write a comma, which is turned back
			// into a dot so parsing and the dot rules accept it. 12.5 becomes "12.50".
			String presetAmountSanitized = String.format("%.2f", presetAmount).replace(",", ".");
			amount.setText(presetAmountSanitized);
			amount.setHint("(" + getText(R.string.suggested_by_operator) + ": " + presetAmountSanitized + ")");
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}


	@Override
	public void onBackPressed() {
		/* Ignore back button. */
	}

	@Inject.Listener
	public void confirm_OnClick (View view) {
		String input = this.amount.getText().toString();
		if (isInputValid(input)) {
			double amount = Double.parseDouble(input);
			Intent result = new Intent();
			result.putExtra(OP_AMOUNT, amount);
			result.putExtra(OP_ID, operationId);
			setResult(RESULT_OK, result);	
			finish();
		}
	}
	
	@Inject.Listener
	public void enterDot_OnClick (View view) {
		// A dot pressed as the first key, or into an empty field, starts the amount as "0.".
		if (hasPressedKey && amount.length() != 0) {
			// An amount holds one decimal point at most.
			if (amount.getText().toString().indexOf(".") < 0) {
				amount.append(".");
			}
		} else {
			/* If this is the first char, start with "0." */
			amount.setText("0.");
			
		}
		hasPressedKey = true;
	}
	
	@Inject.Listener
	public void delete_OnClick (View view) {
		// On a preset value, the first delete clears the whole field instead of removing one
		// character.
		if (!hasPressedKey) {
			amount.setText("");			
		}
		hasPressedKey = true;
		String text = amount.getText().toString();
		if (text.length() > 0)
			amount.setText(text.substring(0, text.length() - 1));
	}		

	/**
	 * An empty or unparsable string is invalid, and so is zero, so "0." and "0.00" keep confirm
	 * disabled.
	 */
	private boolean isInputValid(String input) {
		boolean input_valid = true;
        try {  
        	input_valid = Double.parseDouble(input) > 0;
        } catch(NumberFormatException e) {  
        	input_valid = false;
        }  
		return input_valid;
	}

}
