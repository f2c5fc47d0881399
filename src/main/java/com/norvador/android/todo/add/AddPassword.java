/*
 * Lets the user set, change or remove the app password and its hint, stored through Preferences.
 * onCreate checks whether a password is stored and sets isPasswordProtected, which picks both the
 * button labels and the handler each button calls. When there is no password, save goes to
 * savePassword and cancel closes the screen. When there is one, save goes to updatePassword, which
 * checks the old password before calling savePassword, and cancel goes to removePassword. Each
 * failed check shows a long Toast and keeps the screen open, while each success writes to
 * Preferences and finishes.
 */
package com.norvador.android.todo.add;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.norvador.android.todo.Preferences;
import com.norvador.android.todo.R;

public class AddPassword extends AppCompatActivity {

  EditText oldPassword;
  EditText newPassword;
  EditText newPasswordAgain;
  EditText hint;
  Button save;
  Button cancel;
  TableRow oldPasswordRow;

  /**
   * Fixed once in onCreate from whether a password is stored; both click listeners branch on it.
   */
  boolean isPasswordProtected = false;

  private Resources resources;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.add_password);

    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setClickable(true);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });

    setTitle(R.string.password);

    resources = getResources();

    oldPasswordRow = (TableRow) findViewById(R.id.old_password_row);
    oldPassword = (EditText) findViewById(R.id.old_password);
    newPassword = (EditText) findViewById(R.id.new_password);
    newPasswordAgain = (EditText) findViewById(R.id.new_password_again);
    hint = (EditText) findViewById(R.id.hint);
    save = (Button) findViewById(R.id.save);
    cancel = (Button) findViewById(R.id.cancel);

    // Only a null stored password counts as none set; any non-null value makes the screen ask for
    // the old password.
    if(Preferences.getPassword(getBaseContext())==null){
      isPasswordProtected = false;
    }else{
      isPasswordProtected = true;
    }

    if(isPasswordProtected){
      save.setText(R.string.change_password);
      cancel.setText(R.string.remove_password);
    }else{
      // There is no old password to check, so its row is hidden.
      oldPasswordRow.setVisibility(View.GONE);
      save.setText(R.string.set_password);
      cancel.setText(R.string.cancel);
    }

    save.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(isPasswordProtected){
          updatePassword();
        }else {
          savePassword();
        }
      }
    });

    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(isPasswordProtected){
          removePassword();
        }else {
          finish();
        }
      }
    });

    // The stored hint is prefilled, and savePassword saves whatever the hint field holds, so
    // changing the password keeps the old hint unless it is edited.
    String passwordHint = Preferences.getPasswordHint(getBaseContext());
    if(passwordHint!=null)
      hint.setText(passwordHint);
  }

  /**
   * Checks run in order: empty, shorter than 5 characters, then not equal to the repeat field. For
   * example, "abcd" fails on length, and "abcde" with a repeat of "abcdf" fails on matching. Only
   * when all pass are the new password and the current hint text saved.
   */
  protected void savePassword(){
    String newPass = newPassword.getText().toString();
    String newPassAgain = newPasswordAgain.getText().toString();
    if (newPass.length() == 0) {
      Toast.makeText(getBaseContext(), resources.getString(R.string.empty_newpassword), Toast.LENGTH_LONG).show();
    }else if(newPass.length() < 5){
      Toast.makeText(getBaseContext(), resources.getString(R.string.newpassword_length), Toast.LENGTH_LONG).show();
    }else if(!newPass.equals(newPassAgain)){
      Toast.makeText(getBaseContext(), resources.getString(R.string.newpassword_match), Toast.LENGTH_LONG).show();
    }else{
      String hintText = hint.getText().toString();
      Preferences.savePassword(getBaseContext(), newPass);
      Preferences.savePasswordHint(getBaseContext(), hintText);
      Toast.makeText(getBaseContext(), resources.getString(R.string.newpassword_updated), Toast.LENGTH_LONG).show();
      finish();
    }
  }

  protected void updatePassword(){
    String oldPass = oldPassword.getText().toString();
    if (oldPass.length() == 0) {
      Toast.makeText(getBaseContext(), resources.getString(R.string.empty_oldpassword), Toast.LENGTH_LONG).show();
    }else if(!Preferences.getPassword(getBaseContext()).equals(oldPass)){
      Toast.makeText(getBaseContext(), resources.getString(R.string.incorrect_oldpassword), Toast.LENGTH_LONG).show();
    }else{
      // With the old password confirmed, the new one must pass the same checks as a first-time
      // set.
      savePassword();
    }
  }

  /**
   * Needs the correct old password, checked as in updatePassword, before null is written for both
   * the password and the hint.
   */
  protected void removePassword(){
    String oldPass = oldPassword.getText().toString();
    if (oldPass.length() == 0) {
      Toast.makeText(getBaseContext(), resources.getString(R.string.empty_oldpassword), Toast.LENGTH_LONG).show();
    }else if(!Preferences.getPassword(getBaseContext()).equals(oldPass)){
      Toast.makeText(getBaseContext(), resources.getString(R.string.incorrect_oldpassword), Toast.LENGTH_LONG).show();
    }else{
      Preferences.savePassword(getBaseContext(), null);
      Preferences.savePasswordHint(getBaseContext(), null);
      Toast.makeText(getBaseContext(), resources.getString(R.string.password_removed), Toast.LENGTH_LONG).show();
      finish();
    }
  }

  @Override
  protected void onPause() {
    // Hides the soft keyboard whenever the screen pauses, which includes leaving through finish.
    hideKeyBoard();
    super.onPause();
  }

  public void hideKeyBoard(){
    InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService
        (Context.INPUT_METHOD_SERVICE);
    View current = getCurrentFocus();
    // With nothing focused, a new unattached View is used so the window token is never read from
    // null.
    if (current == null)
      current = new View(getBaseContext());
    imm.hideSoftInputFromWindow(current.getWindowToken(), 0);
  }
}
