/*
 * Shows the offline video cache list read from the local database and lets the user select and
 * remove entries. onCreate builds the header and body views, then getData starts GetDataTask,
 * which fills the shared list_data from the video table in the background and, when done, binds it
 * to a new VideoDownLoadAdapter. The header's right button toggles edit mode on the adapter. In
 * edit mode, item clicks select rows and keep a running selected size in fileCount; otherwise a
 * click opens the full-screen player. The bottom bar's select-all and remove buttons update
 * fileCount and the list, then refresh the size label.
 */
package com.telbetro.yinongbao_hd.activity.person;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.video.VideoFillScreanActivity;
import com.telbetro.yinongbao_hd.adapter.VideoDownLoadAdapter;
import com.telbetro.yinongbao_hd.unit.VideoDownUnit;
import com.telbetro.yinongbao_hd.widget.IntentToOther;
import com.telbetro.yinongbao_hd.widget.comFunction;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * @MyDownLoadVideoActivity
 * @TODO 离线缓存列表
 * 
 */

public class MyDownLoadVideoActivity extends Activity {

	/** 定义控件 Start */

	// 标题
	private TextView tv_title, tv_update;
	private Button btn_all, btn_cancel;
	private RelativeLayout rl_back, rl_update, rl_bottom;
	private ListView mListView;
	private TextView tv_count;

	/** 定义控件 End */

	private DisplayMetrics dm;
	private VideoDownLoadAdapter adapter;
	private GetDataTask getDataTask;
	private List<VideoDownUnit> list_data;
	/**
	 * Running total, in MB, of the sizes of the selected rows; each handler that changes it resets
	 * values under 0.01 back to 0.
	 */
	private double fileCount = 0;

	/**
	 * Edit-mode flag mirrored into the adapter; IS_ALL tracks whether the select-all button last
	 * selected or cleared the rows.
	 */
	private boolean IS_UPDATE = false;
	private boolean IS_ALL = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exper_list);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		list_data = new ArrayList<VideoDownUnit>();

		initHeader();
		initBodyer();
		// Must run after initBodyer, because GetDataTask's onPostExecute sets the adapter on
		// mListView.
		getData();
	}

	/**
	 * 此段代码用于初始化界面Start
	 */

	// 初始化头部
	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		rl_update = (RelativeLayout) findViewById(R.id.rl_header_right);
		tv_update = (TextView) findViewById(R.id.tv_header_right);

		tv_title.setText(getString(R.string.tv_person_video));

		rl_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		rl_back.setVisibility(View.VISIBLE);

		// 右边更新
		tv_update.setBackgroundResource(0);
		tv_update.setText(getString(R.string.tv_header_right_update));
		rl_update.setVisibility(View.VISIBLE);
		rl_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips between browse and edit mode; entering edit mode shows the bottom bar and
				// resets the size label to 0.00MB.
				IS_UPDATE = !IS_UPDATE;
				((VideoDownLoadAdapter) mListView.getAdapter())
						.setIS_UPDATE(IS_UPDATE);
				if (IS_UPDATE) {
					tv_count.setText(getString(R.string.tv_video_download)
							.replace("$number$", "0.00MB"));
					rl_bottom.setVisibility(View.VISIBLE);
					tv_update.setText(getString(R.string.tv_header_right_finish));
				} else {
					rl_bottom.setVisibility(View.GONE);
					tv_update.setText(getString(R.string.tv_header_right_update));
				}
			}
		});
	}

	// 初始化要显示的界面
	private void initBodyer() {

		mListView = (ListView) findViewById(R.id.listview);
		rl_bottom = (RelativeLayout) findViewById(R.id.rl_bottom);
		btn_all = (Button) findViewById(R.id.btn_all);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		tv_count = (TextView) findViewById(R.id.tv_count);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In edit mode a true result from changeState adds the row's size to the total and
				// a false result subtracts it.
				if (adapter.getIS_UPDATE()) {

					// 大小字符串去掉末尾的单位后累加/扣减
					if (adapter.changeState(position)) {
						// Worked example: with fileCount at 3.0 and a row of "12.50MB", the parsed
						// 12.5 makes fileCount 15.5, shown as "15.50MB".
						fileCount = fileCount
								+ Double.valueOf(((VideoDownUnit) adapter
										.getItem(position))
										.getSize()
										.substring(
												0,
												((VideoDownUnit) adapter.getItem(position))
														.getSize().length() - 2));
					} else {
						fileCount = fileCount
								- Double.valueOf(((VideoDownUnit) adapter
										.getItem(position))
										.getSize()
										.substring(
												0,
												((VideoDownUnit) adapter.getItem(position))
														.getSize().length() - 2));
					}

					String size = "0.00MB";
					// Totals below 0.01, including small negatives left by floating-point
					// subtraction, show as 0.00MB and reset fileCount to zero.
					if (fileCount >= 0.01) {
						DecimalFormat df = new DecimalFormat("#.00");
						size = df.format(fileCount) + "MB";
					} else {
						fileCount = 0;
					}

					tv_count.setText(getString(R.string.tv_video_download)
							.replace("$number$", size));

				} else {
					// Browse mode plays the row in VideoFillScreanActivity, passing type 1 and, as
					// url, the string adapter.getList() holds at this position.
					Bundle bundle = new Bundle();
					bundle.putInt("type", 1);
					bundle.putString("url",
							adapter.getList().get(position));
					new IntentToOther(MyDownLoadVideoActivity.this,
							VideoFillScreanActivity.class, bundle);
				}
			}
		});

		btn_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Each press alternates between select-all and clear; checkAll's return value
				// replaces the running total rather than adding to it.
				IS_ALL = !IS_ALL;

				if (IS_ALL) {
					fileCount = adapter.checkAll();
				} else {
					adapter.clearCheck();
					fileCount = 0;
				}

				String size = "0.00MB";
				if (fileCount >= 0.01) {
					DecimalFormat df = new DecimalFormat("#.00");
					size = df.format(fileCount) + "MB";
				} else {
					fileCount = 0;
				}

				tv_count.setText(getString(R.string.tv_video_download)
						.replace("$number$", size));
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The value delData returns is taken off the running total before the rows are
				// dropped from list_data.
				fileCount = fileCount - adapter.delData();

				String size = "0.00MB";
				if (fileCount >= 0.01) {
					DecimalFormat df = new DecimalFormat("#.00");
					size = df.format(fileCount) + "MB";
				} else {
					fileCount = 0;
				}
				// Units at the adapter's selected indices are collected first and removed
				// afterwards, because removing by position while looping would shift the later
				// indices.
				List<VideoDownUnit> list = new ArrayList<VideoDownUnit>();
				for(int i=0; i< adapter.indexList.size(); i++){
					list.add(list_data.get(Integer.valueOf(adapter.indexList.get(i))));
				}
				for(VideoDownUnit unit : list){
					list_data.remove(unit);
				}
				// The trimmed list_data is handed back to the adapter and the view is redrawn.
				adapter.clearList();
				adapter.setList(list_data);
				adapter.notifyDataSetChanged();
				
				tv_count.setText(getString(R.string.tv_video_download)
						.replace("$number$", size));
			}
		});
	}

	/**
	 * 此段代码用于初始化界面End
	 */

	/**
	 * 此段代码用于获取数据Start
	 */

	// 从本地数据库获取数据
	private void getData() {
		// Only one load runs at a time; onPostExecute clears getDataTask so a later call can start
		// another.
		if (getDataTask == null) {
			getDataTask = new GetDataTask();
			getDataTask.execute();
		}
	}

	// 获取数据到View显示
	private void initData(int size) {
		// Builds the adapter over the shared list_data, passing the screen width measured in
		// onCreate.
		adapter = new VideoDownLoadAdapter(this, dm.widthPixels, list_data);
		mListView.setAdapter(adapter);
	}

	// 后台获取数据类
	private class GetDataTask extends AsyncTask<Void, Void, Integer> {
		private ProgressDialog pd;
		private VideoDownUnit unit;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = new ProgressDialog(MyDownLoadVideoActivity.this);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.pd_data_link));
			pd.show();
			// Empties list_data on the UI thread before the background query refills it.
			list_data.clear();
		}

		@Override
		protected Integer doInBackground(Void... params) {

			// Reads every row of the video table in the column order id, title, imageUrl, size,
			// url. Any exception is swallowed, leaving whatever rows were already added, and the
			// database is closed in finally.
			SQLiteDatabase db = comFunction
					.dbOpen(MyDownLoadVideoActivity.this);
			int size = 0;
			try {
				String sql = "select id, title, imageUrl, size, url from video";
				Cursor c = db.rawQuery(sql, null);
				size = c.getCount();
				if (size > 0) {
					if (c.moveToFirst()) {
						do {
							unit = new VideoDownUnit();
							unit.setId(c.getString(0));
							unit.setTitle(c.getString(1));
							unit.setImageUrl(c.getString(2));
							unit.setSize(c.getString(3));
							unit.setUrl(c.getString(4));

							list_data.add(unit);
						} while (c.moveToNext());
					}
				}
			} catch (Exception e) {
			} finally {
				db.close();
			}
			// Returns the cursor's row count, or 0 if the query failed before counting.
			return size;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Cleared first so getData can start a new task; the dialog is dismissed only if the
			// user has not already cancelled it.
			getDataTask = null;
			initData(result);
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}
}
