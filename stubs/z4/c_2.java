/*
 * Stand-in for the consent information: b(...) requests an update and answers success later on
 * the main thread; a() (can request ads) holds once an update has succeeded in this process. The
 * IABTCF_* preferences are left to the user.
 */
package z4;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class c_2 {
	public interface b_2 {
		void a();
	}

	public interface a_2 {
		void a(e_2 error);
	}

	private static boolean updated;

	public void b(Activity activity, d_2 params, final b_2 onSuccess, a_2 onFailure) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				updated = true;
				onSuccess.a();
			}
		});
	}

	public boolean a() {
		return updated;
	}
}
