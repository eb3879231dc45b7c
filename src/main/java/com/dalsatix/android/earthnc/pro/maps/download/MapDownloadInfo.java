/*
 * Carries one download row and the param rows that belong to it, and sums their file counts for
 * progress. It can be sent through a Parcel: writeToParcel and CREATOR must keep the same field
 * order, the download's columns first, then the param count, then each param as one int array and
 * one long array.
 */
package com.dalsatix.android.earthnc.pro.maps.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One downloads row with its params rows. Arguments follow
 * MapDownloadProvider.sDownloadReadableColumnsArray.
 */
public class MapDownloadInfo implements Parcelable {
	public int mId;
	public String mTitle;
	public String mDescription;
	public String mDestinationPath;
	public int mResourceType;
	public int mSourceType;
	public double mLatitude;
	public double mLongitude;
	public int mMapZoom;
	public int mStartZoom;
	public int mEndZoom;
	public long mCreatedTime;
	public long mModifiedTime;
	public int mStatus;
	public int mNotificationUpdated;
	/**
	 * Starts empty rather than null, so both counts give 0 and the parcel holds a param count of 0
	 * until params are set.
	 */
	private MapDownloadParamInfo[] mMapParamInfoArr = new MapDownloadParamInfo[0];

	public MapDownloadInfo(int id, String title, String description, String destinationPath,
			int resourceType, int sourceType, double latitude, double longitude, int mapZoom,
			int startZoom, int endZoom, long createdTime, long modifiedTime, int status,
			int notificationUpdated) {
		mId = id;
		mTitle = title;
		mDescription = description;
		mDestinationPath = destinationPath;
		mResourceType = resourceType;
		mSourceType = sourceType;
		mLatitude = latitude;
		mLongitude = longitude;
		mMapZoom = mapZoom;
		mStartZoom = startZoom;
		mEndZoom = endZoom;
		mCreatedTime = createdTime;
		mModifiedTime = modifiedTime;
		mStatus = status;
		mNotificationUpdated = notificationUpdated;
	}

	public MapDownloadParamInfo[] getMapParamInfoArr() {
		return mMapParamInfoArr;
	}

	public void setMapParamInfoArr(MapDownloadParamInfo[] mapParamInfoArr) {
		mMapParamInfoArr = mapParamInfoArr;
	}

	/**
	 * Adds up every zoom level's tile count; a download with three params of 4, 16 and 64 tiles
	 * gives 84.
	 */
	public int getTotalFileCount() {
		int count = 0;
		for (MapDownloadParamInfo paramInfo : mMapParamInfoArr) {
			count += paramInfo.mTotalFileCount;
		}
		return count;
	}

	/**
	 * Work is split over four threads per param, so each param's four counters are added before
	 * moving to the next.
	 */
	public int getDownloadedFileCount() {
		int count = 0;
		for (MapDownloadParamInfo paramInfo : mMapParamInfoArr) {
			count += paramInfo.mThread1DownloadCount + paramInfo.mThread2DownloadCount
					+ paramInfo.mThread3DownloadCount + paramInfo.mThread4DownloadCount;
		}
		return count;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mId);
		out.writeString(mTitle);
		out.writeString(mDescription);
		out.writeString(mDestinationPath);
		out.writeInt(mResourceType);
		out.writeInt(mSourceType);
		out.writeDouble(mLatitude);
		out.writeDouble(mLongitude);
		out.writeInt(mMapZoom);
		out.writeInt(mStartZoom);
		out.writeInt(mEndZoom);
		out.writeLong(mCreatedTime);
		out.writeLong(mModifiedTime);
		out.writeInt(mStatus);
		out.writeInt(mNotificationUpdated);
		// The length goes first so that createFromParcel knows how many array pairs to read back.
		out.writeInt(mMapParamInfoArr.length);
		for (MapDownloadParamInfo p : mMapParamInfoArr) {
			// The twelve ints keep the four thread counters together at the end, even though the
			// constructor takes the two times between thread 2 and thread 3.
			out.writeIntArray(new int[] {p.mId, p.mDownloadId, p.mStartX, p.mStartY, p.mEndX, p.mEndY, p.mZoom,
					p.mTotalFileCount, p.mThread1DownloadCount, p.mThread2DownloadCount,
					p.mThread3DownloadCount, p.mThread4DownloadCount});
			out.writeLongArray(new long[] {p.mCreatedTime, p.mModifiedTime});
		}
	}

	public static final Parcelable.Creator<MapDownloadInfo> CREATOR = new Parcelable.Creator<MapDownloadInfo>() {
		@Override
		public MapDownloadInfo createFromParcel(Parcel in) {
			MapDownloadInfo info = new MapDownloadInfo(in.readInt(), in.readString(), in.readString(),
					in.readString(), in.readInt(), in.readInt(), in.readDouble(), in.readDouble(),
					in.readInt(), in.readInt(), in.readInt(), in.readLong(), in.readLong(),
					in.readInt(), in.readInt());
			// Reads exactly the count written before the params, then one int array and one long
			// array per param, the same order writeToParcel used.
			MapDownloadParamInfo[] params = new MapDownloadParamInfo[in.readInt()];
			for (int i = 0; i < params.length; i++) {
				int[] v = in.createIntArray();
				long[] t = in.createLongArray();
				// v[10] and v[11] are the thread 3 and thread 4 counters; they go last because the
				// constructor takes the two times from t before them.
				params[i] = new MapDownloadParamInfo(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7],
						v[8], v[9], t[0], t[1], v[10], v[11]);
			}
			info.setMapParamInfoArr(params);
			return info;
		}

		@Override
		public MapDownloadInfo[] newArray(int size) {
			return new MapDownloadInfo[size];
		}
	};
}
