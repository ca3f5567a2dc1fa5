/*
 * Builds one tracking message as a JSONObject. The constructors fix the header values, AddProperty
 * and SetProperties fill an optional nested properties object, and Build writes everything under
 * the lower-case MessageAttribute keys. Each setter returns the builder, so calls can be chained
 * before Build. mHasProperties records whether any property was set, so a message with none
 * carries no "props" key at all.
 */
package com.torrobex.sdk.track;

import com.torrobex.sdk.config.Config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageBuilder {
  private String mType;
  private MessageCategory mCat;
  private int mVersion;
  private String mDeviceID;
  private int mNetworkType;
  private boolean mHasProperties;
  private JSONObject mProps;
  private String mCrystalID;
  /**
   * Offset added to the local clock at Build time; with a clock of 1000 and a delta of -200, the
   * message is stamped 800.
   */
  private long mDeltaTime;

  public MessageBuilder(String deviceID, int version, MessageType mt, int nt, long deltaTime, MessageCategory cat, String crystalID) {

    this.mDeviceID = deviceID;
    this.mVersion = version;
    this.mType = MessageType.getCanonicalName(mt);
    this.mNetworkType = nt;
    this.mCat = cat;
    this.mHasProperties = false;
    this.mCrystalID = crystalID;
    this.mDeltaTime = deltaTime;

    this.mProps = new JSONObject();
  }

  /**
   * Same as the other constructor, but the type string is stored exactly as given instead of going
   * through MessageType.getCanonicalName.
   */
  public MessageBuilder(String deviceID, int version, String mt, int nt, long deltaTime, MessageCategory cat, String crystalID) {

    this.mDeviceID = deviceID;
    this.mVersion = version;
    this.mType = mt;
    this.mNetworkType = nt;
    this.mCat = cat;
    this.mHasProperties = false;
    this.mCrystalID = crystalID;
    this.mDeltaTime = deltaTime;

    this.mProps = new JSONObject();
  }

  public JSONObject Build() throws JSONException {
    JSONObject message = new JSONObject();

    message.put(MessageAttribute.getCanonicalName(MessageAttribute.TYPE), this.mType);
    message.put(MessageAttribute.getCanonicalName(MessageAttribute.CAT), MessageCategory.getCanonicalName(this.mCat));
    message.put(MessageAttribute.getCanonicalName(MessageAttribute.VERSION), this.mVersion);
    // The clock is read here rather than at construction, so a builder that is built again later
    // stamps each message with the current time.
    message.put(MessageAttribute.getCanonicalName(MessageAttribute.TIME), System.currentTimeMillis() + mDeltaTime);
    message.put(MessageAttribute.getCanonicalName(MessageAttribute.DEVICE_ID), this.mDeviceID);
    message.put(MessageAttribute.getCanonicalName(MessageAttribute.NT), this.mNetworkType);
    // A null crystal ID or device ID leaves its key out, since put with a null value removes the
    // mapping.
    message.put(MessageAttribute.getCanonicalName(MessageAttribute.CRYSTAL_ID), this.mCrystalID);
    // The debug key is added only when the flag is on, so it is always true when present.
    if (Config.IDBG) {
      message.put(MessageAttribute.getCanonicalName(MessageAttribute.DEBUG), Config.IDBG);
    }


    // This checks the flag, not how many entries mProps has, so SetProperties with an empty object
    // still emits an empty "props".
    if(mHasProperties) {
      message.put(MessageAttribute.getCanonicalName(MessageAttribute.PROPS), this.mProps);
    }

    return message;
  }

  /**
   * A null argument clears the properties, so "props" is left out of the built message until a
   * later AddProperty starts a fresh set.
   */
  public MessageBuilder SetProperties(JSONObject props) throws JSONException {

    if(props != null) {
      // The caller's object is kept by reference, so later AddProperty calls write into it and the
      // caller's own later changes appear in Build.
      this.mProps = props;
      this.mHasProperties = true;
    }
    else {
      this.mProps = new JSONObject();
      this.mHasProperties = false;
    }

    return this;
  }

  public MessageBuilder AddProperty(MessageProperty field, boolean value) throws JSONException {

    // Adding the same field twice keeps only the later value, since put replaces the mapping.
    this.mProps.put(MessageProperty.getCanonicalName(field), value);
    this.mHasProperties = true;

    return this;
  }

  public MessageBuilder AddProperty(MessageProperty field, float value) throws JSONException {

    // The float widens to double, and a NaN or infinite value makes put throw JSONException.
    this.mProps.put(MessageProperty.getCanonicalName(field), value);
    this.mHasProperties = true;

    return this;
  }

  public MessageBuilder AddProperty(MessageProperty field, double value) throws JSONException {

    this.mProps.put(MessageProperty.getCanonicalName(field), value);
    this.mHasProperties = true;

    return this;
  }

  public MessageBuilder AddProperty(MessageProperty field, int value) throws JSONException {

    this.mProps.put(MessageProperty.getCanonicalName(field), value);
    this.mHasProperties = true;

    return this;
  }

  public MessageBuilder AddProperty(MessageProperty field, long value) throws JSONException {

    this.mProps.put(MessageProperty.getCanonicalName(field), value);
    this.mHasProperties = true;

    return this;
  }

  public MessageBuilder AddProperty(MessageProperty field, String value) throws JSONException {

    this.mProps.put(MessageProperty.getCanonicalName(field), value);
    this.mHasProperties = true;

    return this;
  }

  public MessageBuilder AddProperty(MessageProperty field, JSONObject value) throws JSONException {

    // A null value removes the key but still sets the flag, so an empty "props" can be emitted.
    this.mProps.put(MessageProperty.getCanonicalName(field), value);
    this.mHasProperties = true;

    return this;
  }

  public MessageBuilder AddProperty(MessageProperty field, JSONArray value) throws JSONException {

    this.mProps.put(MessageProperty.getCanonicalName(field), value);
    this.mHasProperties = true;

    return this;
  }
}
