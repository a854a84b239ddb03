/*
 * Reads the "sdk_options" part of a JSON payload into display settings for an in-app view: overlay
 * color, padding, type, timeout, position and size, close button, corners and entry and exit
 * animations. fromJson and parseSdkOptions build an instance through the private JSON constructor,
 * which leaves each field at its declared default when its key is missing. The getters hand values
 * to view code, converting sizes and paddings with DeviceInfo.dpToPx and building animations
 * through AnimationFactory. Instances also travel as a Parcelable, so writeToParcel and the Parcel
 * constructor must keep one field order.
 */
package com.dorbevex.android.internal.display.option;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.animation.Animation;

import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.utils.NumberConverter;

import org.json.JSONObject;

/**
 * Class for reading and interpreting display options
 *
 */
public class DisplayOption implements Parcelable {

    /**
     * Target width, and with sizeVertical the height, after computeSize fits them to the screen.
     * Both are 0 when no usable size was given, when the request reaches the screen on both axes,
     * or after a reset.
     */
    private double sizeHorizontal = 0;
    private double sizeVertical = 0;
    private double ratio = 1;
    private int position = Gravity.CENTER;
    private double entryDelay = 0;
    private String entryEffect = "fadein";
    private double exitDelay = 0;
    private String exitEffect = "fadeout";
    private DisplayType type = DisplayType.POPUP;
    /**
     * Stays 1 unless the corner type is "rounded", which sets 0 and reads a radius.
     */
    private int cornerType = 1;
    private int cornerRadius = 0;
    private String category = null;
    private int color = Color.TRANSPARENT;
    private int paddingTop = 0;
    private int paddingBottom = 0;
    private int paddingLeft = 0;
    private int paddingRight = 0;
    /**
     * In milliseconds, and 0 when the value is "none" or absent.
     */
    private long timeout = 0;
    private boolean hasCloseButton = true;
    /**
     * In milliseconds, converted from the seconds given in appear_timeout.
     */
    private double closeButtonAppearTime = 0;
    private float closeButtonSize = 20;

    /**
     * Returns at once when there is no "window" object. Type and animation are read from opt
     * itself, but this early return leaves them at their defaults as well.
     */
    private DisplayOption(JSONObject opt) {
        final JSONObject w = opt.optJSONObject("window");
        if(w == null) return;

        // Overlay
        final JSONObject overlay = w.optJSONObject("overlay");
        if(overlay != null) {
            // The "00" default parses to 0 percent. The "transparent" default lacks the "#" form
            // that ColorParser expects, so unless a real color is given the result is
            // Color.TRANSPARENT.
            final String transparency = overlay.optString("opacity", "00");
            final String hexColor = overlay.optString("color", "transparent");
            color = ColorParser.parseColor(transparency, hexColor);
        }

        // Padding
        JSONObject padding = w.optJSONObject("padding");
        if(padding != null) {
            this.paddingBottom = padding.optInt("bottom", 0);
            this.paddingTop = padding.optInt("top", 0);
            this.paddingLeft = padding.optInt("left", 0);
            this.paddingRight = padding.optInt("right", 0);
        }

        // The type is read from the options object itself, not from "window".
        type = parseType(opt.optString("type"));

        // Timeout
        String timeoutRaw = w.optString("timeout");
        // optString gives an empty string, not null, for a missing key, and that case reaches
        // optInt's default of 0. Seconds become milliseconds, so "5" gives 5000.
        if(timeoutRaw == null || timeoutRaw.equalsIgnoreCase("none")) timeout = 0;
        else timeout = w.optInt("timeout", 0) * 1000L;

        //Size
        position = parsePosition(w.optString("position", "center"));
        JSONObject size = w.optJSONObject("size");
        if(size != null) {
            // Sizes are read as whole numbers, so the 0.1 test requires both to be at least 1.
            // Otherwise the size stays 0 and ratio stays 1.
            double h = size.optInt("horizontal", 0);
            double v = size.optInt("vertical", 0);
            if(h > 0.1 && v > 0.1) {
                this.ratio = w.optDouble("ratio", 1);
                computeSize(h, v);
            }
        }

        // category
        this.category = w.optString("category");

        // close button
        final JSONObject closeButtonJson = w.optJSONObject("close_button");
        if(closeButtonJson != null) {
            final Object closeButtonAppearTime = closeButtonJson.opt("appear_timeout");
            // Only numeric values set a delay. A value of 0 or less keeps the button with no
            // delay, and a positive one is stored in milliseconds, so 2.5 becomes 2500. If
            // NumberConverter throws, the value counts as 0.
            if(closeButtonAppearTime instanceof Integer || closeButtonAppearTime instanceof Double) {
                double secAsDouble = 0;
                try {
                    secAsDouble = NumberConverter.toDouble(closeButtonAppearTime);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                if(secAsDouble <= 0) {
                    this.hasCloseButton = true;
                } else if (secAsDouble > 0) {
                    this.closeButtonAppearTime = secAsDouble * 1000;
                    this.hasCloseButton = true;
                }
            } else if(closeButtonAppearTime instanceof String) {
                // Any string other than "never" leaves the close-button defaults unchanged.
                final String appearTime = ((String) closeButtonAppearTime).trim().toLowerCase();
                if("never".equals(appearTime))
                    this.hasCloseButton = false;
            }
        }

        // corner type
        final JSONObject c = w.optJSONObject("corner");
        if(c != null) {
            String cornerStringType = c.optString("type", "normal");
            if(cornerStringType.equalsIgnoreCase("rounded")){
                cornerType = 0;
                cornerRadius = c.optInt("radius", 0);
            }
        }

        // animations
        final JSONObject animation = opt.optJSONObject("animation");
        if(animation != null){
            JSONObject entry = animation.optJSONObject("entry");
            if(entry != null) {
                // This "delay" later becomes the animation's duration, in seconds capped at 5, in
                // getEntryAnimation; the exit delay works the same way in getExitAnimation.
                entryDelay = entry.optDouble("delay", 0);
                entryEffect = entry.optString("effect", "fadein");
            }

            JSONObject exit = animation.optJSONObject("exit");
            if(exit != null){
                exitDelay = exit.optDouble("delay", 0);
                exitEffect = exit.optString("effect", "fadeout");
            }
        }
    }

    /**
     * Matches enum names ignoring case. Empty, missing or unknown types give POPUP.
     */
    private DisplayType parseType(String rawType) {
        if (DisplayType.BANNER.name().equalsIgnoreCase(rawType)) {
            return DisplayType.BANNER;
        } else if (DisplayType.FULLSCREEN.name().equalsIgnoreCase(rawType)) {
            return DisplayType.FULLSCREEN;
        }
        else if (DisplayType.EMBEDDED.name().equalsIgnoreCase(rawType)) {
            return DisplayType.EMBEDDED;
        }

        return DisplayType.POPUP;
    }

    /**
     * Never returns null. A payload without an "sdk_options" object gives an instance with all defaults.
     */
    public static DisplayOption fromJson(JSONObject o){
        // A null from parseSdkOptions is replaced by an instance holding every default.
        DisplayOption result;
        if((result = parseSdkOptions(o)) != null) return result;
        return new DisplayOption();
    }

    public DisplayOption() {

    }

    /**
     * Keeps the requested size when it fits the screen and otherwise scales it down with the same
     * aspect. For a 1080×1920 screen and a 1200×1000 request, the width difference is 120 and the
     * height difference is -920, so width becomes 1080 and height 1000·1080/1200 = 900. When the
     * request reaches or exceeds the screen on both axes, both sizes become 0.
     */
    private void computeSize(double width, double height) {
        int[] size = DeviceInfo.getScreenSize();
        int deviceWidth = size[0];
        int deviceHeight = size[1];

        double heightToDeviceDiff = height - deviceHeight;
        double widthToDeviceDiff = width - deviceWidth;

        if(heightToDeviceDiff >= 0 && widthToDeviceDiff >= 0){
            sizeHorizontal = 0;
            sizeVertical = 0;
        }
        else if(heightToDeviceDiff > 0){
            this.sizeVertical = deviceHeight;
            this.sizeHorizontal = width * deviceHeight / height;
        }
        else if(widthToDeviceDiff > 0){
            this.sizeHorizontal = deviceWidth;
            this.sizeVertical = height * deviceWidth / width;
        }
        else{
            this.sizeHorizontal = width;
            this.sizeVertical = height;
        }
    }

    /**
     * Null, blank and unknown names all fall back to CENTER. centerTop yields only horizontal
     * centering, with no vertical flag.
     */
    private int parsePosition(String pos) {
        if(pos == null || pos.trim().length() == 0 || pos.equalsIgnoreCase("center")) return Gravity.CENTER;
        if(pos.equalsIgnoreCase("centerTop")) return Gravity.CENTER_HORIZONTAL;
        if(pos.equalsIgnoreCase("centerBottom")) return Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        if(pos.equalsIgnoreCase("topLeft")) return Gravity.START | Gravity.TOP;
        if(pos.equalsIgnoreCase("topRight")) return Gravity.RIGHT | Gravity.TOP;
        if(pos.equalsIgnoreCase("bottomLeft")) return Gravity.START | Gravity.BOTTOM;
        if(pos.equalsIgnoreCase("bottomRight")) return Gravity.RIGHT | Gravity.BOTTOM;
        if(pos.equalsIgnoreCase("centerLeft")) return Gravity.CENTER_VERTICAL | Gravity.START;
        if(pos.equalsIgnoreCase("centerRight")) return Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        return Gravity.CENTER;
    }

    /**
     * Returns null when the payload is null or has no "sdk_options" object.
     */
    public static DisplayOption parseSdkOptions(JSONObject payload) {
        DisplayOption result = null;
        if(payload != null && payload.optJSONObject("sdk_options") != null){
            JSONObject optionsObject = payload.optJSONObject("sdk_options");
            result = new DisplayOption(optionsObject);
        }

        return result;
    }

    /**
     * intValue truncates toward zero, so 900.7 becomes 900.
     */
    private int horizontalSizeInt() {
        return new Double(sizeHorizontal).intValue();
    }

    private int verticalSizeInt() {
        return new Double(sizeVertical).intValue();
    }

    public int getColor() {
        return color;
    }

    /**
     * The duration loaded for the effect is replaced. The entry delay in seconds, capped at 5,
     * becomes milliseconds, so 0.25 gives 250 and 7 gives 5000. This also replaces the 0 set on
     * the instant fallback animation.
     */
    public Animation getEntryAnimation(Context context) {
        Animation ani = AnimationFactory.createAnimation(entryEffect, context, "entry");

        // Duration is in millisec.
        long duration = Double.valueOf(Math.min(entryDelay, 5) * 1000).longValue();
        ani.setDuration(duration);

        return ani;
    }

    public Animation getExitAnimation(Context context) {
        // Follows the same duration rule as entry, using exitEffect and exitDelay.
        Animation ani = AnimationFactory.createAnimation(exitEffect, context, "exit");

        // Duration is in millisec.
        long duration = Double.valueOf(Math.min(exitDelay, 5) * 1000).longValue();
        ani.setDuration(duration);
        return ani;
    }

    public DisplayType getType() {
        return type;
    }

    public int getPosition() {
        return position;
    }

    public long getTimeout() {
        return timeout;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these back in exactly this order and with the same types.
        // Adding or moving a field needs the same change in both places.
        dest.writeDouble(this.sizeHorizontal);
        dest.writeDouble(this.sizeVertical);
        dest.writeDouble(this.ratio);
        dest.writeInt(this.position);
        dest.writeDouble(this.entryDelay);
        dest.writeString(this.entryEffect);
        dest.writeDouble(this.exitDelay);
        dest.writeString(this.exitEffect);
        // The type is written as its ordinal, or -1 for null, so reordering DisplayType's
        // constants changes which constant a written value maps to.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeInt(this.cornerType);
        dest.writeInt(this.cornerRadius);
        dest.writeString(this.category);
        dest.writeInt(this.color);
        dest.writeInt(this.paddingTop);
        dest.writeInt(this.paddingBottom);
        dest.writeInt(this.paddingLeft);
        dest.writeInt(this.paddingRight);
        dest.writeLong(this.timeout);
        dest.writeByte(this.hasCloseButton ? (byte) 1 : (byte) 0);
        dest.writeDouble(this.closeButtonAppearTime);
        dest.writeFloat(this.closeButtonSize);
    }

    protected DisplayOption(Parcel in) {
        this.sizeHorizontal = in.readDouble();
        this.sizeVertical = in.readDouble();
        this.ratio = in.readDouble();
        this.position = in.readInt();
        this.entryDelay = in.readDouble();
        this.entryEffect = in.readString();
        this.exitDelay = in.readDouble();
        this.exitEffect = in.readString();
        int typeOrdinal = in.readInt();
        // -1 restores a null type, and any other value indexes DisplayType.values().
        this.type = typeOrdinal == -1 ? null : DisplayType.values()[typeOrdinal];
        this.cornerType = in.readInt();
        this.cornerRadius = in.readInt();
        this.category = in.readString();
        this.color = in.readInt();
        this.paddingTop = in.readInt();
        this.paddingBottom = in.readInt();
        this.paddingLeft = in.readInt();
        this.paddingRight = in.readInt();
        this.timeout = in.readLong();
        this.hasCloseButton = in.readByte() != 0;
        this.closeButtonAppearTime = in.readDouble();
        this.closeButtonSize = in.readFloat();
    }

    public static final Parcelable.Creator<DisplayOption> CREATOR = new Parcelable.Creator<DisplayOption>() {
        @Override
        public DisplayOption createFromParcel(Parcel source) {
            return new DisplayOption(source);
        }

        @Override
        public DisplayOption[] newArray(int size) {
            return new DisplayOption[size];
        }
    };

    /**
     * Converts the truncated width to pixels with DeviceInfo.dpToPx.
     */
    public int getHorizontalSizePx() {
        return DeviceInfo.dpToPx(horizontalSizeInt());
    }

    public int getHorizontalSize() {
        return horizontalSizeInt();
    }

    public int getVerticalSizePx() {
        return DeviceInfo.dpToPx(verticalSizeInt());
    }

    public int getVerticalSize() {
        return verticalSizeInt();
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public int getCornerType() {
        return cornerType;
    }

    public double getCloseButtonAppearTime() {
        return closeButtonAppearTime;
    }

    public int getPaddingBottomPx() {
        return DeviceInfo.dpToPx(paddingBottom);
    }

    public int getPaddingLeftPx() {
        return DeviceInfo.dpToPx(paddingLeft);
    }

    public int getPaddingTopPx() {
        return DeviceInfo.dpToPx(paddingTop);
    }

    public int getPaddingRightPx() {
        return DeviceInfo.dpToPx(paddingRight);
    }

    public boolean hasCloseButton() {
        return hasCloseButton;
    }

    /**
     * After a reset, the size getters return 0 for that axis.
     */
    public void resetSizeHorizontal() {
        this.sizeHorizontal = 0;
    }

    public void resetSizeVertical() {
        this.sizeVertical = 0;
    }

    public float getCloseButtonSize() {
        return closeButtonSize;
    }

    /**
     * Sets the appear time to 1, in the same millisecond unit the JSON parsing stores.
     */
    public void setCloseButtonAppearTime() {
        this.closeButtonAppearTime = 1;
    }

    public enum DisplayType {
        BANNER,
        EMBEDDED,
        FULLSCREEN,
        POPUP;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DisplayOption that = (DisplayOption) o;

        if (Double.compare(that.sizeHorizontal, sizeHorizontal) != 0) return false;
        if (Double.compare(that.sizeVertical, sizeVertical) != 0) return false;
        if (Double.compare(that.ratio, ratio) != 0) return false;
        if (position != that.position) return false;
        if (Double.compare(that.entryDelay, entryDelay) != 0) return false;
        if (Double.compare(that.exitDelay, exitDelay) != 0) return false;
        if (cornerType != that.cornerType) return false;
        if (cornerRadius != that.cornerRadius) return false;
        if (color != that.color) return false;
        if (paddingTop != that.paddingTop) return false;
        if (paddingBottom != that.paddingBottom) return false;
        if (paddingLeft != that.paddingLeft) return false;
        if (paddingRight != that.paddingRight) return false;
        if (timeout != that.timeout) return false;
        if (hasCloseButton != that.hasCloseButton) return false;
        if (closeButtonAppearTime != that.closeButtonAppearTime) return false;
        if (entryEffect != null ? !entryEffect.equals(that.entryEffect) : that.entryEffect != null)
            return false;
        if (exitEffect != null ? !exitEffect.equals(that.exitEffect) : that.exitEffect != null)
            return false;
        if (type != that.type) return false;
        return category != null ? category.equals(that.category) : that.category == null;
    }

    @Override
    public String toString() {
        // Lists every field except closeButtonSize.
        return "DisplayOption{" +
                "category='" + category + '\'' +
                ", sizeHorizontal=" + sizeHorizontal +
                ", sizeVertical=" + sizeVertical +
                ", ratio=" + ratio +
                ", position=" + position +
                ", entryDelay=" + entryDelay +
                ", entryEffect='" + entryEffect + '\'' +
                ", exitDelay=" + exitDelay +
                ", exitEffect='" + exitEffect + '\'' +
                ", type=" + type +
                ", cornerType=" + cornerType +
                ", cornerRadius=" + cornerRadius +
                ", color=" + color +
                ", paddingTop=" + paddingTop +
                ", paddingBottom=" + paddingBottom +
                ", paddingLeft=" + paddingLeft +
                ", paddingRight=" + paddingRight +
                ", timeout=" + timeout +
                ", hasCloseButton=" + hasCloseButton +
                ", closeButtonAppearTime=" + closeButtonAppearTime +
                '}';
    }

    public void showCloseButton() {
        this.hasCloseButton = true;
    }
}
