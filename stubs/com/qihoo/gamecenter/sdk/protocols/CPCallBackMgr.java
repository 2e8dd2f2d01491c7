// Stand-in for the 360 game-center SDK's callback holder of SDK events (floating window, init).
package com.qihoo.gamecenter.sdk.protocols;

import android.content.Context;

public class CPCallBackMgr {

	public interface MatrixCallBack {

		void execute(Context context, int functionCode, String data);
	}
}
