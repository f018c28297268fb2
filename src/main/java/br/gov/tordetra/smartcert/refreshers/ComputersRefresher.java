/*
 * An IntentService that refreshes the stored computer list for the current device from the web
 * service. It fetches at most once per refresh cycle unless the start intent sets FORCED. Each run
 * ends with one COMPUTERS_CACHE_FINISHED local broadcast carrying FORCED and a Results value under
 * RESULT.
 */
package br.gov.tordetra.smartcert.refreshers;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.Computer;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.ws.ComputerWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.util.Date;
import java.util.List;

import retrofit2.Response;

public class ComputersRefresher extends IntentService {

	private RestService smartCertAPI;
	
	public ComputersRefresher(){
		super("ComputersRefresher");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		smartCertAPI = new RestService(this);
		ComputerWS computerWS = smartCertAPI.createComputerWS();
		
		Intent resultIntent = new Intent(Refresher.COMPUTERS_CACHE_FINISHED);

		boolean forced = intent.getBooleanExtra(Refresher.FORCED,false);
		long lastRefresh = Preferences.instance(this).getComputersRefreshTime();
		long now = new Date().getTime();
		long refreshCycle = Preferences.instance(this).getRefreshCycle();
		// Due when forced or once the cycle has fully passed: with last 1000 and cycle 500, a run
		// at 1500 skips and a run at 1501 fetches.
		boolean mustRefresh = forced || now > lastRefresh + refreshCycle;
		resultIntent.putExtra(Refresher.FORCED,forced);
        if (mustRefresh){
        	// Stamped before the request, so a failed call still counts, and unforced runs inside
        	// the cycle skip the request.
        	Preferences.instance(this).setComputersRefreshTime(now);
        	try {
	        	Response<List<Computer>> response = computerWS.list(SmartCert.device().getId()).execute();
	        	if (response.isSuccessful()){
	        		// Old rows go only after a successful response, so a null or empty body leaves
	        		// no rows.
	        		Computer.deleteAll(Computer.class);
	        		if (response.body()!=null && response.body().size()>0){
	        			Computer.saveInTx(response.body());
	        		}
	        		resultIntent.putExtra(Refresher.RESULT,Results.OK);
	        	}else{
	        		resultIntent.putExtra(Refresher.RESULT,Results.COMMUNICATION_PROBLEM);
	        	}
        	} catch (Exception e) {
                // Exceptions from the request, deleteAll or saveInTx all report EXCEPTION.
                resultIntent.putExtra(Refresher.RESULT,Results.EXCEPTION);
            }
        	LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        }else{
        	resultIntent.putExtra(Refresher.RESULT,Results.OK);
			LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        }
	}
}
