/*
 * Gson model that combines a device registration and a certificate in one request body, optionally
 * with a digital term, under the keys cadastroDispositivo, certificado and termoDigital.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

public class CadastroDispositivoComCertificadoDTO {
	@SerializedName("cadastroDispositivo")
	public DispositivoMobileDTO cadastroDispositivo;

	@SerializedName("certificado")
	public CertificadoMobileDTO certificado;

	/**
	 * Set only by the three-argument constructor and has no accessor; otherwise it stays null, and
	 * Gson leaves null fields out by default.
	 */
	@SerializedName("termoDigital")
	public TermoDigital termoDigital;

	public CadastroDispositivoComCertificadoDTO(DispositivoMobileDTO cadastroDispositivo, CertificadoMobileDTO certificado) {
		this.cadastroDispositivo = cadastroDispositivo;
		this.certificado = certificado;
	}

	public CadastroDispositivoComCertificadoDTO(DispositivoMobileDTO cadastroDispositivo, CertificadoMobileDTO certificado, TermoDigital termoDigital) {
		this.cadastroDispositivo = cadastroDispositivo;
		this.certificado = certificado;
		this.termoDigital = termoDigital;
	}

	/**
	 * Leaves every field null, for Gson or for filling in through the setters.
	 */
	public CadastroDispositivoComCertificadoDTO() {

	}

	public DispositivoMobileDTO getCadastroDispositivo() {
		return cadastroDispositivo;
	}

	public void setCadastroDispositivo(DispositivoMobileDTO cadastroDispositivo) {
		this.cadastroDispositivo = cadastroDispositivo;
	}

	public CertificadoMobileDTO getCertificado() {
		return certificado;
	}

	public void setCertificado(CertificadoMobileDTO certificado) {
		this.certificado = certificado;
	}

}
