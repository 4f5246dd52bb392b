/*
 * A cascading country, region and city picker. onCreate requests countries. Each list response
 * fills its spinner and shows its group. Picking a real country requests regions and hides the
 * lower levels, and picking a region requests cities. Done sends the chosen city id, and a
 * successful reply opens the flirts list and closes this screen. Responses are routed by comparing
 * the request with the stored task fields by reference.
 */
package com.talbevan.meet;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.NamedItem;
import com.talbevan.meet.response.LocationsResponse;
import com.talbevan.net.ApiRequestTask;

import java.util.List;

public class SelectLocation extends MeetActivity
    implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private Spinner countrySpinner;
    private Spinner stateSpinner;
    private Spinner citySpinner;
    private Button doneButton;

    private ArrayAdapter<NamedItem> countryAdapter;
    private ArrayAdapter<NamedItem> stateAdapter;
    private ArrayAdapter<NamedItem> cityAdapter;

    private ViewGroup countryGroup;
    private ViewGroup stateGroup;
    private ViewGroup cityGroup;

    private ApiRequestTask countriesRequest;
    private ApiRequestTask regionsRequest;
    private ApiRequestTask citiesRequest;
    private ApiRequestTask updateRequest;

    @Override
    protected final void onResponseReceived(ApiRequestTask pRequest, ApiResponse pResponse) {
        // All three list requests are created with a LocationsResponse, while the update request
        // uses a plain ApiResponse, so its reply falls through to the branch below.
        if (pResponse instanceof LocationsResponse) {
            final LocationsResponse response = (LocationsResponse) pResponse;

            if (pRequest == countriesRequest) {
                final List countries = response.getCountries();
                // With a single country no prompt is added. Position 0 is then a real choice in
                // onItemSelected, and selecting it loads that country's regions straight away.
                final boolean addPrompt = countries.size() > 1;
                countryAdapter = new ArrayAdapter<NamedItem>(this, android.R.layout.simple_spinner_item, countries);
                countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                if (addPrompt) {
                    // The prompt goes at index 0, which is the row onItemSelected treats as
                    // "nothing chosen" when the list has more than one item.
                    countryAdapter.insert(NamedItem.withName(getResources().getString(R.string.choose_country)), 0);
                }
                countrySpinner.setAdapter(countryAdapter);
                countryGroup.setVisibility(View.VISIBLE);
            }
            else if (pRequest == regionsRequest) {
                final List regions = response.getRegions();
                final boolean addPrompt = regions.size() > 1;
                stateAdapter = new ArrayAdapter<NamedItem>(this, android.R.layout.simple_spinner_item, regions);
                stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                if (addPrompt) {
                    stateAdapter.insert(NamedItem.withName(getResources().getString(R.string.choose_state)), 0);
                }
                stateSpinner.setAdapter(stateAdapter);
                stateGroup.setVisibility(View.VISIBLE);
            }
            else if (pRequest == citiesRequest) {
                cityAdapter = new ArrayAdapter<NamedItem>(this, android.R.layout.simple_spinner_item, response.getCities());
                cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Cities always get a prompt, even when there is only one, so the user has to pick
                // a city explicitly.
                cityAdapter.insert(NamedItem.withName(getResources().getString(R.string.choose_city)), 0);
                citySpinner.setAdapter(cityAdapter);
                cityGroup.setVisibility(View.VISIBLE);
            }
        }
        else if (pRequest == updateRequest) {
            AppNavigator.openFlirtsList(this);
            finish();
        }
        else {
            // Responses this screen did not start are left to the base class.
            super.onResponseReceived(pRequest, pResponse);
        }
    }

    @Override
    public void onClick(View pView) {
        // Done does nothing until a city list is showing, and it also ignores a selected item
        // whose id is -1.
        if (cityGroup.getVisibility() == View.VISIBLE) {
            NamedItem cityItem = (NamedItem) citySpinner.getSelectedItem();
            if (cityItem != null) {
                final long cityId = cityItem.getId();
                if (cityId != -1) {
                    updateRequest = new ApiRequestTask(this, new ApiResponse());
                    updateRequest.addLongParam("cityId", cityId);
                    updateRequest.getJson(MeetApp.getTransport(), "https://api.dating.example/app/rest/location/updateLocation");
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        setContentView(R.layout.select_location);

        countryGroup = (ViewGroup) findViewById(R.id.country_group);
        stateGroup = (ViewGroup) findViewById(R.id.state_group);
        cityGroup = (ViewGroup) findViewById(R.id.city_group);

        countrySpinner = (Spinner) findAdapterViewAndSetSelectedListener(R.id.country, this);
        stateSpinner = (Spinner) findAdapterViewAndSetSelectedListener(R.id.state, this);
        citySpinner = (Spinner) findAdapterViewAndSetSelectedListener(R.id.city, this);
        doneButton = (Button) findViewAndSetClickListener(R.id.done_btn, this);

        // Loading starts at creation. The country group is shown only once this response arrives.
        countriesRequest = new ApiRequestTask(this, new LocationsResponse());
        countriesRequest.getJson(MeetApp.getTransport(), "https://api.dating.example/app/rest/location/getCountries");
    }

    @Override
    public void onItemSelected(AdapterView pParent, View pView, int pPosition, long pId) {
        // Position 0 in a list of more than one item is the prompt row. It hides the lower levels
        // without sending a request. City selections take neither action, because cities have no
        // level below them.
        if (pPosition == 0 && pParent.getAdapter().getCount() > 1) {
            if (pParent == countrySpinner) {
                stateGroup.setVisibility(View.GONE);
                cityGroup.setVisibility(View.GONE);
            }
            else if (pParent == stateSpinner) {
                cityGroup.setVisibility(View.GONE);
            }
        }
        else {
            if (pParent == countrySpinner) {
                final NamedItem country = countryAdapter.getItem(pPosition);
                long id = country.getId();
                regionsRequest = new ApiRequestTask(this, new LocationsResponse());
                regionsRequest.addLongParam("countryId", id);
                regionsRequest.getJson(MeetApp.getTransport(), "https://api.dating.example/app/rest/location/getRegions");
                
                // The lower levels are hidden while the new regions load. The regions response
                // shows the state group again, and the city group appears only after a region is
                // picked.
                stateGroup.setVisibility(View.GONE);
                cityGroup.setVisibility(View.GONE);
            }
            else if (pParent == stateSpinner) {
                final NamedItem state = stateAdapter.getItem(pPosition);
                long id = state.getId();
                citiesRequest = new ApiRequestTask(this, new LocationsResponse());
                citiesRequest.addLongParam("regionId", id);
                citiesRequest.getJson(MeetApp.getTransport(), "https://api.dating.example/app/rest/location/getCities");
                
                cityGroup.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView pAdapterView) {
    }
}
