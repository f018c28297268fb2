/*
 * Wraps a CPF or CNPJ number string, strips dots and hyphens when built, and derives both its type
 * name and a punctuated display form from the remaining length.
 */
package br.gov.tordetra.smartcert.models;

import java.util.Locale;

public class Ni {

    public static final String NI_TYPE_CNPJ = "cnpj";
    public static final String NI_TYPE_CPF = "cpf";
    public static final int NI_TYPE_CNPJ_LEN = 14;
    public static final int NI_TYPE_CPF_LEN = 11;

    private String ni;

    public Ni(String ni){
        // Only dots and hyphens are removed, and trimming happens afterwards. A slash stays, so
        // 12.345.678/0001-95 keeps 15 characters and is shown unchanged. A null argument throws
        // NullPointerException.
        this.ni = ni.replaceAll("[\\.\\-]", "").trim();
    }

    public String getTypeName() {
        // Any length above 11 counts as CNPJ, including 12, 13 or 15. Length 11 or less, even
        // empty, counts as CPF.
        if (ni.length() > NI_TYPE_CPF_LEN)
            return NI_TYPE_CNPJ;
        else
            return NI_TYPE_CPF;
    }

    public String getFormattedValue(){
        String formattedValue = ni;
        Locale locale = new Locale("pt", "BR");
        // Only the exact lengths 11 and 14 get punctuation. For example, 12345678901 becomes
        // 123.456.789-01 and 12345678000195 becomes 12.345.678/0001-95. Any other length is
        // returned as stored.
        switch (ni.length()){
            case NI_TYPE_CPF_LEN:
                formattedValue = String.format(locale, "%s.%s.%s-%s",
                        ni.substring(0,3),
                        ni.substring(3,6),
                        ni.substring(6,9),
                        ni.substring(9)
                );
                break;

            case NI_TYPE_CNPJ_LEN:
                formattedValue = String.format(locale, "%s.%s.%s/%s-%s",
                        ni.substring(0,2),
                        ni.substring(2,5),
                        ni.substring(5,8),
                        ni.substring(8,12),
                        ni.substring(12)
                );
                break;
        }

        return formattedValue;
    }
}
