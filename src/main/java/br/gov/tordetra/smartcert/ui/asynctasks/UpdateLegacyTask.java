/*
 * Sends one CadastroLegadoDTO to the legacy-update endpoint of the device web service in the
 * background and returns the AtestadoAteDTO reply in a TaskResult. It also records the HTTP status
 * code and response headers, so callers can check isServerError or read the headers whatever the
 * outcome. A rejected reply's JSON error body is parsed into an Error, and an I/O failure is
 * stored as the exception.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.AtestadoAteDTO;
import br.gov.tordetra.smartcert.models.CadastroLegadoDTO;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.ws.DeviceWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import retrofit2.Response;

public class UpdateLegacyTask extends AsyncTask<CadastroLegadoDTO, Void, TaskResult<AtestadoAteDTO>> {
    private Context context;
    private RestService smartCertAPI;

    public UpdateLegacyTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<AtestadoAteDTO> doInBackground(CadastroLegadoDTO... params) {
        final TaskResult<AtestadoAteDTO> updateLegacyTaskResult = new TaskResult<>();
        // The RestService is built here, on the background thread, and kept in a field.
        smartCertAPI = new RestService(context);
        DeviceWS deviceWS = smartCertAPI.createDeviceWS();
        Device me = SmartCert.device();
        CadastroLegadoDTO registo = params[0];
        try {
            Response<AtestadoAteDTO> atestadoAteDTOResponse = deviceWS.updateLegacy(me.getId(),registo).execute();
            updateLegacyTaskResult.setSuccessful(atestadoAteDTOResponse.isSuccessful());
            updateLegacyTaskResult.setStatusCode(atestadoAteDTOResponse.code());
            updateLegacyTaskResult.setHeaders(atestadoAteDTOResponse.headers());
            if (atestadoAteDTOResponse.isSuccessful()) {
                updateLegacyTaskResult.setResult(atestadoAteDTOResponse.body());
            } else {
                updateLegacyTaskResult.setError(atestadoAteDTOResponse.errorBody().string());
            }
        } catch (IOException | TimeoutException e) {
            // On a thrown failure the status code keeps its default of 200, so isSuccessful and
            // getException are the values to check.
            updateLegacyTaskResult.setSuccessful(false);
            updateLegacyTaskResult.setException(e);
        }
        return updateLegacyTaskResult;
    }
}
