/*
 * Shows one venue's address, phone and description, enabling the directions and call buttons only
 * when the venue has a location or phone number. onCreateView inflates the scroll view into
 * layout_2. onActivityCreated reads the "serial" argument, builds a Venue from it and fills the
 * views, so layout_2 must exist before it runs.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.selbero.azimov.R;
import com.selbero.azimov.model.CustomScrollView;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.Android;

public final class Venue_Details_F extends Azimov_F {
    public final static String TAG = "Venue_Details_F";
    public CustomScrollView layout_2;
    public int serial;
    private Venue venue;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.layout_2 = (CustomScrollView) inflater.inflate(R.layout.fragment_venue_details,container,false);
        return this.layout_2;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // With no arguments, the NullPointerException is caught and the layout is left
            // unfilled; a missing "serial" key yields 0 rather than an exception.
            serial =  this.getArguments().getInt("serial");
        } catch (NullPointerException e) {
            return;
        }

        venue = new Venue(serial);

        TextView address = (TextView) layout_2.findViewById(R.id.address);
        address.setText(venue.address());

        Button direction_btn = (Button) layout_2.findViewById(R.id.directions_btn);
        final GeoPoint venue_point = venue.point();
        // Without a location, the button keeps whatever enabled state the layout gives it and has
        // no click handler.
        if (venue_point != null) {
            direction_btn.setEnabled(true);
            direction_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The helper receives the venue's point, its name and the label
                    // "Directions...".
                    Android.mapquestMapWebpageMobile(
                            Venue_Details_F.this.getActivity(),
                            venue_point,
                            venue.name(),
                            getString(R.string.Directions)+"..."
                    );
                }
            });
        }

        // Phone
        final TextView phone = (TextView) layout_2.findViewById(R.id.phone);
        phone.setText(venue.phone());
        // A null or empty phone leaves the call button as the layout defines it.
        if (venue.phone()!=null && !venue.phone().equals("")) {
            Button call_btn = (Button) layout_2.findViewById(R.id.call_btn);
            call_btn.setEnabled(true);
            call_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The phone number is read again from the venue at click time.
                    Android.dialIntent(
                            Venue_Details_F.this.getActivity(),
                            venue.phone(),
                            getString(R.string.Call)+"..."
                    );
                }
            });
        }

        // Info
        final TextView info = (TextView) layout_2.findViewById(R.id.info);
        info.setText(venue.description());
    }
}
