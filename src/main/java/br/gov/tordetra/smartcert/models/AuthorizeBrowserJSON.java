/*
 * Serializable Gson model of a browser's authorisation request: application, browser, operating
 * system, IP address, requested scope, and two PeriodDTO lists keyed periodosPF and periodosPJ.
 * The raw scope string is turned into a ScopeType when it is read, and ScopeType supplies the
 * label shown to the user.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class AuthorizeBrowserJSON implements Serializable {

	@SerializedName("aplicacao")
	private String application;
	@SerializedName("browser")
	private String browser;
	@SerializedName("so")
	private String system;
	@SerializedName("ip")
	private String address;
	@SerializedName("escopo")
	private String scope;
	@SerializedName("periodosPF")
	private List<PeriodDTO> periodosPF;
	@SerializedName("periodosPJ")
	private List<PeriodDTO> periodosPJ;
	
	public String getApplication() {
		return application;
	}

	public String getBrowser() {
		return browser;
	}

	public String getSystem() {
		return system;
	}

	public String getAddress() {
		return address;
	}
	
	public String getEnviroment() {
		// Joins browser and system with " - "; a missing part shows up as "null".
		return getBrowser() + " - " + getSystem();
	}
	
	public ScopeType getScope() {
		ScopeType type;
		try {
			// Matches by constant name after upper-casing, so "multi_signature" becomes
			// MULTI_SIGNATURE; the enum's description field is not consulted.
			type = ScopeType.valueOf(scope.toUpperCase());
		}
		catch(IllegalArgumentException | NullPointerException e) {
			// Missing or unrecognized scopes fall back to single signature.
			type = ScopeType.SINGLE_SIGNATURE;
		}
		return type;
	}

	public List<PeriodDTO> getPeriodosPF() {
		return periodosPF;
	}

	public List<PeriodDTO> getPeriodosPJ() {
		return periodosPJ;
	}

	public enum ScopeType {
		SINGLE_SIGNATURE("single_signature"),
		MULTI_SIGNATURE("multi_signature"),
		SIGNATURE_SESSION("signature_session"),
		AUTHENTICATION_SESSION("authentication_session");
		private String description;
		ScopeType(String description) {
			this.description = description;
		}
		
		public String getMessage() {
			// Both session scopes share one label; the default branch cannot be reached with these
			// four constants.
			switch (this) {
				case SINGLE_SIGNATURE:
					return "Assinatura simples";
				case MULTI_SIGNATURE:
					return "Assinatura em lote";
				case SIGNATURE_SESSION:
				case AUTHENTICATION_SESSION:
					return "Várias assinaturas em sessão";
				default:
					return "";
			}
		}
	}
	
}
