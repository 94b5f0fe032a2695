/*
 * Stand-in for the in-app review info.
 */
package w4;

public class b_2 {
}
