/*
 * Sends form parameters by POST through Volley and passes the reply body, or a fixed error
 * message, to a VolleyCallback. Each handler builds its own request queue from the given Context.
 */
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

public class JSONHandler {
	Context context;
	RequestQueue queue;
	/**
	 * Holds the last reply body; each response overwrites it.
	 */
	String stringObject;

	public JSONHandler(Context _context) {
		context = _context;
		queue = Volley.newRequestQueue(context);
	}

	public void getJSONRequest(final Map<String, String> _params, String _url,
			final VolleyCallback callBack) {
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				_url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						stringObject = response;
						// Volley delivers responses on the main thread, so the callback may update
						// views directly.
						callBack.triggerSuccess(stringObject);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// The caller shows the message and closes what waits on the reply.
						callBack.triggerError(
								context.getString(R.string.error_server_exception));
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				// The map passed to getJSONRequest becomes the form body.
				return _params;
			}
		};
		queue.add(stringRequest);
	}
}
