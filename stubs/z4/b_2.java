/*
 * Stand-in for the consent form's dismissed listener: the error, or null.
 */
package z4;

public interface b_2 {
	void a(e_2 formError);
}
