/*
 * Records ad click attribution on external storage and reports clicks and app activations to a
 * conversion service as JSON POSTs. appendAttributionData stores a click in a file named after the
 * target app and posts it; activate, run in an app whose ID matches such a target, pops the file
 * named after its own app ID, adds device attributes and posts it as an activation. Each file
 * holds one serialized String of JSON text, written by writeJSONFile and read back by
 * readJSONFile. Posts are queued on AppTrak's shared looper thread.
 */
package com.pelmevex.android.service.impl;

import android.os.Environment;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.mdos.local.Utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Attribution {

	/**
	 * These are read once, when the class is initialized, so later changes to the service's IDs
	 * are not seen here.
	 */
	private static String guid = PelmeVexService.getDeviceId();
	private static String appID = PelmeVexService.getAppId();
	private static String sessionID = PelmeVexService.getSessionId();
	private static final String ACTIVATIONSTOREURL = "https://conversions.example/cpi/activation";
	private static final String ATTRIBUTIONSTOREURL = "https://conversions.example/cpi/attribution";

	/**
	 * Epoch seconds, unlike AppTrak's milliseconds.
	 */
	private static long timeStamp() {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		return c.getTimeInMillis() / 1000L;
	}

	// This returns the file reference for a given target application,
	// creating its directory if needed.
	// The file stores the attribution data for that target application.
	// It is deleted when the activation data is read back.
	private File attributionFile(String filename) {
		String name = ".atrb" + filename;
		String path = Environment.getExternalStorageDirectory() + "/temp";
		File dir = new File(path);
		dir.mkdirs();
		return new File(path, name);
	}

	/**
	 * Returns an empty object for a missing file and also after a read failure, in which case the
	 * file is deleted first; it never returns null.
	 */
	private JSONObject readJSONFile(File file) {
		JSONObject result = null;

		if (file.exists()) {
			try (FileInputStream fis = new FileInputStream(file)) {
				// The file holds a single serialized String; no class descriptors are accepted
				ObjectInputStream jsonInputStream = new ObjectInputStream(fis) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						throw new InvalidClassException(desc.getName(), "Unexpected class in attribution file");
					}

					@Override
					protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
						throw new InvalidClassException("Unexpected proxy class in attribution file");
					}
				};
				// Any class descriptor in the stream makes resolveClass throw, which lands in the
				// catch below and deletes the file.
				String json = (String) jsonInputStream.readObject();
				jsonInputStream.close();
				result = new JSONObject(json);
			} catch (Exception e) {
				Loggy.tracker("Error reading attribution", e);
				file.delete();
			}
		} else {
			result = new JSONObject();
		}
		if (result == null) { // If result's null create a new object; the old file's data is lost
			result = new JSONObject();
		}
		return result;
	}
	
	/**
	 * Stores the JSON as one serialized String so readJSONFile can read it back; returns false if
	 * the file cannot be created or written, leaving deletion to the caller.
	 */
	private boolean writeJSONFile(JSONObject object, File file) {
		boolean result = true;
		
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {		
				result = false;		
			}
		}
		
		if (result) {		
			try (FileOutputStream fileOutStream = new FileOutputStream(file)) {
				ObjectOutputStream objOutStream = new ObjectOutputStream(fileOutStream);
				objOutStream.writeObject(object.toString());
				objOutStream.close();
				fileOutStream.close();
			} catch (FileNotFoundException e) {
				Loggy.tracker("Error writing attribution", e);
				result = false;
			} catch (IOException e) {
				Loggy.tracker("Error writing attribution", e);
				result = false;
			}
		}
		
		return result;
	}

	/**
	 * The file is deleted whether or not it held an entry, so a stored click is reported at most
	 * once; returns null when this app ID has no entry.
	 */
	private JSONObject popThisAppsAttributionFromStorageIfThere() {
		File file = attributionFile(appID);
		JSONObject root = readJSONFile(file);
		JSONObject object = (JSONObject) root.remove(appID);
		file.delete();
		return object;
	}

	/**
	 * A missing or empty cookie is replaced by a new one with the current time and the session ID
	 * as transaction, while a stored click keeps its own ts and transaction. Either way the device
	 * attributes, activation time and target are added, so the result is never null.
	 */
	private JSONObject addActivationData(JSONObject cookie) {
		try {	
			if (cookie == null || cookie.length() == 0) {
				cookie = new JSONObject();
				cookie.putOpt("ts", timeStamp());
				cookie.putOpt("transaction", sessionID);
			}
			cookie.putOpt("attrs", createDeviceIDAttributes());
			cookie.putOpt("activationts", timeStamp());
			cookie.putOpt("trg", appID);
		} catch (JSONException e) {
			Loggy.tracker("CPI - JSON Error ", e);
		}
		return cookie;
	}

	/**
	 * Three name/value pairs, guid, screen and ipaddress; screen and ipaddress are read from the
	 * service at call time, guid is the static copy.
	 */
	private JSONArray createDeviceIDAttributes() throws JSONException {
		JSONArray attrs = new JSONArray();
		JSONObject uniqueid = new JSONObject();
		uniqueid.putOpt("name", "guid");
		uniqueid.putOpt("value", guid);
		attrs.put(uniqueid);

		JSONObject size = new JSONObject();
		size.putOpt("name", "screen");
		size.putOpt("value", PelmeVexService.getScreenSize());
		attrs.put(size);
		
		JSONObject ipadd = new JSONObject();
		ipadd.putOpt("name", "ipaddress");
		ipadd.putOpt("value", PelmeVexService.getIPAddress());
		attrs.put(ipadd);
		
		return attrs;
	}
	
	private static void postURL(final String uri, final JSONObject json) {
		// Same wait as AppTrak.trackURL on its monitor, so POSTs share the single looper thread
		// and queue behind pending GETs.
		synchronized (AppTrak.monitor) {
			if (AppTrak.dispatcher == null) {
				Loggy.tracker("dispatcher thread has not been setup yet! we will wait at most 5000 millis");
				try {
					AppTrak.monitor.wait(5000L);
				} catch (InterruptedException e) {
					Loggy.tracker("we were interrupted while waiting for dispatcher to become ready");
					return;
				}
			}
			if (AppTrak.dispatcher == null) {
				Loggy.tracker("dispatcher thread has not been setup after waiting 5000 millis. cannot send UserProfile");
				return;
			}
		}

		AppTrak.dispatcher.post(new Runnable() {
			@Override
			public void run() {
				Loggy.tracker("Sending CPI " + json.toString());

				HttpURLConnection urlConnection = null;
				DataOutputStream wr = null;
				URL url;

				try {
					url = new URL(uri);
				} catch (MalformedURLException e) {
					Loggy.tracker("Failed to parse URL: " + uri, e);
					return;
				}
					
				try {			
					int retval;
					
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setDoOutput(true);
					
					urlConnection.setConnectTimeout(240000);
					urlConnection.setReadTimeout(240000);
					
					urlConnection.setUseCaches (false);
					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("User-Agent", "");
					urlConnection.setRequestProperty("Content-Type", "application/json");
					urlConnection.setRequestProperty("Accept", "application/json");
					urlConnection.connect();
					
					//Write
					wr = new DataOutputStream(urlConnection.getOutputStream());
					// The body is the JSON text as UTF-8 bytes; getResponseCode then completes the
					// request and only its status is logged.
					wr.write(json.toString().getBytes("UTF-8"));
					wr.flush();
					wr.close();
									
					retval = urlConnection.getResponseCode();
					Loggy.tracker("CPI Response: " + retval);
					
				} catch (Exception e) {
					try {
						wr.flush();
						wr.close();
					} catch (Exception ce) {
						
					}
					Loggy.tracker("Failed to complete CPI", e);
				} finally {
					urlConnection.disconnect();
				}
			}
		});
	}

	// Stores the click data for the target application and posts it,
	// together with any previously stored click, to the attribution service.
	public boolean appendAttributionData(String trg, String cr_id, String transaction,
			String li_id, String or_id, String cu0, String cu1, String cu2, String cu3) {

		boolean anyAttributions = false; // assume no attributions has been made

		// Needs non-empty trg, cr_id and transaction and an SD card; otherwise nothing is written
		// or sent and false is returned.
		boolean result = (trg != null && !trg.equals("")) && (cr_id != null && !cr_id.equals("")) && 
							(transaction != null && !transaction.equals("")) && Utils.isSdCardPresent();
		
		if (result && Utils.isSdCardPresent()) {
			
			File file = attributionFile(trg);
			JSONObject root = readJSONFile(file);
			JSONObject previousObject = null;
			JSONObject currentObject = new JSONObject();
			
			try {
				// The file keeps one entry per target, so only the click just before this one is
				// carried along as previousObject.
				previousObject = (JSONObject) root.remove(trg);
				currentObject.putOpt("cr_id", cr_id);
				currentObject.putOpt("or_id", or_id);
				currentObject.putOpt("li_id", li_id);
				currentObject.putOpt("ts", timeStamp());
				currentObject.putOpt("src", appID);
				currentObject.putOpt("transaction", transaction);
				currentObject.putOpt("cu0", cu0);
				currentObject.putOpt("cu1", cu1);
				currentObject.putOpt("cu2", cu2);
				currentObject.putOpt("cu3", cu3);
				root.putOpt(trg, currentObject);
			} catch (JSONException e) {
				result = false;
			}
			
			// A failed write deletes the whole file, dropping the previous click as well, and
			// skips the post.
			if (result)
				result = writeJSONFile(root, file);
			if (!result)
				file.delete();
			
			anyAttributions = result;
			
			// we've saved the file now to transmit the data up to the cpi service
			if (anyAttributions) {
				JSONObject postObject = new JSONObject(); //The JSON post body
				JSONArray array = new JSONArray();
				
				// Example: a second click for the same target posts clicks [first, second]; a
				// third posts [second, third].
				if (previousObject != null)
					array.put(previousObject);
				array.put(currentObject);
				
				try {
					postObject.putOpt("attrs", createDeviceIDAttributes());
					postObject.putOpt("trg", trg);
					postObject.putOpt("clicks", array);		
				} catch (JSONException e) {
					result = false;
				}
				
				// The post is only queued here, so true means the click was stored and handed off,
				// not that the service accepted it.
				if (result) {
					postURL(ATTRIBUTIONSTOREURL, postObject);
				}
			}

		}
		return result;
	}

	// Posts this app's stored attribution data, or a new activation record,
	// to the activation service for this device.
	public boolean activate() {
		JSONObject postBodyJSON = popThisAppsAttributionFromStorageIfThere();
		postBodyJSON = addActivationData(postBodyJSON);

		// addActivationData never returns null, so this post is skipped only if the object ended
		// up empty.
		if (postBodyJSON != null && postBodyJSON.length() != 0) {
			postURL(ACTIVATIONSTOREURL, postBodyJSON);
		}

		return postBodyJSON != null;
	}

}
