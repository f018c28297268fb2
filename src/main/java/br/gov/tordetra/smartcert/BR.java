/*
 * Holds a single constant, _all, fixed at zero.
 */
package br.gov.tordetra.smartcert;

public class BR {
    public static final int _all = 0;
}
