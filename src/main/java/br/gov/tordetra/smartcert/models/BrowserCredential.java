/*
 * Serializable Gson model of the credential sent back for a browser request: auth token, OTP,
 * installation and signature-session period. Two nested subclasses add either a PIN or an access
 * token. Gson serializes the inherited fields together with the added one.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BrowserCredential implements Serializable {

	@SerializedName("tokenAuth")
	private String tokenAuth;
	@SerializedName("otp")
	private String otp;
	@SerializedName("instalacao")
	private String installation;
	/**
	 * Only written here: it is set through its setter and emitted by Gson, but it has no getter.
	 */
	@SerializedName("periodoSignatureSession")
	private String periodoSignatureSession;

	public String getTokenAuth() {
		return tokenAuth;
	}

	public void setTokenAuth(String tokenAuth) {
		this.tokenAuth = tokenAuth;
	}

	public String getOtp() {
		return otp;
	}

	public void setOtp(String otp) {
		this.otp = otp;
	}

	public String getInstallation() {
		return installation;
	}

	public void setInstallation(String installation) {
		this.installation = installation;
	}

	public void setPeriodoSignatureSession(String periodoSignatureSession) {
		this.periodoSignatureSession = periodoSignatureSession;
	}

	/**
	 * Variant for credentials that carry a PIN under the key "pin".
	 */
	public static class BrowserCredentialPin extends BrowserCredential {

		@SerializedName("pin")
		private String pin;

		public String getPin() {
			return pin;
		}

		public void setPin(String pin) {
			this.pin = pin;
		}

	}

	public static class BrowserCredentialAccessToken extends BrowserCredential {

		@SerializedName("accessToken")
		private String accessToken;

		public String getAccessToken() {
			return accessToken;
		}

		public void setAccessToken(String accessToken) {
			this.accessToken = accessToken;
		}

	}
}
