package br.gov.tordetra.smartcert.signer;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.io.ByteStreams;
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.SignData;
import br.gov.tordetra.smartcert.models.SignDataTokenCertificate;
import br.gov.tordetra.smartcert.ui.asynctasks.SignFileTokenTask;
import br.gov.tordetra.smartcert.ui.asynctasks.SignTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.utils.Compress;
import br.gov.tordetra.smartcert.utils.FileUtils;
import br.gov.tordetra.smartcert.utils.PDF;
import br.gov.tordetra.smartcert.utils.Strings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signs one file in the background. The Base64 SHA-256 of what is signed goes to the server, with
 * the PIN or, after a fingerprint read, the certificate's access token; the server answers with a
 * detached PKCS#7 (p7s) in Base64. A PDF is signed through PDF: the p7s, made over the byte ranges
 * around its signature field, becomes that field's content, and the document is written to the
 * cache dir as "name-assinado.pdf". Any other file is signed whole and gets "name.ext.p7s" in the
 * cache dir, and Compress zips the file and its p7s into "serproid-time.zip" in Downloads.
 *
 * The outcome goes out by LocalBroadcastManager on INTENT_FILTER_RESULT: EXTRA_SIGNED_FILE (File)
 * on success, RESULT_EXTRA_FAIL (the message to show) on failure, and CODE in both cases.
 */
public class SignerService extends IntentService {

    public static final String EXTRA_CERTIFICATE_ID = "EXTRA_CERTIFICATE_ID";
    public static final String EXTRA_FILE_URI = "EXTRA_FILE_URI";
    public static final String EXTRA_PIN = "EXTRA_PIN";
    public static final String USE_FINGERPRINT = "USE_FINGERPRINT";

    public static final String INTENT_FILTER_RESULT = "INTENT_FILTER_RESULT";
    public static final String RESULT_EXTRA_FAIL = "RESULT_EXTRA_FAIL";
    public static final String EXTRA_SIGNED_FILE = "EXTRA_SIGNED_FILE";
    public static final String CODE = "CODE";

    /**
     * CODE on success. A refusal by the server carries the server's own error code instead (for
     * example INVALID_PIN), and any other failure CODE_FAIL.
     */
    public static final String CODE_SUCCESS = "OK";
    public static final String CODE_FAIL = "SIGN_FAIL";

    private static final String PDF_EXTENSION = ".pdf";
    private static final String PDF_MIME_TYPE = "application/pdf";

    public SignerService() {
        super("SignerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final long certificateId = intent.getLongExtra(EXTRA_CERTIFICATE_ID, 0);
        Uri fileUri = intent.getParcelableExtra(EXTRA_FILE_URI);
        final String secret = intent.getStringExtra(EXTRA_PIN);
        final boolean useFingerprint = intent.getBooleanExtra(USE_FINGERPRINT, false);

        byte[] content;
        String fileName;
        try {
            content = read(fileUri);
            fileName = FileUtils.getFileName(this, fileUri);
        } catch (Exception e) {
            Environment.reportError(getClass().getSimpleName(), "onHandleIntent()", "read: " + e);
            sendFail(CODE_FAIL, getString(R.string.signer_error_read_file));
            return;
        }

        File signedFile;
        try {
            if (isPdf(fileUri, fileName)) {
                // The signature covers the byte ranges PDF lays out around its signature field.
                signedFile = new File(getCacheDir(), Environment.getDefaultSignedPDFName(baseName(fileName)));
                OutputStream signedStream = new FileOutputStream(signedFile);
                try {
                    PDF.sign(new ByteArrayInputStream(content), new SignatureInterface() {
                        @Override
                        public byte[] sign(InputStream byteRanges) throws IOException {
                            return requestSignature(read(byteRanges), certificateId, secret, useFingerprint);
                        }
                    }, signedStream);
                } finally {
                    signedStream.close();
                }
            } else {
                byte[] p7sBytes = requestSignature(content, certificateId, secret, useFingerprint);
                File p7sFile = new File(getCacheDir(), fileName + Environment.P7S_EXTENSION);
                OutputStream p7sStream = new FileOutputStream(p7sFile);
                try {
                    p7sStream.write(p7sBytes);
                } finally {
                    p7sStream.close();
                }
                // Compress writes into the public Downloads folder, which may not exist yet.
                android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).mkdirs();
                signedFile = Compress.zip(this, Environment.getDefaultZipFileName(), new Uri[]{fileUri, Uri.fromFile(p7sFile)});
            }
        } catch (Exception e) {
            // PDF and Compress rethrow their failures as RuntimeException, with a refusal as cause.
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof SignFailure) {
                    sendFail(((SignFailure) cause).code, cause.getMessage());
                    return;
                }
            }
            Environment.reportError(getClass().getSimpleName(), "onHandleIntent()", "write: " + e);
            sendFail(CODE_FAIL, getString(R.string.signer_error_write_file));
            return;
        }

        Intent result = new Intent(INTENT_FILTER_RESULT);
        result.putExtra(CODE, CODE_SUCCESS);
        result.putExtra(EXTRA_SIGNED_FILE, signedFile);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Sends the Base64 SHA-256 of the signed bytes with the PIN, or with the access token after a
     * fingerprint read, and returns the server's detached p7s. A failure throws SignFailure with
     * the code and the message to show.
     */
    private byte[] requestSignature(byte[] signedBytes, long certificateId, String secret, boolean useFingerprint) throws SignFailure {
        String hash;
        try {
            hash = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(signedBytes), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new SignFailure(CODE_FAIL, getString(R.string.SIGN_FAIL));
        }

        // The signing tasks run on their own executor; get() waits for them on this worker thread.
        String signedBase64;
        try {
            if (useFingerprint) {
                SignDataTokenCertificate signData = new SignDataTokenCertificate();
                signData.hash = hash;
                signData.certificate = certificateId;
                signData.accessToken = secret;
                TaskResult<SignDataTokenCertificate> result = new SignFileTokenTask(this).execute(signData).get();
                if (result.getResult() == null) {
                    throw failure(result);
                }
                signedBase64 = result.getResult().signed;
            } else {
                SignData signData = new SignData();
                signData.pin = secret;
                signData.hash = hash;
                signData.certificate = certificateId;
                TaskResult<SignData> result = new SignTask(this).execute(signData).get();
                if (!result.isSuccessful() || result.getResult() == null) {
                    throw failure(result);
                }
                signedBase64 = result.getResult().signed;
            }
        } catch (SignFailure e) {
            throw e;
        } catch (Exception e) {
            Environment.reportError(getClass().getSimpleName(), "requestSignature()", "sign: " + e);
            throw new SignFailure(CODE_FAIL, getString(R.string.SIGN_FAIL));
        }

        if (Strings.isNullOrEmpty(signedBase64)) {
            throw new SignFailure(CODE_FAIL, getString(R.string.SIGN_FAIL));
        }
        return Base64.decode(signedBase64, Base64.DEFAULT);
    }

    private byte[] read(Uri fileUri) throws IOException {
        return read(getContentResolver().openInputStream(fileUri));
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            return ByteStreams.toByteArray(in);
        } finally {
            in.close();
        }
    }

    /**
     * A PDF is known by its name or by the type its provider reports.
     */
    private boolean isPdf(Uri fileUri, String fileName) {
        return fileName.toLowerCase().endsWith(PDF_EXTENSION) || PDF_MIME_TYPE.equals(getContentResolver().getType(fileUri));
    }

    /**
     * "contrato.pdf" gives "contrato"; a name without the extension stays as it is.
     */
    private static String baseName(String fileName) {
        if (fileName.toLowerCase().endsWith(PDF_EXTENSION)) {
            return fileName.substring(0, fileName.length() - PDF_EXTENSION.length());
        }
        return fileName;
    }

    /**
     * A refusal by the server (a wrong PIN, for example) gives its code and mapped message; a
     * network failure the no-connection message; anything else the generic signing failure.
     */
    private SignFailure failure(TaskResult<?> result) {
        if (result.hasErrors()) {
            String code = result.getError().code;
            return new SignFailure(code != null ? code : CODE_FAIL, result.getErrorMessage(this));
        } else if (result.getException() != null) {
            return new SignFailure(CODE_FAIL, getString(R.string.message_error_no_connection));
        }
        return new SignFailure(CODE_FAIL, getString(R.string.SIGN_FAIL));
    }

    private void sendFail(String code, String message) {
        Intent result = new Intent(INTENT_FILTER_RESULT);
        result.putExtra(CODE, code);
        result.putExtra(RESULT_EXTRA_FAIL, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * A signing request that did not give a signature: the CODE and the message to show. It is an
     * IOException so it can leave PDF's SignatureInterface.
     */
    private static class SignFailure extends IOException {
        final String code;

        SignFailure(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
