package com.braravia.tv.Network;

import com.a.a.request.i;
import com.a.a.n;
import com.a.a.p;

import org.json.JSONObject;

public class JsonObjectRequest extends i {

	private n.a priority;

	public JsonObjectRequest(int method, String url, JSONObject jsonRequest,
			p.b<JSONObject> listener, p.a errorListener) {
		super(method, url, jsonRequest, listener, errorListener);

	}

	public void setPriority(n.a priority) {
		this.priority = priority;
	}

	@Override
	public n.a s() {
		// Returns NORMAL until setPriority is called; setting null restores that default too.
		return priority == null ? n.a.NORMAL : priority;
	}

}
