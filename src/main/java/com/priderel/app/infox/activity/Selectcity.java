/*
 * Presents a three-column province, city and district picker backed by the local "city" table, in
 * a panel half the screen high. initListView1 loads the rows that have no parentid, selects the
 * first, and calls initListView2 for its children. initListView2 selects its own first row and
 * calls initListView3, so all three columns are filled on start, and a tap in one column reloads
 * the columns to its right. Each load opens the database through DBManager and closes it again.
 * Tapping a district returns the joined names as "adress" and the city as "city" with RESULT_OK.
 */
package com.priderel.app.infox.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.AddressAdapter;
import com.priderel.app.infox.bean.AddressListItem;
import com.priderel.app.infox.db.DBManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市选择
 */
public class Selectcity extends Activity implements View.OnClickListener {

	private ListView provinceListView = null;
	private ListView cityListView = null;
	private ListView areaListView3 = null;
	/**
	 * Names of the current province and city selections, later concatenated with district into the
	 * returned address.
	 */
	private String province = null;
	private String city = null;
	private String district = null;
	/**
	 * The launching intent, reused as the result intent so that its extras go back along with the
	 * address.
	 */
	private Intent myintent;
	private LinearLayout cityparent;
	private DBManager dbm;
	private SQLiteDatabase db;
	AddressListItem myListItem1;
	AddressListItem myListItem2;
	AddressListItem myListItem3;
	AddressAdapter myAdapter1;
	AddressAdapter myAdapter2;
	AddressAdapter myAdapter3;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.infox_activity_query_address);

		provinceListView = (ListView) findViewById(R.id.listView1);
		cityListView = (ListView) findViewById(R.id.listView2);
		areaListView3 = (ListView) findViewById(R.id.listView3);

		myintent = getIntent();
		cityparent = (LinearLayout) findViewById(R.id.id_cityparentlayout);
		WindowManager wm = this.getWindowManager();
		int height = wm.getDefaultDisplay().getHeight();
		ViewGroup.LayoutParams lp = cityparent.getLayoutParams();
		// Sets the panel to half the display height, for example 960 px on a 1920 px-high screen.
		lp.height= height/2;
		cityparent.setLayoutParams(lp);
		initListView1();
	}

	// listView 1
	public void initListView1() {
		dbm = new DBManager(this);
		dbm.openDatabase();
		db = dbm.getDatabase();
		List<AddressListItem> list = new ArrayList<AddressListItem>();
		try {
			String pro_sql = "select * from city where parentid  is null";
			Cursor nameCursor = db.rawQuery(pro_sql, null);
			String code ;
			String name ;
			// Reads rows while the cursor is not on the last one, then reads the last row after
			// the loop, so every row is added. For example, three rows give two loop passes plus
			// one final read.
			nameCursor.moveToFirst();
			while (!nameCursor.isLast()) {
				code = nameCursor.getString(nameCursor.getColumnIndex("uuid"));
				name = nameCursor.getString(nameCursor.getColumnIndex("areaname"));
				myListItem1 = new AddressListItem();
				myListItem1.setName(name);
				myListItem1.setPcode(code);
				list.add(myListItem1);
				nameCursor.moveToNext();
			}
			code = nameCursor.getString(nameCursor.getColumnIndex("uuid"));
			name = nameCursor.getString(nameCursor.getColumnIndex("areaname"));
			AddressListItem myListItem = new AddressListItem();
			myListItem.setName(name);
			myListItem.setPcode(code);
			list.add(myListItem);
		} catch (Exception e) {
		}
		dbm.closeDatabase();
		db.close();

		// Requires at least one province row. The first row is taken as the default selection, and
		// its uuid is passed as the parent code for the city column.
		String pcode = list.get(0).getPcode();
		province = list.get(0).getName();
		initListView2(pcode);
		myAdapter1 = new AddressAdapter(this,list);
		provinceListView.setAdapter(myAdapter1);
		provinceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// A tap changes the province and rebuilds the city and district columns from it.
				// changeSelected marks the tapped row in the adapter.
				province = ((AddressListItem) parent.getItemAtPosition(position))
						.getName();
				String pcode = ((AddressListItem) parent.getItemAtPosition(position))
						.getPcode();
				initListView2(pcode);
				myAdapter1.changeSelected(position);

			}
		});
	}

	// listView2
	public void initListView2(String pcode) {
		dbm = new DBManager(this);
		dbm.openDatabase();
		db = dbm.getDatabase();
		List<AddressListItem> list = new ArrayList<AddressListItem>();
		try {
			// Children are matched on parentid equal to the parent's uuid and sorted by uuid.
			String sql = "select * from city where parentid=? order by uuid asc";
			Cursor nameCursor = db.rawQuery(sql, new String[] { pcode });
			String code ;
		    String name ;
			nameCursor.moveToFirst();
			while (!nameCursor.isLast()) {
				code = nameCursor.getString(nameCursor.getColumnIndex("uuid"));
				name = nameCursor.getString(nameCursor.getColumnIndex("areaname"));
				AddressListItem myListItem = new AddressListItem();
				myListItem.setName(name);
				myListItem.setPcode(code);
				list.add(myListItem);
				nameCursor.moveToNext();
			}
			code = nameCursor.getString(nameCursor.getColumnIndex("uuid"));
			 name = nameCursor.getString(nameCursor.getColumnIndex("areaname"));
			myListItem2 = new AddressListItem();
			myListItem2.setName(name);
			myListItem2.setPcode(code);
			list.add(myListItem2);
		} catch (Exception e) {
		}
		dbm.closeDatabase();
		db.close();

		// The first city becomes the default selection, and its uuid drives the district column,
		// so this query must also return at least one row.
		String pcode2 = list.get(0).getPcode();
		city = list.get(0).getName();

		initListView3(pcode2);
		myAdapter2 = new AddressAdapter(this,list);
		cityListView.setAdapter(myAdapter2);
		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				city = ((AddressListItem) parent.getItemAtPosition(position))
						.getName();
				String pcode = ((AddressListItem) parent.getItemAtPosition(position))
						.getPcode();
				initListView3(pcode);
				myAdapter2.changeSelected(position);

			}
		});
	}

	// listView3
	public void initListView3(String pcode) {
		dbm = new DBManager(this);
		dbm.openDatabase();
		db = dbm.getDatabase();
		List<AddressListItem> list = new ArrayList<AddressListItem>();
		try {
			// Uses the same parentid lookup as for cities but with no ordering clause, so district
			// order is whatever the table returns.
			String pro_sql = "select * from city where parentid=?";
			Cursor nameCursor = db.rawQuery(pro_sql, new String[] { pcode });

			String code;
			String name ;
			nameCursor.moveToFirst();
			while (!nameCursor.isLast()) {
				 code = nameCursor.getString(nameCursor
						.getColumnIndex("uuid"));
				name = nameCursor.getString(nameCursor
						.getColumnIndex("areaname"));
				myListItem3 = new AddressListItem();
				myListItem3.setName(name);
				myListItem3.setPcode(code);
				list.add(myListItem3);
				nameCursor.moveToNext();
			}
			code = nameCursor.getString(nameCursor
					.getColumnIndex("uuid"));
			name = nameCursor.getString(nameCursor
					.getColumnIndex("areaname"));
			myListItem2 = new AddressListItem();
			AddressListItem myListItem = new AddressListItem();
			myListItem.setName(name);
			myListItem.setPcode(code);
			list.add(myListItem);

		} catch (Exception e) {

		}
		dbm.closeDatabase();
		db.close();

		// A new adapter and click listener are set on every rebuild, replacing the previous
		// district list.
		myAdapter3 = new AddressAdapter(this,list);
		areaListView3.setAdapter(myAdapter3);
		areaListView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				district = ((AddressListItem) parent.getItemAtPosition(position))
						.getName();

				myAdapter3.changeSelected(position);
				// Builds the address by plain concatenation without separators; for example, names
				// A, B and C give "ABC". The city is also sent on its own.
				myintent.putExtra("adress", province + city + district);
				myintent.putExtra("city", city);
				setResult(RESULT_OK, myintent);

				// Finishes right after setting the result so that the caller receives it.
				Selectcity.this.finish();
			}
		});

	}

	@Override
	public void onClick(View v) {
	}


	private void savecity() {
		dbm = new DBManager(this);
		dbm.openDatabase();
		db = dbm.getDatabase();
		dbm.closeDatabase();
		db.close();
	}

}
