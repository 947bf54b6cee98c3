/*
 * Changes the password stored under "password" in the private "MobileDialer" preferences. Both
 * fields must be non-empty, and the old entry must equal the stored value. Then the new value is
 * saved, a "start_registration" broadcast is sent to the dialer GUI action, and the screen closes.
 * On any failure a toast appears and both fields are cleared.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.BrandingManager;
import com.elvalio.mobiledialer.call_world_43883.R;

public class PasswordChangeDialogue extends BaseActivity {
	private EditText oldPasswordField;
	private EditText newPasswordField;
	@Override
	protected final void onCreate(Bundle saveInstanceState){
		super.onCreate(saveInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.dialogue_password_change);
		setTitle(R.string.change_password_title);
		getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, BrandingManager.getInstance(this).getIcon());

		oldPasswordField = (EditText)findViewById(R.id.old_password);
		newPasswordField = (EditText)findViewById(R.id.new_password);
	}

	/**
	 * Closes without saving; the preferences are not touched.
	 */
	public void onCancel(View v){
		finish();
	}

	public void onChangePassword(View v){
		String newPassword = newPasswordField.getText().toString();

		// An empty field is rejected before the preferences are read.
		if(oldPasswordField.getText().length()==0 || newPasswordField.getText().length()==0){
			Toast.makeText(this, R.string.invalid_password_alert, Toast.LENGTH_SHORT).show();
			oldPasswordField.setText("");
			newPasswordField.setText("");
			return;
		}

		boolean passwordMatched;
		SharedPreferences sharedPreferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
		// If no password is stored, the new field's text is used as the fallback, so the check
		// passes only when the old and new fields hold the same text.
		passwordMatched = sharedPreferences.getString("password", newPasswordField.getText().toString()).equals(oldPasswordField.getText().toString());
		if(passwordMatched){
			// commit() writes synchronously, so the new value is saved before the registration
			// broadcast goes out.
			sharedPreferences.edit().putString("password", newPassword).commit();
			synchronized (this){
				Intent reregisterIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
				// Only the presence of the key matters here; its value is empty.
				reregisterIntent.putExtra("start_registration", "");
				LocalBroadcastManager.getInstance(PasswordChangeDialogue.this).sendBroadcast(reregisterIntent);
			}
			finish();
		} else {
			Toast.makeText(this, R.string.invalid_password_alert, Toast.LENGTH_SHORT).show();
			oldPasswordField.setText("");
			newPasswordField.setText("");
		}

	}
}
