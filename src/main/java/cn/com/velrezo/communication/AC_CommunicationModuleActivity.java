package cn.com.velrezo.communication;

import android.app.Activity;
import android.os.Bundle;

/**
 * Entry activity that only shows the main layout.
 */
public class AC_CommunicationModuleActivity extends Activity {
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }
}
