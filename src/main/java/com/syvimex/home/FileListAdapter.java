/*
 * Feeds a file-browser list in which items and paths are parallel lists, read by the same row
 * position. getView reuses recycled row views through a ViewHolder stored in the view's tag. It
 * then picks a title and one of four bitmaps, all decoded once in the constructor. Rows whose item
 * text is "b1" or "b2" become navigation rows back to the root or the parent. Every other row
 * shows the last name part of its path, with a folder or file icon.
 */
package com.syvimex.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class FileListAdapter extends BaseAdapter {

    private Bitmap rootIcon;
    private Bitmap parentIcon;
    private Bitmap folderIcon;
    private Bitmap fileIcon;
    /**
     * The size of items sets the row count, and each element is compared by its toString text.
     */
    private List items;
    /**
     * Must hold at least as many entries as items, because getView reads the path for every row,
     * including navigation rows.
     */
    private List paths;
    private LayoutInflater inflater;

    public FileListAdapter(Context context, List items, List paths)
    {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.paths = paths;
        // Decoding here happens once per adapter instead of once for each row drawn.
        rootIcon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.root);
        parentIcon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.parent);
        folderIcon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.folder);
        fileIcon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.file);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Row ids are simply positions, so they do not stay fixed when the lists change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.new_item_file, null);
            holder = new ViewHolder();
            holder.title = (TextView)convertView.findViewById(R.id.file_title);
            holder.icon = (ImageView)convertView.findViewById(R.id.image_icon);
            // The tag keeps the holder so a recycled view can skip findViewById.
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }
        // The File is built before the marker check, so the "b1" and "b2" rows still need a valid
        // paths entry.
        File file = new File(paths.get(position).toString());
        if (items.get(position).toString().equals("b1"))
        {
            holder.title.setText("Back to /");
            holder.icon.setImageBitmap(rootIcon);
        }
        else if (items.get(position).toString().equals("b2"))
        {
            holder.title.setText("Back to ..");
            holder.icon.setImageBitmap(parentIcon);
        }
        else
        {
            // getName gives only the last part of the path, so "/sdcard/Music" is shown as
            // "Music".
            holder.title.setText(file.getName());
            // isDirectory is also false for a path that does not exist, so such rows get the file
            // icon.
            if (file.isDirectory())
            {
                holder.icon.setImageBitmap(folderIcon);
            }
            else
            {
                holder.icon.setImageBitmap(fileIcon);
            }
        }
        return convertView;
    }

    private class ViewHolder
    {
        TextView title;
        ImageView icon;
    }

}
