/*
 * Gson model carrying a single access token under key "accessToken".
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

public class AccessTokenDTO {
    @SerializedName("accessToken")
    public String accessToken;
}
