/*
 * Fills a list view with one row per HeatmapSettings session, showing its name, last time, GPS or
 * HAND type, VIEW or EDITING state and a thumbnail when one exists. Rows reuse inflated views
 * through a ViewHolder stored in the view's tag. A tap on a row or its delete button sends the
 * action name ("detail" or "delete") and the row position to MainFragment.handleSessionAction.
 */
package info.pelnolor.heatmap.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.pelnolor.heatmap.MainActivity;
import info.pelnolor.heatmap.R;
import info.pelnolor.heatmap.model.HeatmapSettings;
import info.pelnolor.heatmap.fragment.MainFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SessionAdapter extends BaseAdapter {
    /**
     * Created once in the constructor and reused for every row. It formats in the default time
     * zone and locale.
     */
    private SimpleDateFormat dateFormat;
    private Date             date;

    public MainActivity activity;
    public ArrayList<HeatmapSettings>   sessions;
    public LayoutInflater               inflater;
    public MainFragment listener;

    /**
     * The list is kept by reference, not copied, so changes to it show after the adapter is told
     * its data changed.
     */
    public SessionAdapter(Context context, ArrayList<HeatmapSettings> sessions, MainActivity act, MainFragment list) {
        this.activity = act;
        this.sessions = sessions;
        this.listener = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Any exception thrown by the fragment's handler is caught and ignored, so a failing action
     * does nothing visible.
     */
    public void dispatch(String action, int position){
        try {
            listener.handleSessionAction(action,position);
        } catch (Exception ex){
            //DO NOTHING
        }
    }

    @Override
    public int getCount() {
        return sessions.size();
    }

    @Override
    public Object getItem(int position) {
        return sessions.get(position);
    }

    /**
     * Every row reports id 0, so callers must identify rows by position.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    private static class ViewHolder {
        public LinearLayout rowLayout;
        public ImageView    thumb;
        public TextView     typeText;
        public TextView     stateText;
        public TextView     titleText;
        public TextView     dateText;
        public ImageButton  deleteButton;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder  viewHolder;

        // A new row is inflated and its views are looked up only once. A recycled row gets its
        // holder back from the tag.
        if(convertView==null) {
            convertView = inflater.inflate(R.layout.layout_session_list, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.rowLayout = convertView.findViewById(R.id.session_item);
            viewHolder.thumb = convertView.findViewById(R.id.session_item_thumb);
            viewHolder.typeText = convertView.findViewById(R.id.session_item_typ);
            viewHolder.stateText = convertView.findViewById(R.id.session_item_state);
            viewHolder.titleText = convertView.findViewById(R.id.session_item_title);
            viewHolder.dateText = convertView.findViewById(R.id.session_item_date);
            viewHolder.deleteButton = convertView.findViewById(R.id.session_item_btn_delete);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        HeatmapSettings item=(HeatmapSettings)getItem(position);
        if(item!=null) {
            viewHolder.titleText.setText(item.name);
            // getLastTime is in seconds. The 1000L makes the product long: 3,000,000 s gives
            // 3,000,000,000 ms, which is past the int limit of 2,147,483,647.
            date=new Date(item.getLastTime()*1000L);
            String c_date=dateFormat.format(date);
            viewHolder.dateText.setText(c_date);
            // GPS sessions are labelled GPS and the others HAND. Finished ones are VIEW and
            // unfinished ones EDITING.
            viewHolder.typeText.setText(item.usesGps()?"GPS":"HAND");
            viewHolder.stateText.setText(item.isFinished()?"VIEW":"EDITING");

            //click
            viewHolder.rowLayout.setTag(R.id.keyPosition, position);
            // The position is read back from the view's tag at click time, so a recycled row
            // dispatches its current position and not the one it was first built for.
            viewHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    int     pos=Integer.parseInt(v.getTag(R.id.keyPosition).toString());
                    dispatch("detail",pos);
                }
            });

            //delete click
            viewHolder.deleteButton.setTag(R.id.keyPosition,position);
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v)
                {
                    int     pos=Integer.parseInt(v.getTag(R.id.keyPosition).toString());
                    dispatch("delete",pos);
                }
            });

            //try thumbnail load
            File file=new File(activity.getFilesDir()+"/thumb","th-"+item.getId()+".png");
            // The thumbnail is read from filesDir/thumb/th-<id>.png and decoded on every bind.
            if(file.exists()){
                Bitmap bitmap= BitmapFactory.decodeFile(file.getAbsolutePath());
                viewHolder.thumb.setImageBitmap(bitmap);
            } else {
                // The image is cleared when no file exists, so a recycled row does not keep the
                // previous session's thumbnail.
                viewHolder.thumb.setImageDrawable(null);
            }
        }
        return convertView;
    }
}
