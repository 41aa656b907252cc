/*
 * Shows four buttons that each start another screen through open. The first button reads the
 * usingPresets flag from the "prefs" store to choose between the two work screens, and opens the
 * map work screen when the flag was never written. The other buttons open the mode chooser, the
 * machine page and the about screen.
 */
package tech.i4m.spreader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class HomeScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);

        Button button1 = findViewById(R.id.button);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ChooseScreen stores which work screen is used
                boolean usingPresets = getSharedPreferences("prefs", MODE_PRIVATE).getBoolean("usingPresets", false);
                open(usingPresets ? WorkScreenPreset.class : WorkScreenMap.class);
            }
        });

        Button button2 = findViewById(R.id.button2);
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                open(ChooseScreen.class);
            }
        });

        Button button3 = findViewById(R.id.button3);
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                open(MachineScreen.class);
            }
        });

        Button button4 = findViewById(R.id.button4);
        button4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                open(AboutScreen.class);
            }
        });
    }

    /**
     * Starts the given activity with an explicit intent built on the application context. The home
     * screen is not finished, so it stays on the back stack under every screen opened from here.
     */
    void open(Class<?> screen) {
        Intent intent = new Intent(getApplicationContext(), screen);
        startActivity(intent);
    }
}
