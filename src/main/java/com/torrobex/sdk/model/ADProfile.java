/*
 * Turns an ad profile JSON object into typed settings and assets, decides whether the profile is
 * valid, and holds the runtime serving state for one ad. Both constructors pass the JSON to init.
 * init reads the required top-level fields and hands each section to a nested parser that returns
 * null instead of throwing. The profile becomes valid only when all five sections parse. Most
 * accessors check mValid and return a fixed default for an invalid profile. Parceling carries only
 * the raw JSON, so the receiver re-parses it and starts with fresh impression, timing and status
 * state.
 */
package com.torrobex.sdk.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.torrobex.sdk.config.Config;
import com.torrobex.sdk.track.MessageType;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.StorageUtility;
import com.torrobex.sdk.utility.StringTool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ADProfile implements Parcelable {
    public static final String DELIVERY_SETTING = "delivery_setting";
    private static final String ADID = "adid";
    private static final String UPDATED_TIME = "updated_time";
    private static final String PRICE_TYPE = "price_type";
    private static final String FORMAT = "format";
    private static final String PLACEMENT_GROUP = "placement_group";
    private static final String GLOBAL_CAPPED = "global_capped";
    private static final String PRIORITY = "priority";
    private static final String IMPRESSION_SETTING = "impression_setting";
    private static final String ACTION_SETTING = "action_setting";
    private static final String EFFECT_SETTING = "effect_setting";
    private static final String ASSETS = "assets";
    private static final int INVALID_ADID = -1;
    private static final int DEFAULT_PRIORITY = 0;

    /**
     * Both methods go through the Parcel constructor, so a profile read back from a parcel is
     * rebuilt by re-running init on the JSON string.
     */
    public static final Parcelable.Creator<ADProfile> CREATOR = new Parcelable.Creator<ADProfile>() {
        @Override
        public ADProfile createFromParcel(Parcel source) {
            return new ADProfile(source);
        }

        @Override
        public ADProfile[] newArray(int size) {
            return new ADProfile[size];
        }
    };

    /**
     * These four fields are runtime serving state and are not read from the JSON. init resets them
     * only when the profile turns out valid. writeToParcel does not write them, so they return to
     * these defaults after a parcel round trip.
     */
    private int mImpressions = 0;
    private long mLastViewTime = 0;
    private Status mStatus = Status.NEED_CREATIVE;
    private long mLastRequestTime = 0;

    /**
     * This is the raw server JSON. getJSON returns it and writeToParcel serializes it, so anything
     * changed here travels with the parcel, unlike the counters above.
     */
    private JSONObject mProps = null;
    /**
     * Every gated getter and setter checks this flag. It turns true only at the end of init, after
     * every required field and all five sub-settings have parsed.
     */
    private boolean mValid  = false;
    private int mAdId = INVALID_ADID;
    private int mUpdatedTime = 0;
    private PriceType mPriceType = PriceType.UNKNOWN;
    private Format mFormat = Format.UNKNOWN;
    private String mPlacementGroup = null;
    private boolean mGlobalCapped = false;
    private int mPriority = DEFAULT_PRIORITY;

    private ImpressionSetting mImpressionSetting = null;
    private DeliverySetting mDeliverySetting = null;
    private ActionSetting mActionSetting = null;
    private EffectSetting mEffectSetting = null;
    private Assets mAssets = null;

    /**
     * Set by the first getVideoAbsPath call that finds a video asset, then returned unchanged on
     * later calls.
     */
    private String mVideoAbsPath = null;

    public enum Status {
        NEED_CREATIVE,
        READY,
        MARK_DELETED
    }

    public static class ImpressionSetting {
        private static final String FREQ_CAP = "freq_cap";
        private static final String SLIDING_WINDOW = "sliding_window";
        private static final int DEFAULT_FREQ_CAP = 0;
        private static final int DEFAULT_SLIDING_WINDOW = 0;
        private static final long HOUR_MS = 3600000;

        private int mFreqCap = DEFAULT_FREQ_CAP;
        private long mSlidingWindow = DEFAULT_SLIDING_WINDOW;

        /**
         * Both keys are optional and default to 0. A value that is present but not an int makes
         * getInt throw, and the method then returns null, which leaves the whole profile invalid.
         */
        public static ImpressionSetting parse(JSONObject setting) {
            ImpressionSetting is = null;
            try {
                int freqCap = 0;
                if (setting.has(FREQ_CAP)) {
                    freqCap = setting.getInt(FREQ_CAP);
                }

                int slidingWindow = 0;
                if (setting.has(SLIDING_WINDOW)) {
                    slidingWindow = setting.getInt(SLIDING_WINDOW);
                }

                is = new ImpressionSetting(freqCap, slidingWindow);
            } catch (Exception e) {
            }
            return is;
        }

        /**
         * The window arrives in hours and is stored in milliseconds. HOUR_MS is a long, so the
         * product is computed in long arithmetic: 2 hours gives 2 * 3600000 = 7200000 ms.
         */
        public ImpressionSetting(int freqCap, int slidingWindow) {
            mFreqCap = freqCap;
            mSlidingWindow = slidingWindow * HOUR_MS;
        }

        public int getFreqCap() {
            return mFreqCap;
        }

        public long getSlidingWindow() {
            return mSlidingWindow;
        }
    }

    public static class DeliverySetting {
        public static final String START_DATE = "start_date";
        public static final String END_DATE = "end_date";
        private static final String TIME_SLOTS = "time_slots";
        private static final String IMPRESSIONS= "impressions";

        private long mStartDate = 0;
        private long mEndDate = 0;
        private String mTimeSlots = null;
        private int mImpressions = 0;

        /**
         * All four keys are required. If any is missing or has the wrong type, the exception is
         * swallowed and null is returned. The dates arrive in seconds and are stored in
         * milliseconds, so 1500 becomes 1500000.
         */
        public static DeliverySetting parse(JSONObject setting) {
            DeliverySetting ds = null;
            try {
                long startDate = setting.getLong(START_DATE) * 1000;
                long endDate = setting.getLong(END_DATE) * 1000;
                String timeSlots = setting.getString(TIME_SLOTS);
                int impressions = setting.getInt(IMPRESSIONS);
                ds = new DeliverySetting(startDate, endDate, timeSlots, impressions);
            } catch (Exception e) {
            }
            return ds;
        }

        public DeliverySetting(long startDate, long endDate, String timeSlots, int impressions) {
            mStartDate = startDate;
            mEndDate = endDate;
            mTimeSlots = timeSlots;
            mImpressions = impressions;
        }

        public long getStartDate() {
            return mStartDate;
        }

        public long getEndDate() {
            return mEndDate;
        }

        /**
         * hour indexes straight into the slot string. Hour 3 is available only when the character
         * at index 3 is '1', and any other character means unavailable. A null slot string also
         * means unavailable.
         */
        public boolean isTimeAvailable(int hour){
            return (mTimeSlots != null && mTimeSlots.charAt(hour) == '1');
        }

        public int getImpressions() {
            return mImpressions;
        }
    }

    public static class ActionSetting {
        private static final String AD_LEVEL_SOURCE = "*";
        private static final String VIDEO_SOURCE = "video";

        private Map<String, TriggerSettings> mSources = new HashMap<String, TriggerSettings>();

        /**
         * Only the ad-level "*" source gets built-in triggers. Every other source name, including
         * "video", is left untouched. The impression trigger is non-repeatable, while mute, unmute
         * and replay are repeatable.
         */
        private static void addBuiltInTriggers(String source, TriggerSettings ts) {
            if (source.equals(AD_LEVEL_SOURCE)) {
                ts.addTrigger(MessageType.IMPRESSION, TriggerResponse.buildTrackingResponse(MessageType.IMPRESSION, false, null));
                ts.addTrigger(MessageType.MUTE, TriggerResponse.buildTrackingResponse(MessageType.MUTE, true, null));
                ts.addTrigger(MessageType.UNMUTE, TriggerResponse.buildTrackingResponse(MessageType.UNMUTE, true, null));
                ts.addTrigger(MessageType.REPLAY, TriggerResponse.buildTrackingResponse(MessageType.REPLAY, true, null));
            }
        }

        /**
         * The "*" source is always present in the result, whether it was parsed from the JSON or
         * created empty. The built-in triggers are added after parsing, so they overwrite any
         * server-supplied response for the same four message types. If TriggerSettings.parse
         * returns null, addTrigger throws, the catch returns null, and the profile becomes
         * invalid.
         */
        public static ActionSetting parse(Format format, JSONObject setting){
            ActionSetting as = null;
            try {
                as = new ActionSetting();
                if (setting.has(AD_LEVEL_SOURCE)) {
                    TriggerSettings adTS = TriggerSettings.parse(setting.getJSONObject(AD_LEVEL_SOURCE));
                    addBuiltInTriggers(AD_LEVEL_SOURCE, adTS);
                    as.mSources.put(AD_LEVEL_SOURCE, adTS);
                } else {
                    TriggerSettings adTS = new TriggerSettings();
                    addBuiltInTriggers(AD_LEVEL_SOURCE, adTS);
                    as.mSources.put(AD_LEVEL_SOURCE, adTS);
                }

                // Video formats also get a "video" source. It holds an empty TriggerSettings,
                // because addBuiltInTriggers adds nothing for that source name.
                if (Format.hasVideoContent(format)) {
                    TriggerSettings videoTS = new TriggerSettings();
                    addBuiltInTriggers(VIDEO_SOURCE, videoTS);
                    as.mSources.put(VIDEO_SOURCE, videoTS);
                }
            } catch (Exception e) {
                as = null;
            }
            return as;
        }

        public boolean hasSource(String source) {
            return mSources.containsKey(source);
        }

        public Set<String> getSources() {
            return mSources.keySet();
        }

        /**
         * Returns null for a source that was never registered, so the caller must check the result
         * before use.
         */
        public TriggerSettings getTriggerSetting(String source) {
            return mSources.containsKey(source) ? mSources.get(source) : null;
        }

        /**
         * Returns null when either the source or the trigger type is absent.
         */
        public TriggerResponse getTriggerResponse(String source, MessageType type) {
            return mSources.containsKey(source) ? mSources.get(source).getTrigger(type) : null;
        }
    }

    public static class TriggerSettings {
        private Map<MessageType, TriggerResponse> mTriggers = new HashMap<MessageType, TriggerResponse>();

        /**
         * Keys that MessageType.parse maps to UNKNOWN are skipped, as are entries whose
         * TriggerResponse.parse result is null. A recognised key whose value is not a JSON object
         * makes getJSONObject throw, and then the whole source returns null.
         */
        public static TriggerSettings parse(JSONObject sourceObj) {
            TriggerSettings ts = null;
            try {
                ts = new TriggerSettings();
                Iterator<String> keys = sourceObj.keys();
                while (keys.hasNext()) {
                    String triggerStr = keys.next();
                    MessageType messageType = MessageType.parse(triggerStr);
                    if (messageType != MessageType.UNKNOWN) {
                        JSONObject triggerResponse = sourceObj.getJSONObject(triggerStr);
                        TriggerResponse tr = TriggerResponse.parse(triggerResponse);
                        if (tr != null) {
                            ts.mTriggers.put(messageType, tr);
                        }
                    }
                }
            } catch (Exception e) {
                ts = null;
            }
            return ts;
        }

        public Set<MessageType> getTypes() {
            return mTriggers.keySet();
        }

        public boolean hasTriggerType(MessageType type) {
            return mTriggers.containsKey(type);
        }

        public TriggerResponse getTrigger(MessageType type) {
            return mTriggers.containsKey(type) ? mTriggers.get(type) : null;
        }

        public void addTrigger(MessageType type, TriggerResponse tr) {
            mTriggers.put(type, tr);
        }
    }

    public static class TriggerResponse implements Parcelable {
        private static final String ACTION_FIELD = "action";
        private static final String VALUE_FIELD = "value";
        private static final String REPEAT_FIELD = "repeatable";
        private static final String PACKAGE_FIELD = "package";

        private static final boolean DEFAULT_REPEATABLE_VALUE = true;

        private String mAction;
        private String mValue;
        private boolean mRepeatable;
        private String mPackageName;

        /**
         * All four fields are optional. action, value and packageName stay null when absent, and
         * repeatable defaults to true. A field of the wrong type, such as a non-boolean
         * "repeatable", makes the method return null.
         */
        public static TriggerResponse parse(JSONObject responseObj) {
            TriggerResponse tr = null;
            String action = null;
            String value = null;
            String packageName = null;
            boolean repeatable = DEFAULT_REPEATABLE_VALUE;

            try {
                if (responseObj.has(ACTION_FIELD)) {
                    action = responseObj.getString(ACTION_FIELD);
                }
                if (responseObj.has(VALUE_FIELD)) {
                    value = responseObj.getString(VALUE_FIELD);
                }
                if (responseObj.has(PACKAGE_FIELD)) {
                    packageName = responseObj.getString(PACKAGE_FIELD);
                }
                if (responseObj.has(REPEAT_FIELD)) {
                    repeatable = responseObj.getBoolean(REPEAT_FIELD);
                }
                tr = new TriggerResponse(action, value, repeatable, packageName);
            } catch (Exception e) {
            }
            return tr;
        }

        /**
         * The type's canonical name is used as both action and value, so a built-in trigger
         * carries the same string in both fields.
         */
        public static TriggerResponse buildTrackingResponse(MessageType type, boolean repeatable, String packageName) {
            String typeName = MessageType.getCanonicalName(type);
            return new TriggerResponse(typeName, typeName, repeatable, packageName);
        }

        private TriggerResponse(String action, String value, boolean repeatable, String packageName) {
            mAction = action;
            mValue = value;
            mRepeatable = repeatable;
            mPackageName = packageName;
        }

        /**
         * Must read in the same order writeToParcel writes: action, value, the repeat flag as 1/0,
         * then the package name.
         */
        public TriggerResponse(Parcel parcel) {
            mAction = parcel.readString();
            mValue = parcel.readString();
            mRepeatable = (parcel.readInt() == 1);
            mPackageName = parcel.readString();
        }

        public String getAction() {
            return mAction;
        }

        public String getValue() {
            return mValue;
        }

        public String getPackageName() {
            return mPackageName;
        }

        public boolean isRepeatable() {
            return mRepeatable;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The Parcel constructor above reads these fields back positionally. Adding or reordering
         * a field here needs the same change there.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mAction);
            dest.writeString(mValue);
            dest.writeInt(mRepeatable ? 1 : 0);
            dest.writeString(mPackageName);
        }
    }

    public static class EffectSetting {
        private SparseArray<Double> mEffects = null;

        /**
         * Each value must be a number, otherwise the whole setting becomes null and the profile is
         * invalid. Names that EffectKey.parse cannot match all become INVALID and share one slot,
         * so the last such entry read replaces the earlier ones.
         */
        public static EffectSetting parse(JSONObject effect) {
            EffectSetting es = null;
            try {
                es = new EffectSetting();
                Iterator<String> keys = effect.keys();
                while (keys.hasNext()) {
                    String effectStr = keys.next();
                    EffectKey effectKey = EffectKey.parse(effectStr);
                    es.addEffect(effectKey, effect.getDouble(effectStr));
                }
            } catch (Exception e) {
                es = null;
            }
            return es;
        }

        private EffectSetting() {
            mEffects = new SparseArray<Double>();
        }

        /**
         * Effects are stored by enum ordinal in a SparseArray. Reordering EffectKey constants
         * changes the slots, but lookups stay consistent within one run because both put and get
         * use ordinal.
         */
        private void addEffect(EffectKey key, double value) {
            mEffects.put(key.ordinal(), value);
        }

        public boolean hasEffect(EffectKey key) {
            return mEffects.get(key.ordinal()) != null;
        }

        /**
         * An absent effect reads as 0.0. Use hasEffect to tell a missing effect from one that is
         * really zero.
         */
        public double getEffect(EffectKey key) {
            Double value = mEffects.get(key.ordinal());
            return value != null ? value: 0d;
        }
    }

    public enum EffectKey {
        INVALID,
        DISPLAY_TIME,
        TRANSITION_TIME,
        PRESENTATION_TIME1,
        PRESENTATION_TIME2,
        PRESENTATION_TIME3,
        SKIPIN_TIME,
        ACTION_BUTTON_POSITION;

        /**
         * Matching ignores case because of the ROOT-locale uppercase, so "display_time" gives
         * DISPLAY_TIME. A null or unknown name gives INVALID.
         */
        public static EffectKey parse(String effect) {
            EffectKey at = INVALID;
            try {
                at = valueOf(effect.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
            }
            return at;
        }

        /**
         * This reverses parse for valid keys: DISPLAY_TIME becomes "display_time".
         */
        public static String getCanonicalName(EffectKey effect) {
            return effect.toString().toLowerCase(Locale.ROOT);
        }
    }

    public static class Assets {
        private Map<AssetKey, Asset> mContents = new HashMap<AssetKey, Asset>();

        /**
         * adid is passed down so each file asset can build its local file name. An asset whose
         * Asset.parse result is null is dropped. An entry that is not a JSON object throws, and
         * then the whole Assets object is null, which makes the profile invalid.
         */
        public static Assets parse(int adid, JSONObject assetObj) {
            Assets assets = null;
            try {
                assets = new Assets();
                Iterator<String> keys = assetObj.keys();
                while (keys.hasNext()) {
                    String assetKey = keys.next();
                    JSONObject jAsset = assetObj.getJSONObject(assetKey);
                    Asset asset = Asset.parse(adid, assetKey, jAsset);
                    if (asset != null) {
                        // The map key comes from AssetKey.parse, which returns null, not a
                        // sentinel, for a name it does not recognise.
                        assets.mContents.put(AssetKey.parse(assetKey), asset);
                    }
                }
            } catch (Exception e) {
                assets = null;
            }
            return assets;
        }

        public Set<AssetKey> getAssetKeys() {
            return mContents.keySet();
        }

        public boolean hasAsset(AssetKey assetKey) {
            return mContents.containsKey(assetKey);
        }

        public Asset getAsset(AssetKey assetKey) {
            return mContents.get(assetKey);
        }
    }

    public static abstract class Asset {
        protected static final int MIDDLE_FILE_NAME_LENGTH = 10;
        protected static final String ATTR_MD5 = "md5";
        protected static final String ATTR_UPDATED_TIME = "updated_time";
        private static final String ATTR_TYPE = "type";

        /**
         * Dispatches on the required "type" attribute. UNKNOWN matches no case and yields null, as
         * does a missing "type" or a failure in the subtype parser. Errors are logged only when
         * Config.IDBG is set.
         */
        public static Asset parse(int adid, String key, JSONObject asset) {
            Asset a = null;
            try {
                Type type = Type.parse(asset.getString(ATTR_TYPE));
                switch(type) {
                case IMAGE:
                    a = ImageAsset.parseImage(adid, key, asset);
                    break;
                case VIDEO:
                    a = VideoAsset.parseVideo(adid, key, asset);
                    break;
                case TEXT:
                    a = TextAsset.parseText(adid, key, asset);
                    break;
                }
            } catch (Exception e) {
                if (Config.IDBG) {
                    L.e(e);
                }
            }
            return a;
        }

        /**
         * Uses the first ten characters of the MD5 when it is longer than ten. Otherwise,
         * including when it is null or empty, it uses the asset key. For example, key "image1"
         * with md5 "0123456789abcdef" gives "0123456789", and the same key with no md5 gives
         * "image1".
         */
        protected static String getMiddleFileName(String key, String md5) {
            String middleName = key;
            if (!StringTool.isNullEmpty(md5) && md5.length() > MIDDLE_FILE_NAME_LENGTH) {
                middleName = md5.substring(0, MIDDLE_FILE_NAME_LENGTH);
            }
            return middleName;
        }

        protected Type mType = Type.UNKNOWN;
        protected long mUpdatedTime = 0;
        protected String mKey = null;
        protected String mMD5 = null;

        public enum Type {
            UNKNOWN,
            IMAGE,
            VIDEO,
            TEXT;

            public static Type parse(String type) {
                Type t = UNKNOWN;
                try {
                    t = valueOf(type.toUpperCase(Locale.ROOT));
                } catch (Exception e) {
                }
                return t;
            }
        }

        public Type getType() {
            return mType;
        }

        public String getKey() {
            return mKey;
        }

        public long getUpdatedTime() {
            return mUpdatedTime;
        }

        public String getMD5() {
            return mMD5;
        }

        protected Asset(Type type, String key, long updatedTime, String md5) {
            mType = type;
            mKey = key;
            mUpdatedTime = updatedTime;
            mMD5 = md5;
        }
    }

    public static class ImageAsset extends Asset {
        private static final String URL = "url";
        private static final String SIZE = "size";
        private static final String WIDTH = "width";
        private static final String HEIGHT = "height";

        private String mUrl = null;
        private String mFileName = null;
        private long mSize = 0;
        private int mWidth = 0;
        private int mHeight = 0;

        /**
         * Returns the base type so it matches Asset.parse, and delegates to parseImage.
         */
        public static Asset parse(int adid, String key, JSONObject asset) {
            return parseImage(adid, key, asset);
        }

        /**
         * url, size, width, height and updated_time are required. md5 is optional and becomes null
         * when absent. Any failure returns null, so the asset is dropped from Assets.
         */
        public static ImageAsset parseImage(int adid, String key, JSONObject asset) {
            ImageAsset image = null;
            try {
                String url = asset.getString(URL);
                long size = asset.getLong(SIZE);
                int width = asset.getInt(WIDTH);
                int height = asset.getInt(HEIGHT);

                // The unix timestamp of last update time in second, change to ms
                long updatedTime = asset.getLong(ATTR_UPDATED_TIME) * 1000;
                String md5 = asset.optString(ATTR_MD5, null);

                String middleName = getMiddleFileName(key, md5);
                String fileExtension = StringTool.getFileExtension(url);
                // The local file name is the adid, an underscore, the middle name, then a dot and
                // the extension. For adid 42, middle name "image1" and extension "png" this gives
                // "42_image1.png". When the extension is empty no dot is added, which gives
                // "42_image1".
                String fileName = String.format("%d_%s%s%s", adid, middleName, (fileExtension.equals("") ? "" : "."), fileExtension);
                image = new ImageAsset(key, url, width, height, size, fileName, updatedTime, md5);
            } catch (Exception e) {
                if (Config.IDBG) {
                    L.e(e);
                }
                image = null;
            }
            return image;
        }

        private ImageAsset(String key, String url, int width, int height, long size, String fileName, long updatedTime, String md5) {
            super(Type.IMAGE, key, updatedTime, md5);
            mUrl = url;
            mWidth = width;
            mHeight = height;
            mSize = size;
            mFileName = fileName;
        }

        public String getUrl() {
            return mUrl;
        }

        public String getFileName() {
            return mFileName;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public long getSize(){
            return mSize;
        }
    }

    public static class VideoAsset extends Asset {
        private static final String URL = "url";
        private static final String SIZE = "size";
        private static final String WIDTH = "width";
        private static final String HEIGHT = "height";
        private static final String DURATION = "duration";

        private String mUrl = null;
        private String mFileName = null;
        private long mSize = 0;
        private int mWidth = 0;
        private int mHeight = 0;
        private int mDuration = 0;

        public static Asset parse(int adid, String key, JSONObject asset) {
            return parseVideo(adid, key, asset);
        }

        /**
         * Same rules as parseImage, plus a required integer duration. Any failure returns null.
         */
        public static VideoAsset parseVideo(int adid, String key, JSONObject asset) {
            VideoAsset video = null;
            try {
                String url = asset.getString(URL);
                long size = asset.getLong(SIZE);
                int width = asset.getInt(WIDTH);
                int height = asset.getInt(HEIGHT);
                int duration = asset.getInt(DURATION);

                // The unix timestamp of last update time in second, change to ms
                long updatedTime = asset.getLong(ATTR_UPDATED_TIME) * 1000;
                String md5 = asset.optString(ATTR_MD5, null);

                String middleName = getMiddleFileName(key, md5);
                String fileExtension = StringTool.getFileExtension(url);
                // Built the same way as the image file name. getVideoAbsPath later appends this
                // name to the creative folder path.
                String fileName = String.format("%d_%s%s%s", adid, middleName, (fileExtension.equals("") ? "" : "."), fileExtension);
                video = new VideoAsset(key, url, width, height, size, duration, fileName, updatedTime, md5);
            } catch (Exception e) {
                if (Config.IDBG) {
                    L.e(e);
                }
            }
            return video;
        }

        private VideoAsset(String key, String url, int width, int height, long size, int duration, String fileName, long updatedTime, String md5) {
            super(Type.VIDEO, key, updatedTime, md5);
            mUrl = url;
            mWidth = width;
            mHeight = height;
            mSize = size;
            mDuration = duration;
            mFileName = fileName;
        }

        public String getUrl() {
            return mUrl;
        }

        public String getFileName() {
            return mFileName;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getDuration() {
            return mDuration;
        }

        public long getSize(){
            return mSize;
        }
    }

    public static class TextAsset extends Asset {
        private static final String TEXT = "text";

        private String mText = null;

        public static Asset parse(int adid, String key, JSONObject asset) {
            return parseText(adid, key, asset);
        }

        /**
         * Only "text" is required. adid is not used. The updated time is fixed at 0 and md5 is
         * null because text needs no local file.
         */
        public static TextAsset parseText(int adid, String key, JSONObject asset) {
            TextAsset text = null;
            try {
                String t = asset.getString(TEXT);
                text = new TextAsset(key, t, 0);
            } catch (Exception e) {
                if (Config.IDBG) {
                    L.e(e);
                }
            }
            return text;
        }

        private TextAsset(String key, String text, long updatedTime) {
            super(Type.TEXT, key, updatedTime, null);
            mText = text;
        }

        public String getText() {
            return mText;
        }
    }

    public enum Format {
        UNKNOWN,
        // SPLASH WITH VIDEO TEMPLATE
        SPLASH_VIDEO_ENDCARD,
        SPLASH_VIDEO_SYNCHCARD,
        SPLASH_VIDEO_APPCARD,
        SPLASH_VIDEO_BRANDCARD,
        SPLASH_VIDEO_STICKER,
        SPLASH_VIDEO_ROTATE,
        SPLASH_VIDEO_GAMECARD_LANDSCAPE,

        // SPLASH WITH ANIMATION TEMPLATE
        SPLASH_WEBVIEW,
        SPLASH_ANIMATION,

        // SPLASH WITH IMAGE TEMPLATE
        SPLASH_IMAGE,
        SPLASH_IMAGE_GAMECARD_PORTRAIT,
        SPLASH_IMAGE_GAMECARD_LANDSCAPE,

        // SPLASH WITH MULTISTREAM TEMPLATE
        SPLASH_MULTISTREAM,
        SPLASH_MULTISTREAM_LBS,

        // STREAM VIDEO
        STREAM_VIDEO_PULLDOWN,
        STREAM_VIDEO_APPCARD,
        STREAM_VIDEO_BRANDCARD,
        STREAM_VIDEO_SYNCHCARD,

        //STREAM ANIMATION
        STREAM_ANIMATION,
        STREAM_ANIMATION_APPCARD,
        STREAM_ANIMATION_BRANDCARD,
        STREAM_ANIMATION_VBRANDCARD,

        // STREAM IMAGE
        STREAM_IMAGE,
        STREAM_IMAGE_APPCARD,
        STREAM_IMAGE_BRANDCARD,


        BANNER_VIDEO_SYNCHCARD,
        BANNER_ANIMATION,
        BANNER_IMAGE;

        /**
         * Matching ignores case, and a null or unrecognised name gives UNKNOWN.
         * ActionSetting.parse uses the result to decide whether to add a video source.
         */
        public static Format parse(String format) {
            Format f = UNKNOWN;
            try {
                f = valueOf(format.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
            }
            return f;
        }

        /**
         * Only the two GAMECARD_LANDSCAPE formats return true.
         */
        public static boolean isLandScapeFormat(Format format) {
            boolean result = false;
            switch(format) {
            case SPLASH_VIDEO_GAMECARD_LANDSCAPE:
            case SPLASH_IMAGE_GAMECARD_LANDSCAPE:
                result = true;
                break;
            }
            return result;
        }

        /**
         * Only the formats named VIDEO return true. ANIMATION, IMAGE, WEBVIEW and MULTISTREAM
         * formats get no video trigger source.
         */
        public static boolean hasVideoContent(Format format) {
            boolean result = false;
            switch(format) {
            case SPLASH_VIDEO_ENDCARD:
            case SPLASH_VIDEO_SYNCHCARD:
            case SPLASH_VIDEO_APPCARD:
            case SPLASH_VIDEO_BRANDCARD:
            case SPLASH_VIDEO_STICKER:
            case SPLASH_VIDEO_ROTATE:
            case SPLASH_VIDEO_GAMECARD_LANDSCAPE:
            case STREAM_VIDEO_PULLDOWN:
            case STREAM_VIDEO_APPCARD:
            case STREAM_VIDEO_BRANDCARD:
            case STREAM_VIDEO_SYNCHCARD:
            case BANNER_VIDEO_SYNCHCARD:
                result = true;
                break;
            }
            return result;
        }
    }

    public enum AssetKey {
        INFO,
        APP_NAME,
        APP_DESCRIPTION,
        TAG,
        TITLE1,
        DESC1,
        TITLE2,
        DESC2,
        TITLE3,
        DESC3,
        TITLE4,
        DESC4,
        IMAGE1,
        IMAGE2,
        IMAGE3,
        ACTION_BUTTON,
        ENDCARD1,
        ENDCARD2,
        ENDCARD3,
        COVER,
        ICON,
        ICON1,
        ICON2,
        ICON3,
        ICON4,
        APP_ICON,
        MAIN_IMAGE,
        VIDEO;

        /**
         * Unlike the other enum parsers, an unrecognised or null name gives null, not a fallback
         * constant.
         */
        public static AssetKey parse(String key) {
            AssetKey ak = null;
            try {
                ak = valueOf(key.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
            }
            return ak;
        }
    }

    public enum PriceType {
        UNKNOWN,
        CPD,
        CPH,
        CLASS1_CPM,
        CLASS2_CPM;

        /**
         * Case-insensitive. An unknown or null value gives UNKNOWN, which getProfileClass ranks as
         * 0.
         */
        public static PriceType parse(String priceType) {
            PriceType pt = UNKNOWN;
            try {
                pt = valueOf(priceType.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
            }
            return pt;
        }
    }

    /**
     * Reads the single JSON string written by writeToParcel. If the string cannot be parsed,
     * mProps stays null, init is never called, and the profile stays invalid.
     */
    public ADProfile(Parcel in) {
        String propStr = in.readString();

        try {
            mProps = new JSONObject(propStr);
            init();
        } catch (Exception e) {
            if (Config.IDBG) {
                L.e(e);
            }
        }
    }

    public ADProfile(JSONObject props) {
        mProps = props;
        init();
    }

    /**
     * Returns null for an invalid profile, so callers of parse never hold an invalid instance. The
     * public constructors can still produce one.
     */
    public static ADProfile parse(JSONObject props) {
        ADProfile profile = null;
        try {
            profile = new ADProfile(props);
            if (!profile.isValid()) {
                profile = null;
            }
        } catch (Exception e) {
            if (Config.IDBG) {
                L.e(e);
            }
            profile = null;
        }
        return profile;
    }

    /**
     * The getX calls throw on any missing required top-level field, and the catch then leaves
     * mValid false. Some fields may already be set by that point, but the gated getters hide them.
     * The section parsers swallow their own errors and return null instead, which the null check
     * below catches.
     */
    private void init() {
        try {
            mAdId = mProps.getInt(ADID);
            mUpdatedTime = mProps.getInt(UPDATED_TIME);
            mPriceType = PriceType.parse(mProps.getString(PRICE_TYPE));
            mFormat = Format.parse(mProps.getString(FORMAT));
            mPlacementGroup = mProps.getString(PLACEMENT_GROUP);
            mGlobalCapped = mProps.getBoolean(GLOBAL_CAPPED);
            mImpressionSetting = ImpressionSetting.parse(mProps.getJSONObject(IMPRESSION_SETTING));
            mDeliverySetting = DeliverySetting.parse(mProps.getJSONObject(DELIVERY_SETTING));
            mActionSetting = ActionSetting.parse(mFormat, mProps.getJSONObject(ACTION_SETTING));
            mEffectSetting = EffectSetting.parse(mProps.getJSONObject(EFFECT_SETTING));
            mAssets = Assets.parse(mAdId, mProps.getJSONObject(ASSETS));
            // priority is optional. It stays 0 when absent and is read as an int when present.
            mPriority = DEFAULT_PRIORITY;
            if (mProps.has(PRIORITY)) {
                mPriority = mProps.getInt(PRIORITY);
            }

            // All five sections must be non-null. A successful init also resets the runtime
            // counters and status, which is why re-parsing always starts from NEED_CREATIVE.
            if (mImpressionSetting != null && mDeliverySetting != null &&
                    mActionSetting != null && mEffectSetting != null && mAssets != null) {
                mImpressions = 0;
                mLastViewTime = 0;
                mLastRequestTime = 0;
                mStatus = Status.NEED_CREATIVE;
                mValid = true;
            }
        } catch (Exception e) {
            if (Config.IDBG) {
                L.e(e);
            }
        }
    }

    public boolean isValid() {
        return mValid;
    }

    public Asset getAssets(AssetKey assetKey) {
        return (!mValid) ? null : mAssets.getAsset(assetKey);
    }

    public boolean hasAsset(AssetKey assetKey) {
        return (!mValid) ? false : mAssets.hasAsset(assetKey);
    }

    public boolean hasEffect(EffectKey effectKey) {
        return (!mValid) ? false : mEffectSetting.hasEffect(effectKey);
    }

    public double getEffect(EffectKey effectKey) {
        return (!mValid) ? 0 : mEffectSetting.getEffect(effectKey);
    }

    /**
     * Not gated on mValid. It returns null when there is no video asset or when an exception
     * occurs, such as mAssets being null. The folder and file name are joined directly, with no
     * separator added here.
     */
    public String getVideoAbsPath(Context context) {
        if (mVideoAbsPath != null) {
            return mVideoAbsPath;
        }

        try {
            if (mAssets.hasAsset(AssetKey.VIDEO)) {
                VideoAsset video = (VideoAsset)mAssets.getAsset(AssetKey.VIDEO);
                mVideoAbsPath = StorageUtility.getCreativeFolder() + video.getFileName();
            }
        } catch (Exception e) {
        }
        return mVideoAbsPath;
    }

    public JSONObject getJSON() {
        return (!mValid) ? null : mProps;
    }

    public int getUpdatedTime() {
        return (!mValid) ? 0 : mUpdatedTime;
    }

    public int getPriority() {
        return (!mValid) ? DEFAULT_PRIORITY : mPriority;
    }

    public int getADID() {
        return (!mValid) ? INVALID_ADID : mAdId;
    }


    public PriceType getPriceType() {
        return (!mValid) ? PriceType.UNKNOWN : mPriceType;
    }

    public Format getFormat() {
        return (!mValid) ? Format.UNKNOWN : mFormat;
    }

    public String getPlacementGroup() {
        return (!mValid) ? null : mPlacementGroup;
    }

    public long getStartDate() {
        return (!mValid) ? 0 : mDeliverySetting.getStartDate();
    }

    public long getEndDate() {
        return (!mValid) ? 0 : mDeliverySetting.getEndDate();
    }

    public int getFreqCap() {
        return (!mValid) ? 0 : mImpressionSetting.getFreqCap();
    }

    public long getSlidingWindow() {
        return (!mValid) ? 0 : mImpressionSetting.getSlidingWindow();
    }

    public boolean getTimeSlot(int hour) {
        return (!mValid) ? false : mDeliverySetting.isTimeAvailable(hour);
    }

    /**
     * An invalid profile reports itself as globally capped. A serving check on it therefore falls
     * on the restrictive side.
     */
    public boolean isGlobalCapped() {
        return (!mValid) ? true : mGlobalCapped;
    }

    public Assets getAssets() {
        return (!mValid) ? null : mAssets;
    }

    public EffectSetting getEffectSetting() {
        return (!mValid) ? null : mEffectSetting;
    }

    public ActionSetting getActionSetting() {
        return (!mValid) ? null : mActionSetting;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A null mProps is written as an empty object, and reading that back gives an invalid profile
     * because "adid" is missing. Runtime state is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (mProps == null) {
            mProps = new JSONObject();
        }
        dest.writeString(mProps.toString());
    }

    /**
     * Ignored on an invalid profile, so getStatus for one always stays NEED_CREATIVE.
     */
    public void setStatus(Status status) {
        if (mValid) {
            mStatus = status;
        }
    }

    public Status getStatus() {
        return (!mValid) ? Status.NEED_CREATIVE : mStatus;
    }


    public void setImpressions(int imps) {
        if (mValid) {
            mImpressions = imps;
        }
    }

    /**
     * Pre-increments and returns the new count, so a count of 2 becomes 3 and 3 is returned. An
     * invalid profile returns 0 and is not changed.
     */
    public int increaseImpressionCount() {
        int impCount = 0;
        if (mValid) {
            impCount = ++mImpressions;
        }
        return impCount;
    }

    public int getImpressions() {
        return (!mValid) ? 0 : mImpressions;
    }


    public void setLastViewTime(long time) {
        if (mValid) {
            mLastViewTime = time;
        }
    }

    public long getLastViewTime() {
        return (!mValid) ? 0 : mLastViewTime;
    }

    public void setLastRequestTime(long time) {
        if (mValid) {
            mLastRequestTime = time;
        }
    }

    public long getLastRequestTime() {
        return (!mValid) ? 0 : mLastRequestTime;
    }

    /**
     * The start is inclusive and the end exclusive. With start 1000 and end 2000, now = 1000 is
     * inside and now = 2000 is outside. Both dates are in milliseconds, so now must be too.
     */
    public boolean isInDeliverInterval(long now) {
        return mValid && (getStartDate() <= now && getEndDate() > now);
    }

    /**
     * Guarded when the profile is invalid, or the last request was less than pullInterval ago, or
     * the last view is still inside the sliding window and impressions have reached the cap. For
     * example, window 3600000, last view 1000000, now 2000000, cap 3 and 3 impressions gives
     * guarded. With a cap of 0, any impression count meets the cap while inside the window.
     */
    public boolean isInServingGuardTime(long now, long pullInterval) {
        return !mValid || (now - mLastRequestTime < pullInterval ||
                (mLastViewTime + mImpressionSetting.getSlidingWindow() > now && mImpressions >= mImpressionSetting.getFreqCap()));
    }

    // Higher value means higher serving class
    public int getProfileClass() {
        // Reads mPriceType directly, without checking mValid. The order is CPD 15, CPH 14,
        // CLASS1_CPM 13, CLASS2_CPM 12, and UNKNOWN 0.
        int profileClass = 0;
        switch (mPriceType) {
        case CPD:
            profileClass = 15;
            break;
        case CPH:
            profileClass = 14;
            break;
        case CLASS1_CPM:
            profileClass = 13;
            break;
        case CLASS2_CPM:
            profileClass = 12;
            break;
        case UNKNOWN:
        default:
            profileClass = 0;
            break;
        }
        return profileClass;
    }
}
