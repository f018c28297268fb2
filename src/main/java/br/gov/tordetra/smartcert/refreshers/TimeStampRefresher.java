/*
 * An IntentService that asks the device web service for the server's current time and stores it as
 * the last timestamp in Preferences. A run that returns normally sends one
 * CONTINUE_PERFORM_WS_TASK local broadcast that echoes the caller's VIEW extra and carries a
 * Results value under RESULT.
 */
package br.gov.tordetra.smartcert.refreshers;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.gov.tordetra.smartcert.models.AgoraDTO;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.ws.RestService;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import retrofit2.Response;

public class TimeStampRefresher extends IntentService {

    private RestService smartCertAPI;
    private Context context;

    public TimeStampRefresher(){
        super("TimeStampRefresher");
        this.context = this;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The caller's view name is copied unchanged onto the result broadcast.
        String callBackView = (String) intent.getSerializableExtra(SourceView.VIEW);
        Intent resultIntent = new Intent(SourceView.CONTINUE_PERFORM_WS_TASK);
        resultIntent.putExtra(SourceView.VIEW,callBackView);

        try {
            smartCertAPI = new RestService(context);
            Response<AgoraDTO> response = smartCertAPI.createDeviceWS().requestTimestamp().execute();
            AgoraDTO agoraDto = response.body();
            // Status 406 is reported as UPDATE_VERSION and leaves the stored timestamp untouched.
            if (response.code() == 406) {
            	resultIntent.putExtra(Refresher.RESULT, Results.UPDATE_VERSION);
            } else {
	            if (agoraDto!=null){
	                Long timestamp = agoraDto.getAgora();
	                Preferences.instance(this).setLastTimeStamp(timestamp);
	                resultIntent.putExtra(Refresher.RESULT, Results.OK);
	            }else{
	                // With no body the device clock is stored instead of server time, and the
	                // result is still OK.
	                Preferences.instance(this).setLastTimeStamp(System.currentTimeMillis());
	                resultIntent.putExtra(Refresher.RESULT,Results.OK);
	            }
            }
        } catch (IOException | TimeoutException e) {
            // Network or timeout failures store nothing and report EXCEPTION.
            resultIntent.putExtra(Refresher.RESULT,Results.EXCEPTION);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

}
