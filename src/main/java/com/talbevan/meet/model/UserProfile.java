/*
 * Holds a member's profile, filled from a JSON object by parseNode or from an XML element by
 * parseXml. Both routes set the same fields and apply the same fallbacks for interestedIn and the
 * new-message count. Setters and toggles change values locally only. getMainAvatarUrl and
 * getPhotoCount prefer the photo list when it is non-empty, and getAge derives the age from
 * birthday and caches it in cachedAge.
 */
package com.talbevan.meet.model;

import com.talbevan.json.JsonItemHandler;
import com.talbevan.json.JsonUtils;
import com.talbevan.meet.MeetApp;
import com.talbevan.xml.XmlModel;
import com.talbevan.xml.XmlParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class UserProfile implements JsonItemHandler, XmlModel, Serializable {

	private long userId;
	private String name;
	private Gender gender, interestedIn;
	private String avatarUrl, bigAvatarUrl;
	private String location;
	private long distance;
	private Date birthday;
	private int height;
	private String aboutMe;
	private OnlineStatus onlineStatus;
	private Ethnicity ethnicity;
	private Date lastVisit;
	private Date lastMessage;
	
	private boolean viewGuests, viewWhoFavMe;
	private int newMessagesCount;
	
	/**
	 * Raw list of Photo objects. It is null until a parse finds photos or until getPhotos or
	 * addPhoto creates it.
	 */
	private List photos;
	/**
	 * Count given by the server. getPhotoCount uses it only when the list is null or empty.
	 */
	private int photosCount;
	private int giftsCount;
	private Date addTime;
	private int totalMessages;
	
	private String statusText;
	private Date statusDate;
	
	private int rating;
	private boolean inBlackList;
	private boolean myFavourite;
	/**
	 * Neither parser sets this flag. markChecked sets it and nothing here clears it.
	 */
	private boolean checked;
	
	
	/**
	 * -1 marks the age as not yet computed by getAge.
	 */
	private int cachedAge = -1;
	
	
	public UserProfile() {}

	@Override
	public JsonItemHandler createChild() {
		return new UserProfile();
	}

	private static Gender parseInterestedIn(JSONObject obj, String key) {
		return Gender.fromKey(obj.optString(key));
	}
	
	@Override
	public void parseNode(JSONObject obj) {
		userId = obj.optLong("@userId", 0);
		name = obj.optString("@name");
		gender = Gender.fromValue(obj.optInt("@gender"));
		
		// interestedIn is read from the "@interestedIn" key first, then from a plain
		// "interestedIn" key, and becomes BOTH when neither yields a Gender.
		interestedIn = parseInterestedIn(obj, "@interestedIn");
		if (interestedIn == null) {
			interestedIn = parseInterestedIn(obj, "interestedIn");
		}
		if (interestedIn == null) {
			interestedIn = Gender.BOTH;
		}
		
		avatarUrl = obj.optString("@avatarUrl");
		bigAvatarUrl = obj.optString("@bigAvatarUrl");
		location = obj.optString("@location");
		// The distance is read as a double and truncated toward zero, so 12.7 becomes 12 and a
		// missing key becomes 0.
		distance = (long) obj.optDouble("@distance", 0);
		birthday = JsonUtils.optDate(obj, "@birthday", MeetApp.DATE_FORMAT);
		height = obj.optInt("height", 0);
		aboutMe = obj.optString("aboutMe");
		// The null default makes a missing key reach fromKey as null, which yields OFFLINE.
		onlineStatus = OnlineStatus.fromKey(obj.optString("@onlineStatus", null));
		lastVisit = JsonUtils.optDate(obj, "@lastVisit", MeetApp.DATE_TIME_FORMAT);
		
		viewGuests = obj.optBoolean("@viewGuests", false);
		viewWhoFavMe = obj.optBoolean("@viewWhoFavMe", false);
		myFavourite = obj.optBoolean("@myFavourite", false);
		
		addTime = JsonUtils.optDate(obj, "@addTime", MeetApp.DATE_TIME_FORMAT);
		totalMessages = obj.optInt("@totalMessages", 0);
		
		// Two key names are accepted. When "@newMessagesCount" is missing or 0, "@newMessages" is
		// tried, so {"@newMessages":3} gives 3.
		newMessagesCount = obj.optInt("@newMessagesCount", 0);
		if (newMessagesCount == 0)
			newMessagesCount = obj.optInt("@newMessages", 0);
		
		lastMessage = JsonUtils.optDate(obj, "@lastMessage", MeetApp.DATE_TIME_FORMAT);
		
		// The status text sits under the "$" key of a nested object whose "@date" key holds its
		// date. Without that object both fields keep their previous values.
		JSONObject status = obj.optJSONObject("status");
		if (status != null) {
			statusText = status.optString("$");
			statusDate = JsonUtils.optDate(status, "@date", MeetApp.DATE_TIME_FORMAT);
		}
		
		// photos is rebuilt only when JsonUtils.optNestedArray finds an array under "photos" then
		// "photo"; otherwise it keeps its previous value.
		JSONArray photosArray = JsonUtils.optNestedArray(obj, "photos", "photo");
		if (photosArray != null) {
			photos = new ArrayList();
			JsonUtils.fillList(photosArray, photos, new Photo());
		}
		// photosCount is read separately from the list, so it can differ from the number of parsed
		// photos.
		photosCount = obj.optInt("@photosCount", 0);
		giftsCount = obj.optInt("@giftsCount", 0);
		rating = obj.optInt("@rating", 0);
		
		inBlackList = obj.optBoolean("@inBlackList", false);
		
		ethnicity = Ethnicity.fromValue(obj.optInt("@ethnicity"));
	}
	
	@Override
	public void parseXml(Element e) {
		userId = XmlParser.getLong(e, "userId");
		name = e.getAttribute("name");
		gender = Gender.fromValue(XmlParser.getInt(e, "gender"));
		
		// DOM's getAttribute returns an empty string, not null, for a missing attribute. The
		// length checks therefore decide the fallback to the child text and then to BOTH.
		String strInterestedIn = e.getAttribute("interestedIn");
		if (strInterestedIn == null || strInterestedIn.length() == 0)
			strInterestedIn = XmlParser.getText(e, "interestedIn");
		if (strInterestedIn != null && strInterestedIn.length() > 0) {
			interestedIn = Gender.fromKey(strInterestedIn);
		} else {
			interestedIn = Gender.BOTH;
		}
		
		avatarUrl = e.getAttribute("avatarUrl");
		bigAvatarUrl = e.getAttribute("bigAvatarUrl");
		
		location = e.getAttribute("location");
		
		String strDistance = e.getAttribute("distance");
		// A missing distance gives 0 and "3.9" gives 3. Non-numeric text throws
		// NumberFormatException.
		distance = (long) ((strDistance != null && strDistance.length() > 0) ? Double.parseDouble(strDistance) : 0);
		
		birthday = XmlParser.parseDate(e, "birthday", MeetApp.DATE_FORMAT);
		height = XmlParser.getInt(e, "height");
		aboutMe = e.getAttribute("aboutMe");
		onlineStatus = OnlineStatus.fromKey(e.getAttribute("onlineStatus"));
		lastVisit = XmlParser.parseDate(e, "lastVisit", MeetApp.DATE_TIME_FORMAT);
		
		viewGuests = XmlParser.getBoolean(e, "viewGuests");
		viewWhoFavMe = XmlParser.getBoolean(e, "viewWhoFavMe");
		myFavourite = XmlParser.getBoolean(e, "myFavourite");
		
		addTime = XmlParser.parseDate(e, "addTime", MeetApp.DATE_TIME_FORMAT);
		totalMessages = XmlParser.getInt(e, "totalMessages");
		
		newMessagesCount = XmlParser.getInt(e, "newMessagesCount");
		if (newMessagesCount == 0)
			newMessagesCount = XmlParser.getInt(e, "newMessages");
			
		lastMessage = XmlParser.parseDate(e, "lastMessage", MeetApp.DATE_TIME_FORMAT);
		
		Element status = XmlParser.findElement(e, "status");
		// statusText is the value of the status element's first child node. That is its text when
		// the child is a text node, and null when the child is an element.
		if (status != null && status.hasChildNodes()) {
			statusText = status.getFirstChild().getNodeValue();
			statusDate = XmlParser.parseDate(status, "date", MeetApp.DATE_TIME_FORMAT);
		}

		Element photosElement = XmlParser.findElement(e, "photos");
		if (photosElement != null) {
			photos = new ArrayList();
			
			NodeList childNodes = photosElement.getChildNodes();
			// Only element children become Photo objects, so whitespace text nodes between photo
			// elements are skipped.
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node n = childNodes.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					Photo photo = new Photo();
					photo.parseXml((Element) n);
					photos.add(photo);
				}
			}
		}
		photosCount = XmlParser.getInt(e, "photosCount");
		giftsCount = XmlParser.getInt(e, "giftsCount");
		rating = XmlParser.getInt(e, "rating");

		inBlackList = XmlParser.getBoolean(e, "inBlackList");
		
		ethnicity = Ethnicity.fromValue(XmlParser.getInt(e, "ethnicity"));
	}
	
	
	public long getUserId() {
		return userId;
	}
	
	public String getName() {
		return name;
	}
	
	public String getAvatarUrl() {
		return avatarUrl;
	}
	
	public String getBigAvatarUrl() {
		return bigAvatarUrl;
	}
	
	public String getMainAvatarUrl() {
		// Uses the first photo's URL, falling back to avatarUrl when the list is null or empty.
		return (photos == null || photos.size() == 0) ? avatarUrl : ((Photo) photos.get(0)).getUrl();
	}
	
	public Gender getGender() {
		return gender;
	}
	
	public boolean isMale() {
		return gender == Gender.MAN;
	}
	
	public Gender getInterestedIn() {
		return interestedIn;
	}
	
	public void setInterestedIn(Gender interestedIn) {
		this.interestedIn = interestedIn;
	}
	
	public String getLocation() {
		return location;
	}
	
	public boolean isLocationHidden() {
		// Only null or the literal "<N/A>" counts as hidden. The empty string that both parsers
		// give for a missing location does not.
		return (location == null || "<N/A>".equals(location));
	}
	
	public long getDistance() {
		return distance;
	}

	public Date getBirthday() {
		return birthday;
	}
	
	public int getHeight() {
		return height;
	}
	
	/**
	 * birthday must be non-null because Calendar.setTime reads it. Subtracting the birth day,
	 * month and year from today leaves the age in YEAR. For someone born 15 March 1990, on 10
	 * March 2024 the steps give 2024-02-25, then 2023-12-25, then year 33. On 15 March 2024 they
	 * give 2024-03-01, then 2024-01-01, then 34.
	 */
	public int getAge() {
		if (cachedAge == -1) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(birthday);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);
			cal.setTimeInMillis(System.currentTimeMillis());
			// DAY_OF_MONTH counts from 1 while MONTH counts from 0, so the age turns on the birthday.
			cal.add(Calendar.DAY_OF_MONTH, 1 - day);
			cal.add(Calendar.MONTH, -month);
			cal.add(Calendar.YEAR, -year);
			
			// Computed once per birthday; setBirthday clears it.
			cachedAge = cal.get(Calendar.YEAR);
		}
		return cachedAge;
	}
	
	public String getAboutMe() {
		return aboutMe;
	}
	
	public OnlineStatus getOnlineStatus() {
		return onlineStatus;
	}

	public Ethnicity getEthnicity() {
		return ethnicity;
	}
	
	public Date getLastVisit() {
		return lastVisit;
	}
		
	public void setViewGuests(boolean viewGuests) {
		this.viewGuests = viewGuests;
	}

	public boolean isViewGuests() {
		return viewGuests;
	}
	
	public void setViewWhoFavMe(boolean viewWhoFavMe) {
		this.viewWhoFavMe = viewWhoFavMe;
	}

	public boolean isViewWhoFavMe() {
		return viewWhoFavMe;
	}

	public int getNewMessagesCount() {
		return newMessagesCount;
	}
	
	public void setNewMessagesCount(int newMessagesCount) {
		this.newMessagesCount = newMessagesCount;
	}
	
	public void clearNewMessages() {
		newMessagesCount = 0;
	}
	
	public Date getLastMessage() {
		return lastMessage;
	}

	/**
	 * Creates the list on first use, so callers always get a non-null list, which later addPhoto
	 * calls share.
	 */
	public List getPhotos() {
		if (photos == null) {
			photos = new ArrayList();
		}
		return photos;
	}
	
	public int getPhotoCount() {
		// The parsed list wins when it is non-empty. An empty list with photosCount 5 gives 5.
		return (photos != null && photos.size() > 0) ? photos.size() : photosCount;
	}

	public int getGiftsCount() {
		return giftsCount;
	}
	
	public String getStatusText() {
		return statusText;
	}
	
	public int getRating() {
		return rating;
	}
	
	public boolean isInBlackList() {
		return inBlackList;
	}
	
	public boolean isMyFavourite() {
		return myFavourite;
	}

	/**
	 * Flips the local value only; the next parse overwrites it with the server's value.
	 */
	public void toggleMyFavourite() {
		myFavourite = !myFavourite;
	}
	
	public boolean isChecked() {
		return checked;
	}
	
	public void markChecked() {
		checked = true;
	}
	
	public void toggleBlackList() {
		inBlackList = !inBlackList;
	}
	
	public void incrementGifts() {
		giftsCount++;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setBirthday(Date birthday) {
		this.birthday = birthday;
		cachedAge = -1;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	public void setGender(Gender gender) {
		this.gender = gender;
	}
	
	public void setEthnicity(Ethnicity ethnicity) {
		this.ethnicity = ethnicity;
	}
	
	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}
	
	public void addPhoto(Photo photo) {
		if (photos == null)
			photos = new ArrayList();
		
		// Once a photo is added, getPhotoCount reports the list size instead of photosCount.
		photos.add(photo);
	}

}
