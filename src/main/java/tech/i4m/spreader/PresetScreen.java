/*
 * Edits three preset rates, kept as strings under preset0 to preset2 in the "prefs" store.
 * onCreate fills the fields from the store through showPresets. The save button writes every field
 * back with savePresets and then closes the screen, so the work screen sees the new values the
 * next time it starts. A failure in either step is caught and is logged only when logging is set.
 */
package tech.i4m.spreader;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class PresetScreen extends AppCompatActivity {

    private static boolean logging;

    // preset0 to preset2, in the order of the fields; empty means unset
    private final int[] fields = {R.id.editText, R.id.editText2, R.id.editText3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preset_screen);

        Button button1 = findViewById(R.id.button);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                savePresets();
                // The screen finishes only after savePresets has returned, so the presets are
                // already in the store when the previous screen resumes.
                finish();
            }
        });

        showPresets();
    }

    /**
     * Writes each field's text as it stands, empty text included, through a single editor. apply
     * updates the in-memory store at once and writes to disk later, so a read straight after this
     * call already sees the new values.
     */
    void savePresets() {
        try {
            SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            for (int i = 0; i < fields.length; i++) {
                EditText editText = findViewById(fields[i]);
                editor.putString("preset" + i, editText.getText().toString());
            }
            editor.apply();
        }
        catch(Exception e) {
            if(logging) Log.d("console", "could not savePresets", e);
        }
    }

    /**
     * A key that was never saved reads as the empty string, so on a first run all three fields are
     * blank.
     */
    void showPresets() {
        try {
            SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
            for (int i = 0; i < fields.length; i++) {
                EditText editText = findViewById(fields[i]);
                editText.setText(settings.getString("preset" + i, ""));
            }
        }
        catch(Exception e) {
            if(logging) Log.d("console", "could not showPresets", e);
        }
    }
}
