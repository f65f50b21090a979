/*
 * Shows product rows, each with a thumbnail, title, company and a follow button, from a list of
 * ExhibitionUnit; the button style depends on whether status is "0" or anything else. A tap calls
 * focus with the row position, and if no FocusTask is running, one posts the member id and the
 * product id to "add_attention_product_my". A data value of "1" in the reply replaces that row's
 * unit with a copy whose status is "1", and then the adapter is notified. The server message is
 * toasted, or a network toast when no reply was parsed.
 */
package com.telbetro.yinongbao_hd.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.cache.ImageLoader;
import com.telbetro.yinongbao_hd.unit.exhibition.ExhibitionUnit;
import com.telbetro.yinongbao_hd.widget.comFunction;
import com.telbetro.yinongbao_hd.widget.sPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AddProductAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	private List<ExhibitionUnit> list;
	private TextView tv_focus;
	private Context context;
	private FocusTask focusTask;
	/**
	 * Width the thumbnail size is derived from; the image is width/8 square.
	 */
	private int width;
	private ImageLoader mImageLoader;
	private sPreferences iSPreferences;

	public AddProductAdapter(Context context, List<ExhibitionUnit> list, int width)
	{
		inflater = LayoutInflater.from(context);
		this.list = list;
		this.context = context;
		this.width = width;
		iSPreferences = new sPreferences(context);
		mImageLoader = new ImageLoader(context);
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		View view = inflater.inflate(R.layout.adapter_add_product, null);
		
		ImageView iv_photo = (ImageView) view.findViewById(R.id.iv_photo);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		TextView tv_company = (TextView) view.findViewById(R.id.tv_company);
		tv_focus = (TextView) view.findViewById(R.id.tv_focus);
		
		// For a width of 1280 the thumbnail is 160 by 160 pixels.
		iv_photo.setLayoutParams(new RelativeLayout.LayoutParams(width / 8, width / 8));

		mImageLoader.DisplayImage(list.get(position).getThumb(), iv_photo, false);
		tv_title.setText(list.get(position).getTitle());
		tv_company.setText(list.get(position).getCompany());

		// getStatus must not return null here, or equals throws.
		if(list.get(position).getStatus().equals("0"))
		{
			tv_focus.setText(context.getString(R.string.tv_exper_technology_collect));
			tv_focus.setBackgroundResource(R.drawable.btn_add_unfocus);
			tv_focus.setTextColor(Color.WHITE);
		}else{
			tv_focus.setText(context.getString(R.string.tv_exper_technology_collected));
			tv_focus.setBackgroundResource(R.drawable.btn_add_focused);
			tv_focus.setTextColor(Color.BLACK);
		}
		
		tv_focus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				focus(""+position);
			}
		});
		
		return view;
	}

	
	/**
	 * At most one follow request runs at a time, and taps while it is pending do nothing. Without
	 * a network a toast is shown instead.
	 */
	private void focus(String position)
	{
		if(comFunction.isWiFi_3G(context))
		{
			if(focusTask == null)
			{
				focusTask = new FocusTask();
				focusTask.execute(position);
			}
		}else{
			comFunction.toastMsg(context.getString(R.string.toast_net_link), context);
		}
	}
	
	private class FocusTask extends AsyncTask<String, Void, String> {
		private JSONObject jobj;
		private List<NameValuePair> paramsList;//请求
		private String message = null;
		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(context);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage(context.getString(R.string.pd_data_upload));
			pd.show();
			paramsList = new ArrayList<NameValuePair>();
			// The member id is read on the UI thread before the background step; an absent value
			// is sent as "".
			paramsList.add(new BasicNameValuePair("userId", iSPreferences.getSp().getString("memberId", "")));
		}

		@Override
		protected String doInBackground(String... parms) {
			// parms[0] is the row position that the click listener formatted as a string.
			int position = Integer.valueOf(parms[0]);
			paramsList.add(new BasicNameValuePair("productId", list.get(position).getId()));
			String requery = comFunction.getDataFromServer("add_attention_product_my", paramsList, context);
			System.out.println("requery: " + requery);
			String data = null;
			if(requery == null)
			{
				data = null;
			}else{
				try {
					jobj = new JSONObject(requery);
					if(jobj == null)
					{
						data = null;
					}else{
						message = jobj.getString("message");
						// If "data" is missing, getString throws after message was set, so the
						// message is still toasted but no row changes.
						data = jobj.getString("data");
						if(data.equals("1"))
						{
							// The new unit copies id, title, thumb and company and sets status to
							// "1"; any other fields of the old unit are not carried over.
							ExhibitionUnit unit = new ExhibitionUnit();
							unit.setId(list.get(position).getId());
							unit.setTitle(list.get(position).getTitle());
							unit.setThumb(list.get(position).getThumb());
							unit.setCompany(list.get(position).getCompany());
							unit.setStatus("1");
							// Removing and then adding at the same index swaps the row in place
							// and keeps the order.
							list.remove(position);
							list.add(position, unit);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared first so the next tap can start a task.
			focusTask = null;
			if(pd.isShowing())
			{
				pd.dismiss();
			}
			// message stays null when the response was null or its JSON failed before "message"
			// was read.
			if(message != null)
			{
				if("1".equals(result))
				{
					notifyDataSetChanged();
				}
				comFunction.toastMsg(message, context);
			}else{
				comFunction.toastMsg(context.getString(R.string.toast_net_link), context);
			}
			super.onPostExecute(result);
		}
	}
}
