/*
 * Carries five string fields with plain getters and setters and passes them between components
 * through a Parcel. writeToParcel and the Parcel constructor must use the same field order,
 * because a Parcel is read back in the order it was written.
 */
package com.renmedex.vehimanagement;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One traffic violation of a vehicle, as the violation service lists it.
 */
public class illegal implements Parcelable {
    private String time;
    private String addr;
    private String money;
    private String score;
    private String violation;

    public illegal() {
    }

    /**
     * Reads in the order writeToParcel writes: time, addr, money, score, violation. A change to
     * one method must be mirrored in the other.
     */
    protected illegal(Parcel in) {
        time = in.readString();
        addr = in.readString();
        money = in.readString();
        score = in.readString();
        violation = in.readString();
    }

    public String getTime() { return time; }

    public void setTime(String time) { this.time = time; }

    public String getAddr() { return addr; }

    public void setAddr(String addr) { this.addr = addr; }

    public String getMoney() { return money; }

    public void setMoney(String money) { this.money = money; }

    public String getScore() { return score; }

    public void setScore(String score) { this.score = score; }

    public String getViolation() { return violation; }

    public void setViolation(String violation) { this.violation = violation; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(time);
        dest.writeString(addr);
        dest.writeString(money);
        dest.writeString(score);
        dest.writeString(violation);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Android looks up a Parcelable's static field named CREATOR to rebuild single objects and
     * arrays of them.
     */
    public static final Creator<illegal> CREATOR = new Creator<illegal>() {
        @Override
        public illegal createFromParcel(Parcel in) {
            return new illegal(in);
        }

        @Override
        public illegal[] newArray(int size) {
            return new illegal[size];
        }
    };
}
