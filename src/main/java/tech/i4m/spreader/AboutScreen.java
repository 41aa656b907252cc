/*
 * Shows the app's name and version, and closes when its button is tapped.
 */
package tech.i4m.spreader;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_screen);

        Button button1 = findViewById(R.id.button);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // The two string resources are joined with a newline so the name and the version sit on
        // separate lines of the one text view.
        String verName = getResources().getString(R.string.app_name) + "\n" + getResources().getString(R.string.version_name);

        TextView tv = findViewById(R.id.textView6);
        tv.setText(verName);
    }
}
