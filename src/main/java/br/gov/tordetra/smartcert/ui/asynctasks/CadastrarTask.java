/*
 * Registers a device together with a certificate emission by posting the given
 * EmissaoComDispositivoDTO, and returns the CadastroDispositivoComCertificadoDTO reply. Unlike the
 * other tasks, it sends no id from SmartCert.device(). The body is stored before success is
 * checked, so a failed call leaves a null result together with the error body text. An IOException
 * leaves only the exception.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.models.CadastroDispositivoComCertificadoDTO;
import br.gov.tordetra.smartcert.models.EmissaoComDispositivoDTO;
import br.gov.tordetra.smartcert.ws.DeviceWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.io.IOException;

import retrofit2.Response;

public class CadastrarTask extends AsyncTask<EmissaoComDispositivoDTO, String, TaskResult<CadastroDispositivoComCertificadoDTO>> {

    Context context;

    public CadastrarTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<CadastroDispositivoComCertificadoDTO> doInBackground(EmissaoComDispositivoDTO... params) {

        DeviceWS deviceWS = new RestService(context).createDeviceWS();
        TaskResult<CadastroDispositivoComCertificadoDTO> result = new TaskResult<>();

        try {
            // Only params[0] is sent; an empty argument list throws
            // ArrayIndexOutOfBoundsException.
            Response<CadastroDispositivoComCertificadoDTO> createResponse = deviceWS.cadastrar(params[0]).execute();
            result.setStatusCode(createResponse.code());
            result.setSuccessful(createResponse.isSuccessful());
            result.setResult(createResponse.body());

            if(!result.isSuccessful())
                result.setError(createResponse.errorBody().string());

        } catch (IOException e) {
            result.setSuccessful(false);
            result.setException(e);
        }
        return result;
    }
}
