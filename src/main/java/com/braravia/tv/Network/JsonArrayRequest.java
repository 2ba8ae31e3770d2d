package com.braravia.tv.Network;

import com.a.a.request.h;
import com.a.a.n;
import com.a.a.p;

import org.json.JSONArray;

public class JsonArrayRequest extends h {

	private n.a priority;

	public JsonArrayRequest(int method, String url, JSONArray jsonRequest,
			p.b<JSONArray> listener, p.a errorListener) {
		super(method, url, jsonRequest, listener, errorListener);

	}

	public void setPriority(n.a priority) {
		this.priority = priority;
	}

	@Override
	public n.a s() {
		// An unset priority falls back to NORMAL, so callers never need to call setPriority.
		return priority == null ? n.a.NORMAL : priority;
	}

}
