/*
 * Immutable payload of an installation id, a challenge and a PIN, which Gson serializes under the
 * keys instalacao, desafio and pin.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PinChallengeDTO implements Serializable {
    @SerializedName("pin")
    private String pin;

    @SerializedName("desafio")
    private String challenge;

    @SerializedName("instalacao")
    private String installationId;

    /**
     * The arguments come in the order installation, challenge, pin, which is the reverse of the
     * field order. Swapping two of these strings still compiles, so check the call order.
     */
    public PinChallengeDTO(String installationId, String challenge, String pin) {
        this.installationId = installationId;
        this.challenge = challenge;
        this.pin = pin;
    }

    public String getChallenge() {
        return challenge;
    }

    public String getPin() {
        return pin;
    }

    public String getInstallationId() {
        return installationId;
    }
}
