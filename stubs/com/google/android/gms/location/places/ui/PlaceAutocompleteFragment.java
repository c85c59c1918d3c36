// Stand-in for Google Play services' PlaceAutocompleteFragment (no Google Places server): a
// framework Fragment showing one EditText. When the user submits the text (IME action or enter)
// it asks the platform Geocoder for it and hands the first result to the listener as a Place, or
// calls onError with a Status when there is none or the lookup fails.
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

public class PlaceAutocompleteFragment extends Fragment {
    private static final int STATUS_NO_RESULT = 13;
    private static final int STATUS_NETWORK_ERROR = 7;

    private PlaceSelectionListener listener;
    private EditText editText;
    private CharSequence text;
    private CharSequence hint = "Buscar dirección";

    public PlaceAutocompleteFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        editText = new EditText(inflater.getContext());
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setHint(hint);
        if (text != null) {
            editText.setText(text);
        }
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        search(v.getText().toString());
                    }
                    return true;
                }
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO) {
                    search(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        return editText;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        text = editText.getText().toString();
        editText = null;
    }

    public void setText(CharSequence text) {
        this.text = text;
        if (editText != null) {
            editText.setText(text);
        }
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (editText != null) {
            editText.setHint(hint);
        }
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    private void search(String query) {
        if (listener == null || getActivity() == null) {
            return;
        }
        List<Address> found;
        try {
            found = query.trim().isEmpty() ? null
                    : new Geocoder(getActivity()).getFromLocationName(query, 1);
        } catch (IOException e) {
            listener.onError(new Status(STATUS_NETWORK_ERROR, "No se pudo buscar la dirección: " + e.getMessage()));
            return;
        }
        if (found == null || found.isEmpty()) {
            listener.onError(new Status(STATUS_NO_RESULT, "No se encontró \"" + query + "\""));
            return;
        }
        Address a = found.get(0);
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
            lines.append(i > 0 ? ", " : "").append(a.getAddressLine(i));
        }
        CharSequence address = lines.length() > 0 ? lines.toString() : query;
        listener.onPlaceSelected(new Place(address, new LatLng(a.getLatitude(), a.getLongitude())));
    }
}
