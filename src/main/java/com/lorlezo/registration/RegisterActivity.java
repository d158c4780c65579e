package com.lorlezo.registration;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lorlezo.match3warriors.R;

import java.util.UUID;

/**
 * Registration without Play services: asks for a player name and returns it with this device's
 * user id, generated once and kept. A registration returns RESULT_OK; leaving without a name
 * returns RESULT_FIRST_USER.
 */
public class RegisterActivity extends Activity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);
		setResult(RESULT_FIRST_USER, new Intent());
		findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				register();
			}
		});
	}

	private void register() {
		final String name = ((EditText) findViewById(R.id.name)).getText().toString().trim();
		if (name.isEmpty()) {
			return;
		}
		final SharedPreferences preferences = getSharedPreferences("registration", MODE_PRIVATE);
		String userId = preferences.getString("userID", null);
		if (userId == null) {
			userId = UUID.randomUUID().toString();
			preferences.edit().putString("userID", userId).apply();
		}
		setResult(RESULT_OK, new Intent().putExtra("userID", userId).putExtra("userName", name));
		finish();
	}
}
