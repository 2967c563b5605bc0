/*
 * Wraps a JSONObject of fitness readings together with the error from the last request and the
 * time of the last update. FIT_FIELDS lists the calorie, distance and step fields but not the
 * duration field. Until markUpdateTime runs, getLastUpdateTime returns a value near
 * Long.MAX_VALUE.
 */
package com.evdevel.apctools.locker.util;

import com.google.android.gms.fitness.data.Field;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FitnessInfo {

  private JSONObject content;
  public static final Field KEY_TIME = Field.FIELD_DURATION;
  public static final Field KEY_CAL = Field.FIELD_CALORIES;
  public static final Field KEY_STEPS = Field.FIELD_STEPS;
  public static final Field KEY_DIST = Field.FIELD_DISTANCE;

  public static final List<Field> FIT_FIELDS = Arrays.asList(
  	KEY_CAL,
  	KEY_DIST,
  	KEY_STEPS
  );

  public static final int[] STILL_ACTIVITIES = {
    0,
    3
  };

  private Exception mRequestError;

  // one day before Long.MAX_VALUE until the first update is marked
  private long mUpdateTime = Long.MAX_VALUE - 24 * 60 * 60 * 1000L;
  public FitnessInfo() {
    content = new JSONObject();
  }
  /**
   * Keeps the given object itself, so later changes made through either reference are visible to
   * both.
   */
  public FitnessInfo(JSONObject content) {
    this.content = content;
  }
  /**
   * Throws JSONException when the text is not a valid JSON object.
   */
  public FitnessInfo(String json) throws JSONException {
    content = new JSONObject(json);
  }
  public JSONObject getContent() {
    return content;
  }

  public Exception getRequestError() {
    return mRequestError;
  }

  public void setRequestError(Exception requestError) {
    mRequestError = requestError;
  }

  @Override
  public String toString() {
    return content.toString();
  }

  /**
   * Stamps the current wall-clock time, replacing the initial far-future value.
   */
  public void markUpdateTime() {
    mUpdateTime = System.currentTimeMillis();
  }

  public long getLastUpdateTime() {
    return mUpdateTime;
  }
}
