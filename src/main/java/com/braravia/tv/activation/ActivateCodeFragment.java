/*
 * Shows a dialog with one code field and checks the typed code locally when the button is pressed.
 * A code that passes is sent as a GET request through the shared Volley queue, along with the
 * stored username and password and the device id. Every outcome goes back to the hosting activity
 * as a string. onAttach casts that activity to FragmentInteractionListener, so it must implement
 * the interface or attaching throws. The dialog dismisses itself only on success; on a rejected or
 * failed request it stays open for another try.
 */
package com.braravia.tv.activation;

import android.app.DialogFragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.braravia.tv.Network.JsonObjectRequest;
import com.braravia.tv.R;
import com.braravia.tv.SingletonFetchAPI;
import com.braravia.tv.storage.ChannelApi;
import com.braravia.tv.storage.DatabaseHelper;

import org.json.JSONObject;

/**
 * Asks for an activation code and sends it to the streaming API for the stored account. The
 * answer goes back to the activity through FragmentInteractionListener: "empty_code",
 * "wrong_code_size", "wrong_code" or "success_code".
 */
public class ActivateCodeFragment extends DialogFragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * A code must be exactly ten characters, or it is refused before any request is sent.
     */
    private static final int CODE_LENGTH = 10;

    private FragmentInteractionListener listener;

    public static ActivateCodeFragment newInstance(String param1, String param2) {
        ActivateCodeFragment fragment = new ActivateCodeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activate_code, container, false);
        getDialog().setTitle("Activate Code");
        final EditText codeField = (EditText) view.findViewById(R.id.activation_code);
        view.findViewById(R.id.btn_activate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activate(codeField.getText().toString());
            }
        });
        return view;
    }

    private void activate(String code) {
        // Empty is checked before length, so an empty field gets its own answer rather than
        // wrong_code_size.
        if (code.length() == 0) {
            listener.onFragmentInteraction("empty_code");
            return;
        }
        if (code.length() != CODE_LENGTH) {
            listener.onFragmentInteraction("wrong_code_size");
            return;
        }
        DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
        // Each stored value and the code pass through Uri.encode, so characters such as @ or &
        // cannot split the query string; the device id is appended as it is.
        String url = "http://api.streaming.example/ios/v1/activate.php?email=" + Uri.encode(db.getGlobalValue("username")) + "&password=" + Uri.encode(db.getGlobalValue("password")) + "&code=" + Uri.encode(code) + "&serial=" + ChannelApi.deviceId();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
        (Request.Method.GET, url, null, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response) {
                // optString returns an empty string when Status is missing, so a reply without it
                // counts as a wrong code instead of throwing; the match ignores case, so "ok" is
                // accepted too.
                if (response.optString("Status").equalsIgnoreCase("OK")) {
                    listener.onFragmentInteraction("success_code");
                    dismiss();
                } else {
                    listener.onFragmentInteraction("wrong_code");
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and unparsable replies are reported exactly like a rejected
                // code.
                listener.onFragmentInteraction("wrong_code");
            }
        });
        SingletonFetchAPI.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (FragmentInteractionListener) context;
    }

    public interface FragmentInteractionListener {
        void onFragmentInteraction(String activateResponse);
    }
}
