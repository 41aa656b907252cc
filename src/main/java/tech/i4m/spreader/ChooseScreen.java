/*
 * Lets the user pick one of two ways to choose a map. One button stores "usingPresets" as false
 * and opens the maps list; the other stores it as true and opens the preset screen. The flag goes
 * into the shared "prefs" file before the next screen starts, so that screen can read it. A third
 * button just closes.
 */
package tech.i4m.spreader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class ChooseScreen extends AppCompatActivity {

    private static boolean logging;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_screen);

        Button button1 = findViewById(R.id.button);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Button button2 = findViewById(R.id.button2);
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setPresets(false);
                Intent intent = new Intent(getApplicationContext(), MapsScreen.class);
                startActivity(intent);
                // Finishing removes this chooser from the back stack, so backing out of the next
                // screen skips past it.
                finish();
            }
        });


        Button button3 = findViewById(R.id.button3);
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setPresets(true);
                Intent intent = new Intent(getApplicationContext(), PresetScreen.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Writes the flag with apply(), which updates the in-memory preferences at once and saves to
     * disk in the background. Any failure is swallowed and only logged when logging is on.
     */
    void setPresets(boolean usingPresets) {
        try {
            SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("usingPresets", usingPresets);
            editor.apply();
        }
        catch(Exception e) {
            if(logging) Log.d("console", "could not setPresets", e);
        }
    }
}
