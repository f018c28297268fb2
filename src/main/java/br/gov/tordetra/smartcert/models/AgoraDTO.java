/*
 * Serializable Gson model wrapping one Long under the JSON key "agora".
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("Serializable")
public class AgoraDTO implements Serializable {

	@SerializedName("agora")
	private Long agora;

	public AgoraDTO() {
	}

	public AgoraDTO(Long agora) {
		this.agora = agora;
	}

	public Long getAgora() {
		// Unboxes and reboxes the value, so an unset field throws NullPointerException instead of
		// returning null.
		return agora.longValue();
	}

	public void setAgora(Long agora) {
		this.agora = agora;
	}

}
