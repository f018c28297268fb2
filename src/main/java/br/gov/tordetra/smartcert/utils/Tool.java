package br.gov.tordetra.smartcert.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Tool{

	public static boolean isNetworkAvailable(Context c)
	{
		boolean ret = false;
		if (c != null){
			ConnectivityManager cm = (ConnectivityManager) c.getSystemService(
					Context.CONNECTIVITY_SERVICE);
			// This is null when there is no active network.
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			ret =  networkInfo != null && networkInfo.isConnected();
		} else {
			ret = false;
		}
		return ret;
	}


	/**
	 * @param strVal string de caracteres para realizar o filtro
	 * @return filtro de caracteres para um segredo
	 */
	public static String filterBase32(String strVal)
	{
		// Maps 0, A, E, I, O and U to #, W, X, Y, Z and $. revertFilterBase32 restores the input
		// only if it had none of #, W, X, Y, Z or $.
		final char[][] values = {{ '0','#' },
				{'A','W'},
				{'E','X'},
				{'I','Y'},
				{'O','Z'},
				{'U','$'},
		};

		// No replacement character is also a source character, so the order of the pairs does not
		// change the result.
		for (int i = 0; i < values.length; i++) {

			strVal = strVal.replace(values[i][0], values[i][1]);
		}

		return strVal;
	}

	/**
	 * @param strVal string de caracteres para reverter o filtro
	 * @return retorna os caracteres normais ao reverter o filtro
	 */
	public static String revertFilterBase32(String strVal)
	{
		final char[][] values = {{ '0','#' },
				{'A','W'},
				{'E','X'},
				{'I','Y'},
				{'O','Z'},
				{'U','$'},
		};


		for (int i = 0; i < values.length; i++) {
			strVal = strVal.replace(values[i][1], values[i][0]);
		}

		return strVal;
	}
}
