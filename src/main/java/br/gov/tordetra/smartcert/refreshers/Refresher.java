/*
 * Broadcast action names and intent extra keys that the refresher services and their listeners
 * share.
 */
package br.gov.tordetra.smartcert.refreshers;

public class Refresher {
	public static final String TOKEN_CACHE_FINISHED = "TOKEN_CACHE_FINISHED";
	public static final String COMPUTERS_CACHE_FINISHED = "COMPUTERS_CACHE_FINISHED";
	
	public static final String FORCED="FORCED";
	public static final String RESULT="RESULT";
}
