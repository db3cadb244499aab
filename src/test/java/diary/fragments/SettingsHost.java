package diary.fragments;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** A plain activity showing only the Settings screen. */
public class SettingsHost extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SettingsFragment()).commitNow();
        }
    }
}
