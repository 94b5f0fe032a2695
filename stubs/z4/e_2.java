/*
 * Stand-in for the consent form error.
 */
package z4;

public class e_2 {
}
