package com.dalsatix.android.earthnc.pro.maps.download;

import com.dalsatix.android.earthnc.pro.maps.download.MapDownloadInfo;

interface IMapDownloadService {
    void updateDownloads();
    void startDownload(in MapDownloadInfo mapDownloadInfo);
    void pauseDownload(int id);
}
