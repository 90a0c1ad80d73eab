/*
 * Describes one permission to request: its name, whether it is mandatory, an optional popup
 * message, and a thumbnail given as a resource id, a local URL or a remote URL. It is built
 * through the Lombok builder or rebuilt from a Parcel, and it implements Parcelable so instances
 * can be passed between Android components. The Parcel constructor and writeToParcel must keep the
 * same field order and encoding.
 */
package com.calteto.gramit.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class Permission implements Parcelable {

    private static final String TAG = Permission.class.getSimpleName();

    // name of the permission
    private String permissionName;

    // is this permission mandatory
    // default is false
    private Boolean isMandatory = false;

    // contextual message to be shown as popup
    private String popupMessage = null;

    // thumbnail resource id
    private int thumbnailResourceId;

    // thumbnail local url
    private String thumbnailLocalUrl;

    // Thumbnail remote url
    private String thumbnailRemoteUrl;

    /**
     * Lombok names builder methods after these parameters, so callers set thumbnails with
     * popupThumbnailResourceId and the like, even though the fields are named thumbnail*.
     */
    @Builder
    private Permission(@NonNull String permissionName,
                       Boolean isMandatory,
                       String popupMessage,
                       int popupThumbnailResourceId,
                       String popupThumbnailLocalUrl,
                       String popupThumbnailRemoteUrl) {
        this.permissionName = permissionName;
        // A builder call that never sets isMandatory passes null here, so the field keeps its
        // default of false.
        if (null != isMandatory)
            this.isMandatory = isMandatory;
        this.popupMessage = popupMessage;
        this.thumbnailResourceId = popupThumbnailResourceId;
        this.thumbnailLocalUrl = popupThumbnailLocalUrl;
        this.thumbnailRemoteUrl = popupThumbnailRemoteUrl;
    }

    protected Permission(Parcel in) {
        permissionName = in.readString();
        // The flag travels as an int: 1 reads as true, and any other value reads as false.
        isMandatory = in.readInt() == 1;
        popupMessage = in.readString();
        thumbnailResourceId = in.readInt();
        thumbnailLocalUrl = in.readString();
        thumbnailRemoteUrl = in.readString();
    }

    public static final Creator<Permission> CREATOR = new Creator<Permission>() {
        @Override
        public Permission createFromParcel(Parcel in) {
            return new Permission(in);
        }

        @Override
        public Permission[] newArray(int size) {
            return new Permission[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because none of the written fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in Permission(Parcel); swapping two
        // writeString calls would silently mix up the fields.
        dest.writeString(permissionName);
        dest.writeInt(isMandatory ? 1 : 0);
        dest.writeString(popupMessage);
        dest.writeInt(thumbnailResourceId);
        dest.writeString(thumbnailLocalUrl);
        dest.writeString(thumbnailRemoteUrl);
    }
}
