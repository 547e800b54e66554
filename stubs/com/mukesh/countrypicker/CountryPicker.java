/*
 * Stand-in for the country picker library (not served): a dialog listing the countries with their
 * dial codes; a tap tells the listener.
 */
package com.mukesh.countrypicker;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class CountryPicker extends DialogFragment {

    private CountryPickerListener listener;
    /**
     * Empty until setCountriesList is called, so the dialog shows no rows; the library's picker
     * lists all countries by default.
     */
    private List<Country> countries = new ArrayList<>();

    public static CountryPicker newInstance(String dialogTitle) {
        CountryPicker picker = new CountryPicker();
        Bundle arguments = new Bundle();
        arguments.putString("dialogTitle", dialogTitle);
        picker.setArguments(arguments);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    public void setCountriesList(List<Country> countries) {
        this.countries = countries;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getArguments().getString("dialogTitle"));
        List<String> rows = new ArrayList<>();
        for (Country country : countries) {
            rows.add(country.getName() + " (" + country.getDialCode() + ")");
        }
        // A plain list with no search box or flag images, unlike the library's dialog.
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Country country = countries.get(position);
                if (listener != null) {
                    listener.onSelectCountry(country.getName(), country.code, country.getDialCode(), country.getFlag());
                }
            }
        });
        return listView;
    }
}
