/*
 * Holds a beacon's ids and trigger flag, plus the AltBeacon sighting that setBeaconData adds
 * later. It is Parcelable so it can travel in intent extras, which means writeToParcel and the
 * Parcel constructor must keep the same field order.
 */
package re.notifica.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.altbeacon.beacon.Beacon;

/**
 * A beacon of a region, with its last AltBeacon sighting. Triggering beacons raise enter and exit
 * intents.
 */
public class NotificareBeacon implements Parcelable {

	private String beaconId;
	private String regionId;
	private int major;
	private int minor;
	private boolean triggers;
	private Beacon beaconData;

	public NotificareBeacon(String beaconId, String regionId, int major, int minor, boolean triggers) {
		this.beaconId = beaconId;
		this.regionId = regionId;
		this.major = major;
		this.minor = minor;
		this.triggers = triggers;
	}

	protected NotificareBeacon(Parcel in) {
		// Java evaluates arguments left to right, so the reads follow the write order: beaconId,
		// regionId, major, minor, then triggers as an int.
		this(in.readString(), in.readString(), in.readInt(), in.readInt(), in.readInt() != 0);
		// Beacon's class loader lets the nested AltBeacon parcel be rebuilt; a null beaconData
		// written by writeParcelable reads back as null.
		beaconData = in.readParcelable(Beacon.class.getClassLoader());
	}

	public String getBeaconId() {
		return beaconId;
	}

	public String getRegionId() {
		return regionId;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public boolean getTriggers() {
		return triggers;
	}

	public Beacon getBeaconData() {
		return beaconData;
	}

	public void setBeaconData(Beacon beaconData) {
		this.beaconData = beaconData;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(beaconId);
		out.writeString(regionId);
		out.writeInt(major);
		out.writeInt(minor);
		// triggers travels as 1 or 0 and is read back with != 0.
		out.writeInt(triggers ? 1 : 0);
		out.writeParcelable(beaconData, flags);
	}

	public static final Creator<NotificareBeacon> CREATOR = new Creator<NotificareBeacon>() {
		@Override
		public NotificareBeacon createFromParcel(Parcel in) {
			return new NotificareBeacon(in);
		}

		@Override
		public NotificareBeacon[] newArray(int size) {
			return new NotificareBeacon[size];
		}
	};
}
