/*
 * Application subclass that holds process-wide state. onCreate builds the HTTP transport, disk
 * image cache, poll manager, preferences, plural string provider and Facebook client, then
 * publishes itself through a static instance that the static getters dereference. Session objects
 * (user, contact, contact photo, prices, login request) live in fields that are written through to
 * private files by Java serialization and read back lazily while a field is null. Small settings
 * such as login, uid, install flag and saved orders go to a SharedPreferences file named after the
 * class. Formatting helpers turn metres, centimetres and timestamps into resource strings,
 * choosing metric or imperial from the locale at startup.
 */
package com.talbevan.meet;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import com.facebook.android.Facebook;
import com.google.android.gcm.GCMRegistrar;
import com.talbevan.DelegatingDateFormat;
import com.talbevan.meet.model.Gender;
import com.talbevan.meet.model.OnlineStatus;
import com.talbevan.meet.model.Photo;
import com.talbevan.meet.model.UserProfile;
import com.talbevan.meet.request.AuthRequest;
import com.talbevan.meet.response.BalanceResponse;
import com.talbevan.net.HttpTransport;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

public final class MeetApp extends Application {

    public static final String TAG = MeetApp.class.getSimpleName();

    public static final DelegatingDateFormat DATE_FORMAT = new DelegatingDateFormat(
            "yyyy-MM-dd");
    public static final DelegatingDateFormat DATE_TIME_FORMAT = new DelegatingDateFormat(
            "yyyy-MM-dd'T'HH:mm:ssZ");
    /**
     * Assigned in onCreate and cleared in onTerminate; volatile so a thread reading it sees the
     * assignment made on the main thread.
     */
    private static volatile MeetApp instance;
    /**
     * Chosen once in onCreate from the locale; every distance and height formatter below branches
     * on it.
     */
    public boolean imperialUnits;

    public String getImei() {
        return ((TelephonyManager) getSystemService(TELEPHONY_SERVICE))
                .getDeviceId();
    }

    public static MeetApp getInstance() {
        return instance;
    }

    /**
     * Reports the default locale's language code, except that the four listed codes are reported
     * as "ru"; onCreate picks metric units from this result, so those languages also get metric.
     */
    public static String getLocaleLanguage() {
        final Locale locale = Locale.getDefault();
        final String lang = locale.getLanguage();
        return "uk".equals(lang) || "be".equals(lang) || "uz".equals(lang)
                || "kk".equals(lang) ? "ru" : lang;
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest inch for non-negative input, e.g. 180
     * cm is 70.87 + 0.5 = 71.37, giving 71.
     */
    public static int cmToInches(int cm) {
        return (int) (cm / 2.54 + 0.5);
    }

    /**
     * Same rounding in the other direction: 71 inches is 180.34 + 0.5 = 180.84, giving 180 cm.
     */
    public static int inchesToCm(int inches) {
        return (int) (inches * 2.54 + 0.5);
    }

    /**
     * Replaced by endSession, so callers should fetch it through getTransport each time instead of
     * keeping a reference.
     */
    private HttpTransport transport;
    private DiskImageCache imageCache;
    private PollManager pollManager;
    private SharedPreferences preferences;
    /**
     * Derived in onCreate from the smaller of the memory class and the VM heap limit; the formula
     * and an example are there.
     */
    private long memoryLimit;
    private String versionName;
    private String userAgent;
    private Location location;
    /**
     * Left null if its construction throws in onCreate; formatUnit, formatTimeAgo and
     * getCachedPlural dereference it.
     */
    private com.b.a.a.PluralResources stringProvider;
    private Resources resources;
    private Photo contactPhoto;
    private UserProfile contact;
    private PhotoPicker photoPicker;
    private List prices;
    private List pointPrices;
    private AuthRequest loginRequest;
    private NotificationPopup notificationPopup;

    private UserProfile user;
    private ProfilePagerAdapter profilePager;
    private List gallery;
    private boolean notificationsChanged;
    private int points;
    private int pointsPerInvite;
    /**
     * Together with sessionTimeout this decides isSessionValid; both start at 0, so no session is
     * valid until they are set.
     */
    private long lastLoginTime;
    private long sessionTimeout;
    private boolean favoritesChanged;
    /**
     * Local clock minus server clock in milliseconds, set by setServerTime; it stays 0 until then,
     * so local time is used as is.
     */
    private long serverTimeOffset;
    private int sessionCount;
    private int defaultContactsCount;
    private int unreadBuzzCount;
    private String smsText;
    private String sessionId;
    private boolean showEthnicity;
    private int pointsPerInstall;
    private boolean searchChanged;
    private boolean lookAtMeChanged;
    private boolean chatsChanged;
    private int unreadMessageCount;
    private int unreadNotificationCount;
    private int eventCount;
    private MeetActivity activity;
    private Facebook facebook;

    /**
     * Caches formatted plurals keyed by count alone, so each cache must only ever be used with one
     * resId; formatTimeAgo pairs each of its four caches with a single plural resource. On a miss
     * the count is passed both as the quantity and as the format argument.
     */
    private String getCachedPlural(int count, int resId,
                                   LruCache cache) {
        Integer key = Integer.valueOf(count);
        String s = (String) cache.get(key);
        if (s == null) {
            s = stringProvider.getQuantityString(resId, key, key);
            cache.put(key, s);
        }
        return s;
    }

    /**
     * Like every static getter here, this dereferences instance, so calling it before onCreate
     * assigns instance or after onTerminate clears it throws NullPointerException.
     */
    public static HttpTransport getTransport() {
        return instance.transport;
    }

    public static DiskImageCache getImageCache() {
        return instance.imageCache;
    }

    public static String getVersionName() {
        return instance.versionName;
    }

    public static String getUserAgent() {
        return instance.userAgent;
    }

    public static long getMemoryLimit() {
        return instance.memoryLimit;
    }

    public static Resources getAppResources() {
        return instance.resources;
    }

    public static NotificationPopup getNotificationPopup() {
        return instance.notificationPopup;
    }

    public static PhotoPicker getPhotoPicker() {
        return instance.photoPicker;
    }

    public static Facebook getFacebook() {
        return instance.facebook;
    }

    public static boolean isImperialUnits() {
        return instance.imperialUnits;
    }

    public final Location getLocation() {
        return location;
    }

    public final MeetActivity getActivity() {
        return activity;
    }

    public final void startPoll() {
        pollManager.poll();
    }

    public final void pollIfOnline() {
        pollManager.pollIfOnline();
    }

    public final void flushPending() {
        pollManager.flushPending();
    }

    /** Ends the session for the app: its poll stops and later requests go out on a new client, without its cookie. */
    public final void endSession() {
        pollManager.stop();
        // Code that saved the old transport keeps using it; only later getTransport calls see the
        // new client.
        transport = new HttpTransport();
    }

    /**
     * Does nothing below API 8. A missing package makes the inner check throw
     * UnsupportedOperationException, which the outer catch swallows, so registration is skipped
     * without any error. onCreate calls this only while the install flag is unset.
     */
    public final void registerGcm() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    final PackageManager pm = getPackageManager();
                    try {
                        // Only whether the lookup succeeds matters; the returned PackageInfo is
                        // discarded.
                        pm.getPackageInfo("com.google.android.gsf", 0);
                    } catch (NameNotFoundException e) {
                        throw new UnsupportedOperationException(
                                "Device does not have package com.google.android.gsf");
                    }
                } else {
                    throw new UnsupportedOperationException(
                            "Device must be at least API Level 8 (instead of "
                                    + Build.VERSION.SDK_INT + ")");
                }
                GCMRegistrar.checkManifest(this);
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
            } catch (UnsupportedOperationException e) {
                // no GCM support!
            }
        }
    }

    /**
     * Returns the name of the first account of type "com.google" in AccountManager order, or null
     * when the device has none.
     */
    public final String getGoogleAccountName() {
        String result = null;
        for (final Account account : AccountManager.get(this).getAccounts()) {
            if (account.type.equals("com.google")) {
                result = account.name;
                break;
            }
        }
        return result;
    }

    public final void markCaptchaSolved() {
        captchaSolved = true;
    }

    public final void setCaptchaSolved(boolean value) {
        this.captchaSolved = value;
    }

    public final boolean isCaptchaSolved() {
        return captchaSolved;
    }

    public final int getSessionCount() {
        return sessionCount;
    }

    /**
     * Reads the user field rather than getCurrentUser, so a user stored only on disk does not
     * count. The session is valid while now is strictly before lastLoginTime + sessionTimeout,
     * e.g. a login at t with a timeout of 600000 ms stays valid until just before t + 10 minutes.
     */
    public final boolean isSessionValid() {
        final long time = System.currentTimeMillis();
        return user != null && lastLoginTime + sessionTimeout > time;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public final boolean isFavoritesChanged() {
        return favoritesChanged;
    }

    public final boolean isNotificationsChanged() {
        return notificationsChanged;
    }

    public final boolean isLookAtMeChanged() {
        return lookAtMeChanged;
    }

    public final boolean isSearchChanged() {
        return searchChanged;
    }

    public final boolean isChatsChanged() {
        return chatsChanged;
    }

    /**
     * distance is in metres. Above 10 km the kilometres are rounded to an int (12.6 km gives 13);
     * above 1 km the double is passed; above 100 m the raw metres; 100 m or less gives the "near"
     * string. Each bound is exclusive, so exactly 1000 m uses the metres format.
     */
    private String formatMetricDistance(long distance) {
        final double km = distance / 1000.0;
        return km > 10.0 ? resources.getString(R.string.kms_10_format,
                (int) (km + 0.5)) : km > 1.0 ? resources.getString(
                R.string.kms_1_format, km) : km > 0.1 ? resources.getString(
                R.string.metres_format, distance) : resources
                .getString(R.string.near_format);
    }

    public final String formatDistance(long distance) {
        if (imperialUnits) {
            // 1609.341 metres per mile: 20000 m is 12.43 miles, rounded to 12 for the over-10
            // format, while 160 m (0.099 mi) falls through to the near string.
            final double miles = distance / 1609.341;
            return miles > 10.0 ? resources.getString(R.string.miles_10_format,
                    (int) (miles + 0.5)) : miles > 1.0 ? resources.getString(
                    R.string.miles_1_format, miles) : miles > 0.1 ? resources
                    .getString(R.string.mile_format, miles) : resources
                    .getString(R.string.near_format);
        }
        return formatMetricDistance(distance);
    }

    /**
     * Same thresholds as formatDistance with shorter imperial strings; the metric branch has no
     * short form and returns the same text formatDistance would.
     */
    public final String formatDistanceShort(long distance) {
        if (imperialUnits) {
            final double miles = distance / 1609.341;
            return miles > 10.0 ? resources.getString(
                    R.string.miles_10_format_short, (int) (miles + 0.5))
                    : miles > 1.0 ? resources.getString(
                    R.string.miles_1_format_short, miles) : miles > 0.1 ? resources
                    .getString(R.string.mile_format_short, miles) : resources
                    .getString(R.string.near_format);
        }
        return formatMetricDistance(distance);
    }

    /**
     * Recognises only "day", "hour" and "minute"; any other unit, including null, yields an empty
     * string.
     */
    public final String formatUnit(String unit, int value) {
        String result = "";
        if ("day".equals(unit)) {
            result = stringProvider
                    .getQuantityString(R.plurals.day_unit_format, value, value);
        } else if ("hour".equals(unit)) {
            result = stringProvider.getQuantityString(R.plurals.hour_unit_format, value,
                    value);
        } else if ("minute".equals(unit)) {
            result = stringProvider.getQuantityString(R.plurals.minute_unit_format, value,
                    value);
        }
        return result;
    }

    /**
     * Imperial splits the rounded inch total into feet and leftover inches, e.g. 180 cm becomes 71
     * in, then 5' 11"; metric returns the centimetres as bare digits with no unit.
     */
    public final String formatHeight(int cm) {
        if (imperialUnits) {
            final int totalInches = cmToInches(cm);
            final int feet = totalInches / 12;
            final int inches = totalInches % 12;
            return String.format("%d' %d\"", feet, inches);
        } else {
            return Integer.toString(cm);
        }
    }

    /**
     * Each capacity is the most distinct counts kept for that unit before the least recently used
     * entry is evicted.
     */
    private final LruCache minuteCache = new LruCache(
            60 - 1);
    private final LruCache hourCache = new LruCache(
            23);
    private final LruCache dayCache = new LruCache(
            6);
    private final LruCache weekCache = new LruCache(
            3);

    /**
     * Subtracting serverTimeOffset turns local now into server now, so diff is the elapsed time on
     * the server's clock. Every branch tests strictly greater than, so exactly one day reads as 24
     * hours. Years and months use fixed 365-day and 30-day spans and are not cached; weeks, days,
     * hours and minutes go through getCachedPlural. E.g. a diff of 3 h 20 min takes the hour
     * branch with n = 3.
     */
    public final String formatTimeAgo(Date date) {
        final long diff = System.currentTimeMillis() - serverTimeOffset
                - date.getTime();
        String timeAgo;

        if (diff > 31536000000L) {
            final int n = (int) (diff / 31536000000L);
            timeAgo = stringProvider.getQuantityString(R.plurals.year_format, n, n);
        } else if (diff > 2592000000L) {
            final int n = (int) (diff / 2592000000L);
            timeAgo = stringProvider.getQuantityString(R.plurals.month_format, n, n);
        } else if (diff > DateUtils.WEEK_IN_MILLIS) {
            timeAgo = getCachedPlural((int) (diff / DateUtils.WEEK_IN_MILLIS),
                    R.plurals.week_format, weekCache);
        } else if (diff > DateUtils.DAY_IN_MILLIS) {
            timeAgo = getCachedPlural((int) (diff / DateUtils.DAY_IN_MILLIS),
                    R.plurals.day_format, dayCache);
        } else if (diff > DateUtils.HOUR_IN_MILLIS) {
            timeAgo = getCachedPlural((int) (diff / DateUtils.HOUR_IN_MILLIS),
                    R.plurals.hour_format, hourCache);
        } else if (diff > DateUtils.MINUTE_IN_MILLIS) {
            timeAgo = getCachedPlural((int) (diff / DateUtils.MINUTE_IN_MILLIS),
                    R.plurals.minute_format, minuteCache);
        } else {
            // Also reached when diff is negative, i.e. when date lies ahead of server now.
            timeAgo = resources.getString(R.string.second_format);
        }
        return timeAgo;
    }

    /**
     * commit writes synchronously before returning; every preference writer in this class uses
     * commit in the same way.
     */
    public final void setSwipeTips(int value) {
        final Editor editor = preferences.edit();
        editor.putInt("numGallerySwipeTips", value);
        editor.commit();
    }

    public final void setLocation(Location location) {
        this.location = location;
    }

    public final void setActivity(MeetActivity activity) {
        this.activity = activity;
    }

    /**
     * Setters that call saveObject write the value through to a private file named after the
     * field; passing null deletes that file instead.
     */
    public final void setLoginRequest(AuthRequest loginRequest) {
        this.loginRequest = loginRequest;
        saveObject(loginRequest, "loginRequest");
    }

    private boolean pointsKnown;

    /**
     * A response that is not available leaves both points and pointsKnown unchanged.
     */
    public final void updatePoints(BalanceResponse response) {
        if (response.isAvailable()) {
            pointsKnown = true;
            points = response.getPoints();
        }
    }

    public final void markPointsKnown() {
        pointsKnown = true;
    }

    public final void setContactPhoto(Photo contactPhoto) {
        this.contactPhoto = contactPhoto;
        saveObject(contactPhoto, "contactPhoto");
    }

    public final void setUser(UserProfile user) {
        this.user = user;
        saveObject(user, "user");
    }

    public final void setProfilePager(ProfilePagerAdapter profilePager) {
        this.profilePager = profilePager;
    }

    /**
     * Kept in memory only, unlike user or prices, so it does not survive the process.
     */
    public final void setGallery(List gallery) {
        this.gallery = gallery;
    }

    public final void setSmsText(String smsText) {
        this.smsText = smsText;
    }

    public final void setSessionCount(int count) {
        this.sessionCount = count;
    }

    public final void setNotificationsChanged(boolean value) {
        this.notificationsChanged = value;
    }

    public final void setPoints(int points) {
        this.points = points;
    }

    public final void setPointsPerInvite(int pointsPerInvite) {
        this.pointsPerInvite = pointsPerInvite;
    }

    public final int getPointsPerInvite() {
        return pointsPerInvite;
    }

    public final void setSessionTimeout(long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public final void setFavoritesChanged(boolean value) {
        this.favoritesChanged = value;
    }

    public final void setLastLoginTime(long time) {
        this.lastLoginTime = time;
    }

    /**
     * E.g. a local clock 5 s ahead of the server gives an offset of +5000, which formatTimeAgo
     * subtracts from local now.
     */
    public final void setServerTime(Date serverTime) {
        serverTimeOffset = new Date().getTime() - serverTime.getTime();
    }

    public final void setPrices(List prices) {
        this.prices = prices;
        saveObject(prices, "prices");
    }

    public final void setPointPrices(List pointPrices) {
        this.pointPrices = pointPrices;
        saveObject(pointPrices, "pointPrices");
    }

    protected final void savePassword(String password) {
        final Editor editor = preferences.edit();
        editor.putString("passw", password);
        editor.commit();
    }

    public final void setDefaultContactsCount(int defaultContactsCount) {
        this.defaultContactsCount = defaultContactsCount;
    }

    public final void setPointsPerInstall(int pointsPerInstall) {
        this.pointsPerInstall = pointsPerInstall;
    }

    public final void setSearchChanged(boolean value) {
        this.searchChanged = value;
    }

    public final void setLookAtMeChanged(boolean value) {
        this.lookAtMeChanged = value;
    }

    public final void setChatsChanged(boolean value) {
        this.chatsChanged = value;
    }

    public final void setUnreadMessageCount(int value) {
        this.unreadMessageCount = value;
    }

    public final void setEventCount(int value) {
        this.eventCount = value;
    }

    public final void incrementUnreadNotificationCount() {
        unreadNotificationCount++;
    }

    public final void setUnreadNotificationCount(int count) {
        this.unreadNotificationCount = count;
    }

    public final int getUnreadNotificationCount() {
        return unreadNotificationCount;
    }

    public final int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public final int getUnreadBuzzCount() {
        return unreadBuzzCount;
    }

    public final void setUnreadBuzzCount(int count) {
        this.unreadBuzzCount = count;
    }

    /**
     * Adds n to the running count; a negative n lowers it.
     */
    public final void addUnreadBuzzCount(int n) {
        this.unreadBuzzCount += n;
    }

    protected final void saveLogin(String login) {
        final Editor editor = preferences.edit();
        editor.putString("login", login);
        editor.commit();
    }

    protected final String getSavedLogin() {
        return preferences.getString("login", null);
    }

    protected final String getSavedPassword() {
        return preferences.getString("passw", null);
    }

    public final int getPoints() {
        return points;
    }

    /**
     * Lazy load: while the field is null, each call retries the file "user" and returns null if it
     * is missing or unreadable. The contact, contact photo, price and login-request getters follow
     * the same pattern.
     */
    public final UserProfile getCurrentUser() {
        if (user == null) {
            user = (UserProfile) readSerializable("user");
        }
        return user;
    }

    public final String getSmsText() {
        return smsText;
    }

    public final Photo getContactPhoto() {
        if (contactPhoto == null) {
            contactPhoto = (Photo) readSerializable("contactPhoto");
        }
        return contactPhoto;
    }

    public final UserProfile getContact() {
        if (contact == null) {
            contact = (UserProfile) readSerializable("contact");
        }
        return contact;
    }

    public final void setContact(UserProfile contact) {
        this.contact = contact;
        saveObject(contact, "contact");
    }

    public final ProfilePagerAdapter getProfilePager() {
        return profilePager;
    }

    public final List getGallery() {
        return gallery;
    }

    public final List getPrices() {
        if (prices == null) {
            prices = readList("prices");
        }
        return prices;
    }

    public final List getPointPrices() {
        if (pointPrices == null) {
            pointPrices = readList("pointPrices");
        }
        return pointPrices;
    }

    public final int getPointsPerInstall() {
        return pointsPerInstall;
    }

    public final AuthRequest getLoginRequest() {
        if (loginRequest == null) {
            loginRequest = (AuthRequest) readSerializable("loginRequest");
        }
        return loginRequest;
    }

    public final int getDefaultContactsCount() {
        return defaultContactsCount;
    }

    private boolean captchaSolved;

    /**
     * Once this flag is set, onCreate stops calling registerGcm.
     */
    public final void markInstalled() {
        final Editor editor = preferences.edit();
        editor.putBoolean("install", true);
        editor.commit();
    }

    public final boolean isInstalled() {
        return preferences.getBoolean("install", false);
    }

    public final int getSwipeTips() {
        return preferences.getInt("numGallerySwipeTips", 0);
    }

    public final boolean isFbLogin() {
        return preferences.getBoolean("fbLogin", false);
    }

    public final void setFbLogin(boolean fbLogin) {
        final Editor editor = preferences.edit();
        editor.putBoolean("fbLogin", fbLogin);
        editor.commit();
    }

    /**
     * Deletes only plain files directly under the files directory, which includes the serialized
     * session objects; subdirectories such as "permanent" and their contents are kept.
     */
    public final void clearFiles() {
        final File dir = getFilesDir();
        if (dir != null) {
            for (final File file : dir.listFiles()) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Returns null when the files directory is unavailable; otherwise the "permanent"
     * subdirectory, created on first call.
     */
    public final File getPermanentDir() {
        final File filesDir = getFilesDir();
        File dir = null;
        if (filesDir != null) {
            dir = new File(filesDir, "permanent");
            if (!dir.exists()) {
                dir.mkdir();
            }
        }
        return dir;
    }

    private Serializable readSerializable(String name) {
        return (Serializable) readObject(name);
    }

    private List readList(String name) {
        return (List) readObject(name);
    }

    /**
     * A missing file, an unreadable stream or an unknown class all yield null; the stream is
     * closed in finally whether or not reading succeeded.
     */
    private Object readObject(String name) {
        Object result = null;
        ObjectInputStream oin = null;
        try {
            oin = new ObjectInputStream(openFileInput(name));
            result = oin.readObject();
        } catch (ClassNotFoundException cnfe) {
        } catch (IOException ioe) {
        } finally {
            if (oin != null) {
                try {
                    oin.close();
                } catch (IOException ioe) {
                }
            }
        }
        return result;
    }

    /**
     * A null object deletes the file, so the matching lazy getter later finds nothing and returns
     * null.
     */
    private void saveObject(Object object, String name) {
        if (object == null) {
            final File dir = getFilesDir();
            if (dir != null) {
                final File file = new File(dir, name);
                if (file.exists()) {
                    file.delete();
                }
            }
        } else {
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(openFileOutput(name,
                        MODE_PRIVATE));
                oos.writeObject(object);
            } catch (NullPointerException e) {
                // ignored: the object is simply not saved
            } catch (IOException e) {
                // ignored: the object is simply not saved
            } finally {
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Each item has the single key "order_" + itemId, so saving again for the same id replaces the
     * earlier order.
     */
    public final void saveOrder(String order, String itemId) {
        final Editor editor = preferences.edit();
        editor.putString("order_" + itemId, order);
        editor.commit();
    }

    /**
     * The 6-character "order_" prefix is stripped before comparing; since at most one key per id
     * exists, the loop stops after removing it. Nothing changes when no key matches.
     */
    public final void removeOrder(String itemId) {
        for (final Entry<String, ?> entry : preferences.getAll().entrySet()) {
            final String key = entry.getKey();
            if (key.startsWith("order_")) {
                if (itemId.equals(key.substring(6))) {
                    final Editor editor = preferences.edit();
                    editor.remove(key);
                    editor.commit();
                    break;
                }
            }
        }
    }

    /**
     * Maps itemId to order for every "order_" key; the String cast relies on those keys holding
     * strings, as saveOrder writes them.
     */
    public final Map<String, String> getSavedOrders() {
        final Map<String, String> orders = new HashMap<String, String>();
        for (final Entry<String, ?> entry : preferences.getAll().entrySet()) {
            final String key = entry.getKey();
            if (key.startsWith("order_")) {
                final String value = (String) entry.getValue();
                orders.put(key.substring(6), value);
            }
        }
        return orders;
    }

    /**
     * Returns the stored unique id, creating it from the current date and a
     * random number on first use.
     */
    protected final String getUid() {
        String uid = preferences.getString("uid", null);
        if (uid == null) {
            final Random random = new Random();
            final Date date = new Date();
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Calendar.MONTH is zero-based, so January appears as 0; the value is stored once, so
            // later calls return the same id until preferences are cleared.
            uid = "0." + Integer.toString(calendar.get(Calendar.YEAR))
                    + "_" + Integer.toString(calendar.get(Calendar.MONTH))
                    + "_" + Integer.toString(calendar.get(Calendar.DAY_OF_MONTH))
                    + "_" + Integer.toString(calendar.get(Calendar.HOUR_OF_DAY))
                    + "_" + Integer.toString(calendar.get(Calendar.MINUTE))
                    + "_" + Integer.toString(calendar.get(Calendar.SECOND))
                    + "_" + Math.abs(random.nextInt());
            final Editor editor = preferences.edit();
            editor.putString("uid", uid);
            editor.commit();
        }
        return uid;
    }

    public final void saveMarketReferrer(String marketReferrer) {
        final Editor editor = preferences.edit();
        editor.putString("marketReferrer", marketReferrer);
        editor.commit();
    }

    public final String getMarketReferrer() {
        return preferences.getString("marketReferrer", null);
    }

    public final boolean isShowEthnicity() {
        return showEthnicity;
    }

    public final void setShowEthnicity(boolean showEthnicity) {
        this.showEthnicity = showEthnicity;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        try {
            final PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (NameNotFoundException e) {
            // Fallback so the user agent still carries a version string.
            versionName = "0.0.0";
        }
        userAgent = "AndroidMeet24/" + versionName;

        final long maxMemory = Runtime.getRuntime().maxMemory();
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // The memory class is in megabytes; multiplying by 1024 twice gives bytes so it can be
        // compared with maxMemory.
        final long memoryClass = activityManager.getMemoryClass() * 1024 * 1024;
        final long memory = memoryClass < maxMemory ? memoryClass : maxMemory;
        // Converts the chosen byte count back to whole megabytes, then scales it: 64 MB gives 64 /
        // 16 × 1.2 × 1e6 = 4,800,000.
        memoryLimit = (long) ((memory / 1024L / 1024L) / 16.0 * 1.2 * 1e6);
        // Published before transport and imageCache are created, so a static getter called earlier
        // in this method would see those fields as null.
        instance = this;

        transport = new HttpTransport();
        // The image cache gets 40% of the same byte figure, e.g. about 26.8 million bytes for 64
        // MB.
        imageCache = new DiskImageCache((int) (memory * 0.4));
        pollManager = new PollManager();

        preferences = getSharedPreferences(MeetApp.class.getSimpleName(),
                MODE_PRIVATE);

        // Whatever requestLocation returns at startup becomes the initial location; setLocation
        // replaces it later.
        location = new LocationTracker(this).requestLocation();

        imageCache.init();

        resources = getResources();

        try {
            stringProvider = new com.b.a.a.PluralResources(resources);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        OnlineStatus.loadIcons(resources);
        Gender.loadAvatars(resources);

        if (!isInstalled()) {
            registerGcm();
        }

        notificationPopup = new NotificationPopup();
        photoPicker = new PhotoPicker();

        // load AsyncTask on the main thread
        try {
            // A class's static initialisation runs in the thread that first loads it, and onCreate
            // runs on the main thread.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
        }

        facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

        // Metric only when getLocaleLanguage returns "ru", which covers the four codes it maps;
        // every other language gets imperial.
        if ("ru".equals(getLocaleLanguage())) {
            imperialUnits = false;
        } else {
            imperialUnits = true;
        }
    }

    @Override
    public final void onLowMemory() {
        // Drops only the in-memory layer of the image cache; files on disk are kept.
        imageCache.clearMemory();
    }

    @Override
    public final void onTerminate() {
        // Clearing instance makes every static getter unusable from here on.
        transport = null;
        instance = null;
        super.onTerminate();
    }

}
