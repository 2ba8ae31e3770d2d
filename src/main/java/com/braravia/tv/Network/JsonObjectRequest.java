/*
 * Volley JSON-object request whose scheduling priority can be set after construction; until
 * setPriority is called, getPriority reports NORMAL.
 */
package com.braravia.tv.Network;

import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONObject;

public class JsonObjectRequest extends com.android.volley.toolbox.JsonObjectRequest {

	private Request.Priority priority;

	public JsonObjectRequest(int method, String url, JSONObject jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, jsonRequest, listener, errorListener);

	}

	public void setPriority(Request.Priority priority) {
		this.priority = priority;
	}

	@Override
	public Request.Priority getPriority() {
		// A null field means no priority was set, so NORMAL is returned instead of null.
		return priority == null ? Request.Priority.NORMAL : priority;
	}

}
