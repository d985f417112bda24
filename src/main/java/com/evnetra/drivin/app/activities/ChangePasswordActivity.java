/*
 * Hosts the password-change screen and ignores the back button, so the user cannot leave it by
 * going back. Its fragment comes from the layout and is looked up by tag.
 */
package com.evnetra.drivin.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.fragments.ChangePasswordFragment;

public class ChangePasswordActivity extends AppCompatActivity{

  ChangePasswordFragment mChangePasswordFragment;

  public static Intent getIntent(Context context)
  {
    Intent i = new Intent(context, ChangePasswordActivity.class);
    return  i;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_change_password);
    // The lookup only finds the fragment if the layout declares it with this tag; otherwise the
    // field stays null.
    mChangePasswordFragment = (ChangePasswordFragment)getSupportFragmentManager().findFragmentByTag("fragment_change_password");
  }

  @Override
  public void onBackPressed() {
    //No puede regresar
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
}
