/*
 * Immutable set of values an order screen starts from, passed between components as a Parcelable.
 * The constructor sets all nine fields once. writeToParcel writes them, and the Parcel constructor
 * reads them back in the same order: six strings, then three flags as bytes. Android rebuilds
 * instances through CREATOR.
 */
package com.ixdalio.rx.payment.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What an order screen needs: the plan (and, to choose a course in it, the course), what it shows
 * and which ways to pay it offers.
 */
public class PlanOrderConfiguration implements Parcelable {
    private final String loginName;
    private final String planId;
    private final String courseId;
    private final String planName;
    private final String courseName;
    private final String image;
    private final boolean showPrice;
    private final boolean showAlipay;
    private final boolean showActivateCard;

    public PlanOrderConfiguration(String loginName, String planId, String courseId, String planName,
                                  String courseName, String image, boolean showPrice,
                                  boolean showAlipay, boolean showActivateCard) {
        this.loginName = loginName;
        this.planId = planId;
        this.courseId = courseId;
        this.planName = planName;
        this.courseName = courseName;
        this.image = image;
        this.showPrice = showPrice;
        this.showAlipay = showAlipay;
        this.showActivateCard = showActivateCard;
    }

    /**
     * Reads must follow writeToParcel's order exactly, because a Parcel keeps no field names.
     * Swapping two readString calls would silently exchange, for example, planName and courseName.
     */
    protected PlanOrderConfiguration(Parcel in) {
        loginName = in.readString();
        planId = in.readString();
        courseId = in.readString();
        planName = in.readString();
        courseName = in.readString();
        image = in.readString();
        // A boolean travels as one byte. writeToParcel writes only 1 or 0, and any non-zero byte
        // reads back as true.
        showPrice = in.readByte() != 0;
        showAlipay = in.readByte() != 0;
        showActivateCard = in.readByte() != 0;
    }

    /**
     * Android finds this public static field by the name CREATOR to unparcel the class, and
     * newArray lets it build typed arrays.
     */
    public static final Creator<PlanOrderConfiguration> CREATOR = new Creator<PlanOrderConfiguration>() {
        @Override
        public PlanOrderConfiguration createFromParcel(Parcel in) {
            return new PlanOrderConfiguration(in);
        }

        @Override
        public PlanOrderConfiguration[] newArray(int size) {
            return new PlanOrderConfiguration[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, and readString returns it, so a null field such as courseId
        // survives the round trip.
        dest.writeString(loginName);
        dest.writeString(planId);
        dest.writeString(courseId);
        dest.writeString(planName);
        dest.writeString(courseName);
        dest.writeString(image);
        dest.writeByte((byte) (showPrice ? 1 : 0));
        dest.writeByte((byte) (showAlipay ? 1 : 0));
        dest.writeByte((byte) (showActivateCard ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // 0, since no file descriptors are written.
        return 0;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getPlanId() {
        return planId;
    }

    public String getCourseId() {
        return courseId;
    }

    public String getPlanName() {
        return planName;
    }

    public String getCourseName() {
        return courseName;
    }

    public String getImage() {
        return image;
    }

    public boolean isShowPrice() {
        return showPrice;
    }

    public boolean isShowAlipay() {
        return showAlipay;
    }

    public boolean isShowActivateCard() {
        return showActivateCard;
    }
}
