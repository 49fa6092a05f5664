/*
 * Carries a question-style chat message as JSON: free text, several labeled string fields, an
 * optional voice URI and a list of image URLs. The two constructors parse incoming bytes or a
 * parcel into the fields, and encode rebuilds the JSON from the fields and returns it as UTF-8
 * bytes. writeToParcel writes whichever JSON object was last parsed or built. The setters change
 * only the fields, so encode must run after them before writeToParcel, or the parcel carries the
 * older JSON.
 */
package com.priderel.app.infox.im;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "Infox:IssueMsg", flag = 0)
public class IssueMessage extends MessageContent {
    private String text;
    private String area;
    private String crop;
    private String weather;
    private String manure;
    private String gold;
    private String voiceUri;
    private String[] imageUrls;

    /**
     * Last parsed or built JSON form of the message; both constructors and encode set it,
     * writeToParcel and getJsonObj read it, and the field setters never update it.
     */
    private JSONObject jsonObj;

    /**
     * Turns the object into UTF-8 bytes and parses them back through the byte constructor, so the
     * fields are filled exactly as for received bytes; returns null if the encoding is rejected.
     */
    public static IssueMessage obtain(JSONObject obj) {
        byte[] bytes = null;
        IssueMessage msg = null;

        try {
            bytes = obj.toString().getBytes("UTF-8");
            msg = new IssueMessage(bytes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return msg;
    }

    /**
     * A missing key leaves its field null. A JSON error stops parsing and is only logged, so any
     * field not yet reached stays null and a partly filled message can result.
     */
    public IssueMessage(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
        }

        try {
            jsonObj = new JSONObject(jsonStr);

            if (jsonObj.has("text")) {
                text = jsonObj.optString("text");
            }

            if (jsonObj.has("area")) {
                area = jsonObj.optString("area");
            }

            if (jsonObj.has("crop")) {
                crop = jsonObj.optString("crop");
            }

            if (jsonObj.has("weather")) {
                weather = jsonObj.optString("weather");
            }

            if (jsonObj.has("manure")) {
                manure = jsonObj.optString("manure");
            }

            if (jsonObj.has("gold")) {
                gold = jsonObj.optString("gold");
            }

            if (jsonObj.has("voiceUri")) {
                voiceUri = jsonObj.optString("voiceUri");
            }

            // An empty array leaves imageUrls null rather than a zero-length array, so callers see
            // null for both a missing and an empty list; a non-array value throws and is caught
            // below.
            if (jsonObj.has("imageUrls")) {
                JSONArray urls = jsonObj.getJSONArray("imageUrls");

                if (urls.length() > 0) {
                    String[] arr = new String[jsonObj.getJSONArray("imageUrls").length()];
                    for (int i = 0; i < arr.length; i++) {
                        arr[i] = jsonObj.getJSONArray("imageUrls").getString(i);
                    }
                    imageUrls = arr;
                }
            }
        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }
    }

    /**
     * Reads the JSON string that writeToParcel wrote and fills the fields by the same rules as the
     * byte constructor.
     */
    public IssueMessage(Parcel in) {
        String jsonStr = ParcelUtils.readFromParcel(in);

        try {
            jsonObj = new JSONObject(jsonStr);

            if (jsonObj.has("text")) {
                text = jsonObj.optString("text");
            }

            if (jsonObj.has("area")) {
                area = jsonObj.optString("area");
            }

            if (jsonObj.has("crop")) {
                crop = jsonObj.optString("crop");
            }

            if (jsonObj.has("weather")) {
                weather = jsonObj.optString("weather");
            }

            if (jsonObj.has("manure")) {
                manure = jsonObj.optString("manure");
            }

            if (jsonObj.has("gold")) {
                gold = jsonObj.optString("gold");
            }

            if (jsonObj.has("voiceUri")) {
                voiceUri = jsonObj.optString("voiceUri");
            }

            if (jsonObj.has("imageUrls")) {
                JSONArray urls = jsonObj.getJSONArray("imageUrls");

                if (urls.length() > 0) {
                    String[] arr = new String[jsonObj.getJSONArray("imageUrls").length()];
                    for (int i = 0; i < arr.length; i++) {
                        arr[i] = jsonObj.getJSONArray("imageUrls").getString(i);
                    }
                    imageUrls = arr;
                }
            }
        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }
    }

    public static final Parcelable.Creator<IssueMessage> CREATOR = new Parcelable.Creator<IssueMessage>() {

        @Override
        public IssueMessage createFromParcel(Parcel source) {
            return new IssueMessage(source);
        }

        @Override
        public IssueMessage[] newArray(int size) {
            return new IssueMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the stored JSON rather than the fields, so setter changes made since the last
        // encode or parse are not carried.
        ParcelUtils.writeToParcel(dest, jsonObj.toString());
    }

    @Override
    public byte[] encode() {
        // Starts from a fresh object, so keys left from a previously parsed message never reach
        // the output.
        jsonObj = new JSONObject();

        try {
            // In org.json, putting a null value removes the key, so unset fields are left out;
            // decoding that output leaves them null again.
            jsonObj.put("text", text);
            jsonObj.put("area", area);
            jsonObj.put("crop", crop);
            jsonObj.put("weather", weather);
            jsonObj.put("manure", manure);
            jsonObj.put("gold", gold);
            jsonObj.put("voiceUri", voiceUri);

            // The array is always written, empty when there are no URLs; the byte constructor
            // turns an empty array back into null.
            JSONArray imageArr = new JSONArray();
            if (imageUrls != null && imageUrls.length > 0) {
                for (String url : imageUrls) {
                    imageArr.put(url);
                }
            }

            jsonObj.put("imageUrls", imageArr);
        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }

        try {
            // Null is returned only when UTF-8 encoding is rejected.
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getVoiceUri() {
        return voiceUri;
    }

    public void setVoiceUri(String voiceUri) {
        this.voiceUri = voiceUri;
    }

    public String[] getImageUrls() {
        return imageUrls;
    }

    public void setImageUrls(String[] imageUrls) {
        this.imageUrls = imageUrls;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getCrop() {
        return crop;
    }

    public void setCrop(String crop) {
        this.crop = crop;
    }

    public String getWeather() {
        return weather;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    public String getManure() {
        return manure;
    }

    public void setManure(String manure) {
        this.manure = manure;
    }

    public String getGold() {
        return gold;
    }

    public void setGold(String gold) {
        this.gold = gold;
    }

    /**
     * Reflects the last parse or encode, not the current field values.
     */
    public JSONObject getJsonObj() {
        return jsonObj;
    }

    /**
     * Replaces the JSON that writeToParcel sends without touching the fields.
     */
    public void setJsonObj(JSONObject jsonObj) {
        this.jsonObj = jsonObj;
    }
}
