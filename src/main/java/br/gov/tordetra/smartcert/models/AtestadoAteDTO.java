/*
 * Serializable Gson model wrapping one Long under the JSON key "atestadoAte".
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("Serializable")
public class AtestadoAteDTO implements Serializable {

	@SerializedName("atestadoAte")
	private Long atestadoAte;

	public AtestadoAteDTO() {
	}

	public AtestadoAteDTO(Long atestadoAte) {
		this.atestadoAte = atestadoAte;
	}

	public Long getAtestadoAte() {
		// Unboxes and reboxes the value, so an unset field throws NullPointerException instead of
		// returning null.
		return atestadoAte.longValue();
	}

	public void setAtestadoAte(Long atestadoAte) {
		this.atestadoAte = atestadoAte;
	}
}
