/*
 * Reads one level of a location list (countries, regions or cities) into NamedItem entries, after
 * the base parsing in ApiResponse.
 */
package com.talbevan.meet.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.NamedItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocationsResponse extends ApiResponse {

    private List countries;
    private List regions;
    private List cities;

    /**
     * Only the first array found is read, checked in the order countries, regions, cities. For
     * example, a response holding both "countries"/"country" and "regions"/"region" fills
     * countries and leaves regions null. The getters for lists that were not found return null,
     * not empty lists.
     */
    public void parseNode(JSONObject jo) {
        super.parseNode(jo);
        JSONArray items = JsonUtils.optNestedArray(jo, "countries", "country");
        if (items != null) {
            countries = new ArrayList();
            JsonUtils.fillList(items, countries, new NamedItem());
        } else {
            items = JsonUtils.optNestedArray(jo, "regions", "region");
            if (items != null) {
                regions = new ArrayList();
                JsonUtils.fillList(items, regions, new NamedItem());
            } else {
                items = JsonUtils.optNestedArray(jo, "cities", "city");
                if (items != null) {
                    cities = new ArrayList();
                    JsonUtils.fillList(items, cities, new NamedItem());
                }
            }
        }
    }

    public List getCountries() {
        return countries;
    }

    public List getRegions() {
        return regions;
    }

    public List getCities() {
        return cities;
    }
}
