/*
 * Shows one user's photo albums in a grid and, when the viewer is that user, lets them add, rename
 * or delete albums through popup windows. Each server call runs on a new background thread and
 * reports back by sending one of six message codes to a Handler, which updates albumList, the
 * adapter and the dialogs on the main thread. The worker threads and the handler share state
 * through fields: jsonObj carries parsed responses, selectPositon carries the long-pressed album,
 * and the popup's EditTexts carry user input. So a popup must be shown before the add or update
 * thread that reads its inputs is started.
 */
package com.torvilio;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.adapter.ImageAdapter;
import com.torvilio.common.WindowConstant;
import com.torvilio.util.HttpUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UserPhotoAlbum extends AlertFragmentActivity implements View.OnClickListener {
	final static String LOG_TAG = "UserPhotoAlbum";
	
	
	/**
	 * Message codes for handleMessage. The load thread sends LOADING_SUC or LOADING_FAIL, and each
	 * delete, add or update thread sends its own success code or OPER_FAIL.
	 */
	final static int LOADING_SUC = 1;
	final static int DEL_SUC     = 2;
	final static int ADD_SUC     = 3;
	final static int UP_SUC      = 4;
	final static int LOADING_FAIL= 5;
	final static int OPER_FAIL   = 6;
	
	/**
	 * Backs the grid adapter; grid positions are indexes into this list, and the handler is the
	 * only code shown that adds or removes entries.
	 */
	List<JSONObject> albumList = new ArrayList<JSONObject>();
	/**
	 * Set by a long press and read later by the delete, update and edit-popup code, so it must
	 * still match the album shown in the menu.
	 */
	int selectPositon;
	int selectNoAddedTagPositon;
	PhotoAlbumAdapter mAdapter;
	
	private int userId;
	private Thread loadThread;
	/*页码*/
	private int lvPageSize = 10;
	private int lastItemPosition = 0;
	
	private ProgressDialog proDialog;
	private DisplayImageOptions options;
	ImageLoadingListener animateFirstListener = new ImageAdapter.AnimateFirstDisplayListener();
	
	/**
	 * Square-ish cell height from half the screen width less a margin, e.g. width 1080 gives
	 * (1080-10)/2 = 535. It is computed when the activity is constructed, so
	 * WindowConstant.displayWidth must already be set.
	 */
	private int imageHeight =(WindowConstant.displayWidth-10)/2;
	
	
	
    @Override  
    public void onCreate(Bundle savedInstanceState) {
    	Log.i(LOG_TAG, "-------------onCreate-----");
        super.onCreate(savedInstanceState);
        // Falls back to 0 when the intent carries no "userId" extra.
        userId = getIntent().getIntExtra("userId", 0);
        
        
		// Shared by every grid cell: placeholder images for loading, empty URI and failure, memory
		// and disk caching, and EXIF-based orientation.
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_stub)
			.showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.drawable.ic_error)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.build();
        setContentView(R.layout.user_photo_album);
        
        
        
        noData = (TextView)findViewById(R.id.no_data);
        noData.setText("还没有添加相册");
        album_gv = (GridView)this.findViewById(R.id.album_gv);
        add_photo_album = (TextView)findViewById(R.id.add_photo_album);
        add_photo_album.setOnClickListener(this);
        
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        
        mAdapter= new PhotoAlbumAdapter(this);
        album_gv.setAdapter(mAdapter);
        
        // A tap opens UserPhoto for that album, passing the album's "id" as the "photoId" extra.
        album_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					JSONObject obj = albumList.get(position);
					Intent intent = new Intent(UserPhotoAlbum.this,UserPhoto.class);
					intent.putExtra("userId", userId);
					intent.putExtra("photoId", obj.getInt("id"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
        
        
        // The HTTP request cannot run on the main thread, so loading happens here and its result
        // comes back through handler.
        new Thread() {
			public void run() {
				loadPhotoAlbums();
			} 
        }.start();
        
        
        // Compares against the logged-in user's id. Other viewers lose the add controls and get no
        // long-press menu, so edits are offered only to the owner.
        if(userId!=user.getUserId()){
        	LinearLayout oper_wrap =(LinearLayout)findViewById(R.id.oper_wrap);
        	oper_wrap.setVisibility(View.GONE);
        	View h_gap2 = findViewById(R.id.h_gap2);
        	h_gap2.setVisibility(View.GONE);
        }else{
        	album_gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

    			@Override
    			public boolean onItemLongClick(AdapterView<?> parent, View view,
    					int position, long id) {
    				selectPositon = position;
    				popuOperAlbum();
    				// Returning true consumes the long press so the item-click handler does not
    				// also open the album.
    				return true;
    			}
            });
      
        }
    } 
    
    
    @Override
    public void onBackPressed() {
        super.onBackPressed(); 
    }


    /*记载触发的异步加载*/
    
    GridView album_gv;
    TextView add_photo_album;
    JSONObject jsonObj;
    PopupWindow popupWindow;
    TextView noData;
    ProgressBar progressBar;
    
    private void loadPhotoAlbums() {
    	String url = "https://www.photoapp.example/img/findPhotoAlbums.action?userId="+ userId +"&offset=0&maxsize=0";
		try {
			String dataListStr = HttpUtil.getRequest(url,user.getSessionId());
			// A null response skips to LOADING_FAIL. The parsed object is handed over through the
			// jsonObj field, not inside the message. A response whose top-level value is not an
			// object makes the cast throw, which the generic catch turns into LOADING_FAIL.
			if(dataListStr!=null) {
				JSONTokener jsonParser = new JSONTokener(dataListStr);
	        	jsonObj = (JSONObject) jsonParser.nextValue();
	        	Message message = new Message();
				message.what = LOADING_SUC;
		        handler.sendMessage(message);
		        return ;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		Message message = new Message();
		message.what = LOADING_FAIL;
        handler.sendMessage(message);
    }
    



    
    /*加载列表及弹窗操作触发的消息监听*/
    Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==LOADING_SUC) { 
		       progressBar.setVisibility(View.GONE);
		        
		        if(jsonObj!=null) {
					try {
						// Albums are appended only when "size" is positive. For example,
						// {"size":0} adds nothing, so the empty-state text is shown below.
						int size = jsonObj.getInt("size");
						if(size>0) {
							JSONArray photoAlbums = jsonObj.getJSONArray("photoAlbums");
							for(int i=0;i<photoAlbums.length();i++) {
						    	JSONObject obj = photoAlbums.getJSONObject(i);
						    	albumList.add(obj);
						    }
							mAdapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				} 
		        
		        if(albumList.size()==0) {
		        	noData.setVisibility(View.VISIBLE);
		        }else {
		        	lastItemPosition = albumList.size();
		        	noData.setVisibility(View.GONE);
		        }
		        // Cleared after use so the next branch that reads jsonObj sees only what its own
		        // worker stored.
		        jsonObj=null;
			} else if(msg.what==DEL_SUC) {
				proDialog.dismiss();
				popupWindow.dismiss();
				// Removes the entry at the long-pressed index, which must be unchanged since the
				// menu was opened.
				albumList.remove(selectPositon);
				mAdapter.notifyDataSetChanged();
			} else if(msg.what==ADD_SUC) {
				proDialog.dismiss();
				popupWindow.dismiss();
				
				if(jsonObj!=null) {
					try {
						// The add thread reports ADD_SUC for any parsed reply; this check decides
						// whether anything is added. When "state" is 0 or less, the popups close
						// and the list stays unchanged.
						int state	=	jsonObj.getInt("state");
						if(state>0) {
							JSONObject obj = jsonObj.getJSONObject("photo");
							albumList.add(obj);
							mAdapter.notifyDataSetChanged();
							noData.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} 
				jsonObj = null;
			}else if(msg.what==UP_SUC) {
				// The update thread has already written the new name and description into the
				// list's JSONObject, so only a redraw is needed.
				mAdapter.notifyDataSetChanged();
				proDialog.dismiss();
				popupWindow.dismiss();
			}else if(msg.what==LOADING_FAIL) {
				// With nothing on screen, the error replaces the empty-state text; otherwise a
				// toast keeps the existing albums visible.
				if(albumList==null||albumList.size()==0){
					noData.setText("加载数据出错！");
			        noData.setVisibility(View.VISIBLE);
				}else 
					Toast.makeText(UserPhotoAlbum.this, "加载数据出错！", Toast.LENGTH_LONG).show();
				
				progressBar.setVisibility(View.GONE);
			}else if(msg.what==OPER_FAIL) {
				// Only the progress dialog closes, so the popup stays open with its inputs for
				// another try.
				proDialog.dismiss();
				Toast.makeText(UserPhotoAlbum.this, "操作失败！", Toast.LENGTH_SHORT).show();
			}
			// Drops any still-queued messages with the same code.
			handler.removeMessages(msg.what);
		}
    };
	 
    /*弹窗要进行的异步操作*/
    
    public void doDelAlbum() {
    	// The progress dialog is shown on the main thread before the worker starts. Only a reply
    	// of exactly "1" counts as success; a null reply throws inside the try and ends in
    	// OPER_FAIL.
    	proDialog=ProgressDialog.show(this, "", "正在删除……");
    	new Thread(){
			public void run(){
				try{
					JSONObject obj = albumList.get(selectPositon);
					String url = "https://www.photoapp.example/img/delPhoto.action?photoId="+obj.getInt("id");
					String res = HttpUtil.getRequest(url,user.getSessionId());
					
					if(res.equals("1")){
						Message msg=new Message();
			            msg.what = DEL_SUC;
			            handler.sendMessage(msg);
			            return;
					}
				}catch(JSONException e){
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
				handler.sendEmptyMessage(OPER_FAIL);
			}
		}.start();
    }
    EditText photo_name_input;
    EditText photo_des_input;
    Button cancel_bt;
    Button add_bt;
    
    /**
     * Reads the name and description from the add popup's fields, URL-encodes them as UTF-8 and
     * leaves the "state" check to the handler.
     */
    public void doAddAlbum() {
    	proDialog=ProgressDialog.show(this, "", "正在添加……");
    	new Thread(){
			public void run(){
				try{
					String photoName			=			photo_name_input.getText().toString();
					String photoDes			=			photo_des_input.getText().toString();
					
					String url = "https://www.photoapp.example/img/addMPhoto.action?photoName="+URLEncoder.encode(photoName, "UTF-8")+"&photoDes="+URLEncoder.encode(photoDes, "UTF-8");
					String dataListStr = HttpUtil.getRequest(url,user.getSessionId());
		        	
					JSONTokener jsonParser = new JSONTokener(dataListStr);
		        	jsonObj = (JSONObject) jsonParser.nextValue();
		        	
		        	
		        	Message msg=new Message();
		            msg.what = ADD_SUC;
		            handler.sendMessage(msg);
		            return;
				}catch(JSONException e){
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
				handler.sendEmptyMessage(OPER_FAIL);
			}
		}.start();
    }
    
    /**
     * On a "1" reply, the list entry is changed in place before UP_SUC is sent, so the handler's
     * redraw shows the new values.
     */
    public void doUpAlbum() {
    	proDialog=ProgressDialog.show(this, "", "正在修改……");
    	new Thread(){
			public void run(){
				try{
					JSONObject obj =			albumList.get(selectPositon);
					String photoName			=			photo_name_input.getText().toString();
					String photoDes			=			photo_des_input.getText().toString();
					String url = "https://www.photoapp.example/img/upPhoto.action?photoName="+URLEncoder.encode(photoName, "UTF-8")+"&photoDes="+URLEncoder.encode(photoDes, "UTF-8")+"&photoId="+obj.getInt("id");
					if(HttpUtil.getRequest(url,user.getSessionId()).equals("1")){
						obj.put("photoName", photoName);
						obj.put("description", photoDes);
			        	
			        	Message msg=new Message();
			            msg.what = UP_SUC;
			            handler.sendMessage(msg);
			            return;
					}
				}catch(JSONException e){
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
				handler.sendEmptyMessage(OPER_FAIL);
			}
		}.start();
    }
    
    
    
    /*弹窗*/
    public void popuAddAlbum() {      
        // Replaces the popupWindow field, so whichever popup was shown last is the one later calls
        // dismiss. The popup is focusable so its EditTexts can take input, and it is the screen
        // width less 50 pixels wide.
        final View popuView = getLayoutInflater().inflate(R.layout.add_photo_album, null);  
        popupWindow = new PopupWindow(popuView,WindowConstant.displayWidth-50,ViewGroup.LayoutParams.WRAP_CONTENT,true);
        // A background drawable is set so that touches outside the popup can dismiss it.
        popupWindow.setBackgroundDrawable(this.getDrawable());  
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.PopupRefAnimation);  
        popupWindow.showAtLocation(this.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        popupWindow.update();
        
        photo_name_input = (EditText)popuView.findViewById(R.id.photo_name_input);
        photo_des_input = (EditText)popuView.findViewById(R.id.photo_des_input);
        cancel_bt = (Button)popuView.findViewById(R.id.cancel_bt);
        add_bt = (Button)popuView.findViewById(R.id.add_bt);
        
        cancel_bt.setOnClickListener(this);
        // Both buttons go to onClick, where add_bt checks the name before calling doAddAlbum.
        add_bt.setOnClickListener(this);

       }
    
    
    
    public void popuUpAlbum() {
    	// Closes the operation menu first, then reuses the add layout, filled in with the selected
    	// album's current values.
    	popupWindow.dismiss();
        JSONObject obj = albumList.get(selectPositon);
        try {
        	// A missing "photoName" or "description" key throws here, so no edit popup appears,
        	// although the menu is already closed.
        	String photoName =obj.getString("photoName"); 
        	String photoDes = obj.getString("description");
        	
        	final View popuView = getLayoutInflater().inflate(R.layout.add_photo_album, null); 
	        popupWindow = new PopupWindow(popuView,WindowConstant.displayWidth-50,ViewGroup.LayoutParams.WRAP_CONTENT,true);
	        popupWindow.setBackgroundDrawable(this.getDrawable());  
	        popupWindow.setOutsideTouchable(true);
	        popupWindow.setAnimationStyle(R.style.PopupRefAnimation);  
	        popupWindow.showAtLocation(this.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	        popupWindow.update();
	        
	        photo_name_input = (EditText)popuView.findViewById(R.id.photo_name_input);
	        photo_des_input = (EditText)popuView.findViewById(R.id.photo_des_input);
	        photo_name_input.setText(photoName);
	        photo_des_input.setText(photoDes);
	        cancel_bt = (Button)popuView.findViewById(R.id.cancel_bt);
	        add_bt = (Button)popuView.findViewById(R.id.add_bt);
	        add_bt.setText("确定");
	        cancel_bt.setOnClickListener(this);
	        
	        // This listener replaces the activity as add_bt's handler, so confirming goes straight
	        // to doUpAlbum and not through onClick's add_bt case.
	        add_bt.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			doUpAlbum();
	    		}
	    	});
        }catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    public void popuOperAlbum() {  
           
        final View popuView = getLayoutInflater().inflate(R.layout.oper_photo_album, null);
        // Covers the whole screen. Tapping the wrapper area closes it, while the delete and edit
        // items go to onClick.
        popupWindow = new PopupWindow(popuView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,true);
        popupWindow.setBackgroundDrawable(this.getDrawable());  
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.PopupRefAnimation);  
        popupWindow.showAtLocation(this.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        popupWindow.update();
        
        LinearLayout album_oper_wrap = (LinearLayout)popuView.findViewById(R.id.album_oper_wrap);
        TextView do_del = (TextView)popuView.findViewById(R.id.do_del);
        TextView do_up = (TextView)popuView.findViewById(R.id.do_up);
        
        album_oper_wrap.setOnClickListener(this);
        do_del.setOnClickListener(this);
        do_up.setOnClickListener(this);

       }
    private Drawable getDrawable(){
        // A transparent oval used only as the popup background required above.
        ShapeDrawable bgdrawable=new ShapeDrawable(new OvalShape());
        bgdrawable.getPaint().setColor(getResources().getColor(android.R.color.transparent));
        return bgdrawable;
    }
	@Override
	public void onClick(View v) {
		// Views from the main layout and from all three popups share this listener, so ids from
		// several layouts are handled here.
		switch(v.getId()) {
		case R.id.cancel_bt:
			popupWindow.dismiss();
			break;
		case R.id.add_bt:
			// A name that is blank after trimming is rejected with a toast and no request is sent.
			if(!photo_name_input.getText().toString().trim().equals("")) {
				doAddAlbum();
			}else {
				Toast.makeText(this, "相册名不能为空！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.do_del:
			doDelAlbum();
			break;
		case R.id.album_oper_wrap:
			popupWindow.dismiss();
			break;
		case R.id.do_up:
			popuUpAlbum();
			break;
		case R.id.add_photo_album:
			popuAddAlbum();
			break;
		}
	}
	
	
	
    
    /**
     * Reads albumList from the outer activity directly. getItem returns null, so callers such as
     * the item-click listener index albumList themselves.
     */
    class PhotoAlbumAdapter extends BaseAdapter {
		
    	private LayoutInflater mInflater = null; 
		public PhotoAlbumAdapter(Context context) { 
	        mInflater = (LayoutInflater)context.getSystemService(
	        		Context.LAYOUT_INFLATER_SERVICE); 
	    } 
        //数据的数量
		@Override
		public int getCount() {
			int count = 0;
			if(albumList!=null) {
				count = albumList.size();
			}
			return count;
		}
        //获得某一个位置的数据
		@Override
		public Object getItem(int position) {
			return null;
		}
       //获得唯一标识
		@Override
		public long getItemId(int position) {
			return position;
		}
        //获得每一个Item的布局
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PhotoAlbumHolder holder; 
	        // Recycled views keep their holder in the tag; the image height is set only when a
	        // cell is first inflated.
	        if(convertView==null){ 
	        	holder= new PhotoAlbumHolder(); 
	        	convertView = mInflater.inflate(R.layout.user_photo_album_item,null);
	        	holder.photo_img = (ImageView)convertView.findViewById(R.id.photo_img);
	        	holder.photo_name = (TextView)convertView.findViewById(R.id.photo_name);
	        	holder.photo_des = (TextView)convertView.findViewById(R.id.photo_des);
	        	
	        	holder.photo_img.getLayoutParams ().height =imageHeight;
	        	holder.photo_img.setLayoutParams(holder.photo_img.getLayoutParams ());
	        	
	        	convertView.setTag(holder); 
	        }else{ 
	        	holder = (PhotoAlbumHolder) convertView.getTag(); 
	        }
	        try {
				JSONObject obj = albumList.get(position);
				// The cover is fetched by the album's "coverImgId" through the shared ImageLoader,
				// and the listener animates its first display. Any missing key skips the remaining
				// fields of that cell.
				ImageLoader.getInstance().displayImage("http://www.photoapp.example/img/getImg.action?imgId="+obj.getInt("coverImgId"), holder.photo_img, options,animateFirstListener);
				holder.photo_name.setText(obj.getString("photoName"));
				holder.photo_des.setText(obj.getString("description"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return convertView;
		}
		
	}

	/**
	 * Caches the cell's child views so recycled cells skip findViewById.
	 */
	class PhotoAlbumHolder { 
		TextView photo_name;
		ImageView photo_img;
	    TextView  photo_des;
	}

}
