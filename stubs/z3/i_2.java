/*
 * Stand-in for a completed task: m() is success, j() the result, c(listener) hears of completion
 * at once.
 */
package z3;

public class i_2 {
	public interface a_2 {
		void a(i_2 task);
	}

	private final Object result;

	public i_2(Object result) {
		this.result = result;
	}

	public boolean m() {
		return true;
	}

	public Object j() {
		return result;
	}

	public i_2 c(a_2 listener) {
		listener.a(this);
		return this;
	}
}
