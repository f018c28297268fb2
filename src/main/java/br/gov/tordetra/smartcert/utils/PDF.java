package br.gov.tordetra.smartcert.utils;

import com.tom_roush.pdfbox.io.IOUtils;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public final class PDF {
	private PDF() {
	}

	/**
	 * Adds a detached PKCS#7 signature field whose content the signatureInterface makes over the
	 * document's signed byte ranges, and writes the signed document to signedStream as an
	 * incremental update.
	 */
	public static void sign(final InputStream contentStream, final SignatureInterface signatureInterface, final OutputStream signedStream) {
		final PDDocument pdDocument;

		try {
			pdDocument = PDDocument.load(contentStream);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		final PDSignature signature = new PDSignature();
		signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
		signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
		signature.setName("");
		signature.setLocation("");
		signature.setReason("");
		Calendar now = Calendar.getInstance();
		signature.setSignDate(now);

		try {
			pdDocument.addSignature(signature, signatureInterface);
			pdDocument.saveIncremental(signedStream);
			pdDocument.close();
		} catch (IOException e) {
			IOUtils.closeQuietly(pdDocument);
			throw new RuntimeException(e);
		}
	}
}
