/*
 * Serializable Gson model that sends a device id, a reference number and facial biometrics
 * together; the values are fixed at construction because there are only getters.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BiometricValidationDataDTO implements Serializable {
	@SerializedName("deviceID")
	private Long deviceID;

	@SerializedName("referenceNumber")
	private Long referenceNumber;

	@SerializedName("facialBiometrics")
	private FacialBiometricsDTO facialBiometrics;

	/**
	 * Stores the arguments as given, with no null checks.
	 */
	public BiometricValidationDataDTO(Long deviceID, Long referenceNumber, FacialBiometricsDTO facialBiometrics) {
		this.deviceID = deviceID;
		this.referenceNumber = referenceNumber;
		this.facialBiometrics = facialBiometrics;
	}

	public Long getDeviceID() {
		return deviceID;
	}

	public Long getReferenceNumber() {
		return referenceNumber;
	}

	public FacialBiometricsDTO getFacialBiometrics() {
		return facialBiometrics;
	}
}
