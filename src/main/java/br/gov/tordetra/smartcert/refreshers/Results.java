/*
 * Outcome values sent under the RESULT extra by the refreshers and AttestationManager.
 */
package br.gov.tordetra.smartcert.refreshers;

public enum Results {
	
	OK("OK"),
	EXCEPTION ("EXCEPTION"),
	COMMUNICATION_PROBLEM("COMMUNICATION_PROBLEM"),
	UPDATE_VERSION("UPDATE_VERSION");
	
	private String result;
    private Results(final String result) {
        this.result = result;
    }

}
