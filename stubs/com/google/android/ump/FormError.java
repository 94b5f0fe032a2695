/*
 * Stand-in for the consent form error.
 */
package com.google.android.ump;

public class FormError {
}
