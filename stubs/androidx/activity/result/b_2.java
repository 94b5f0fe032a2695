/*
 * Stand-in for AndroidX's activity-result callback: a(result) gets the contract's parsed result.
 */
package androidx.activity.result;

public interface b_2 {
	void a(Object result);
}
