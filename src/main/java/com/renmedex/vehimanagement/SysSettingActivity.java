/*
 * Builds a settings menu of five rows (departments, licence types, vehicle types, oil types, cost
 * types), each drawn from the same row layout with its own icon and label. Tapping a row starts
 * CommonTypeSettingActivity with intent extras holding that table's SQL: a select for the list, a
 * soft-delete prefix, an order update and an add call, plus titles. All five listeners share one
 * shape and differ only in table name, id column and text.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SysSettingActivity extends AppCompatActivity {

	/**
	 * Holds the activity so the anonymous listeners can pass it to setClass; inside those classes,
	 * this would be the listener instead.
	 */
	private Activity mContext;

	/**
	 * Each field is a row using the same child ids, center_image and text_label, and
	 * initClickListener reads all five.
	 */
	private RelativeLayout item_dept, item_license,item_vehi,item_oil,item_cost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call, or every lookup below returns null.
		setContentView(R.layout.activity_sys_setting);

		mContext = this;

		// Since all rows share child ids, each icon and label lookup is made on the row view, not
		// the activity, to reach that row's own child.
		item_dept = (RelativeLayout) findViewById(R.id.sys_setting_dept);

		((ImageView) item_dept.findViewById(R.id.center_image))
				.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dept_type));
		((TextView) item_dept.findViewById(R.id.text_label)).setText("部门设置");

		item_license = (RelativeLayout) findViewById(R.id.sys_setting_license);

		((ImageView) item_license.findViewById(R.id.center_image))
				.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.license_type));
		((TextView) item_license.findViewById(R.id.text_label)).setText("驾证类型");

		item_vehi = (RelativeLayout) findViewById(R.id.sys_setting_vehi);

		((ImageView) item_vehi.findViewById(R.id.center_image))
				.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vehi_type));
		((TextView) item_vehi.findViewById(R.id.text_label)).setText("车辆类型");

		item_oil = (RelativeLayout) findViewById(R.id.sys_setting_oil);

		((ImageView) item_oil.findViewById(R.id.center_image))
				.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.oil_type));
		((TextView) item_oil.findViewById(R.id.text_label)).setText("油品类型");

		item_cost = (RelativeLayout) findViewById(R.id.sys_setting_cost);

		((ImageView) item_cost.findViewById(R.id.center_image))
				.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cost_type));
		((TextView) item_cost.findViewById(R.id.text_label)).setText("费用类型");



		// Runs last because it dereferences all five row fields assigned above.
		initClickListener();
	}

	// Each item opens the shared type editor with SQL templates; %1/%2 are filled in by the editor.
	private void initClickListener() {

		item_dept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent it = new Intent();
				it.setClass(mContext,CommonTypeSettingActivity.class);

				// Returns the name first, then the id, in n_order order; del=0 hides rows
				// soft-deleted by the template below.
				String sql = "select name,id_dept from department where del=0 order by n_order";
				// Deletion only flags the row: del=1 drops it from the select above and n_order
				// becomes -1. The string stops at the equals sign with no placeholder.
				String del = "update department set del=1,n_order=-1  where id_dept=";
				// %1 is the new position and %2 the row id, for example n_order=3 where id_dept=7.
				String update = "update department set n_order=%1 where id_dept=%2";
				// Adds through a stored procedure, with the new name inside single quotes.
				String add = "exec addDept  '%1'";

				it.putExtra("sql",sql);
				it.putExtra("title","部门设置");
				it.putExtra("del",del);
				it.putExtra("update",update);
				// This extra's key is "Add" with a capital A, unlike the other lowercase keys, so
				// the reader must use that exact key.
				it.putExtra("Add",add);
				it.putExtra("dlg_title","新的部门名称");

				startActivity(it);

			}
		});

		item_license.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent it = new Intent();
				it.setClass(mContext,CommonTypeSettingActivity.class);

				// Same pattern as departments, keyed on id_vlt in vehicle_license_type.
				String sql = "select name,id_vlt from vehicle_license_type where del=0 order by n_order";
				String del = "update vehicle_license_type set del=1,n_order=-1  where id_vlt=";
				String update = "update vehicle_license_type set n_order=%1 where id_vlt=%2";
				String add = "exec addLicenseType  '%1'";

				it.putExtra("sql",sql);
				it.putExtra("title","驾照类型设置");
				it.putExtra("del",del);
				it.putExtra("update",update);
				it.putExtra("Add",add);
				it.putExtra("dlg_title","新的驾照类型");

				startActivity(it);

			}
		});

		item_vehi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent it = new Intent();
				it.setClass(mContext,CommonTypeSettingActivity.class);

				// Keyed on id_vehi_type in vehicle_type.
				String sql = "select name,id_vehi_type from vehicle_type where del=0 order by n_order";
				String del = "update vehicle_type set del=1,n_order=-1  where id_vehi_type=";
				String update = "update vehicle_type set n_order=%1 where id_vehi_type=%2";
				String add = "exec addVehiType  '%1'";

				it.putExtra("sql",sql);
				it.putExtra("title","车辆类型设置");
				it.putExtra("del",del);
				it.putExtra("update",update);
				it.putExtra("Add",add);
				it.putExtra("dlg_title","新的车辆类型");

				startActivity(it);

			}
		});

		item_oil.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent it = new Intent();
				it.setClass(mContext,CommonTypeSettingActivity.class);

				// Keyed on id_ot in oiltype.
				String sql = "select name,id_ot from oiltype where del=0 order by n_order";
				String del = "update oiltype set del=1,n_order=-1  where id_ot=";
				String update = "update oiltype set n_order=%1 where id_ot=%2";
				String add = "exec addOilType  '%1'";

				it.putExtra("sql",sql);
				it.putExtra("title","油品设置");
				it.putExtra("del",del);
				it.putExtra("update",update);
				it.putExtra("Add",add);
				it.putExtra("dlg_title","新的油品名称");

				startActivity(it);

			}
		});

		item_cost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent it = new Intent();
				it.setClass(mContext,CommonTypeSettingActivity.class);

				// The cost_type table uses a plain id column, so all three templates filter on id.
				String sql = "select name,id from cost_type where del=0 order by n_order";
				String del = "update cost_type set del=1,n_order=-1  where id=";
				String update = "update cost_type set n_order=%1 where id=%2";
				String add = "exec addCostType  '%1'";

				it.putExtra("sql",sql);
				it.putExtra("title","费用类型设置");
				it.putExtra("del",del);
				it.putExtra("update",update);
				it.putExtra("Add",add);
				it.putExtra("dlg_title","新的费用类型");

				startActivity(it);

			}
		});
	}




	/**
	 * Has the public single View argument form that a layout onClick attribute binds to, and
	 * finishes the screen to return to the previous activity.
	 */
	public void onBackClicked(View view) {
		this.finish();
	}
}
