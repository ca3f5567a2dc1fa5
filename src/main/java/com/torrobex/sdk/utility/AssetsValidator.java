/*
 * Checks whether an ad's image and video assets sit on storage at their expected size. validate
 * builds a path from the creative folder plus the asset's file name and compares the file length
 * with the size stored on the asset. isAssetsReady applies this to every asset key, treats text
 * assets as ready, and stops at the first asset that is not DOWNLOADED.
 */
package com.torrobex.sdk.utility;

import com.torrobex.sdk.model.ADProfile;

import java.io.File;

public class AssetsValidator {
	private static String getFileName(ADProfile.Asset asset) {
		switch(asset.getType()) {
		case IMAGE:
			return ((ADProfile.ImageAsset)asset).getFileName();

		case VIDEO:
			return ((ADProfile.VideoAsset)asset).getFileName();
		}

		// Types other than IMAGE and VIDEO have no file name here, so null is returned.
		return null;
	}

	private static long getFileSize(ADProfile.Asset asset) {
		switch(asset.getType()) {
		case IMAGE:
			return ((ADProfile.ImageAsset)asset).getSize();

		case VIDEO:
			return ((ADProfile.VideoAsset)asset).getSize();
		}

		return 0;
	}

	public enum Result {
		NOT_DOWNLOADED,
		PARTIAL_DOWNLOADED,
		CORRUPTED,
		DOWNLOADED
	}
	
	public static Result validate(ADProfile.Asset asset) {
		// When external storage is not ready, assets count as missing instead of raising an error.
		if (StorageUtility.isExternalStorageReady() == false) {
			return Result.NOT_DOWNLOADED;
		}

		File f = new File(StorageUtility.getCreativeFolder() + getFileName(asset));
		
		if (f == null || f.exists() == false) {
			return Result.NOT_DOWNLOADED;
		} else {
			long fileSize = f.length();

			// A mismatch in either direction counts as partial: a 4096-byte file for an asset
			// sized 8192 gives PARTIAL_DOWNLOADED.
			if (fileSize != getFileSize(asset)) {
				return Result.PARTIAL_DOWNLOADED;
			}
		}

		return Result.DOWNLOADED;
	}

	public static boolean isAssetsReady(ADProfile.Assets assets) {
		// An empty key set returns true.
		for (ADProfile.AssetKey key : assets.getAssetKeys()) {
			ADProfile.Asset asset = assets.getAsset(key);
			Result result;
			
			if (asset.getType() != ADProfile.Asset.Type.TEXT) {
				result = validate(asset);
			} else {
				result = Result.DOWNLOADED;
			}
			
			if (result != Result.DOWNLOADED) {
				return false;
			}
		}

		return true;
	}
}
