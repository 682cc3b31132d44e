/*
 * Wires four buttons of the main layout to the song list, the ringtone manager, help and the
 * more-apps screen; each tap starts a new instance of that screen.
 */
package destiny.mp3cutter.splash;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrivex.FenrivexSelectActivity;
import com.fenrivex.HelpActivity;
import com.fenrivex.RingtongManagerActivity;

import destiny.mp3cutter.R;

/**
 * The launcher and home: one button for each screen that nothing else opens.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        open(R.id.gotosonglist, FenrivexSelectActivity.class);
        open(R.id.gotoringtonemanager, RingtongManagerActivity.class);
        open(R.id.gotohelp, HelpActivity.class);
        open(R.id.gotomoreapps, More_App.class);
    }

    /**
     * Each listener starts the screen with a plain Intent and no extras, so the song list opens in
     * its default mode, where a row tap opens the editor.
     */
    private void open(int button, final Class<?> screen) {
        findViewById(button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }
}
