/*
 * Extends the pre-issuance payload with a reference number and a JWT as public fields.
 */
package br.gov.tordetra.smartcert.models;

public class PreEmissaoPedidoVoucherResponseDTO extends PreEmissaoDTO {

    /**
     * These fields have no SerializedName, so Gson's default naming uses numeroReferencia and jwt
     * as keys.
     */
    public String numeroReferencia;
    public String jwt;

    public PreEmissaoPedidoVoucherResponseDTO(CertificadoMobileDTO certificado, TermoDigital termoDigital, String numeroReferencia, String jwt) {
        super(certificado, termoDigital);
        this.numeroReferencia = numeroReferencia;
        this.jwt = jwt;
    }
}
