package ar.com.lorvedex.cdirecto.libs;

import android.content.Context;

import ar.com.lorvedex.cdirecto.R;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

/**
 * Sends form-encoded POST requests through one Volley queue created per handler instance.
 */
public class JSONHandler {
	Context context;
	RequestQueue queue;
	/**
	 * Kept in a field read by getParams, so a second call before the first request is sent can
	 * make the earlier request post the newer parameters.
	 */
	Map<String, String> params;
	String stringObject;

	public JSONHandler(Context _context) {
		context = _context;
		queue = Volley.newRequestQueue(context);
	}

	public void getJSONRequest(Map<String, String> _params, String _url,
			final VolleyCallback callBack) {
		params = _params;
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				_url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						stringObject = response;
						callBack.triggerSuccess(stringObject);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On failure only an alert is shown; callBack.triggerError is never
						// called, so callers get no notification that the request failed.
						DatabaseHandler.showAlert(
								context.getString(R.string.error_server_exception),
								context);
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				return params;
			}
		};
		queue.add(stringRequest);
	}
}
