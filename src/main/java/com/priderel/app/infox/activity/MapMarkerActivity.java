/*
 * Lets the user pick a point on a Baidu map and hands its reverse-geocoded address and coordinates
 * back to the calling screen. On start the map is centred at zoom 18, either on the location saved
 * in shared preferences or on "lat"/"lon" extras, as the "current" extra chooses. The initial
 * placement and every map tap go through marker(), which stores the point, starts a reverse
 * geocode through loction() and swaps the single marker. The geocode listener fills intentResult,
 * which the confirm button returns; back returns a cancel. The MapView's lifecycle is driven from
 * this activity's onResume, onPause and onDestroy.
 */
package com.priderel.app.infox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.myview.ActivityTitle;

import org.json.JSONObject;

public class MapMarkerActivity extends BaseActivity {

	private static final String TAG = "MapMarkerActivity";

	ActivityTitle title;

	MapView mapView;
	BaiduMap baiduMap;

	Marker marker;
	BitmapDescriptor bitmap;

	GeoCoder geoCoder;
	ReverseGeoCodeOption reverseGeoCodeOption;

	/**
	 * Stays null until a reverse-geocode reply with both an address and a location arrives, so
	 * confirming before then returns RESULT_OK with no extras.
	 */
	Intent intentResult;

	/**
	 * lat and lon hold the last chosen point; loction() reads these fields, so marker() must set
	 * them before calling it.
	 */
	double lat;
	double lon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map SDK is initialised before the layout holding the MapView is inflated.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.infox_activity_mymap);
		initView();
		initMap();
	}

	private void initView() {
		title = (ActivityTitle) findViewById(R.id.mActivityTitle);
		title.setViewVersible(title.titleBack, title.rightText,
				title.top_title_text);
		title.setViewGone(title.titleMsg, title.titleRefresh, title.rightLayout);
		title.setTitle("地图");
		title.rightText.setText("确定");

		title.rightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Returns whatever extras the latest found reverse-geocode reply left in intentResult.
				setResult(RESULT_OK, intentResult);
				finish();
			}
		});

		title.titleBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		mapView = (MapView) findViewById(R.id.bmapView);

		baiduMap = mapView.getMap();

		baiduMap.setMyLocationEnabled(true);

		MyLocationConfiguration config = new MyLocationConfiguration(
				MyLocationConfiguration.LocationMode.NORMAL, true,
				BitmapDescriptorFactory.fromResource(R.drawable.infox_location_img));
		baiduMap.setMyLocationConfigeration(config);

		baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

			@Override
			public boolean onMapPoiClick(MapPoi arg0) {
				// POI taps do not move the marker; only onMapClick below does.
				return false;
			}

			@Override
			public void onMapClick(LatLng point) {
				marker(point.latitude, point.longitude);
			}
		});

		// jia zai dang qian wei zhi
		if (getIntent().getBooleanExtra("current", true)) {
			JSONObject loc = SharedPreferencesKit.getJsonObject(
					MapMarkerActivity.this, "bd.location");
			// With no saved location the map keeps its default view, no marker is placed and
			// intentResult stays null.
			if (loc != null) {
				try {

					// Reads the keys "latitude" and "lontitude"; a missing key throws, the catch
					// below logs it, and the map is left unplaced.
					LatLng cenpt = new LatLng(loc.getDouble("latitude"),
							loc.getDouble("lontitude"));
					MapStatus mMapStatus = new MapStatus.Builder().target(cenpt)
							.zoom(18).build();
					MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
							.newMapStatus(mMapStatus);
					baiduMap.setMapStatus(mMapStatusUpdate);

					marker(loc.getDouble("latitude"), loc.getDouble("lontitude"));

				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);

				}
			}
		} else {
			// -1 is the default when an extra is absent; both values must differ from it, so a
			// lone "lat" of 31.2 with no "lon" leaves the map unplaced.
			lat = getIntent().getDoubleExtra("lat", -1);
			lon = getIntent().getDoubleExtra("lon", -1);
			if (lat != -1 && lon != -1) {
				LatLng cenpt = new LatLng(lat, lon);
				MapStatus mMapStatus = new MapStatus.Builder().target(cenpt)
						.zoom(18).build();
				MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
						.newMapStatus(mMapStatus);
				baiduMap.setMapStatus(mMapStatusUpdate);
				marker(lat, lon);
			}
		}

	}

	private void initMap() {

	}

	/**
	 * Called for the initial point and on each tap; it removes the previous marker first, so at
	 * most one marker is on the map.
	 */
	private void marker(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;

		loction();

		if (marker != null) {
			marker.remove();
			marker = null;
		}
		LatLng point = new LatLng(lat, lon);

		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.infox_location_img);
		OverlayOptions option = new MarkerOptions().position(point)
				.icon(bitmap).draggable(true);
		marker = (Marker) (baiduMap.addOverlay(option));
	}

	private void loction() {
		// Each call builds a new GeoCoder and sends a request; replies arrive asynchronously, and
		// each successful one replaces intentResult.
		geoCoder = GeoCoder.newInstance();
		reverseGeoCodeOption = new ReverseGeoCodeOption();

		reverseGeoCodeOption.location(new LatLng(lat, lon));

		geoCoder.reverseGeoCode(reverseGeoCodeOption);
		geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {

			@Override
			public void onGetReverseGeoCodeResult(
					ReverseGeoCodeResult reverseGeoCodeResult) {
				ReverseGeoCodeResult.AddressComponent ac = reverseGeoCodeResult
						.getAddressDetail();
				// A failed geocode has no address or location; the last found reply is kept.
				if (ac == null || reverseGeoCodeResult.getLocation() == null) {
					return;
				}

				// A fresh Intent per reply keeps extras from an earlier point from carrying over.
				intentResult = new Intent();
				intentResult.putExtra("info",
						reverseGeoCodeResult.getBusinessCircle());
				// Joins the components and strips all spaces; province "P", city "C", district
				// "D", street "S 1" and number "12" give "PCDS112".
				String address = new StringBuilder()
						.append(ac.province).append(ac.city)
						.append(ac.district).append(ac.street)
						.append(ac.streetNumber).toString()
						.replace(" ", "").trim();
				intentResult.putExtra("addr", address);
				// The returned coordinates come from the geocode reply, not from the lat/lon
				// fields.
				intentResult.putExtra("lat",
						reverseGeoCodeResult.getLocation().latitude);
				intentResult.putExtra("lon",
						reverseGeoCodeResult.getLocation().longitude);
			}

			@Override
			public void onGetGeoCodeResult(GeoCodeResult arg0) {

			}
		});

	}

	@Override
	protected void onDestroy() {
		// My-location display is switched off before the activity and then the MapView are
		// destroyed.
		baiduMap.setMyLocationEnabled(false);
		super.onDestroy();
		mapView.onDestroy();
		mapView = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}
}
