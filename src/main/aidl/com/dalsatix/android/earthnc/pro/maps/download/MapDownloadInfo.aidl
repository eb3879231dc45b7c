package com.dalsatix.android.earthnc.pro.maps.download;

parcelable MapDownloadInfo;
