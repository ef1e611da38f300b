/*
 * Grid adapter for the new-post screen. It shows each photo path as a thumbnail with a delete
 * button, and the NA entry as an add-photo cell. It works directly on the ArrayList passed in,
 * which is the activity's own list, so deletions and the restored add cell show up in what the
 * activity later posts. The add cell opens a multi-photo picker for result code 101, which the
 * activity handles. The constructor also makes sure a photos folder exists under the configured
 * base folder.
 */
package com.obnetia.xiaoquan.module.post;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obnetia.xiaoquan.Config;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.util.LogUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AdapterNewPost extends BaseAdapter {

	private Uri mUri;
	private Activity mContext;
	private String mFilePath = Config.BASE_FOLDER_SDCARD() + "photos/";
	private String mFileName;

    private LayoutInflater mLayoutInflater;
    private ArrayList<String> data;

    public AdapterNewPost(Activity context, ArrayList<String> list) {
        this.mLayoutInflater = LayoutInflater.from(context);
        this.data = list;
        this.mContext = context;
        // mkdirs creates any missing parent folders; its result is not checked.
        File folder = new File(mFilePath);
        if(!folder.exists()){
        	folder.mkdirs();
        }
    }

    @Override
    public int getCount() {
    	LogUtil.d("SFW", "size is " + data.size());
        return data.size();
    }

    @Override
    public Object getItem(int arg0) {
        return data.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // Every item reports id 0, so views are matched by position only.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if(!data.get(position).equals(ACNewPost.NA)){
        	LogUtil.d("SFW", "add the view " + data.get(position));
            ViewHolder vh = null;
            // Only photo cells get a tag, so a recycled add-cell view is inflated again instead of
            // cast to a ViewHolder.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mLayoutInflater.inflate(R.layout.post_gridview_item, parent, false);
                vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            } else {
            	vh = (ViewHolder) convertView.getTag();
            }
            // Loads the local file as a 200x200 centre-cropped thumbnail, with a grey placeholder
            // and an error icon.
            Picasso.with(mContext)
            	.load("file://" + data.get(position))
            	.resize(200, 200)
            	.centerCrop()
    			.placeholder(R.color.bg_gray_trans)
    			.error(R.drawable.ic_no)
    			.into(vh.imageView);
            // Removes by value using the position captured at bind time, so with duplicate paths
            // the first equal entry goes. At a count of 9, the add cell is appended if missing so
            // the grid can grow again.
            vh.btnDel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(getCount() == 9){
						data.remove(data.get(position));
						if(!data.contains(ACNewPost.NA)){
							data.add(ACNewPost.NA);
						}
					}else{
						data.remove(data.get(position));
					}
					notifyDataSetChanged();
				}
            });
        } else {
            // The add cell is inflated fresh each time and never tagged, which keeps it out of
            // photo-cell reuse.
            convertView = mLayoutInflater.inflate(R.layout.post_pic_add_more, parent, false);
            
            convertView.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				Intent i = new Intent("com.obnetia.xiaoquan.ACTION_MULTIPLE_PICK");
    				// data.size() counts the add cell too. For example, three photos plus NA gives
    				// 9 - 4 + 1 = 6 more allowed.
    				i.putExtra("max_photos", 9 - data.size() + 1);
    				mContext.startActivityForResult(i, 101);
    			}
            });
        }
        return convertView;
    }
    
    /**
     * Returns mFileName, which the activity puts into a one-photo result for request code 100.
     */
    public String getFilePath(){
    	return mFileName;
    }
    
    private String getFileName(){
    	// Builds a name from fourteen digits of local time plus ".jpg", so two calls in the same
    	// second give the same name.
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss"); 
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间 
        String   rel   =   formatter.format(curDate); 
        return rel + ".jpg";
	}
    
    public class ViewHolder{
    	
        public ImageView imageView;
        public ImageView btnDel;

        public ViewHolder(View view) {
            imageView = (ImageView) view.findViewById(R.id.item_image);
            btnDel = (ImageView) view.findViewById(R.id.btnDel);
        }
    }
}
