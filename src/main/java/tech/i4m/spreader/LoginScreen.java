/*
 * Edits the user name and password kept under "user" and "pass" in the shared "prefs" file, which
 * the maps screen reads before it downloads. On open, both fields are filled from the stored
 * values. One button saves what was typed and closes; the other blanks both values and closes.
 */
package tech.i4m.spreader;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class LoginScreen extends AppCompatActivity {

    private static boolean logging;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_screen);

        Button button1 = findViewById(R.id.button);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveUser();
                finish();
            }
        });

        Button button2 = findViewById(R.id.button2);
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                removeUser();
                finish();
            }
        });

        showUser();
    }

    /**
     * Takes the field text exactly as typed, with no trimming or checks. Empty input is stored as
     * an empty string, which the maps screen treats as no user.
     */
    void saveUser(){
        try {
            EditText editText1 = findViewById(R.id.editText);
            EditText editText2 = findViewById(R.id.editText2);
            String user = editText1.getText().toString();
            String pass = editText2.getText().toString();

            SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("user", user);
            editor.putString("pass", pass);
            editor.apply();

            // This log line runs whatever the logging flag holds, unlike the others in this class.
            Log.d("console", "saved user: "+user);
        }
        catch(Exception e){
            Log.d("console", "could not saveUser", e);
        }
    }

    /**
     * Missing keys read as "", so on first use both fields start blank.
     */
    void showUser() {
        try{
            SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
            String user = settings.getString("user", "");
            String pass = settings.getString("pass", "");

            EditText editText1 = findViewById(R.id.editText);
            EditText editText2 = findViewById(R.id.editText2);
            editText1.setText(user);
            editText2.setText(pass);
        }
        catch(Exception e){
            if(logging) Log.d("console", "could not showUser", e);
        }
    }

    /**
     * Writes empty strings rather than removing the keys; readers that default to "" see the same
     * result either way.
     */
    void removeUser(){
        try {
            SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("user", "");
            editor.putString("pass", "");
            editor.apply();
        }
        catch (Exception e){
            if(logging) Log.d("console", "could not removeUser", e);
        }
    }
}
