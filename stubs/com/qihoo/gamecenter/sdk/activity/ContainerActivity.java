// Stand-in for the 360 game-center SDK's screen host. The real SDK's screens are not rebuilt.
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
