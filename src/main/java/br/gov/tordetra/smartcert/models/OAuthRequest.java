/*
 * Builds one authorization request from one of three inputs: a JSON string that may be
 * Base64-encoded, a Uri with query parameters, or an Android Bundle. Each constructor requires an
 * auth token, fills ni from the input, and sets source to show which path built it. The Uri and
 * Bundle paths also copy up to eight known OAuth parameters into params, while the JSON path
 * leaves params null. A missing token or malformed input is reported as an
 * IllegalArgumentException with no message.
 */
package br.gov.tordetra.smartcert.models;

import android.net.Uri;
import android.os.Bundle;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jose4j.base64url.Base64;
import org.jose4j.lang.StringUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuthRequest implements Serializable {

    public static final String SOURCE_QRCODE = "qrcode";
    public static final String SOURCE_WEB = "web";
    public static final String SOURCE_APP = "app";

    @SerializedName("tokenAuth")
    private String tokenAuth;

    @SerializedName("ni")
    private String ni;

    @SerializedName("params")
    private Map<String, String> params;

    @SerializedName("source")
    private String source;

    /**
     * base64Parse must be non-null because it is unboxed in the if. A JSONException from parsing
     * or from getString is rethrown as IllegalArgumentException, so callers handle only one
     * exception type.
     */
    public OAuthRequest(String request, Boolean base64Parse) throws IllegalArgumentException {
        try {
            JSONObject requestJSONObject;

            if (base64Parse)
                requestJSONObject = new JSONObject(StringUtil.newStringUtf8(Base64.decode(request)));
            else
                requestJSONObject = new JSONObject(request);

            // Both keys must be present, but ni may be blank.
            if (requestJSONObject.has("tokenAuth") && requestJSONObject.has("ni")) {
                String ni = requestJSONObject.getString("ni");
                String tokenAuth = requestJSONObject.getString("tokenAuth");

                // A JSON null ni arrives from getString as the text null, so it is cleared to an
                // empty string here, the same as a missing value.
                if (ni == null) this.ni = "";
                else if (ni.equals("null")) this.ni = "";
                else this.ni = ni;

                if (tokenAuth != null) this.tokenAuth = tokenAuth;
                else throw new IllegalArgumentException();
            } else throw new IllegalArgumentException();

            // This path sets no params map, so getParams() returns null for requests tagged
            // qrcode.
            this.source = SOURCE_QRCODE;
        } catch (JSONException e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Reads the Uri query, where only token is required. Every other parameter is optional.
     */
    public OAuthRequest(Uri params) throws IllegalArgumentException {

        if (params == null) throw new IllegalArgumentException();

        String token = params.getQueryParameter("token");
        if (token == null) throw new IllegalArgumentException();
        this.tokenAuth = token;

        String loginHint = params.getQueryParameter("login_hint");
        // ni falls back to an empty string when login_hint is absent, the same default the JSON
        // path uses.
        if (loginHint != null) this.ni = loginHint;
        else this.ni = "";

        // login_hint is copied into the map as well, so it appears both as ni and in params.
        this.params = getParams(params);
        this.source = SOURCE_WEB;
    }

    /**
     * Unlike the other paths, ni stays null when login_hint is missing. A tokenAuth key whose
     * value is null or not a String also leaves tokenAuth null, because Bundle.getString returns
     * null in that case.
     */
    public OAuthRequest(Bundle params) throws IllegalArgumentException {

        if (params == null) throw new IllegalArgumentException();

        if (!params.containsKey("tokenAuth")) throw new IllegalArgumentException();

        this.tokenAuth = params.getString("tokenAuth");

        if (params.containsKey("login_hint")) this.ni = params.getString("login_hint");

        this.params = getParams(params);
        this.source = SOURCE_APP;
    }

    /**
     * Copies each of the eight recognized OAuth query parameters that is present, and leaves
     * absent ones out rather than storing null. A NullPointerException ends the copying early, and
     * the entries gathered so far are still returned.
     */
    private Map<String, String> getParams(Uri uri) {
        Map<String, String> params = new HashMap<>();
        try {
            String responseType = uri.getQueryParameter("response_type");
            if (responseType != null) params.put("response_type", responseType);

            String codeChallengeMethod = uri.getQueryParameter("code_challenge_method");
            if (codeChallengeMethod != null)
                params.put("code_challenge_method", codeChallengeMethod);

            String clientId = uri.getQueryParameter("client_id");
            if (clientId != null) params.put("client_id", clientId);

            String scope = uri.getQueryParameter("scope");
            if (scope != null) params.put("scope", scope);

            String redirectUri = uri.getQueryParameter("redirect_uri");
            if (redirectUri != null) params.put("redirect_uri", redirectUri);

            String codeChallenge = uri.getQueryParameter("code_challenge");
            if (codeChallenge != null) params.put("code_challenge", codeChallenge);

            String state = uri.getQueryParameter("state");
            if (state != null) params.put("state", state);

            String loginHint = uri.getQueryParameter("login_hint");
            if (loginHint != null) params.put("login_hint", loginHint);
        } catch (NullPointerException ignore) {
        }
        return params;
    }

    /**
     * Bundle version of the Uri copy. A key that is present is copied even when its value is null
     * or not a String, so the map can hold null for that key.
     */
    private Map<String, String> getParams(Bundle bundle) {
        Map<String, String> params = new HashMap<>();
        try {
            if (bundle.containsKey("response_type"))
                params.put("response_type", bundle.getString("response_type"));

            if (bundle.containsKey("code_challenge_method"))
                params.put("code_challenge_method", bundle.getString("code_challenge_method"));

            if (bundle.containsKey("client_id"))
                params.put("client_id", bundle.getString("client_id"));

            if (bundle.containsKey("scope"))
                params.put("scope", bundle.getString("scope"));

            if (bundle.containsKey("redirect_uri"))
                params.put("redirect_uri", bundle.getString("redirect_uri"));

            if (bundle.containsKey("code_challenge"))
                params.put("code_challenge", bundle.getString("code_challenge"));

            if (bundle.containsKey("state"))
                params.put("state", bundle.getString("state"));

            if (bundle.containsKey("login_hint"))
                params.put("login_hint", bundle.getString("login_hint"));
        } catch (NullPointerException ignore) {
        }
        return params;
    }

    public String getTokenAuth() {
        return this.tokenAuth;
    }

    public String getNi() {
        return this.ni;
    }

    public String getSource() {
        return this.source;
    }

    /**
     * Null for requests built from JSON. Otherwise it is a map that may be empty.
     */
    public Map<String, String> getParams() {
        return this.params;
    }

}
