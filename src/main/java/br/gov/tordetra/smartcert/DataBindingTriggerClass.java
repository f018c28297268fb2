/*
 * Declares an empty public class with no fields or methods.
 */
package br.gov.tordetra.smartcert;

public class DataBindingTriggerClass {
}
