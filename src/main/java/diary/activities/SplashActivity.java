/*
 * Shows a blinking splash screen and picks the next screen: the welcome screen on first launch,
 * otherwise fingerprint, pattern, PIN or home, in that order. For non-premium users, when remote
 * config turns on the interstitial lock, it also starts loading an interstitial ad. Before
 * leaving, pushQ adds to the quote box any entries from the q.json asset beyond what the box
 * already holds. A Handler then starts the chosen activity and finishes the splash.
 */
package diary.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import diary.R;
import diary.modal.Q;
import diary.plus.plus.AdManager;
import diary.plus.plus.Constants;
import diary.plus.plus.MyApp;
import diary.plus.plus.PrefManager;
import diary.plus.plus.RemoteConfig;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    RelativeLayout splashRelativeLayout;
    Intent intent;
    private void applyTheme() {
        getWindow().setStatusBarColor(Constants.getThemePrimaryColor());
        getWindow().setNavigationBarColor(Constants.getThemePrimaryColor());
        splashRelativeLayout.setBackgroundColor(Constants.getThemePrimaryColor());
    }

    private boolean fingerPrintEnabled() {
        return Constants.isFingerPrintEnabled() && MyApp.isFingerprintHardwareEnabled();
    }

    private void pushQ()
    {
        try
        {
            BoxStore boxStore = ((MyApp) getApplication()).getBoxStore();
            Box<Q> qBox = boxStore.boxFor(Q.class);
            JSONObject obj;
            obj = new JSONObject(loadJSONFromAsset());
            JSONArray qArray = obj.getJSONArray("q");
            if(shouldUpdateDB(qBox, qArray.length()) == false)
            {
                return;
            }
            List<Q> qList = new ArrayList<>();
            // Only the tail of the array beyond the stored count is added. For example, with 10
            // quotes in the asset and 7 stored, elements is 3 and the loop reads indexes 7 to 9.
            int elements = (int)(qArray.length() - qBox.count());
            for (int i = qArray.length()-elements ; i < qArray.length(); i++)
            {
                JSONObject qObject = qArray.getJSONObject(i);
                int qid = qObject.getInt("id");
                String quote = qObject.getString("msg");
                String author = qObject.getString("aut");
                qList.add(new Q(quote, author));
            }
            qBox.put(qList);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private boolean shouldUpdateDB(Box<Q> qBox, int qArrayLength) {
        // When the box already holds as many rows as the asset has quotes, or more, nothing is
        // inserted.
        if( qBox.count() >= qArrayLength)
        {
            return false;
        }
        return true;
    }

    public String loadJSONFromAsset()
    {
        String json;
        try
        {
            InputStream is = getAssets().open("q.json");
            // The buffer is sized from available() and filled with a single read.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Returns null on a read failure.
            return null;
        }
        return json;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if(Constants.isPremiumUser() == false && RemoteConfig.getInstance().isInterstitialLockEnabled())
        {
            AdManager.getInstance().LoadInterstitialAd(this);
        }
        TextView splash_diary = (TextView) findViewById(R.id.splash_diary);
        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.blink);
        splashRelativeLayout = (RelativeLayout) findViewById(R.id.splashRelativeLayout);

        splash_diary.startAnimation(myAnim);

        PrefManager prefManager = new PrefManager(this);
        if (prefManager.isFirstTimeLaunch()) {
            intent = new Intent(SplashActivity.this, WelcomeActivity.class);
            // The flag is cleared at once, so the welcome screen is chosen only on the first
            // launch.
            prefManager.setFirstTimeLaunch(false);
        } else if (fingerPrintEnabled()) {
            intent = new Intent(SplashActivity.this, FingerPrintActivity.class);
        } else if (Constants.isPatternLockEnabled()) {
            intent = new Intent(SplashActivity.this, PatternLockActivity.class);
        } else if (Constants.isPinLockEnabled()) {
            intent = new Intent(SplashActivity.this, PinLockActivity.class);
        } else {
            intent = new Intent(SplashActivity.this, HomeActivity.class);
        }
        pushQ();
        // The 3 ms delay starts the chosen activity almost at once; finish removes the splash from
        // the back stack.
        new Handler().postDelayed(() -> {
            startActivity(intent);
            finish();
        }, 3);

        // Runs after splashRelativeLayout has been looked up, because applyTheme sets its
        // background.
        applyTheme();
    }
}
