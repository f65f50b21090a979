/*
 * Downloads the file named by a VideoDownUnit in the start intent, on a new thread per start, and
 * shows progress in an ongoing notification. Id "-1" saves an .apk and opens the package installer
 * when done, "-2" saves a .jpg and asks the media scanner to index it, and any other id saves an
 * .mp4 and records it in a "video" SQLite table. The worker thread does no UI work: loadFile wraps
 * each event in a fresh Holder and posts it through sendMsg to the handler, which updates the
 * notification, shows toasts and runs the finish step on the thread that created the service. The
 * static IS_DOWNING flag is true while progress below 99% arrives and false after finish, failure
 * or 99% or more.
 */
package com.telbetro.yinongbao_hd.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.cache.CommonUtil;
import com.telbetro.yinongbao_hd.unit.VideoDownUnit;
import com.telbetro.yinongbao_hd.widget.comFunction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("HandlerLeak")
public class DownloadService extends Service 
{
	private VideoDownUnit unit;
	
	private NotificationManager notificationMrg;
	private Holder holder;
	/**
	 * One static flag for all downloads, so the latest message from any download decides its
	 * value.
	 */
	public static boolean IS_DOWNING = false;
	/**
	 * Keyed by URL, so two downloads of the same URL share and overwrite one cached notification.
	 */
	private Map<String,Notification> notificationCache	= new HashMap<String, Notification>();
	
	/**
	 * Each worker thread increments this and uses the new value as its notification id, giving
	 * each download its own notification.
	 */
	private int flag = 0;
	
	/**
	 * 有关进度条的更新全部由这个handler操作
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Every message comes from sendMsg, so obj is always a Holder.
			Holder data=(Holder)msg.obj;
			if(!Thread.currentThread().isInterrupted())
			{
				switch(msg.what)
				{
					case 1:
						Log.i("TAG", "handlemessage中的 case 1: data.count     "+data.count);
						Log.i("TAG", "handlemessage中的 case 1: flag          "+data.flag);
						// Example: a percentage of 99 or 100 cancels the notification instead of
						// drawing it.
						if(data.count>=99)
						{
							notificationMrg.cancel(data.flag);
							IS_DOWNING = false;
						}else{
							IS_DOWNING = true;
							// The first progress for a URL uses the Notification built in
							// loadFile; later ones reuse the cached one.
							if(notificationCache.containsKey(data.url))
							{
								Notification temp = notificationCache.get(data.url);
								temp = displayNotificationMessage(temp,data.title,data.count,data.flag,data.url);
								notificationCache.put(data.url, temp);
							}else{
								Notification temp = data.notify;
								temp = displayNotificationMessage(temp,data.title,data.count,data.flag,data.url);
								notificationCache.put(data.url, temp);
							}
						}
						break;
					// Sent from loadFile's catch block for any exception during the download.
					case -1:
						IS_DOWNING = false;
						String error = data.title + "下载失败";
						Toast.makeText(getApplication(), error, Toast.LENGTH_SHORT).show();
						break;
					case 2:
						// 下载完成之后进行的操作
						DecimalFormat df = new DecimalFormat("#.00");
		                // max is the content length in bytes; 5,242,880 bytes gives 5.0 and
		                // "5.00MB", while 524,288 bytes gives 0.5 and ".50MB" because "#.00" shows
		                // no leading zero.
		                String size= df.format((data.max/1024/1024))+"MB";
		                System.out.println("size: "+size+" path: "+data.path);
		                // The id chooses the finish step: "-1" installs, "-2" indexes a photo,
		                // anything else goes to the database.
		                if(data.id.equals("-1"))
		                {
		                	Intent installIntent = new Intent(Intent.ACTION_VIEW);  
		                	installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                	installIntent.setDataAndType(Uri.fromFile(new File(data.path)), "application/vnd.android.package-archive");
		                	startActivity(installIntent);   
		                }else if(data.id.equals("-2"))
		                {
		                	scanPhoto(DownloadService.this,data.path);
		                }else
		                {
		                	InsertDB(data.id,data.imagePath,data.title,size,data.path);
		                }
						IS_DOWNING = false;
						comFunction.toastMsg(data.title+getString(R.string.label_notification_finish), getApplication());
						break;
					default:
						break;
				}
			}
			super.handleMessage(msg);
		}	
	};
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Must be set before the handler draws or cancels any notification.
		notificationMrg=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

	}
	@Override
	public IBinder onBind(Intent arg0) 
	{
		// Binding is not supported; the service is only started.
		return null;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		super.onStartCommand(intent, flags, startId);
		System.out.println("Get intent:"+intent);
		// The start intent must carry a Serializable "video" extra.
		unit = (VideoDownUnit)intent.getSerializableExtra("video");
		final String id = unit.getId(); 
		// App and image downloads pass an empty image path.
		if(id.equals("-1") || id.equals("-2"))
		{
			//表示为app或图片下载
			final String url = unit.getUrl();
			final String title = unit.getTitle();
			Runnable start = new Runnable() {
				
				@Override
				public void run() {
					loadFile(id,"",title,url,++flag);
				}
			};
			new Thread(start){}.start();
		}else
		{
			final String url = unit.getUrl();
			final String title = unit.getTitle();
			final String imagePath = unit.getImageUrl();
			System.out.println("Get url from intent:"+url+" title: "+title+" imagePath: "+imagePath);
			Runnable start = new Runnable() {
				
				@Override
				public void run() {
					loadFile(id,imagePath,title,url,++flag);
				}
			};
			new Thread(start){}.start();
		}
		// If the process is killed, the system restarts the service with the same intent, and the
		// download begins again from the first byte into a new file.
		return Service.START_REDELIVER_INTENT;
	}
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	/**
	 * 更新进度条消息
	 * @param n 
	 * @param title
	 * @param count
	 * @param flag
	 * @param url 
	 */
	private Notification displayNotificationMessage(Notification n,String title,int count,int flag, String url)
	{
		// Edits and re-posts the same RemoteViews and Notification, so each update replaces the
		// previous one under the same id.
		RemoteViews contentView=n.contentView;
		Log.i("TAG", "updata   flag=="+flag);
		Log.i("TAG", "updata   count=="+count);
		contentView.setTextViewText(R.id.n_title, title);
		contentView.setTextViewText(R.id.n_text, "当前进度："+count+"% ");
		// Determinate bar with max 100 and the current percentage.
		contentView.setProgressBar(R.id.n_progress, 100, count, false);
		n.contentView=contentView;
		notificationMrg.notify(flag, n);
		return n;
	}

	
	/**
	 * 访问指定URL对该文件进行下载，并且更新进度条
	 * @param id
	 * @param imagePath
	 * @param title
	 * @param url
	 * @param flag
	 */
	public void loadFile(String id,String imagePath,String title,String url,int flag)
	{
		//在notification中声明intent
		Intent notificationIntent=new Intent(getApplicationContext(), getClass());
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent=PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
		//实例化notififaction和设置属性
		Notification notification=new Notification(R.drawable.icon_app,getString(R.string.app_name), 100);
		// Ongoing, so the user cannot swipe the notification away while it downloads.
		notification.flags|=Notification.FLAG_ONGOING_EVENT;
		RemoteViews contentView=new RemoteViews(getPackageName(), R.layout.view_notification);
		contentView.setTextViewText(R.id.n_title, "准备下载");
		contentView.setTextViewText(R.id.n_text, "当前进度：0% ");
		contentView.setProgressBar(R.id.n_progress, 100, 0, false);

		notification.contentView=contentView;
		notification.contentIntent=contentIntent;

		// compare is the next fraction of max that triggers a progress report; it rises by 0.01
		// per report, so about one message is sent per percent.
		double compare=0.00;
		float count=0.0f;

		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		HttpEntity entity;

		try
		{
			HttpResponse response = client.execute(get);
			entity = response.getEntity();
			// Content length is -1 when the server gives none; count/max is then negative and
			// never reaches compare, so no progress is reported.
			final double max = entity.getContentLength();
			final InputStream is = entity.getContent();
			FileOutputStream fileOutputStream = null;
			// Creates the video folder; the .apk and .jpg branches write to other folders.
			File dir = new File(CommonUtil.getRootFilePath()+getString(R.string.app_path_video));
			if(!dir.exists())
			{
				dir.mkdirs();
			}
			if (is != null)
			{
				// The three branches differ only in target folder and extension; each file name is
				// comFunction.getTime() plus that extension.
				if(id.equals("-1"))
				{
					String videoPath = CommonUtil.getRootFilePath()+getString(R.string.app_tmp_path)+comFunction.getTime()+".apk";
					System.out.println("videoPath: "+videoPath);
					File file = new File(videoPath);
					fileOutputStream = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					int ch = -1;  

					while ((ch = is.read(buf)) != -1)  
					{  
						fileOutputStream.write(buf, 0, ch);  
						count+=ch;
						// Example with max 200,000: the first 1024-byte read gives 0.00512 ≥ 0,
						// reporting 0% and raising compare to 0.01; the second read reaches 2048 ≥
						// 2000, reporting 1%.
						if( (count/max)>=compare)
						{
							Log.i("TAG", "读取字节循环中的count"+count/max);
							compare+=0.01;  
							// Whole percentage, truncated toward zero.
							int count1=(int)(100*count/max);
							sendMsg(1,count1,id,imagePath,title,url,notification,flag,max,videoPath); 
						}
					}
					//完成为100%
					sendMsg(2,0,id,imagePath,title,url,notification,0,max,videoPath); 
				}else if(id.equals("-2"))
				{
					String videoPath = CommonUtil.getRootFilePath()+getString(R.string.app_tmp_img_path)+"IMG_"+comFunction.getTime()+".jpg";
					System.out.println("videoPath: "+videoPath);
					File file = new File(videoPath);
					fileOutputStream = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					int ch = -1;  

					while ((ch = is.read(buf)) != -1)  
					{  
						fileOutputStream.write(buf, 0, ch);  
						count+=ch;
						if( (count/max)>=compare)
						{
							Log.i("TAG", "读取字节循环中的count"+count/max);
							compare+=0.01;  
							int count1=(int)(100*count/max);
							sendMsg(1,count1,id,imagePath,title,url,notification,flag,max,videoPath); 
						}
					}
					//完成为100%
					sendMsg(2,0,id,imagePath,title,url,notification,0,max,videoPath);
				}else
				{	
					String videoPath = CommonUtil.getRootFilePath()+getString(R.string.app_path_video)+comFunction.getTime()+".mp4";
					System.out.println("videoPath: "+videoPath);
					File file = new File(videoPath);
					fileOutputStream = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					int ch = -1;  

					while ((ch = is.read(buf)) != -1)  
					{  
						fileOutputStream.write(buf, 0, ch);  
						count+=ch;
						if( (count/max)>=compare)
						{
							Log.i("TAG", "读取字节循环中的count"+count/max);
							compare+=0.01;  
							int count1=(int)(100*count/max);
							sendMsg(1,count1,id,imagePath,title,url,notification,flag,max,videoPath); 
						}
					}
					//完成为100%
					sendMsg(2,0,id,imagePath,title,url,notification,0,max,videoPath); 
				}
			}
			// If the entity had no content stream, fileOutputStream is still null here, so this
			// throws and the catch reports failure.
			fileOutputStream.flush();
			if (fileOutputStream != null) 
			{
				fileOutputStream.close();
			}

		} catch (Exception e)
		{
			// Network and file errors end up here as message -1, which shows a failure toast.
			sendMsg(-1, 0, id, imagePath, title, url, notification, 0, 0,"");
		}

	}
	private void sendMsg(int what,int c,String id,String imagePath,String title,String url, Notification notification,int flag,double max,String path)
	{
		Message msg=new Message();
		msg.what=what;
		msg.arg1=0;
		Holder holder= new Holder();// 每条消息一个：几个下载线程同时发消息
		holder.count = c;
		holder.url=url;
		holder.flag=flag;
		holder.id = id;
		holder.max = max;
		holder.imagePath = imagePath;
		holder.title = title;
		holder.notify=notification;
		holder.path = path;
		msg.obj=holder;
		// Queues the message for handleMessage on the handler's thread.
		handler.sendMessage(msg);
	}
	
	private static void scanPhoto(Context ctx, String imgFileName) {    
        // Asks the media scanner to add the saved image to the media store.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);    
        File file = new File(imgFileName);    
        Uri contentUri = Uri.fromFile(file);    
        mediaScanIntent.setData(contentUri);    
        ctx.sendBroadcast(mediaScanIntent);    
    } 
	private void InsertDB(String id,String imagePath,String title, String size, String path)
	{
		System.out.println("id: "+id+" title: "+title+" url: "+path+" imageUrl: "+imagePath+" size: "+size);
		try
		{
			SQLiteDatabase db = comFunction.dbOpen(this);

			// Creates the table on first use.
			if(!exits(db,"video"))
			{
				db.execSQL("CREATE TABLE video (id integer primary key autoincrement, title varchar(100), url varchar(1000),imageUrl varchar(400), size long)");
			}

			String sqlIntsert = "insert into video (" +
					"id, title, url, imageUrl, size) " +
					"values (?,?,?,?,?)";
			// The unit's id goes into the primary key, so a repeated id fails the insert and only
			// prints the exception.
			db.execSQL(sqlIntsert, new Object[]{id, title, path, imagePath, size});
		}catch(Exception ex)
		{
			System.out.println(ex.toString());
		}
	}
	/**
	 * 判断表是否存在
	 * @param db
	 * @param table
	 * @return
	 */
	public boolean exits(SQLiteDatabase db, String table) 
	{
		boolean exits=false;
		// Looks the name up in sqlite_master; any schema object with that name counts.
		String sql = "select * from sqlite_master where name='" + table + "'";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.getCount() != 0) 
		{
			exits=true;
		}
		return exits;
	}
	/**
	 * Carries one event's data from a download thread to the handler.
	 */
	public class Holder
	{
		/**
		 * Whole percentage for progress messages, 0 otherwise.
		 */
		int count;
		String url;
		/**
		 * Notification id; finish and failure messages pass 0.
		 */
		int flag;
		Notification notify;
		String id;
		String imagePath;
		String title;
		/**
		 * Content length in bytes, used for the size shown on finish.
		 */
		double max;
		/**
		 * Saved file path; empty on failure.
		 */
		String path;
	}
}
