/*
 * Captures a measurement snapshot by combining the fragment's rendered view hierarchy with a pixel
 * copy of the AR scene, saving it as a full image and a preview, and queuing it as an upload
 * tagged for measurements. The view capture happens at once; everything after the pixel copy runs
 * on the main thread when the copy finishes. That handler then posts a UI event and notifies the
 * optional callback.
 */
package com.zalrotia.ar.helpers;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.PixelCopy;

import com.zalrotia.ar.CustomPlaneWrapper;
import com.zalrotia.ar.LvgArFragment;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.activities.models.StreamActivityResult;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.helpers.PhotoHelper;
import com.zalrotia.sdk.helpers.online.stream.WebRTCBaseCall;
import com.zalrotia.sdk.singletons.CommonSingleton;

import java.io.ByteArrayOutputStream;

public class ArFiles {

	private final static String PHOTO_TAG = "#measurements";

	public interface ArFilesCallback {
		void onSnapshotTaken();
	}

	/**
	 * Same as the full overload with no timestamp correction.
	 */
	public static void snapshotTaken(ArFilesCallback callback, LvgArFragment fragment, Size screenSize,
									 Long uploadVideoFileId, boolean isStream,
									 CustomPlaneWrapper customPlaneWrapper) {
		snapshotTaken(callback, fragment, screenSize, uploadVideoFileId, isStream, customPlaneWrapper, 0);
	}

	public static void snapshotTaken(ArFilesCallback callback, LvgArFragment fragment, Size screenSize,
									 Long uploadVideoFileId, boolean isStream,
									 CustomPlaneWrapper customPlaneWrapper,
									 long correctTimestampValue) {
		// The drawing cache holds the view layer only; it is copied into a new bitmap before the
		// cache is turned off again.
		fragment.setDrawingCacheEnabled(true);
		Bitmap clRootBitmap = Bitmap.createBitmap(fragment.getDrawingCache());
		fragment.setDrawingCacheEnabled(false);

		// The AR target is sized from screenSize rather than from the view, in ARGB_8888 format.
		final Bitmap arBitmap = Bitmap.createBitmap(screenSize.getWidth(), screenSize.getHeight(),
				Bitmap.Config.ARGB_8888);

		PixelCopy.request(fragment.getArSceneView(),
				arBitmap,
				new PixelCopy.OnPixelCopyFinishedListener() {
					@Override
					public void onPixelCopyFinished(int copyResult) {
						// The UI capture is laid over the AR image, and the result is encoded as
						// JPEG at maximum quality.
						Bitmap outBitmap = PhotoHelper.overlay(arBitmap, clRootBitmap);

						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						outBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

						byte[] bytes = stream.toByteArray();

						StreamActivityResult result = CommonSingleton.getInstance().getStreamActivityResult() == null
								? new StreamActivityResult()
								: CommonSingleton.getInstance().getStreamActivityResult();
						result.incPhotoCount();
						CommonSingleton.getInstance().startOfflineDemonstration(Claims.getSelectedCurrentTicket());

						String fileMain = PhotoHelper.saveSnapshotFile(null, bytes);
						String filePreview = PhotoHelper.saveSnapshotFilePreview(bytes);

						// All three bitmaps are recycled once the bytes exist and before the save
						// checks, so none may be used after this point.
						arBitmap.recycle();
						clRootBitmap.recycle();
						outBitmap.recycle();

						// Failure to save either file posts a save error and skips the upload
						// record, the result event and the callback.
						if (fileMain == null) {
							EventUpdateUI.postSaveSnapshotError();
							return;
						}
						if (filePreview == null) {
							EventUpdateUI.postSaveSnapshotError();
							return;
						}

						Long videoTimerValue = null;
						// A video timestamp is attached only while a video exists or a call is
						// active, shifted by correctTimestampValue.
						if (CommonSingleton.getInstance().getVideo() != null || WebRTCBaseCall.getInstance().isCallActive()) {
							videoTimerValue =
									CommonSingleton.getInstance().getVideoTimerValue() + correctTimestampValue;
						}

						// Stream snapshots never link to an uploaded video file; while streaming,
						// recording or in a call, the online branch passes this id, otherwise the
						// photo is stored with no video link.
						Long videoFileId = isStream ? null : uploadVideoFileId;

						if (isStream ||
								CommonSingleton.getInstance().isRecording() ||
								!WebRTCBaseCall.getInstance().isCallFree()) {

							//ONLINE
							UploadFiles.savePhotoAsUploadFile(fileMain,
									1,
									filePreview,
									PHOTO_TAG,
									videoFileId,
									videoTimerValue,
									customPlaneWrapper);
						} else {
							//OFFLINE
							UploadFiles.savePhotoAsUploadFile(fileMain,
									1,
									filePreview,
									PHOTO_TAG,
									null,
									videoTimerValue,
									customPlaneWrapper);
						}

						EventUpdateUI.postTakeSnapshotResult(true);

						if (callback != null) {
							callback.onSnapshotTaken();
						}
					}
				},
				new Handler(Looper.getMainLooper()));
	}
}
