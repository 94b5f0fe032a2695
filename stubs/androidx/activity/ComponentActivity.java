/*
 * Stand-in for AndroidX's ComponentActivity: only its activity-result registry,
 * registerForActivityResult(contract, callback). A launch starts the contract's intent for a
 * result; the answer in onActivityResult goes, parsed by the contract, to the callback registered
 * with it.
 */
package androidx.activity;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

public class ComponentActivity extends Activity {
	private static final int FIRST_REQUEST_CODE = 0xA000;
	private final ArrayList<Registration<?>> registrations = new ArrayList<Registration<?>>();

	private static class Registration<O> {
		final ActivityResultContract<?, O> contract;
		final ActivityResultCallback<O> callback;

		Registration(ActivityResultContract<?, O> contract, ActivityResultCallback<O> callback) {
			this.contract = contract;
			this.callback = callback;
		}

		void deliver(int resultCode, Intent data) {
			callback.onActivityResult(contract.parseResult(resultCode, data));
		}
	}

	public final <I, O> ActivityResultLauncher<I> registerForActivityResult(ActivityResultContract<I, O> contract,
			ActivityResultCallback<O> callback) {
		// Codes follow registration order from FIRST_REQUEST_CODE in this stub, unlike AndroidX,
		// which draws random codes and throws if registration comes after the activity has
		// started.
		registrations.add(new Registration<O>(contract, callback));
		return new ActivityResultLauncher<I>(this, contract, FIRST_REQUEST_CODE + registrations.size() - 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		int index = requestCode - FIRST_REQUEST_CODE;
		if (index >= 0 && index < registrations.size())
			registrations.get(index).deliver(resultCode, data);
	}
}
