/*
 * Extends the device-and-certificate registration with a JWT and a reference number under the keys
 * "jwt" and "numeroReferencia"; Gson includes the inherited fields as well.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

public class CadastroDispositivoComCertificadoPedidoVoucherDTO extends CadastroDispositivoComCertificadoDTO{
    @SerializedName("jwt")
    public String jwt;

    @SerializedName("numeroReferencia")
    public String numeroReferencia;


    public CadastroDispositivoComCertificadoPedidoVoucherDTO(){}

    /**
     * Passes the device, certificate and term to the parent's three-argument constructor, so
     * termoDigital is set here too.
     */
    public CadastroDispositivoComCertificadoPedidoVoucherDTO(String numeroReferencia, String jwt, DispositivoMobileDTO cadastroDispositivo, CertificadoMobileDTO certificado, TermoDigital termoDigital)  {
        super(cadastroDispositivo, certificado, termoDigital);
        this.numeroReferencia = numeroReferencia;
        this.jwt = jwt;

    }

    public String getNumeroReferencia(){
        return this.numeroReferencia;
    }

    public String getJwt(){
        return this.jwt;
    }
}
