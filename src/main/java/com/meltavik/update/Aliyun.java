/*
 * Lists, checks and downloads two kinds of updates from an object storage service: device firmware
 * images from one bucket and Android packages from another. Each path takes three calls. A listing
 * method fills a list asynchronously and broadcasts when it ends. A check method scans that list
 * and stores the chosen object key. A download method then fetches the object under that key,
 * handing firmware bytes to the consumer picked by BluetoothLeService.sOtaType and writing the
 * package to external storage. initOSSClient must run first, and both paths share objectKey, so
 * only one check-and-download pair should run at a time.
 */
package com.meltavik.update;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.alibaba.sdk.android.oss.common.utils.OSSUtils;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.alibaba.sdk.android.oss.model.OSSObjectSummary;
import com.meltavik.app.MyApplication;
import com.meltavik.service.BluetoothLeService;
import com.meltavik.service.dialog.SuotaManager;
import com.meltavik.utils.SPUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class Aliyun
{
	public static final boolean DEBUG = true;
	public static final String END_POINT = "https://oss-cn-beijing.aliyuncs.com";
	public static final String ACCESS_KEY_ID = "YOUR_ACCESS_KEY_ID";
	public static final String ACCESS_KEY_SECRET = "YOUR_ACCESS_KEY_SECRET";
	public static final String TAG = Aliyun.class.getSimpleName();

	/**
	 * Firmware bucket; its keys carry the version in the 11 characters just before a 4-character
	 * extension.
	 */
	public static final String BUCKET_OTA = "mcube-ota";
	public static final String BUCKET_FORCE_LIST = "mcube-force";
	public static final String BUCKET_APK = "android-update";
	/**
	 * Matched case-insensitively against listed package names in chkApk, and used as the base name
	 * of the downloaded file.
	 */
	public static final String TARGET_APK = "meltavik";

	/**
	 * Stays null until initOSSClient runs, and every listing and download method dereferences it.
	 */
	private OSS oss;
	private Context mContext;
	/**
	 * Each entry maps ota_filename and ota_version; getOTAFiles or setOtaList replace the list and
	 * chkOta reads it.
	 */
	private ArrayList<HashMap<String, Object>> otaList = new ArrayList<HashMap<String,Object>>();
	/**
	 * Each entry maps apk_filename, apk_name, apk_vname and apk_vcode, the last stored as an
	 * Integer.
	 */
	private ArrayList<HashMap<String, Object>> apkList = new ArrayList<HashMap<String,Object>>();

	/**
	 * Set by chkOta or chkApk and read by the matching download method; the firmware and package
	 * paths share it.
	 */
	private String objectKey = "";
	/**
	 * Read position inside the firmware buffer; it lives across calls, so it is reset to 0 after a
	 * completed read or an IOException.
	 */
	private int offset = 0;

	/**
	 * Set true when a listing starts and set false in that listing's failure callback.
	 */
	public static boolean otaGetting = false;
	public static boolean apkGetting = false;

	/**
	 * Both lists start empty, so chkOta and chkApk return false until a listing or setOtaList
	 * fills them.
	 */
	public Aliyun(Context context)
	{
		Log.d(TAG, "Aliyun()");
		mContext = context;
		otaList = new ArrayList<HashMap<String,Object>>();
		apkList = new ArrayList<HashMap<String,Object>>();
		OSSLog.disableLog();
	}

	/**
	 * Builds the client whose requests are signed by the local signer below; it must run before
	 * any listing or download.
	 */
	public void initOSSClient()
	{
		Log.d(TAG, "initOSSClient()");
		OSSCustomSignerCredentialProvider credentialProvider = new OSSCustomSignerCredentialProvider() {
			@Override
			public String signContent(String content) {
				// Signs the content locally with the access key pair
				return OSSUtils.sign(ACCESS_KEY_ID, ACCESS_KEY_SECRET, content);
			}
		};
		// The system property "meltavik.oss.endpoint" points the client at another server.
		oss = new OSSClient(mContext, System.getProperty("meltavik.oss.endpoint", END_POINT), credentialProvider);
	}

	/******************************** OTA *********************************/
	public ArrayList<HashMap<String, Object>> getOTAFiles()
	{
		// Returns at once with an empty list; the success callback fills this same list object
		// later, and ACTION_OTA_SEARCHED is broadcast after success or failure, so callers wait
		// for it before calling chkOta.
		Log.d(TAG, "getOTAFiles()");
		otaGetting = true;
		otaList = new ArrayList<HashMap<String,Object>>();

		ListObjectsRequest lor_ota = new ListObjectsRequest(BUCKET_OTA);
		// Only one page of at most 500 keys is requested, so keys beyond it are not seen.
		lor_ota.setMaxKeys(500);
		oss.asyncListObjects(lor_ota, new OSSCompletedCallback<ListObjectsRequest, ListObjectsResult>() {
			@Override
			public void onSuccess(ListObjectsRequest request, ListObjectsResult result) {
				OSSLog.logDebug(TAG, "getOTAFiles() - onSuccess()");
				String filename;
				for (int i = 0; i < result.getObjectSummaries().size(); i++) {
					filename = result.getObjectSummaries().get(i).getKey();
					OSSLog.logDebug(TAG,"filename: " + filename);
					Log.i("AAAAA","filename = " + filename);

					// The 15-character minimum keeps the substring below in range.
					if ((filename.toLowerCase().contains(".bin")
							|| filename.toLowerCase().contains(".img")) && filename.length() >= 15) {
						// Takes the 11 characters before the last 4, assuming the key ends in a
						// 4-character extension: "ota/AB_01_CD_EF.bin" gives "AB_01_CD_EF".
						String version = filename.substring(filename.length()-15, filename.length()-4);
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("ota_filename", filename);
						item.put("ota_version", version);
						otaList.add(item);
					}
				}

				// Sent only after the whole page is scanned, so receivers see the complete list.
				Intent i = new Intent("com.gj.meltavik.ACTION_OTA_SEARCHED");
				mContext.sendBroadcast(i);
			}

			@Override
			public void onFailure(ListObjectsRequest request, ClientException clientException, ServiceException serviceException) {
				OSSLog.logDebug(TAG, "getOTAFiles() - onFailure()");
				// Failure also broadcasts ACTION_OTA_SEARCHED with otaList left empty, so the
				// broadcast alone does not mean success.
				otaGetting = false;
				Intent i = new Intent("com.gj.meltavik.ACTION_OTA_SEARCHED");
				mContext.sendBroadcast(i);

				// 请求异常
				if (clientException != null) {
					// 本地异常如网络异常等
					clientException.printStackTrace();
				}
				if (serviceException != null) {
					// 服务异常
					OSSLog.logError(TAG, serviceException.getErrorCode());
					OSSLog.logError(TAG, serviceException.getRequestId());
					OSSLog.logError(TAG, serviceException.getHostId());
					OSSLog.logError(TAG, serviceException.getRawMessage());
				}
			}
		});

		return otaList;
	}

	public boolean chkOta()
	{
		// The stored firmware version must have four dot-separated fields; fields 0 and 3 must
		// match a candidate and field 1 is compared, and any other shape returns false.
		String sysVersion = (String) SPUtils.get(mContext, "firmware_version", "");
		Log.d(TAG, "chkOta() - " + sysVersion);

		String[] partsSys = sysVersion.split("\\.");
		if (partsSys.length != 4)
			return false;

		String sysProduct = partsSys[0];
		String sysApp_component = partsSys[3];

		// Field 1 is parsed as hexadecimal, so "0A" counts as 10 and is newer than "09".
		int sysSDK_Core = Integer.parseInt(partsSys[1], 16);
		boolean result = false;

		if (otaList != null) {
			if (otaList.size() != 0) {
				for (int i = 0; i < otaList.size(); i++)
				{
					String ota_version = (String) otaList.get(i).get("ota_version");
					String ota_product = "";
					String ota_app_component = "";
					int ota_SDK_Core = 0;
					// Candidate versions may separate fields with _ or ., tried in that order;
					// entries without four fields are skipped.
					String[] parts = ota_version.split("_");
					if (parts.length != 4)
						parts = ota_version.split("\\.");
					if (parts.length != 4)
						continue;
					ota_product = parts[0];
					ota_app_component = parts[3];
					ota_SDK_Core = Integer.parseInt(parts[1], 16);

					// Raising sysSDK_Core to each accepted candidate means a later entry wins only
					// if it is newer still, so the highest core wins in any order: with system
					// core 05 and entries 06 then 0A, objectKey ends on the 0A file.
					if (sysProduct.equalsIgnoreCase(ota_product)
							&& sysApp_component.equalsIgnoreCase(ota_app_component)
							&& sysSDK_Core < ota_SDK_Core)
					{
						sysSDK_Core = ota_SDK_Core;
						objectKey = (String) otaList.get(i).get("ota_filename");
						Log.i("AAAAA","objectKey = " + objectKey);
						result = true;
					}
				}
			} else {
				Log.d(TAG, "otaList.size() == 0");
				result = false;
			}
		} else {
			Log.d(TAG, "otaList == null");
			result = false;
		}

		return result;
	}

	public void setOtaList(ArrayList<HashMap<String, Object>> otalist)
	{
		// Lets a caller supply a ready list instead of waiting for getOTAFiles; entries need the
		// ota_filename and ota_version keys.
		otaList = otalist;
	}

	public void downloadOtaFile()
	{
		// Fetches the object named by objectKey, so chkOta must have returned true first.
		Log.d(TAG, "downloadOtaFile()");
		GetObjectRequest gor_ota = new GetObjectRequest(BUCKET_OTA, objectKey);
		gor_ota.setProgressListener(new OSSProgressCallback<GetObjectRequest>() {

			@Override
			public void onProgress(GetObjectRequest request, long currentSize, long totalSize) {
				OSSLog.logDebug("GetObjectRequest: currentSize = " + currentSize + " totalSize: " + totalSize, false);
			}
		});
		oss.asyncGetObject(gor_ota, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
			 @Override
			 public void onSuccess(GetObjectRequest request, GetObjectResult result) {
			     // 请求成功
				 int contentLength = (int) result.getContentLength();
				 Log.d(TAG, "Content length = " + contentLength);
				 InputStream objInputStream = result.getObjectContent();
				 // The whole image is held in memory at its reported length, and the loop fills it
				 // from offset until that length is reached or the stream ends.
				 byte[] bytes = new byte[contentLength];
				 try {
					while (offset < contentLength) {
						int readLen = objInputStream.read(bytes, offset, contentLength - offset);
						if (readLen == -1)
							break;
						offset += readLen;
					}
					if (contentLength == 0)
						return;
					Log.d(TAG, "ota type: " + BluetoothLeService.sOtaType);
					// sOtaType picks the consumer: 1 reloads the image into TelinkOta, 2 stores it
					// in BluetoothLeService.mxdBinBuf and 5 passes it to SuotaManager.
					if (BluetoothLeService.sOtaType == 1) {
						TelinkOta.close();
						TelinkOta.setFile(bytes);
					} else if (BluetoothLeService.sOtaType == 2) {
						BluetoothLeService.mxdBinBuf = bytes;
					} else if (BluetoothLeService.sOtaType == 5) {
						SuotaManager.setBinData(MyApplication.getContext(), bytes);
					}

					// Clearing the key and offset readies both fields for the next check and
					// download.
					objectKey = "";
					offset = 0;
					// Announced once the bytes are handed over, so the OTA never starts without them.
					boolean isForce = (Boolean) SPUtils.get(mContext, "OTA_FORCE", false);
					// When OTA_FORCE is true ACTION_OTA_CONFIRMED is broadcast, otherwise
					// ACTION_OTA_REQUEST; one of the two goes out for each download that gets this
					// far.
					if (isForce) {
						Intent i = new Intent("com.gj.meltavik.ACTION_OTA_CONFIRMED");
						mContext.sendBroadcast(i);
					} else {
						Intent i = new Intent("com.gj.meltavik.ACTION_OTA_REQUEST");
						mContext.sendBroadcast(i);
				 	}
				} catch (IOException e) {
					e.printStackTrace();
					// Reset so that a retry starts reading at the start of the buffer.
					offset = 0;
				} finally {
					IOUtils.safeClose(objInputStream);
				}
			 }

			 @Override
			 public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
				 // 请求异常
				 if (clientException != null) {
				 // 本地异常如网络异常等
					 clientException.printStackTrace();
				 }
				 if (serviceException != null) {
				 // 服务异常
					 Log.e(TAG, serviceException.getErrorCode());
					 Log.e(TAG, serviceException.getRequestId());
					 Log.e(TAG, serviceException.getHostId());
					 Log.e(TAG, serviceException.getRawMessage());
				 }
			 }
		});
	}
	/******************************** APK *********************************/
	public ArrayList<HashMap<String, Object>> getApkFiles()
	{
		// Works like getOTAFiles: it returns an empty list at once and broadcasts
		// ACTION_APK_SEARCHED when the listing ends; no key limit is set, so the service's default
		// page size applies.
		Log.d(TAG, "getApkFiles()");
		apkGetting = true;
		apkList = new ArrayList<HashMap<String,Object>>();
		ListObjectsRequest lor_apk = new ListObjectsRequest(BUCKET_APK);
		oss.asyncListObjects(lor_apk, new OSSCompletedCallback<ListObjectsRequest, ListObjectsResult>() {
			@Override
			public void onSuccess(ListObjectsRequest request, ListObjectsResult result) {
				OSSLog.logDebug(TAG, "getApkFiles() - onSuccess()");
				String filename;
				for (int i = 0; i < result.getObjectSummaries().size(); ++i) {
					filename = result.getObjectSummaries().get(i).getKey();
					OSSLog.logDebug(TAG, "filename: " + filename);

					// Keeps keys of the form dir/name_vname_vcode.apk:
					// "apps/meltavik_1.2.3_45.apk" splits into "apps/meltavik", "1.2.3" and
					// "45.apk", giving name meltavik, vname 1.2.3 and vcode 45.
					if (filename.toLowerCase().contains(".apk")) {
						String[] parts = filename.split("_");
						// Keys with a different number of underscores, or a first part not of the
						// form dir/name, are skipped.
						if (parts.length == 3) {
							String[] name = parts[0].split("/");
							if (name.length == 2) {
								parts[2] = parts[2].replace(".apk", "");
								HashMap<String, Object> item = new HashMap<String, Object>();
								item.put("apk_filename", filename);
								item.put("apk_name", name[1]);
								item.put("apk_vname", parts[1]);
								item.put("apk_vcode", Integer.parseInt(parts[2]));
								apkList.add(item);
							}
						}
					}
				}

				Intent i = new Intent("com.gj.meltavik.ACTION_APK_SEARCHED");
				mContext.sendBroadcast(i);
			}

			@Override
			public void onFailure(ListObjectsRequest request, ClientException clientException, ServiceException serviceException) {
				OSSLog.logDebug(TAG, "getApkFiles() - onFailure()");
				apkGetting = false;
				Intent i = new Intent("com.gj.meltavik.ACTION_APK_SEARCHED");
				mContext.sendBroadcast(i);

				// 请求异常
				if (clientException != null) {
					// 本地异常如网络异常等
					clientException.printStackTrace();
				}
				if (serviceException != null) {
					// 服务异常
					OSSLog.logError(TAG, serviceException.getErrorCode());
					OSSLog.logError(TAG, serviceException.getRequestId());
					OSSLog.logError(TAG, serviceException.getHostId());
					OSSLog.logError(TAG, serviceException.getRawMessage());
				}
			}
		});

		return apkList;
	}

	public boolean chkApk()
	{
		// The local version is fixed here at code 1, so any listed package with the target name
		// and a higher vcode counts as newer.
		int versionCode = 1;
		String versionName = "1.0.0";
		Log.d(TAG, "chkApk() - versionCode = " + versionCode  + ", versionName = " + versionName);

		boolean result = false;
		if (apkList != null) {
			if (apkList.size() != 0) {
				for (int i = 0; i < apkList.size(); i++) {
					String apk_name = (String) apkList.get(i).get("apk_name");
					int apk_vcode = (Integer) apkList.get(i).get("apk_vcode");
					String apk_vname = (String) apkList.get(i).get("apk_vname");

					// Returns on the first matching entry with a higher code, not the highest one,
					// and keeps its key for downloadApkFile; with no such entry objectKey is
					// cleared.
					if (TARGET_APK.toLowerCase().equals(apk_name.toLowerCase())) {
						if (versionCode < apk_vcode) {
							objectKey = (String) apkList.get(i).get("apk_filename");
							return true;
						} else
							result = false;
					}
				}
				objectKey = "";
			} else {
				Log.d(TAG, "apkList.size() == 0");
				result = false;
				objectKey = "";
			}
		} else {
			Log.d(TAG, "apkList == null");
			result = false;
			objectKey = "";
		}

		return result;
	}

	public void downloadApkFile()
	{
		// Streams the object named by objectKey into meltavik.apk at the external storage root,
		// broadcasting the total length, the running progress and completion.
		Log.d(TAG, "downloadApkFile()");
		GetObjectRequest gor_apk = new GetObjectRequest(BUCKET_APK, objectKey);

		gor_apk.setProgressListener(new OSSProgressCallback<GetObjectRequest>() {

			@Override
			public void onProgress(GetObjectRequest request, long currentSize, long totalSize) {
				OSSLog.logDebug("GetObjectRequest: currentSize = " + currentSize + " totalSize: " + totalSize, false);
				// Each progress step broadcasts the bytes received so far as a long extra.
				Intent i_len = new Intent("com.gj.meltavik.ACTION_APK_CURRENT_LENGTH");
				i_len.putExtra("apk_current_length", currentSize);
				mContext.sendBroadcast(i_len);
			}
		});

		oss.asyncGetObject(gor_apk, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
			 @Override
			 public void onSuccess(GetObjectRequest request, GetObjectResult result) {
			     // 请求成功
				 int contentLength = (int) result.getContentLength();
				 Log.d(TAG, "Content length = " + contentLength);
				 Intent i_len = new Intent("com.gj.meltavik.ACTION_APK_TOTAL_LENGTH");
				 // The total length goes out as an int extra while progress is a long extra, so
				 // receivers must read each with the matching getter.
				 i_len.putExtra("apk_total_length", contentLength);
				 mContext.sendBroadcast(i_len);

				 InputStream objInputStream = result.getObjectContent();
				 // The buffer sized to the content length serves only as the read chunk; data goes
				 // straight to the file.
				 byte[] bytes = new byte[contentLength];
				 File file = new File(Environment.getExternalStorageDirectory(), TARGET_APK + ".apk");
				 OutputStream output = null;
				 try {
					output = new FileOutputStream(file);
					// Copies until end of stream, writing each chunk with its actual read length.
					while (true) {
						int readLen = objInputStream.read(bytes);
						if (readLen == -1)
							break;
						output.write(bytes, 0, readLen);
					}
					output.flush();
					// Closed before ACTION_APK_DOWNLOADED so the file is complete when receivers
					// open it; the finally block closes it again.
					output.close();
					Intent i = new Intent("com.gj.meltavik.ACTION_APK_DOWNLOADED");
					mContext.sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					// A failed copy deletes the partial file so no truncated package is left
					// behind.
					file.delete();
				} finally {
					IOUtils.safeClose(objInputStream);
					IOUtils.safeClose(output);
				}
			 }

			 @Override
			 public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
				 // 请求异常
				 if (clientException != null) {
				 // 本地异常如网络异常等
					 clientException.printStackTrace();
				 }
				 if (serviceException != null) {
				 // 服务异常
					 Log.e(TAG, serviceException.getErrorCode());
					 Log.e(TAG, serviceException.getRequestId());
					 Log.e(TAG, serviceException.getHostId());
					 Log.e(TAG, serviceException.getRawMessage());
				 }
			 }
		});
	}
}
