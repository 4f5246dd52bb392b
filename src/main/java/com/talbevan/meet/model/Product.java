/*
 * Holds a product offer parsed from JSON: id, plan and cost as strings, a points amount, and an
 * optional array of bonus texts.
 */
package com.talbevan.meet.model;

import com.talbevan.json.JsonItemHandler;
import com.talbevan.json.JsonUtils;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Product implements JsonItemHandler, Serializable {

	private String productId, plan, cost;
	private int points;
	private String[] bonus;
	
	@Override
	public JsonItemHandler createChild() {
		return new Product();
	}

	@Override
	public void parseNode(JSONObject obj) {
		productId = obj.optString("@productId");
		plan = obj.optString("@plan");
		cost = obj.optString("@cost");
		points = obj.optInt("@points", 0);
		
		// bonus may arrive as an array or as a single string, and both shapes end up as a String
		// array: ["a","b"] gives two entries and "a" gives one.
		JSONArray bonusArray = JsonUtils.optArray(obj, "bonus");
		if (bonusArray != null) {
			bonus = new String[bonusArray.length()];
			for (int i = 0; i < bonus.length; i++) {
				bonus[i] = bonusArray.optString(i);
			}
			
		} else {
			String strBonus = obj.optString("bonus", null);
			// An absent or empty bonus string leaves bonus null, so callers of getBonus must
			// handle null.
			if (strBonus != null && strBonus.length() > 0) {
				bonus = new String[] { strBonus };
			}
		}
	}

	public String getProductId() {
		return productId;
	}

	public String getPlan() {
		return plan;
	}

	public String getCost() {
		return cost;
	}

	public int getPoints() {
		return points;
	}
	
	public String[] getBonus() {
		return bonus;
	}

}
