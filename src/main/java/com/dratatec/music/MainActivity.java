package com.dratatec.music;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;

/**
 * Pantalla de inicio: guarda la dirección del servidor FamilyMusic del PC, que
 * DratatecMediaService lee en cada petición.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        SharedPreferences prefs = getSharedPreferences("FamilyMusicPrefs", Context.MODE_PRIVATE);
        EditText serverUrl = findViewById(R.id.server_url);
        serverUrl.setText(prefs.getString("server_url", ""));
        findViewById(R.id.save).setOnClickListener(v ->
                prefs.edit().putString("server_url", serverUrl.getText().toString()).apply());
    }
}
