/*
 * Stand-in for AndroidX's ComponentActivity: only its activity-result registry, under the shipped
 * name D(contract, callback). A launch starts the contract's intent for a result; the answer in
 * onActivityResult goes, parsed by the contract, to the callback registered with it.
 */
package androidx.activity;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

import androidx.activity.result.b_2;
import androidx.activity.result.c_2;

public class ComponentActivity extends Activity {
	private static final int FIRST_REQUEST_CODE = 0xA000;
	private final ArrayList<c.Contract> contracts = new ArrayList<c.Contract>();
	private final ArrayList<b_2> callbacks = new ArrayList<b_2>();

	public final c_2 D(c.Contract contract, b_2 callback) {
		contracts.add(contract);
		callbacks.add(callback);
		return new c_2(this, contract, FIRST_REQUEST_CODE + contracts.size() - 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		int index = requestCode - FIRST_REQUEST_CODE;
		if (index >= 0 && index < contracts.size())
			callbacks.get(index).a(contracts.get(index).parseResult(resultCode, data));
	}
}
