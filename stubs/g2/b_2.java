/*
 * Stand-in for Glide's transition; this loader shows no transition and passes null.
 */
package g2;

public interface b_2 {
}
