// Stand-in for Unity's player activity, which a Unity project gets from Unity: the engine is not
// rebuilt here. onCreate shows one plain view of a solid colour where Unity would draw the game.
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public class UnityPlayerActivity extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View player = new View(this);
		player.setBackgroundColor(Color.DKGRAY);
		setContentView(player);
	}
}
