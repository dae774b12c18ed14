/*
 * Turns JSON "open" and "close" events into location-update registrations for a caller-supplied
 * LocationListener, asking for location permissions first when that is allowed. It also answers
 * one-off queries for the last known location and for the registered cell tower. Static flags set
 * by configure gate permission prompts and all event handling. The per-instance flag
 * locationRequested records that updates were registered, so later reports and stop calls act only
 * after an open got through. Cell data comes from the registered entry of getAllCellInfo, falling
 * back to the legacy CellLocation by phone type, and is either sent as a float array through
 * AcsInputEx or built into a colon-separated string. When permissions are held but no cached fix
 * exists, requestLocationIfMissing runs a single fix on a worker thread, which waits up to five
 * seconds on a monitor that SingleUpdateListener notifies.
 */
package com.cylara.acsdk.sensorlocation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.telribex.client.player.TelriBexClientInternal;
import com.cylara.acsdk.SystemHelper;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.widget.PermissionCallback;
import com.cylara.acsdk.widget.PermissionHelper;
import com.cylara.utils.AppContextHolder;
import com.cylara.utils.Log;
import com.cylara.utils.TaskExecutor;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocationControl {
	/**
	 * Static, so it is shared by every instance. It is read only when an "open" event arrives
	 * without the location permissions, to decide whether to request them.
	 */
	static private boolean readLocationInfo = false;
	/**
	 * Checked on entry by handleLocationEvent, reportLastKnownLocation and getLastKnownLocation.
	 * It defaults to true, so those work before configure is ever called.
	 */
	static private boolean locationAllowed = true;
	/**
	 * Set only after requestUpdates passes its manager and provider checks, and cleared by
	 * stopUpdates. reportLastKnownLocation and stopUpdates do nothing while it is false.
	 */
	private boolean locationRequested = false;
	/**
	 * Keeps postPermissionDenied to one call between stopUpdates calls, however many opens are
	 * denied in that span.
	 */
	private AtomicBoolean permissionDenyNotified = new AtomicBoolean(false);

	/**
	 * readLocationInfo decides whether a permission prompt may be shown. locationAllowed gates
	 * every location event and last-known lookup.
	 */
	public static void configure(boolean readLocationInfo, boolean locationAllowed) {
		// Both fields are static, so one call changes the behaviour of every LocationControl
		// instance.
		LocationControl.readLocationInfo = readLocationInfo;
		LocationControl.locationAllowed = locationAllowed;
	}

	/**
	 * "event" is required: getString throws JSONException when it is missing, and
	 * handleLocationEvent catches it. "activated" is optional and defaults to 0. Event names other
	 * than "open" and "close" fall through and do nothing.
	 */
	private void dispatchEvent( final JSONObject root, final LocationListener listener ) throws JSONException {
		Log.info( "LocationControl", "[handleLocationEventImpl] root:" +  root.toString());
		String event = root.getString( "event" );
		int activated = root.optInt( "activated" );
		// With permissions, updates are registered at once. Without them, a request is made only
		// if readLocationInfo is set; otherwise the open is dropped and nothing is logged.
		if( event.equals( "open" ) ){
			String[] permissions = SystemHelper.getLocationPermissions();
			boolean openEnabled = PermissionHelper.hasPermissions( AppContextHolder.getContext(), permissions );
			if (openEnabled) {
				requestUpdates(root, listener);
			} else if (readLocationInfo) {
				PermissionCallback permissionCallback =
					new PermissionCallback() {
						@Override
						public void onGranted(String[] permissions) {
							// The callback runs after dispatchEvent has returned, outside
							// handleLocationEvent's try, so it catches its own exceptions.
							try {
								requestUpdates(root, listener);
							} catch (Exception e) {
								Log.error("LocationControl", e.toString());
								e.printStackTrace();
							}
						}

						@Override
						public void onDenied(String[] deniedPermissions) {
							Log.warn( "LocationControl", "[handleLocationEventImpl] -- permissionDenied" );
							// Only the first denial is posted. The flag stays set until
							// stopUpdates clears it.
							if( !permissionDenyNotified.get() ){
								TelriBexClientInternal.postPermissionDenied( deniedPermissions );
								permissionDenyNotified.set( true );
							}
						}
					};

				permissions = SystemHelper.getLocationPermissions();
				PermissionHelper.requestPermissions(AppContextHolder.getContext(), permissionCallback, permissions, false, null);

			}
		}
		else if( event.equals( "close" ) ){
			// A missing, zero or negative "activated" stops updates. For example,
			// {"event":"close","activated":2} only logs, and the registrations stay active.
			if( activated <= 0 ){ // 选择性断开
				stopUpdates( listener );
			}else Log.info( "LocationControl", "[close] activated=" + activated );
		}
	}

	/**
	 * Returns without registering, and leaves locationRequested false, when there is no manager or
	 * no enabled provider matches the criteria. Otherwise it registers the same listener on the
	 * chosen provider and also on GPS and network, all with the same thresholds.
	 */
	@SuppressLint("MissingPermission")
	private void requestUpdates(final JSONObject root, final LocationListener listener ){
		LocationManager locationManager = SystemHelper.getLocationManager();
		if (locationManager == null) {
			return;
		}
		String locationProvider = getBestProvider(locationManager);
		if (TextUtils.isEmpty(locationProvider)) {
			return;
		}

		locationRequested = true;
		// The defaults are 1000 ms and 1 m. For example, {"minTime":500} gives 500 ms and 1 m. A
		// fractional minDistance is truncated by optInt before the float cast.
		int minTime = root.optInt( "minTime", 1000 );
		int minDis = root.optInt( "minDistance", 1 );
		locationManager.requestLocationUpdates( locationProvider, (long)minTime, (float)minDis, listener );
		locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, (long)minTime, (float)minDis, listener );
		locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, (long)minTime, (float)minDis, listener );
		Log.info( "LocationControl", "[requestLocationUpdates]" +
			" provider=" + locationProvider + ", minTime = " + minTime + ", minDistance = " + minDis );

		// Feeds the cached fix from the chosen provider right away, so the receiver has a position
		// before the first update. getLastKnownLocation returns null when that provider has no
		// cached fix, and the null is passed on unchanged.
		if( listener != null ){ // 需要立即反馈一个位置。
			Location loc = locationManager.getLastKnownLocation( locationProvider );
			listener.onLocationChanged( loc );
		}
	}

	/**
	 * Asks for a coarse, low-power, no-cost provider that needs no altitude or bearing. Because
	 * only enabled providers are considered, the result can be null, and every caller checks it
	 * with TextUtils.isEmpty before use.
	 */
	private static String getBestProvider(LocationManager locationManager) {
		// Define search criteria, which is used to automatically select the best location update policy.
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE); // Specifies the accuracy of coordinate locations.
		criteria.setAltitudeRequired(false); // Specifies whether or not to acquire the altitude.
		criteria.setBearingRequired(false); // Specifies whether or not to acquire direction information.
		criteria.setCostAllowed(false); // Specifies whether or not monetary cost is allowed.
		criteria.setPowerRequirement(Criteria.POWER_LOW); // Specifies the power consumption level.

		// Obtain the most suitable provider (the second input parameter true means only enabled providers are returned).
		String locationProvider = locationManager.getBestProvider(criteria, true);
		return locationProvider;
	}

	/**
	 * Returns null when locationAllowed is false, when there is no manager or provider, when the
	 * lookup throws (for example, without permission), or when no fix is cached.
	 */
	public static Location getLastKnownLocation(){
		Log.info("LocationControl", "[getLastKnownLocation] mIsReadLocationInfo=" + locationAllowed);
		if( !locationAllowed ) return null; // 应用已经限制GPS权限

		try {
			LocationManager locationManager = SystemHelper.getLocationManager();

			if (locationManager == null) {
				return null;
			}
			String locationProvider = getBestProvider(locationManager);
			if (!TextUtils.isEmpty(locationProvider)) { // 反馈上次缓存的位置，这样前端有机会接收到第一个位置
				return locationManager.getLastKnownLocation(locationProvider);
			}
		} catch (Exception e) {
			Log.error("LocationControl", e.toString());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Does nothing without the location permissions, and it does not consult locationAllowed. A
	 * single fix is forced only when the best provider has no cached location.
	 */
	public static void requestLocationIfMissing(){
		String[] permissions = SystemHelper.getLocationPermissions();
		if (!PermissionHelper.hasPermissions(AppContextHolder.getContext(), permissions)) {
			return;
		}

		try {
			LocationManager locationManager = SystemHelper.getLocationManager();
			if (locationManager == null) {
				return;
			}

			String locationProvider = getBestProvider( locationManager );
			if( !TextUtils.isEmpty( locationProvider ) ){
				Location loc = locationManager.getLastKnownLocation( locationProvider );
				if( loc == null ){ // 没有最后一次位置，需要强制定位一次。
					// Runs on TaskExecutor so the caller never blocks for the up-to-five-second
					// wait in requestSingleFix. The Runnable catches its own exceptions because
					// the outer try has already finished by the time it runs.
					TaskExecutor.getInstance().execute( new Runnable(){
						@Override
						public void run() {
							try {
								requestSingleFix(locationManager);
							}catch( Exception e ){
								Log.error("LocationControl", e.toString());
								e.printStackTrace();
							}
						}
					});
				}
			}
		} catch (Exception e) {
			Log.error("LocationControl", e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * A cell counts as found when slot 3 (LAC, TAC or SID) and slot 4 (CID, CI, NID or PCI) are
	 * both positive. For example, {1, 460, 0, 0, 0, 0} is not valid.
	 */
	private static boolean hasValidCell( float[] cellInfo ){
		return cellInfo[3] > 0 && cellInfo[4] > 0;
	}

	/**
	 * 采集当前注册小区的信息，通过AcsInputEx上报。
	 */
	public static void reportCellInfo() {
		if( ActivityCompat.checkSelfPermission( AppContextHolder.getContext(), Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ){
			Log.info( "LocationControl", "has no permission ACCESS_FINE_LOCATION" );
			return;
		}

		try {
			// Below API 17, nothing is sent at all.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)  return;

			TelephonyManager telephonyManager = SystemHelper.getTelephonyManager();
			String networkOperator = telephonyManager.getNetworkOperator();

			if (TextUtils.isEmpty(networkOperator)) {
				return;
			}

			// 是否有权限
			if (!PermissionHelper.hasPermissions(AppContextHolder.getContext(),
				new String[]{ Manifest.permission.ACCESS_FINE_LOCATION })) {
				return;
			}
			// 获取手机类型：
			int phoneType = telephonyManager.getPhoneType();
			CellLocation location = telephonyManager.getCellLocation();

			StringBuilder strlog = new StringBuilder();
			strlog.append( "phoneType:" + phoneType );
			strlog.append( ", " + (location == null ? null : location.getClass().getSimpleName()) );

			float[] cellInfo = new float[6]; // type, mcc, mnc, lac/sid, cid/nid, bid
			cellInfo[0] = phoneType;
			// The operator string is the MCC (first three digits) followed by the MNC. For
			// example, "46001" gives 460 and 1, because integer parsing drops the leading zero. A
			// shorter or non-numeric string throws, the catch below logs it, and nothing is sent.
			cellInfo[1] = Integer.valueOf(networkOperator.substring(0, 3)); // mcc
			cellInfo[2] = Integer.valueOf(networkOperator.substring(3)); // mnc

			List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo(); // 支持GSM，WCDMA，CDMA，LTE，NR
			// The validity check runs before each cell, so the first registered cell that yields
			// positive slots 3 and 4 is kept. A registered cell with non-positive values is
			// overwritten by the next registered one. Unregistered neighbour cells are skipped.
			for( CellInfo cell : cellInfoList ){
				if( hasValidCell( cellInfo ) ) break;

				if( !cell.isRegistered() ) continue;

				strlog.append( ", " + cell.getClass().getSimpleName() );
				if( cell instanceof CellInfoGsm){
					CellIdentityGsm cellIdentity = ((CellInfoGsm)cell).getCellIdentity();
					// Type code 1 is shared by GSM, LTE, WCDMA and NR cells, and 2 marks CDMA.
					// Slot 5 is filled only by CDMA and NR and otherwise stays 0.
					cellInfo[0] = 1;
					cellInfo[1] = cellIdentity.getMcc();
					cellInfo[2] = cellIdentity.getMnc();
					cellInfo[3] = cellIdentity.getLac();
					cellInfo[4] = cellIdentity.getCid();
				}else if( cell instanceof CellInfoCdma){
					CellIdentityCdma cellIdentity = ((CellInfoCdma)cell).getCellIdentity(); // 同步基站群
					// CDMA identities carry no MCC or MNC, so slots 1 and 2 keep the values parsed
					// from the operator string.
					cellInfo[0] = 2;
					cellInfo[3] = cellIdentity.getSystemId(); // 运营商ID，SID
					cellInfo[4] = cellIdentity.getNetworkId(); // 网络区域ID，NID
					cellInfo[5] = cellIdentity.getBasestationId(); // 基站区ID，BID
				}else if( cell instanceof CellInfoLte ){
					CellIdentityLte cellIdentity = ((CellInfoLte)cell).getCellIdentity();
					cellInfo[0] = 1;
					cellInfo[1] = cellIdentity.getMcc();
					cellInfo[2] = cellIdentity.getMnc();
					cellInfo[3] = cellIdentity.getTac();
					cellInfo[4] = cellIdentity.getCi();
				}else if( cell instanceof CellInfoWcdma ){
					CellIdentityWcdma cellIdentity = ((CellInfoWcdma)cell).getCellIdentity();
					cellInfo[0] = 1;
					cellInfo[1] = cellIdentity.getMcc();
					cellInfo[2] = cellIdentity.getMnc();
					cellInfo[3] = cellIdentity.getLac();
					cellInfo[4] = cellIdentity.getCid();
				}else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ){
					if( cell instanceof CellInfoNr ){
						CellIdentityNr cellIdentity = (CellIdentityNr)((CellInfoNr)cell).getCellIdentity();
						cellInfo[0] = 1;
						// An unknown code (null) keeps the operator's value from above.
						if( cellIdentity.getMccString() != null ) cellInfo[1] = Float.valueOf( cellIdentity.getMccString() );
						if( cellIdentity.getMncString() != null ) cellInfo[2] = Float.valueOf( cellIdentity.getMncString() );
						cellInfo[3] = cellIdentity.getTac();
						// For NR, slot 4 holds the PCI and slot 5 the NCI, unlike the GSM-family
						// branches, which leave slot 5 at 0.
						cellInfo[4] = cellIdentity.getPci();
						cellInfo[5] = cellIdentity.getNci();
					}
				}
			}

			// Fallback when no registered cell gave valid values. Slots 0 to 2 are reset from the
			// phone type and the operator string, and the legacy CellLocation is cast by phone
			// type. For other phone types, slots 3 to 5 keep whatever the loop left.
			if( !hasValidCell( cellInfo ) ){
				// 获取运营商的MCC + MNC
				cellInfo[0] = phoneType;
				cellInfo[1] = Integer.valueOf(networkOperator.substring(0, 3));
				cellInfo[2] = Integer.valueOf(networkOperator.substring(3));
				if ( phoneType == TelephonyManager.PHONE_TYPE_GSM ) {
					GsmCellLocation gsmCellLocation = (GsmCellLocation) location;
					cellInfo[3] = gsmCellLocation.getLac();// 低位区域码
					cellInfo[4] = gsmCellLocation.getCid();// 低位基站码
				} else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
					CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) location;
					cellInfo[3] = cdmaCellLocation.getSystemId(); // 运营商ID，SID
					cellInfo[4] = cdmaCellLocation.getNetworkId(); // 网络区域ID，NID
					cellInfo[5] = cdmaCellLocation.getBaseStationId(); // 基站区ID，BID
				}
				strlog.append( ", " + location.getClass().getName() );
			}
			Log.info( "LocationControl", strlog.toString() );

			// The type code is passed separately as an int, and the array still carries it in slot
			// 0 along with the other five values.
			AcsInputEx.sendCellInfo( (int)cellInfo[0], cellInfo );
		}catch (Exception e) {
			// Any failure, including a parse error or a failed cast, is logged, and nothing is
			// sent for this call.
			Log.error("LocationControl", "onBaseStationInfoOrigin error:"+e.getMessage());
		}
	}

	/**
	 * 查询当前注册基站的信息，返回值格式为cell_type=GSM:mcc=...:mnc=...:lac=...:cid=...
	 * cell_type : 基站类型， GSM、CDMA、LTE、WCDMA
	 * mcc : 请求基站mcc
	 * mnc : 请求基站mnc，针对CDMA，返回的是sid
	 * lac : 位置区编码(GSM、WCDMA)，跟踪区编码(LTE)，网络编号(CDMA)
	 * cid : 基站编号(GSM、LTE、WCDMA)，针对CDMA，返回的是bsid
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static String getCellIdString() {
		// Makes the same checks in the same order as reportCellInfo. Every early exit and every
		// exception yields the empty string.
		if( ActivityCompat.checkSelfPermission( AppContextHolder.getContext(), Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ){
			Log.info( "LocationControl", "has no permission ACCESS_FINE_LOCATION" );
			return "";
		}

		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				return "";
			}
			TelephonyManager telephonyManager = SystemHelper.getTelephonyManager();
			String networkOperator = telephonyManager.getNetworkOperator();
			if (TextUtils.isEmpty(networkOperator)) {
				return "";
			}
			// 是否有权限
			if (!PermissionHelper.hasPermissions(AppContextHolder.getContext(),
					new String[]{ Manifest.permission.ACCESS_FINE_LOCATION })) {
				return "";
			}
		// The builder also serves as the "found" flag. The loop stops once it is non-empty, so the
		// first registered cell of a known type wins, with no check on its values. For example, an
		// LTE cell yields "cell_type=LTE:mcc=460:mnc=1:lac=<tac>:cid=<ci>".
		StringBuilder sb = new StringBuilder();

			List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo(); // 支持GSM，WCDMA，CDMA，LTE，NR
			for( CellInfo cellInfo : cellInfoList ){
				if( !sb.toString().isEmpty() ) break;

				if( !cellInfo.isRegistered() ) continue;

				if( cellInfo instanceof CellInfoGsm ){
					CellIdentityGsm cellIdentity = ((CellInfoGsm)cellInfo).getCellIdentity();
					sb.append("cell_type=" + "GSM");
					sb.append(":mcc=" + cellIdentity.getMcc());
					sb.append(":mnc=" + cellIdentity.getMnc());
					sb.append(":lac=" + cellIdentity.getLac());
					sb.append(":cid=" + cellIdentity.getCid());
				}else if( cellInfo instanceof CellInfoCdma ){
					CellIdentityCdma cellIdentity = ((CellInfoCdma)cellInfo).getCellIdentity(); // 同步基站群
					sb.append("cell_type=" + "CDMA" );
					// Following the javadoc mapping, the CDMA MCC comes from the operator string,
					// and the SID, NID and BID go into mnc, lac and cid.
					sb.append(":mcc=" + networkOperator.substring(0, 3) );
					sb.append(":mnc=" + cellIdentity.getSystemId() );
					sb.append(":lac=" + cellIdentity.getNetworkId() );
					sb.append(":cid=" + cellIdentity.getBasestationId() );
				}else if( cellInfo instanceof CellInfoLte ){
					CellIdentityLte cellIdentity = ((CellInfoLte)cellInfo).getCellIdentity();
					sb.append("cell_type=" + "LTE");
					sb.append(":mcc=" + cellIdentity.getMcc());
					sb.append(":mnc=" + cellIdentity.getMnc());
					sb.append(":lac=" + cellIdentity.getTac());
					sb.append(":cid=" + cellIdentity.getCi());
				}else if( cellInfo instanceof CellInfoWcdma ){
					CellIdentityWcdma cellIdentity = ((CellInfoWcdma)cellInfo).getCellIdentity();
					sb.append("cell_type=" + "WCDMA");
					sb.append(":mcc=" + cellIdentity.getMcc());
					sb.append(":mnc=" + cellIdentity.getMnc());
					sb.append(":lac=" + cellIdentity.getLac());
					sb.append(":cid=" + cellIdentity.getCid());
				}else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ){
					if( cellInfo instanceof CellInfoNr ){
						CellIdentityNr cellIdentity = (CellIdentityNr)((CellInfoNr)cellInfo).getCellIdentity();
						sb.append("cell_type=" + "GSM");
						sb.append(":mcc=" + cellIdentity.getMccString());
						sb.append(":mnc=" + cellIdentity.getMncString());
						sb.append(":lac=" + cellIdentity.getTac());
						sb.append(":cid=" + cellIdentity.getPci());
					}
				}
			}
			// Reached when no registered cell matched. Here mcc and mnc are the raw substrings, so
			// an MNC of "01" keeps its leading zero. Phone types other than GSM and CDMA leave the
			// result empty.
			if( sb.toString().isEmpty() ){
				// 获取手机类型：
				int phoneType = telephonyManager.getPhoneType();
				// 获取运营商的MCC + MNC
				String mcc = networkOperator.substring(0, 3);
				String mnc = networkOperator.substring(3);
				CellLocation location = telephonyManager.getCellLocation();
				if ( phoneType == TelephonyManager.PHONE_TYPE_GSM ) {
					GsmCellLocation gsmCellLocation = (GsmCellLocation) location;
					sb.append("cell_type=" + "GSM");
					sb.append(":mcc=" + mcc);
					sb.append(":mnc=" + mnc);
					sb.append(":lac=" + gsmCellLocation.getLac());// 低位区域码
					sb.append(":cid=" + gsmCellLocation.getCid());// 低位基站码
				} else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
					CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) location;
					sb.append("cell_type=" + "CDMA");
					sb.append(":mcc=" + mcc);
					sb.append(":mnc=" + cdmaCellLocation.getSystemId()); // 运营商ID，SID
					sb.append(":lac=" + cdmaCellLocation.getNetworkId()); // 网络区域ID，NID
					sb.append(":cid=" + cdmaCellLocation.getBaseStationId()); // 基站区ID，BID
				}
			}
			Log.info( "LocationControl", sb.toString() );
			return sb.toString();
		}catch (Exception e) {
			Log.error("LocationControl", "onBaseStationInfo error:"+e.getMessage());
		}
		return "";
	}

	// 强制定位一次，最多等待5秒
	static void requestSingleFix( LocationManager lm ){
		// The monitor is local and shared only with this listener. Updates are delivered on the
		// main looper, because this runs on a TaskExecutor thread that is not known to have a
		// looper.
		Object monitor = new Object();
		SingleUpdateListener listener = new SingleUpdateListener(monitor);
		long t0 = SystemClock.uptimeMillis();
		String locationProvider = getBestProvider( lm );
		if( !TextUtils.isEmpty( locationProvider ) ){
			lm.requestLocationUpdates(
				locationProvider, 2000L, 10.0F,
				listener,
				Looper.getMainLooper());

			// The wait ends at the listener's first notifyAll, after 5000 ms, or on a spurious
			// wakeup. In every case the code goes on to read the cache and remove the listener.
			synchronized (monitor) {
				try {
					monitor.wait( 5000L );
				} catch ( Exception ignore) {}
			}

			// The fix serves only to fill the provider's cache for later getLastKnownLocation
			// calls. Here the result is just logged. removeUpdates runs before the log so the
			// listener is not left registered.
			Location location = lm.getLastKnownLocation(locationProvider);
			lm.removeUpdates( listener );
			Log.info( "LocationControl", "t=" + ( SystemClock.uptimeMillis() - t0 ) + ", getLastKnownLocation=" + location );
		}
	}

	/**
	 * The public entry point for location events. It returns at once when locationAllowed is
	 * false, and it logs rather than throws any exception from dispatchEvent, such as a missing
	 * "event" key.
	 */
	public void handleLocationEvent(final JSONObject root, final LocationListener listener) {
		Log.info( "LocationControl", "[handleLocationEvent] mIsReadLocationInfo=" + locationAllowed );
		if( !locationAllowed ) return; // 应用已经限制GPS权限

		try {
			dispatchEvent(root, listener);
		} catch (Exception e) {
			Log.error("LocationControl", e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Acts only after requestUpdates has registered updates. It re-delivers the best provider's
	 * cached fix, which may be null, to the given listener.
	 */
	public void reportLastKnownLocation( LocationListener listener ){
		Log.info( "LocationControl", "[reportLastKnownLocation] mIsReadLocationInfo=" + locationAllowed );
		if( !locationAllowed ) return; // 应用已经限制GPS权限

		if( locationRequested ){
			LocationManager locationManager = SystemHelper.getLocationManager();

			if (locationManager == null) {
				return;
			}
			String locationProvider = getBestProvider(locationManager);
			if (TextUtils.isEmpty(locationProvider)) {
				return;
			}

			if( listener != null ){
				Location loc = locationManager.getLastKnownLocation( locationProvider );
				listener.onLocationChanged( loc );
			}
		}
	}

	/**
	 * One removeUpdates call drops this listener from every provider it was registered with,
	 * including GPS and network. The denial flag is reset even when nothing was registered, so the
	 * next denial is posted again.
	 */
	public void stopUpdates(final LocationListener listener) {
		if (locationRequested) {
			locationRequested = false;
			LocationManager locationManager = SystemHelper.getLocationManager();
			locationManager.removeUpdates(listener);
			Log.info("LocationControl", "LocationManager.removeUpdates()");
		}

		permissionDenyNotified.set(false);
	}

	/**
	 * Wakes the thread that waits on the monitor (requestSingleFix) when a fix arrives.
	 */
	static final class SingleUpdateListener implements LocationListener {
		/**
		 * The same object that requestSingleFix waits on. The listener must synchronize on it
		 * before calling notifyAll.
		 */
		private final Object monitor;

		SingleUpdateListener( Object monitor ){
			this.monitor = monitor;
		}

		@Override
		public void onLocationChanged( Location location ){
			// Holding the monitor is required for notifyAll. Otherwise it throws
			// IllegalMonitorStateException.
			synchronized (monitor) {
				monitor.notifyAll();
			}
		}
	}
}
