package com.vellevel.roblade;

import com.flurry.android.FlurryAgent;
import com.vellevel.kwgameboxunity.KWGameBoxUnityActivity;

public class AdWhirlActivity  extends KWGameBoxUnityActivity {
    @Override
    public void onStop()
    {
            super.onStop();
            // end the Flurry session when the activity stops
            FlurryAgent.onEndSession(this);
    }
}
